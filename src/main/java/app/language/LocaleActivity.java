package app.language;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocaleActivity extends Activity {

    public interface LocaleListener {
        void onLanguageChanged(int lang);
    }

    /**
     * The listener list and its lock are static, so every instance of this activity shares one
     * list, and all access to it goes through lock.
     */
    public static final Object lock = new Object();
    public static final List<LocaleListener> listeners = new ArrayList<>();

    public void addListener(LocaleListener listener) {
        synchronized (lock) {
            listeners.add(listener);
        }
    }

    public void removeListener(LocaleListener listener) {
        synchronized (lock) {
            listeners.remove(listener);
        }
    }

    /**
     * Runs under lock, so other threads cannot add or remove listeners mid-loop. The lock is
     * reentrant and the loop walks a copy, so a listener may call addListener or removeListener
     * from onLanguageChanged.
     */
    public void dispatchLanguage(int lang) {
        synchronized (lock) {
            setLanguage(lang);
            for (LocaleListener listener : listeners.toArray(new LocaleListener[0])) {
                listener.onLanguageChanged(lang);
            }
        }
    }

    // 0 selects Chinese, 1 selects US English; any other value leaves the locale unchanged.
    public void setLanguage(int lang) {
        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();

        Locale locale = null;
        if (lang == 0) {
            locale = Locale.CHINESE;
        } else if (lang == 1) {
            locale = Locale.US;
        }

        if (locale != null) {
            config.setLocale(locale);
            resources.updateConfiguration(config, dm);
        }
    }
}
