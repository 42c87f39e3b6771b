package com.zenvalix.x318.utils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Pinyin initials for index letters of city lists. Latin letters and digits are kept; a Chinese
 * character becomes the upper-case initial of its reading; anything else becomes '#'.
 * <p>
 * The initial of a common character comes from its GB2312 code: the 3755 level-1 characters are
 * ordered by reading, so the code range gives the initial. Characters outside that set, and
 * characters read differently in city names, are in a small table.
 */
public final class PinyinUtils {

    /** First GB2312 code of each initial, in the order of INITIALS; the last entry ends level 1. */
    private static final int[] GB_BOUNDS = {
            0xB0A1, 0xB0C5, 0xB2C1, 0xB4EE, 0xB6EA, 0xB7A2, 0xB8C1, 0xB9FE, 0xBBF7, 0xBFA6, 0xC0AC,
            0xC2E8, 0xC4C3, 0xC5B6, 0xC5BE, 0xC6DA, 0xC8BB, 0xC8F6, 0xCBFA, 0xCDDA, 0xCEF4, 0xD1B9,
            0xD4D1, 0xD7FA
    };
    private static final char[] INITIALS = "ABCDEFGHJKLMNOPQRSTWXYZ".toCharArray();

    /** City-name readings the code order gets wrong, and rarer characters of city names. */
    private static final Map<Character, Character> SPECIAL = new HashMap<Character, Character>();

    static {
        String pairs = "重C亳B泸L儋D衢Q漯L濮P婺W鄞Y溧L沭S邳P睢S岷M藁G珲H涿Z嵊S";
        for (int i = 0; i + 1 < pairs.length(); i += 2) {
            SPECIAL.put(pairs.charAt(i), pairs.charAt(i + 1));
        }
    }

    private PinyinUtils() {
    }

    /**
     * The text with each Chinese character replaced by its initial, e.g. "北京" gives "BJ" and
     * "beijing" stays "beijing"; null gives "".
     */
    public static String toPinyin(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < 0x80) {
                sb.append(Character.isLetterOrDigit(c) ? c : '#');
            } else {
                sb.append(initialOf(c));
            }
        }
        return sb.toString();
    }

    private static char initialOf(char c) {
        Character special = SPECIAL.get(c);
        if (special != null) {
            return special;
        }
        byte[] bytes;
        try {
            bytes = String.valueOf(c).getBytes("GB2312");
        } catch (UnsupportedEncodingException e) {
            return '#';
        }
        if (bytes.length != 2) {
            return '#';
        }
        int code = ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
        for (int i = 0; i < INITIALS.length; i++) {
            if (code >= GB_BOUNDS[i] && code < GB_BOUNDS[i + 1]) {
                return INITIALS[i];
            }
        }
        return '#';
    }
}
