// Stand-in for EaseUI (com.hyphenate.easeui.utils), the Hyphenate chat UI kit: the helper that
// gives a contact the index letter of its name.
package com.hyphenate.easeui.utils;

import com.hyphenate.easeui.domain.EaseUser;

import java.text.Collator;
import java.util.Locale;

public class EaseCommonUtils {

    private static final String DEFAULT_LETTER = "#";

    /**
     * For each pinyin initial, the first common Chinese character that has it (in Chinese
     * collation order, which follows pinyin). A character belongs to the last entry that does
     * not sort after it. Pinyin has no syllables starting with I, U or V.
     */
    private static final String[][] PINYIN_BOUNDS = {
            {"A", "啊"}, {"B", "芭"}, {"C", "擦"}, {"D", "搭"}, {"E", "蛾"}, {"F", "发"},
            {"G", "噶"}, {"H", "哈"}, {"J", "击"}, {"K", "喀"}, {"L", "垃"}, {"M", "妈"},
            {"N", "拿"}, {"O", "哦"}, {"P", "啪"}, {"Q", "期"}, {"R", "然"}, {"S", "撒"},
            {"T", "塌"}, {"W", "挖"}, {"X", "昔"}, {"Y", "压"}, {"Z", "匝"}
    };
    /** Sorts after every character whose pinyin starts with Z. */
    private static final String PINYIN_END = "座";

    private EaseCommonUtils() {
    }

    /**
     * Sets the index letter from the nick (or, without one, the user name): the upper-cased
     * first letter for Latin names, the pinyin initial for Chinese ones, otherwise "#".
     */
    public static void setUserInitialLetter(EaseUser user) {
        String letter = letterOf(user.getNick());
        if (DEFAULT_LETTER.equals(letter)) {
            letter = letterOf(user.getUsername());
        }
        user.setInitialLetter(letter);
    }

    private static String letterOf(String name) {
        if (name == null || name.trim().isEmpty()) {
            return DEFAULT_LETTER;
        }
        String first = name.trim().substring(0, 1);
        char c = Character.toUpperCase(first.charAt(0));
        if (c >= 'A' && c <= 'Z') {
            return String.valueOf(c);
        }
        if (Character.UnicodeScript.of(first.charAt(0)) != Character.UnicodeScript.HAN) {
            return DEFAULT_LETTER;
        }
        Collator collator = Collator.getInstance(Locale.CHINA);
        if (collator.compare(first, PINYIN_BOUNDS[0][1]) < 0
                || collator.compare(first, PINYIN_END) > 0) {
            return DEFAULT_LETTER;
        }
        String letter = DEFAULT_LETTER;
        for (String[] bound : PINYIN_BOUNDS) {
            if (collator.compare(first, bound[1]) >= 0) {
                letter = bound[0];
            } else {
                break;
            }
        }
        return letter;
    }
}
