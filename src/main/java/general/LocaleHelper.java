package general;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * The language the user chose in the settings, kept in the default preferences, and applied to
 * every context the app and its activities attach. Without a choice the system language is used.
 */
public class LocaleHelper {
    private static final String PREF_LANGUAGE = "pref_selected_language";

    private static String systemLanguageCode = Locale.getDefault().getLanguage();

    /** Records the system language before the app's own choice replaces the default locale. */
    public static void systemLanguage() {
        systemLanguageCode = Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
    }

    public static String getSystemLanguageCode() {
        return systemLanguageCode;
    }

    /** The chosen language code, or null when none was chosen. */
    public static String getLanguage(Context context) {
        return preferences(context).getString(PREF_LANGUAGE, null);
    }

    public static void persist(Context context, String languageCode) {
        preferences(context).edit().putString(PREF_LANGUAGE, languageCode).apply();
    }

    public static void removeLanguage(Context context) {
        preferences(context).edit().remove(PREF_LANGUAGE).apply();
    }

    /** The context to attach: with the chosen language, or the one given when none was chosen. */
    public static Context onAttach(Context base) {
        String language = getLanguage(base);
        if (language == null || language.isEmpty()) {
            return base;
        }
        return localized(base, language);
    }

    public static void setLocale(Context context, String languageCode) {
        Locale locale = new Locale(languageCode);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    public static void resetToSystemLanguage(Context context) {
        setLocale(context, systemLanguageCode);
    }

    private static Context localized(Context base, String languageCode) {
        Locale locale = new Locale(languageCode);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(locale);
        return base.createConfigurationContext(configuration);
    }

    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
