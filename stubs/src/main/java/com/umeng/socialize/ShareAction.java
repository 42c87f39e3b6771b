// Stand-in for Umeng share (com.umeng.socialize): one share, built up and then sent. No platform
// client app is installed here, so share() reports the not-installed error to the listener, as
// the real SDK does without the client app.
package com.umeng.socialize;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

public class ShareAction {

    private final Activity activity;
    private SHARE_MEDIA platform;
    private String text;
    private UMImage media;
    private UMShareListener callback;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withMedia(UMImage media) {
        this.media = media;
        return this;
    }

    public ShareAction setCallback(UMShareListener callback) {
        this.callback = callback;
        return this;
    }

    /** Sends the share; the outcome reaches the callback on the main thread. */
    public void share() {
        final UMShareListener listener = callback;
        final SHARE_MEDIA target = platform;
        if (listener == null) {
            return;
        }
        Platforms.onMain(new Runnable() {
            @Override
            public void run() {
                if (target == null) {
                    listener.onError(null, new Throwable("no platform chosen to share to"));
                    return;
                }
                listener.onStart(target);
                listener.onError(target, Platforms.notInstalled(target));
            }
        });
    }
}
