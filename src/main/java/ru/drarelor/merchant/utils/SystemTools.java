package ru.drarelor.merchant.utils;

import android.content.Context;
import android.util.Patterns;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import ru.drarelor.merchant.R;

/**
 * Formatting and parsing helpers for amounts, dates and e-mail addresses, plus app version
 * information.
 */
public class SystemTools {

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // Any failure to read the package info gives an empty name.
            return "";
        }
    }

    public static String getCopyright(Context context) {
        // Gives "© <current year> <app name>", with the year read from the device clock.
        return "\u00a9 " + Calendar.getInstance().get(Calendar.YEAR) + " " + context.getString(R.string.app_name);
    }

    /**
     * Two decimals with a comma, no grouping: 1234.5 becomes "1234,50". tryParse reads it back.
     */
    public static String doubleFormat(double value) {
        // The default locale's symbols with the separator forced to a comma. "0.00" has no
        // grouping.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator(',');
        // Uses DecimalFormat's default half-even rounding, so 0.125 becomes "0,12".
        return new DecimalFormat("0.00", symbols).format(value);
    }

    /**
     * Reads an amount typed with a comma or a point; text that is not a number gives 0.
     */
    public static double tryParse(String value) {
        try {
            // Spaces are removed, so "1 234,50" reads as 1234.5. Null also gives 0 because the
            // exception is caught.
            return Double.parseDouble(value.replace(',', '.').replace(" ", ""));
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean checkEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static String formatDateTime(String pattern, Date date) {
        // Uses the default locale and time zone, so month names in formatDate3 follow LocaleTools.
        // A new formatter is built per call because SimpleDateFormat instances must not be shared
        // between threads.
        return new SimpleDateFormat(pattern).format(date);
    }

    public static String formatDate(long time) {
        return formatDateTime("dd.MM.yyyy", new Date(time));
    }

    public static String formatDate2(long time) {
        return formatDateTime("dd.MM", new Date(time));
    }

    public static String formatDate3(long time) {
        return formatDateTime("d MMMM yyyy", new Date(time));
    }

    public static String formatDate4(long time) {
        return formatDateTime("dd.MM.yyyy HH:mm", new Date(time));
    }

    public static String formatTime(Date date) {
        return formatDateTime("HH:mm", date);
    }

    /**
     * The first millisecond of the day holding time.
     */
    public static Date getStartTime(long time) {
        // Midnight in the default time zone.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * The last millisecond of the day holding time.
     */
    public static Date getEndTime(long time) {
        // Start plus 86,399,999 ms gives 23:59:59.999 of the same day.
        return new Date(getStartTime(time).getTime() + 24L * 60 * 60 * 1000 - 1);
    }
}
