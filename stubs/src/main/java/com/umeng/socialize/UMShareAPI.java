// Stand-in for Umeng share (com.umeng.socialize): the entry point for third-party sign-in. No
// platform client app is installed here, so isInstall answers false and sign-in reports the
// not-installed error through the listener, as the real SDK does without the client app.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class UMShareAPI {

    private static UMShareAPI instance;

    private UMShareAPI() {
    }

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    /** Whether the platform's client app is installed: none is, here. */
    public boolean isInstall(Activity activity, SHARE_MEDIA platform) {
        return false;
    }

    /** Authorizes through the platform's client app. */
    public void doOauthVerify(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        failAuth(platform, UMAuthListener.ACTION_AUTHORIZE, listener);
    }

    /** Fetches the user's profile from the platform's client app. */
    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        failAuth(platform, UMAuthListener.ACTION_GET_PROFILE, listener);
    }

    /**
     * Takes the result of a platform client app's screen. None is ever started here, so there
     * is nothing pending to finish.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** Lets go of the activity-bound state; nothing is held between calls here. */
    public void release() {
    }

    private static void failAuth(final SHARE_MEDIA platform, final int action,
                                 final UMAuthListener listener) {
        if (listener == null) {
            return;
        }
        Platforms.onMain(new Runnable() {
            @Override
            public void run() {
                listener.onStart(platform);
                listener.onError(platform, action, Platforms.notInstalled(platform));
            }
        });
    }
}
