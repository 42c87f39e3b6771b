package com.zenvalix.x318.utils.receivephone;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telecom.TelecomManager;

import com.zenvalix.x318.utils.receivephone.scheme.CallScheme;
import com.zenvalix.x318.utils.receivephone.scheme.CallSchemeAcceptAPI26;

/**
 * Answers a ringing call from a device key. From Android 8 on, with the ANSWER_PHONE_CALLS
 * permission, the telecom service answers; otherwise a headset-hook press goes to the telecom
 * media session (CallSchemeAcceptAPI26, which needs notification access and else throws
 * SecurityException).
 */
public final class PhoneCallHelper {

    private static final PhoneCallHelper INSTANCE = new PhoneCallHelper();

    private final CallScheme mediaSessionScheme = new CallSchemeAcceptAPI26();

    private PhoneCallHelper() {
    }

    public static PhoneCallHelper getInstance(Context context) {
        return INSTANCE;
    }

    public void answerCall(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && context.checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_GRANTED) {
            TelecomManager telecom = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            if (telecom != null) {
                telecom.acceptRingingCall();
                return;
            }
        }
        mediaSessionScheme.answerCall(context);
    }
}
