// Stand-in for the JPush SDK (cn.jpush.android.api): the push service can't be had. The alias is
// checked and kept (in the app's shared preferences); pushed messages reach the app as the
// broadcasts named below, which the app's receiver handles; PushDelivery hands a push for an
// alias in and sends them.
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

public class JPushInterface {

    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    public static final String ACTION_NOTIFICATION_RECEIVED =
            "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
    public static final String ACTION_NOTIFICATION_OPENED =
            "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String ACTION_RICHPUSH_CALLBACK =
            "cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK";
    public static final String ACTION_CONNECTION_CHANGE = "cn.jpush.android.intent.CONNECTION";
    public static final String EXTRA_CONNECTION_CHANGE = "cn.jpush.android.CONNECTION_CHANGE";

    /** Preferences file and key where the alias is kept. */
    static final String PREFS = "cn.jpush.android";
    static final String KEY_ALIAS = "alias";

    private static final int OK = 0;
    private static final int ERROR_NO_ALIAS = 6001;
    private static final int ERROR_INVALID_ALIAS = 6003;
    private static final int ERROR_ALIAS_TOO_LONG = 6004;
    private static final int MAX_ALIAS_BYTES = 40;
    /** Letters (Chinese included), digits, '_' and @!#$&*+=.| ; "" clears the alias. */
    private static final Pattern ALIAS = Pattern.compile("[\\p{L}\\p{Nd}_@!#$&*+=.|]*");

    private JPushInterface() {
    }

    /**
     * Sets the device's alias and reports the outcome to the callback on a background thread,
     * as the push service answers. An empty alias clears it.
     */
    public static void setAlias(Context context, final String alias, final TagAliasCallback callback) {
        final Context app = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                int code;
                if (alias == null) {
                    code = ERROR_NO_ALIAS;
                } else if (!ALIAS.matcher(alias).matches()) {
                    code = ERROR_INVALID_ALIAS;
                } else if (alias.getBytes(StandardCharsets.UTF_8).length > MAX_ALIAS_BYTES) {
                    code = ERROR_ALIAS_TOO_LONG;
                } else {
                    SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                    prefs.edit().putString(KEY_ALIAS, alias).commit();
                    code = OK;
                }
                if (callback != null) {
                    callback.gotResult(code, alias, null);
                }
            }
        }, "JPush-alias");
        thread.setDaemon(true);
        thread.start();
    }
}
