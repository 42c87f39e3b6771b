/*
 * Turns the system phone-state broadcast into an EventBus event. The string state extra is mapped
 * to the matching TelephonyManager.CALL_STATE_* int and posted to subscribers of
 * AppEvents.PhoneStateEvent.
 */
package com.zenvalix.x318.utils.receivephone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.zenvalix.x318.utils.AppEvents;

import org.greenrobot.eventbus.EventBus;

/**
 * Reports the phone's call state (system broadcast, needs READ_PHONE_STATE) as
 * AppEvents.PhoneStateEvent with TelephonyManager.CALL_STATE_*, so the device keys can answer a
 * ringing call.
 */
public class PhoneStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action delivered to this receiver is ignored.
        if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
            return;
        }
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            EventBus.getDefault().post(new AppEvents.PhoneStateEvent(TelephonyManager.CALL_STATE_RINGING));
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            EventBus.getDefault().post(new AppEvents.PhoneStateEvent(TelephonyManager.CALL_STATE_OFFHOOK));
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            // A missing or unknown state posts nothing, so subscribers only ever see these three
            // values.
            EventBus.getDefault().post(new AppEvents.PhoneStateEvent(TelephonyManager.CALL_STATE_IDLE));
        }
    }
}
