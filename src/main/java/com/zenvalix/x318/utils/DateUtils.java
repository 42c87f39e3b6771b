package com.zenvalix.x318.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date formats shown in lists and profiles, and age from a birthday.
 */
public final class DateUtils {

    private static final String DATE_PATTERN = "yyyy-MM-dd";
    private static final String TIME_PATTERN = "yyyy-MM-dd HH:mm";

    private DateUtils() {
    }

    /**
     * Formats epoch milliseconds with a SimpleDateFormat pattern in the device's time zone.
     */
    public static String format(String pattern, long millis) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * Epoch milliseconds as "yyyy-MM-dd HH:mm".
     */
    public static String formatTime(long millis) {
        return format(millis, TIME_PATTERN);
    }

    /**
     * Epoch milliseconds as "yyyy-MM-dd".
     */
    public static String formatDate(long millis) {
        return format(millis, DATE_PATTERN);
    }

    /**
     * A date as "yyyy-MM-dd".
     */
    public static String formatDate(Date date) {
        return new SimpleDateFormat(DATE_PATTERN, Locale.getDefault()).format(date);
    }

    /**
     * Epoch milliseconds with a SimpleDateFormat pattern.
     */
    public static String format(long millis, String pattern) {
        return format(pattern, millis);
    }

    /**
     * Full years from the birthday (epoch ms) to today; 0 for null or a future date.
     */
    public static int getAge(Long birthdayMillis) {
        if (birthdayMillis == null) {
            return 0;
        }
        Calendar birth = Calendar.getInstance();
        birth.setTimeInMillis(birthdayMillis);
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
                || (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
                && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return Math.max(age, 0);
    }

    /**
     * Called when the tweet detail header with this start time is shown.
     */
    public static void recordViewed(long startTime) {
        // Nothing in the app reads a viewed mark, so there is nothing to keep.
    }
}
