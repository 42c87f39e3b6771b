/*
 * Gates SosActivity's phone-call action on the call permission. onCallPhoneGrantedWithCheck calls
 * onCallPhoneGranted directly when the permission is held. When an explanation is due, it passes a
 * request object to onCallPhoneRationaleRequest; otherwise it asks the system. The activity must
 * forward its permission result here, where request code 0 is mapped to granted, never-ask-again
 * or denied.
 */
package com.zenvalix.x318.activity.device;

import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * Companion of SosActivity's @RuntimePermissions methods (CALL_PHONE), in the shape the
 * PermissionsDispatcher annotation processor generates (the processor itself is not part of the build).
 */
final class SosActivityPermissionsDispatcher {
    /**
     * Only answers with this code are handled; any other code is ignored.
     */
    private static final int REQUEST_ONCALLPHONEGRANTED = 0;

    private static final String[] PERMISSION_ONCALLPHONEGRANTED = new String[]{"android.permission.CALL_PHONE"};

    private SosActivityPermissionsDispatcher() {
    }

    static void onCallPhoneGrantedWithCheck(@NonNull SosActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_ONCALLPHONEGRANTED)) {
            target.onCallPhoneGranted();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_ONCALLPHONEGRANTED)) {
            // The activity decides when to call proceed or cancel on this object.
            target.onCallPhoneRationaleRequest(new OnCallPhoneGrantedPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_ONCALLPHONEGRANTED, REQUEST_ONCALLPHONEGRANTED);
        }
    }

    static void onRequestPermissionsResult(@NonNull SosActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ONCALLPHONEGRANTED:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onCallPhoneGranted();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_ONCALLPHONEGRANTED)) {
                    // A denial with no rationale left to show is taken as never-ask-again.
                    target.onCallPhoneNeverAskAgain();
                } else {
                    target.onCallPhoneDenied();
                }
                break;
            default:
                break;
        }
    }

    private static final class OnCallPhoneGrantedPermissionRequest implements PermissionRequest {
        /**
         * Weak so the pending request does not hold the activity; proceed asks again with the same
         * code, and cancel reports a denial.
         */
        private final WeakReference<SosActivity> weakTarget;

        private OnCallPhoneGrantedPermissionRequest(@NonNull SosActivity target) {
            this.weakTarget = new WeakReference<SosActivity>(target);
        }

        @Override
        public void proceed() {
            SosActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_ONCALLPHONEGRANTED, REQUEST_ONCALLPHONEGRANTED);
        }

        @Override
        public void cancel() {
            SosActivity target = weakTarget.get();
            if (target == null) return;
            target.onCallPhoneDenied();
        }
    }
}
