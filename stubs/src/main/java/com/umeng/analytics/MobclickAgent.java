// Stand-in for Umeng analytics (com.umeng.analytics): the statistics service can't be had. Events
// and the signed-in profile are written to the log instead of being uploaded.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

    private static final String TAG = "MobclickAgent";
    private static final String DEFAULT_PROVIDER = "_adhoc";

    private static volatile String profileId;

    private MobclickAgent() {
    }

    /** Records one occurrence of the event (in the log). */
    public static void onEvent(Context context, String eventId) {
        Log.i(TAG, "event " + eventId + (profileId != null ? " (user " + profileId + ")" : ""));
    }

    /** Signs the user in for the statistics, without a third-party account. */
    public static void onProfileSignIn(String puid) {
        onProfileSignIn(DEFAULT_PROVIDER, puid);
    }

    /** Signs the user in for the statistics, through an account of the given provider. */
    public static void onProfileSignIn(String provider, String puid) {
        profileId = puid;
        Log.i(TAG, "profile sign-in " + provider + " " + puid);
    }
}
