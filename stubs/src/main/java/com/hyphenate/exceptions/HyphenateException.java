// Stand-in for the Hyphenate (Easemob) chat SDK (com.hyphenate.exceptions): the checked exception
// that the synchronous chat calls throw.
package com.hyphenate.exceptions;

public class HyphenateException extends Exception {

    private final int errorCode;

    public HyphenateException(int errorCode, String description) {
        super(description);
        this.errorCode = errorCode;
    }

    /** One of the {@link com.hyphenate.EMError} codes. */
    public int getErrorCode() {
        return errorCode;
    }
}
