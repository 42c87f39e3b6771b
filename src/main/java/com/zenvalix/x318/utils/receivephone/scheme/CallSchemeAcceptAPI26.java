package com.zenvalix.x318.utils.receivephone.scheme;

import android.content.ComponentName;
import android.content.Context;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.support.annotation.RequiresApi;
import android.view.KeyEvent;

import java.util.List;

/**
 * Answers a ringing call by sending a headset-hook press to the telecom media session.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class CallSchemeAcceptAPI26 implements CallScheme {
    @Override
    public void answerCall(Context context) {
        MediaSessionManager sessionManager = (MediaSessionManager) context.getApplicationContext().getSystemService(Context.MEDIA_SESSION_SERVICE);

        // getActiveSessions needs CallNotiReceiverService to be an enabled notification listener;
        // otherwise it throws SecurityException.
        List<MediaController> mediaControllerList = sessionManager.getActiveSessions(new ComponentName(context.getApplicationContext(), CallNotiReceiverService.class));

        for (MediaController mediaController : mediaControllerList) {
            if ("com.android.server.telecom".equals(mediaController.getPackageName())) {
                // A down event followed by an up event forms one press. Only the first telecom
                // session receives it.
                mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
                mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
                break;
            }
        }
    }

    /**
     * Serves only as the component named in getActiveSessions and needs no overrides.
     */
    public static class CallNotiReceiverService extends NotificationListenerService {
    }
}
