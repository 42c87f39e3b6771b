/*
 * Guards MyInformationActivity's image-source choice with the camera and storage runtime
 * permissions. If all three are granted, chooseImageSourceWithCheck goes straight to
 * chooseImageSource. If not, it shows the activity's rationale or lets the system ask. The
 * activity must pass its own onRequestPermissionsResult call on to the static method here, which
 * sorts the answer into granted, denied, or never ask again. The rationale hands the activity a
 * ChooseImageSourcePermissionRequest whose proceed repeats the system request and whose cancel
 * reports a denial.
 */
package com.zenvalix.x318.activity.person;

import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * Companion of MyInformationActivity's @RuntimePermissions methods, in the shape the PermissionsDispatcher
 * annotation processor generates (the processor itself is not part of the build).
 */
final class MyInformationActivityPermissionsDispatcher {
    /**
     * Only this code is handled in onRequestPermissionsResult; answers to other requests fall
     * through to the default branch.
     */
    private static final int REQUEST_CHOOSEIMAGESOURCE = 0;

    private static final String[] PERMISSION_CHOOSEIMAGESOURCE = new String[]{"android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    private MyInformationActivityPermissionsDispatcher() {
    }

    static void chooseImageSourceWithCheck(@NonNull MyInformationActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CHOOSEIMAGESOURCE)) {
            target.chooseImageSource();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CHOOSEIMAGESOURCE)) {
            // From here the flow waits until the activity calls proceed or cancel on the request
            // it was given.
            target.showCameraRationale(new ChooseImageSourcePermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_CHOOSEIMAGESOURCE, REQUEST_CHOOSEIMAGESOURCE);
        }
    }

    static void onRequestPermissionsResult(@NonNull MyInformationActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CHOOSEIMAGESOURCE:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.chooseImageSource();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CHOOSEIMAGESOURCE)) {
                    // A refusal with no rationale left to show means the system will not ask
                    // again, so the activity is told apart from a plain denial.
                    target.onCameraNeverAskAgain();
                } else {
                    target.onCameraPermissionDenied();
                }
                break;
            default:
                break;
        }
    }

    private static final class ChooseImageSourcePermissionRequest implements PermissionRequest {
        /**
         * A weak reference lets the activity be collected while its rationale is pending; then
         * both callbacks return without effect.
         */
        private final WeakReference<MyInformationActivity> weakTarget;

        private ChooseImageSourcePermissionRequest(@NonNull MyInformationActivity target) {
            this.weakTarget = new WeakReference<MyInformationActivity>(target);
        }

        @Override
        public void proceed() {
            MyInformationActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_CHOOSEIMAGESOURCE, REQUEST_CHOOSEIMAGESOURCE);
        }

        @Override
        public void cancel() {
            MyInformationActivity target = weakTarget.get();
            if (target == null) return;
            target.onCameraPermissionDenied();
        }
    }
}
