/*
 * Toggles the app language: Russian becomes English and any other language, such as German,
 * becomes Russian. Both the JVM default locale and the activity's resources configuration are
 * updated.
 */
package ru.drarelor.merchant.utils;

import android.app.Activity;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Switches the app's language between Russian and English.
 */
public class LocaleTools {

    public static void change(Activity activity) {
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        Locale locale = "ru".equals(config.locale.getLanguage()) ? Locale.ENGLISH : new Locale("ru");
        Locale.setDefault(locale);
        config.locale = locale;
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
    }
}
