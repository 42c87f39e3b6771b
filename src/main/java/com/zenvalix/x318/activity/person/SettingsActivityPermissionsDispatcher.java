/*
 * Runs SettingsActivity's storage work behind the read and write storage permissions.
 * requestStoragePermission calls onStoragePermissionGranted right away if both permissions are
 * held. Otherwise it shows the activity's rationale or asks the system. The answer reaches
 * onRequestPermissionsResult only if the activity forwards its own callback. That method reports a
 * grant, a plain denial, or a never-ask-again refusal. StoragePermissionRequest lets the rationale
 * continue: proceed asks the system, and cancel reports a denial.
 */
package com.zenvalix.x318.activity.person;

import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * Companion of SettingsActivity's @RuntimePermissions methods, in the shape the PermissionsDispatcher
 * annotation processor generates (the processor itself is not part of the build).
 */
final class SettingsActivityPermissionsDispatcher {
    /**
     * The system's answer is matched by this code; any other request code is ignored.
     */
    private static final int REQUEST_STORAGE = 0;

    private static final String[] PERMISSION_STORAGE = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    private SettingsActivityPermissionsDispatcher() {
    }

    static void requestStoragePermission(@NonNull SettingsActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_STORAGE)) {
            target.onStoragePermissionGranted();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_STORAGE)) {
            // The activity holds this request until its rationale is answered, then calls proceed
            // or cancel.
            target.onStoragePermissionRationale(new StoragePermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_STORAGE, REQUEST_STORAGE);
        }
    }

    static void onRequestPermissionsResult(@NonNull SettingsActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STORAGE:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onStoragePermissionGranted();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_STORAGE)) {
                    // Denied with no rationale to show: Android no longer prompts, so this is
                    // reported apart from a plain denial.
                    target.onStoragePermissionNeverAskAgain();
                } else {
                    target.onStoragePermissionDenied();
                }
                break;
            default:
                break;
        }
    }

    private static final class StoragePermissionRequest implements PermissionRequest {
        /**
         * Weak so the pending request does not keep the activity alive; after it is collected,
         * proceed and cancel return without effect.
         */
        private final WeakReference<SettingsActivity> weakTarget;

        private StoragePermissionRequest(@NonNull SettingsActivity target) {
            this.weakTarget = new WeakReference<SettingsActivity>(target);
        }

        @Override
        public void proceed() {
            SettingsActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_STORAGE, REQUEST_STORAGE);
        }

        @Override
        public void cancel() {
            SettingsActivity target = weakTarget.get();
            if (target == null) return;
            target.onStoragePermissionDenied();
        }
    }
}
