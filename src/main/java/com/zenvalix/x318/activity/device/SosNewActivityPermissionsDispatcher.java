/*
 * Gates SosNewActivity's call action on the call permission. requestPermission goes straight to
 * onCallPermissionGranted when the permission is held. When a rationale is due, it explains
 * through handleCallPermissionRationale; otherwise it asks the system. handleResult must be called
 * by the activity with the system's answer, and it sends that answer to the granted,
 * never-ask-again or denied callback.
 */
package com.zenvalix.x318.activity.device;

import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * Companion of SosNewActivity's @RuntimePermissions methods (CALL_PHONE), in the shape the
 * PermissionsDispatcher annotation processor generates (the processor itself is not part of the build).
 */
final class SosNewActivityPermissionsDispatcher {
    /**
     * Code 0 is unique only within this activity; handleResult ignores every other code.
     */
    private static final int REQUEST_CALLPERMISSION = 0;

    private static final String[] PERMISSION_CALLPERMISSION = new String[]{"android.permission.CALL_PHONE"};

    private SosNewActivityPermissionsDispatcher() {
    }

    static void requestPermission(@NonNull SosNewActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLPERMISSION)) {
            target.onCallPermissionGranted();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CALLPERMISSION)) {
            target.handleCallPermissionRationale(new CallPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_CALLPERMISSION, REQUEST_CALLPERMISSION);
        }
    }

    /**
     * Takes the arguments of the activity's own onRequestPermissionsResult; success needs every
     * grant result to be granted.
     */
    static void handleResult(@NonNull SosNewActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CALLPERMISSION:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onCallPermissionGranted();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CALLPERMISSION)) {
                    // A denial with no rationale left goes to onCallPermissionNeverAskAgain; one
                    // that can still be explained goes to onCallPermissionDenied.
                    target.onCallPermissionNeverAskAgain();
                } else {
                    target.onCallPermissionDenied();
                }
                break;
            default:
                break;
        }
    }

    private static final class CallPermissionRequest implements PermissionRequest {
        /**
         * Weak reference: once the activity is collected, proceed and cancel return without doing
         * anything.
         */
        private final WeakReference<SosNewActivity> weakTarget;

        private CallPermissionRequest(@NonNull SosNewActivity target) {
            this.weakTarget = new WeakReference<SosNewActivity>(target);
        }

        @Override
        public void proceed() {
            SosNewActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_CALLPERMISSION, REQUEST_CALLPERMISSION);
        }

        @Override
        public void cancel() {
            SosNewActivity target = weakTarget.get();
            if (target == null) return;
            // Cancelling the explanation is reported the same way as a denial.
            target.onCallPermissionDenied();
        }
    }
}
