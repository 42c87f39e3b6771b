package com.zenvalix.x318.utils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * String checks and the number formats the screens show.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * True for null, "" and text made of whitespace only.
     */
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    /**
     * True when the text is not empty and every character is a Chinese (Han) character.
     */
    public static boolean isChinese(String s) {
        if (isEmpty(s)) {
            return false;
        }
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            if (Character.UnicodeScript.of(cp) != Character.UnicodeScript.HAN) {
                return false;
            }
            i += Character.charCount(cp);
        }
        return true;
    }

    /**
     * One decimal place, rounded half up: 2.46 gives "2.5", 3 gives "3.0".
     */
    public static String formatDecimal(double value) {
        DecimalFormat format = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(value);
    }

    /**
     * Rounded to a whole number: 12.6 gives "13".
     */
    public static String formatInteger(double value) {
        return String.valueOf(Math.round(value));
    }

    /**
     * Seconds as "HH:mm:ss"; hours keep counting past 24, e.g. 90061 gives "25:01:01".
     */
    public static String formatDuration(long seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, secs);
    }

    /**
     * A distance in metres with its unit: from 1000 m on in km with one decimal ("12.5km"),
     * below that in whole metres ("850m").
     */
    public static String formatDistance(double meters) {
        if (meters >= 1000) {
            return formatDecimal(meters / 1000) + "km";
        }
        return formatInteger(meters) + "m";
    }
}
