package com.zenvalix.x318.utils;

/**
 * Checks free text typed by the user.
 */
public final class TextChecker {

    /** Punctuation accepted besides letters, digits and spaces. */
    private static final String ALLOWED_PUNCTUATION = "-_.,()·，。、（）—";

    private TextChecker() {
    }

    /**
     * True when the text holds anything other than letters (any script), digits, spaces and a
     * few common punctuation marks, e.g. emoji or symbols like {@code < > & # @}.
     */
    public static boolean hasInvalidChars(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            boolean allowed = Character.isLetterOrDigit(cp) || Character.isSpaceChar(cp)
                    || ALLOWED_PUNCTUATION.indexOf(cp) >= 0;
            if (!allowed) {
                return true;
            }
            i += Character.charCount(cp);
        }
        return false;
    }
}
