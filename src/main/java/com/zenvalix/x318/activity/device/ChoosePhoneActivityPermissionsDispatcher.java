/*
 * Routes the contact-reading permission for ChoosePhoneActivity. pickContactWithPermissionCheck
 * does one of three things: it goes straight to onContactPermissionGranted, hands the activity a
 * request object so it can explain and then proceed or cancel, or asks the system. The system's
 * answer reaches this class only if the activity passes its own onRequestPermissionsResult call on
 * to it. That method then picks the granted, denied or dialog callback.
 */
package com.zenvalix.x318.activity.device;

import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * Companion of ChoosePhoneActivity's @RuntimePermissions methods (READ_CONTACTS), in the shape the
 * PermissionsDispatcher annotation processor generates (the processor itself is not part of the build).
 */
final class ChoosePhoneActivityPermissionsDispatcher {
    /**
     * The request code ties the system's answer to this request; an answer with any other code
     * falls to the empty default.
     */
    private static final int REQUEST_PICKCONTACT = 0;

    private static final String[] PERMISSION_PICKCONTACT = new String[]{"android.permission.READ_CONTACTS"};

    private ChoosePhoneActivityPermissionsDispatcher() {
    }

    static void pickContactWithPermissionCheck(@NonNull ChoosePhoneActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_PICKCONTACT)) {
            target.onContactPermissionGranted();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_PICKCONTACT)) {
            // The request object lets the activity pick up the flow later, once it has shown its
            // explanation.
            target.requestContactPermissionWithRationale(new PickContactPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_PICKCONTACT, REQUEST_PICKCONTACT);
        }
    }

    static void onRequestPermissionsResult(@NonNull ChoosePhoneActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PICKCONTACT:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onContactPermissionGranted();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_PICKCONTACT)) {
                    // After a denial, no rationale to show typically means the user chose not to
                    // be asked again, so this case goes to showContactPermissionDialog rather than
                    // onContactPermissionDenied.
                    target.showContactPermissionDialog();
                } else {
                    target.onContactPermissionDenied();
                }
                break;
            default:
                break;
        }
    }

    private static final class PickContactPermissionRequest implements PermissionRequest {
        /**
         * Held weakly so a pending explanation does not keep a finished activity in memory;
         * proceed and cancel then return without doing anything.
         */
        private final WeakReference<ChoosePhoneActivity> weakTarget;

        private PickContactPermissionRequest(@NonNull ChoosePhoneActivity target) {
            this.weakTarget = new WeakReference<ChoosePhoneActivity>(target);
        }

        @Override
        public void proceed() {
            ChoosePhoneActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_PICKCONTACT, REQUEST_PICKCONTACT);
        }

        @Override
        public void cancel() {
            ChoosePhoneActivity target = weakTarget.get();
            if (target == null) return;
            target.onContactPermissionDenied();
        }
    }
}
