// Stand-in for Umeng share (com.umeng.socialize): the client apps of the platforms are not
// installed here, so every share and sign-in ends the way the real SDK ends it then: with
// onStart and then onError, on the main thread.
package com.umeng.socialize;

import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

final class Platforms {

    /** Umeng's error code for a platform whose client app is not installed. */
    static final int NOT_INSTALL = 2008;

    private Platforms() {
    }

    static Throwable notInstalled(SHARE_MEDIA platform) {
        return new Throwable("error " + NOT_INSTALL + ": the " + platform
                + " client app is not installed");
    }

    static void onMain(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
