package com.zenvalix.x318.activity.person;

import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;

/**
 * Companion of MyInformationActivity's @RuntimePermissions methods, in the shape the PermissionsDispatcher
 * annotation processor generates (the processor itself is not part of the build).
 */
final class MyInformationActivityPermissions {
    private static final int REQUEST_CHOOSEIMAGESOURCE = 0;

    private static final String[] PERMISSION_CHOOSEIMAGESOURCE = new String[]{"android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    private MyInformationActivityPermissions() {
    }

    static void chooseImageSourceWithCheck(@NonNull MyInformationActivity target) {
        if (hasSelfPermissions(target, PERMISSION_CHOOSEIMAGESOURCE)) {
            target.chooseImageSource();
        } else if (shouldShowRequestPermissionRationale(target, PERMISSION_CHOOSEIMAGESOURCE)) {
            target.showCameraRationale(new ChooseImageSourcePermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_CHOOSEIMAGESOURCE, REQUEST_CHOOSEIMAGESOURCE);
        }
    }

    static void onRequestPermissionsResult(@NonNull MyInformationActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CHOOSEIMAGESOURCE:
                if (verifyPermissions(grantResults)) {
                    target.chooseImageSource();
                } else if (!shouldShowRequestPermissionRationale(target, PERMISSION_CHOOSEIMAGESOURCE)) {
                    target.onCameraNeverAskAgain();
                } else {
                    target.onCameraPermissionDenied();
                }
                break;
            default:
                break;
        }
    }

    private static boolean hasSelfPermissions(MyInformationActivity target, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(target, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private static boolean shouldShowRequestPermissionRationale(MyInformationActivity target, String[] permissions) {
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

    private static final class ChooseImageSourcePermissionRequest implements PermissionRequest {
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
