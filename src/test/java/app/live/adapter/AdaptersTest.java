/*
 * Exercises the three list adapters by building rows through getView, reading their TextViews by
 * id, and clicking or toggling their widgets. MemberAdapter is checked for case-insensitive
 * de-duplication, member labels, removal and the last divider. QualityAdapter is checked for its
 * header row and for updating or removing a user's row in place. SettingAdapter is checked for
 * routing switches and row clicks to its listener, and for keeping item state apart when a row
 * view is reused for another position.
 */
package app.live.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvitor.live.R;
import com.lanvitor.rtc.entity.LVVideoStatistic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
    private Activity activity;
    private ListView list;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new ListView(activity);
    }

    /**
     * Passing null as convertView makes the adapter inflate a new row each time, so rows fetched
     * separately never share views.
     */
    private View row(android.widget.BaseAdapter adapter, int position) {
        return adapter.getView(position, null, list);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void memberRowsLabelSelfAndHostAndHideTheLastDivider() {
        // "me1" is the local user id; it is later matched against "ME1" ignoring case.
        MemberAdapter adapter = new MemberAdapter(activity, "me1");
        adapter.addMember("Hboss");
        adapter.addMember("ME1");
        adapter.addMember("guest");
        adapter.addMember("GUEST");
        // Only three of the five additions remain: "GUEST" repeats "guest" apart from case, and
        // the empty id is not added.
        adapter.addMember("");
        assertEquals(3, adapter.getCount());
        // Hboss carries the host suffix, ME1 the me suffix in the casing it was added with, and
        // guest has no suffix.
        assertEquals("Hboss---host", text(row(adapter, 0), R.id.tv_member_item));
        assertEquals("ME1---me", text(row(adapter, 1), R.id.tv_member_item));
        assertEquals("guest", text(row(adapter, 2), R.id.tv_member_item));
        // Only the last row hides its divider line.
        assertEquals(View.VISIBLE, row(adapter, 1).findViewById(R.id.view_line_member).getVisibility());
        assertEquals(View.GONE, row(adapter, 2).findViewById(R.id.view_line_member).getVisibility());
    }

    private static LVVideoStatistic stats(int fps) {
        // Only fps varies between calls. The fixed 40, 35 and 2 are the values later read back as
        // "40/35" and "2%".
        return new LVVideoStatistic(0, 0, 0, fps, 0, 0, 0, 0, 1000, 64, 40, 35, 2, 1, 640, 480);
    }

    @Test
    public void qualityRowsFollowTheHeaderAndAreUpdatedInPlaceOrRemoved() {
        QualityAdapter adapter = new QualityAdapter(activity);
        // The second update for 1234567890 replaces its row rather than adding one, so the rows
        // are the header plus two users, in first-arrival order.
        adapter.updateStats(stats(15), "1234567890");
        adapter.updateStats(stats(10), "u2");
        adapter.updateStats(stats(30), "1234567890");
        assertEquals(3, adapter.getCount());
        // Position 0 is a header whose uid column shows the R.string.uid label, so user rows start
        // at 1.
        assertEquals(activity.getString(R.string.uid), text(row(adapter, 0), R.id.tv_qua_uid));
        View first = row(adapter, 1);
        // The uid 1234567890 is shown by its last six characters, 567890.
        assertEquals("567890", text(first, R.id.tv_qua_uid));
        // The row shows fps 30 from the latest update, not 15 from the first.
        assertEquals("30", text(first, R.id.tv_qua_fps));
        assertEquals("40/35", text(first, R.id.tv_qua_rtt));
        assertEquals("2%", text(first, R.id.tv_qua_video_lost));

        // Null stats remove that user's row, which moves u2 up to position 1.
        adapter.updateStats(null, "1234567890");
        assertEquals(2, adapter.getCount());
        assertEquals("u2", text(row(adapter, 1), R.id.tv_qua_uid));
    }

    @Test
    public void settingSwitchesAndClicksReachTheListenerByRow() {
        List<String> calls = new ArrayList<>();
        // Each callback appends a short tag, so the final assertion checks which callbacks fired
        // and in what order.
        SettingAdapter adapter = new SettingAdapter(activity, new SettingAdapter.SettingListener() {
            public void onQualitySwitched(CompoundButton toggle) { calls.add("quality"); }
            public void onAccompanimentClicked() { calls.add("accompanimentClick"); }
            public void onVideoParameterClicked() { calls.add("videoParameter"); }
            public void onVideoAngleClicked() { calls.add("videoAngle"); }
            public void onResolutionAdaptationClicked() { calls.add("resolution"); }
            public void onSendSeiSwitched(CompoundButton toggle) { calls.add("sei " + toggle.isChecked()); }
            public void onAccompanimentSwitched(CompoundButton toggle) { calls.add("accompaniment"); }
            public void onExternalAudioSwitched(CompoundButton toggle) { calls.add("externalAudio"); }
        });
        assertEquals(7, adapter.getCount());
        View sei = row(adapter, 0);
        assertEquals(activity.getString(R.string.send_sei), text(sei, R.id.tv_setting_item));
        ((CompoundButton) sei.findViewById(R.id.tool_switch)).setChecked(true);
        assertTrue(((SettingAdapter.SettingItem) adapter.getItem(0)).checked);
        // Clicking a row that carries a switch records nothing, because only two calls appear at
        // the end.
        sei.findViewById(R.id.fl_item_setting).performClick();
        View parameter = row(adapter, 2);
        // Row 2 is a click-only row: its switch is hidden, and its click reaches
        // onVideoParameterClicked.
        assertEquals(View.GONE, parameter.findViewById(R.id.tool_switch).getVisibility());
        parameter.findViewById(R.id.fl_item_setting).performClick();
        assertEquals(List.of("sei true", "videoParameter"), calls);
    }

    @Test
    public void membersAreRemovedIgnoringCase() {
        MemberAdapter adapter = new MemberAdapter(activity, "me1");
        adapter.addMember("Hboss");
        adapter.addMember("guest");
        // "HBOSS" removes "Hboss" because the match ignores case; members is read directly as the
        // adapter's backing list.
        adapter.removeMember("HBOSS");
        assertEquals(List.of("guest"), adapter.members);
    }

    @Test
    public void aRecycledSwitchRowShowsItsNewItemWithoutCallingTheOldRow() {
        List<String> calls = new ArrayList<>();
        // A dynamic proxy records the name of every listener method invoked, so an unexpected
        // callback would also show up in calls.
        SettingAdapter adapter = new SettingAdapter(activity, (SettingAdapter.SettingListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{SettingAdapter.SettingListener.class}, (o, m, a) -> {
                    calls.add(m.getName());
                    return null;
                }));
        View row = row(adapter, 0);
        CompoundButton toggle = row.findViewById(R.id.tool_switch);
        toggle.setChecked(true);
        // Binding the reused row to position 4 sets its switch to that item's unchecked state. A
        // change listener still tied to item 0 would record a second onSendSeiSwitched and clear
        // item 0's flag.
        assertSame(row, adapter.getView(4, row, list)); // the send-SEI row is reused for accompaniment
        assertEquals(List.of("onSendSeiSwitched"), calls);
        // Item 0 keeps checked true while the same toggle now shows false for item 4.
        assertEquals(List.of(true, false), List.of(((SettingAdapter.SettingItem) adapter.getItem(0)).checked, toggle.isChecked()));
    }
}
