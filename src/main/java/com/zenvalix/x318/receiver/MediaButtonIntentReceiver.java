package com.zenvalix.x318.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.zenvalix.x318.utils.AppEvents;

import org.greenrobot.eventbus.EventBus;

/**
 * Only ACTION_MEDIA_BUTTON broadcasts that carry a KeyEvent reach the switch. The headset key works
 * as the talk key: pressed it starts push-to-talk (or answers a ringing call), released it stops,
 * reported as the control box's talk key events (AppEvents.KeyEventMessage 2,1 and 4,1).
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
            return;
        }

        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null) {
            return;
        }

        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                // A held key repeats its down event; only the first one starts the talk.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    EventBus.getDefault().post(new AppEvents.KeyEventMessage(2, 1));
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    EventBus.getDefault().post(new AppEvents.KeyEventMessage(4, 1));
                }
                break;

            default:
                break;
        }
    }
}
