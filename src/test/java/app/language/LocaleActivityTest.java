/*
 * Checks LocaleActivity's language switching under Robolectric. setLanguage changes which resource
 * strings getString returns. dispatchLanguage both switches the strings and calls each registered
 * LocaleListener with the language index. Each test builds a fresh activity, and listeners are
 * removed in a finally block so none outlives the dispatch under test.
 */
package app.language;

import static org.junit.Assert.assertEquals;

import com.lanvitor.live.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocaleActivityTest {

    @Test
    public void setLanguageSwitchesTheStringsAndDispatchReachesListeners() {
        LocaleActivity activity = Robolectric.buildActivity(LocaleActivity.class).setup().get();
        activity.setLanguage(0);
        assertEquals("主播", activity.getString(R.string.host));
        activity.setLanguage(1);
        assertEquals("host", activity.getString(R.string.host));

        List<Integer> heard = new ArrayList<>();
        // heard::add records every index the listener is given, so the later assertion proves it
        // was called exactly once, with 0.
        LocaleActivity.LocaleListener listener = heard::add;
        activity.addListener(listener);
        try {
            activity.dispatchLanguage(0);
        } finally {
            activity.removeListener(listener);
        }
        assertEquals(List.of(0), heard);
        assertEquals("我", activity.getString(R.string.me));
    }

    @Test
    public void dispatchWithoutListenersStillSwitchesTheStrings() {
        LocaleActivity activity = Robolectric.buildActivity(LocaleActivity.class).setup().get();
        activity.setLanguage(1);
        // Dispatching with no listener registered must not throw, and it must still apply language
        // 0.
        activity.dispatchLanguage(0);
        assertEquals("主播", activity.getString(R.string.host));
    }

    @Test
    public void aListenerMayRemoveItselfWhenTold() {
        LocaleActivity activity = Robolectric.buildActivity(LocaleActivity.class).setup().get();
        List<Integer> heard = new ArrayList<>();
        LocaleActivity.LocaleListener[] once = {null};
        // The listener reaches itself through the array slot because a lambda cannot name itself.
        // Removing itself in the middle of a dispatch must neither throw nor keep the listener
        // added after it from being called.
        once[0] = lang -> activity.removeListener(once[0]);
        LocaleActivity.LocaleListener other = heard::add;
        activity.addListener(once[0]);
        activity.addListener(other);
        try {
            activity.dispatchLanguage(1);
        } finally {
            activity.removeListener(other);
        }
        // The second listener still heard index 1 exactly once, although the first one left the
        // listener list during that same dispatch.
        assertEquals(List.of(1), heard);
    }
}
