package com.zenvalix.x318.activity.device;

import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;

/**
 * Companion of ChoosePhoneActivity's @RuntimePermissions methods (READ_CONTACTS), in the shape the
 * PermissionsDispatcher annotation processor generates (the processor itself is not part of the build).
 */
final class PermissionHelper {
    private static final int REQUEST_PICKCONTACT = 0;

    private static final String[] PERMISSION_PICKCONTACT = new String[]{"android.permission.READ_CONTACTS"};

    private PermissionHelper() {
    }

    static void pickContactWithPermissionCheck(@NonNull ChoosePhoneActivity target) {
        if (hasSelfPermissions(target, PERMISSION_PICKCONTACT)) {
            target.onContactPermissionGranted();
        } else if (shouldShowRequestPermissionRationale(target, PERMISSION_PICKCONTACT)) {
            target.requestContactPermissionWithRationale(new PickContactPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_PICKCONTACT, REQUEST_PICKCONTACT);
        }
    }

    static void onRequestPermissionsResult(@NonNull ChoosePhoneActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PICKCONTACT:
                if (verifyPermissions(grantResults)) {
                    target.onContactPermissionGranted();
                } else if (!shouldShowRequestPermissionRationale(target, PERMISSION_PICKCONTACT)) {
                    target.showContactPermissionDialog();
                } else {
                    target.onContactPermissionDenied();
                }
                break;
            default:
                break;
        }
    }

    private static boolean hasSelfPermissions(ChoosePhoneActivity target, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(target, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private static boolean shouldShowRequestPermissionRationale(ChoosePhoneActivity target, String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(target, permission)) {
                return true;
            }
        }
        return false;
    }

    private static boolean verifyPermissions(int[] grantResults) {
        if (grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private static final class PickContactPermissionRequest implements PermissionRequest {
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
