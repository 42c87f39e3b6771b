// Stand-in for the Hyphenate (Easemob) chat SDK (com.hyphenate): error codes, with the real SDK's
// names and values, limited to the ones the app and the stand-in use.
package com.hyphenate;

public class EMError {

    public static final int EM_NO_ERROR = 0;
    public static final int GENERAL_ERROR = 1;

    public static final int INVALID_USER_NAME = 101;
    public static final int INVALID_PASSWORD = 102;

    public static final int USER_ALREADY_LOGIN = 200;
    public static final int USER_NOT_LOGIN = 201;
    public static final int USER_ILLEGAL_ARGUMENT = 205;
    public static final int USER_LOGIN_ANOTHER_DEVICE = 206;
    public static final int USER_REMOVED = 207;

    public static final int FILE_NOT_FOUND = 400;

    public static final int MESSAGE_INVALID = 500;

    public static final int GROUP_INVALID_ID = 600;
    public static final int GROUP_NOT_JOINED = 602;
    public static final int GROUP_PERMISSION_DENIED = 603;
    public static final int GROUP_MEMBERS_FULL = 604;
}
