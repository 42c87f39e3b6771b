// Stand-in for the Youzan shop SDK (com.youzan.sdk): the shop service can't be had, so this is a
// plain stand-in. Registering a user with an id succeeds and makes it the shop's current user;
// logging out forgets it and the web session's cookies.
package com.youzan.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import com.youzan.sdk.http.engine.OnRegister;
import com.youzan.sdk.http.engine.QueryError;

public class YouzanSDK {

    private static volatile YouzanUser currentUser;

    private YouzanSDK() {
    }

    /** Registers the user; the outcome reaches the callback on the main thread. */
    public static void asyncRegisterUser(final YouzanUser user, final OnRegister callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (user == null || user.getUserId() == null || user.getUserId().trim().isEmpty()) {
                    if (callback != null) {
                        callback.onFailed(new QueryError(-1, "user id is empty"));
                    }
                    return;
                }
                currentUser = user;
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    public static void userLogout(Context context) {
        currentUser = null;
        CookieManager.getInstance().removeAllCookies(null);
    }
}
