package dev.daltavik.android;

import android.app.Activity;
import android.app.LocaleManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

/**
 * The app's language: the system's, or one the app has its texts in. The choice is stored and,
 * from Android 13 on, handed to the system, which keeps it for the app across starts.
 */
final class Languages {

    private Languages() {}

    /** A language the app has its texts in. */
    static final class Lang {
        /** BCP 47 tag, for example "en". */
        final String tag;

        Lang(String tag) { this.tag = tag; }

        /** The language's name in itself, for example "English". */
        String label() {
            Locale locale = Locale.forLanguageTag(tag);
            String name = locale.getDisplayName(locale);
            return name.isEmpty() ? tag : name.substring(0, 1).toUpperCase(locale) + name.substring(1);
        }
    }

    /** The languages of the app's texts (values/ holds English only). */
    static final Lang[] LIST = {new Lang("en")};

    private static final String FILE = "language";
    private static final String KEY = "tag";

    /** The label of the first choice, which follows the system. */
    static String systemLabel() {
        return Tx.s(R.string.settings_system_language);
    }

    /** The language picked in Settings, or null when the app follows the system. */
    static Lang picked(Context context) {
        String tag = Prefs.open(context, FILE).getString(KEY, null);
        for (Lang lang : LIST) if (lang.tag.equals(tag)) return lang;
        return null;
    }

    /** What the language row shows: the picked language, or the system label. */
    static String current(Context context) {
        Lang lang = picked(context);
        return lang == null ? systemLabel() : lang.label();
    }

    /** Stores {@code lang} (null: follow the system), applies it and redraws the activity. */
    static void apply(Activity activity, Lang lang) {
        if (lang == null) Prefs.open(activity, FILE).edit().remove(KEY).apply();
        else Prefs.open(activity, FILE).edit().putString(KEY, lang.tag).apply();
        LocaleList locales = lang == null ? LocaleList.getEmptyLocaleList()
                : LocaleList.forLanguageTags(lang.tag);
        if (Build.VERSION.SDK_INT >= 33) {
            LocaleManager manager = activity.getSystemService(LocaleManager.class);
            if (manager != null) manager.setApplicationLocales(locales);
        }
        // The resources already loaded (the app's, which Tx reads, and this activity's) take the
        // language at once as well.
        LocaleList use = locales.isEmpty() ? Resources.getSystem().getConfiguration().getLocales()
                : locales;
        LocaleList.setDefault(use);
        for (Resources res : new Resources[]{activity.getApplicationContext().getResources(),
                activity.getResources()}) {
            Configuration config = new Configuration(res.getConfiguration());
            config.setLocales(use);
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
        activity.recreate();
    }
}
