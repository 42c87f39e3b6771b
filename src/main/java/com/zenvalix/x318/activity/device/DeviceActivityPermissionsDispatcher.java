package com.zenvalix.x318.activity.device;

import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;

/**
 * Companion of DeviceActivity's @RuntimePermissions methods, in the shape the PermissionsDispatcher
 * annotation processor generates (the processor itself is not part of the build).
 */
final class DeviceActivityPermissionsDispatcher {
    private static final int REQUEST_STORAGE = 0;

    private static final String[] PERMISSION_STORAGE = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    private static final int REQUEST_PHONESTATE = 1;

    private static final String[] PERMISSION_PHONESTATE = new String[]{"android.permission.READ_PHONE_STATE", "android.permission.PROCESS_OUTGOING_CALLS"};

    private DeviceActivityPermissionsDispatcher() {
    }

    static void requestStorageWithCheck(@NonNull DeviceActivity target) {
        if (hasSelfPermissions(target, PERMISSION_STORAGE)) {
            target.onStorageGranted();
        } else if (shouldShowRequestPermissionRationale(target, PERMISSION_STORAGE)) {
            target.showStorageRationale(new StoragePermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_STORAGE, REQUEST_STORAGE);
        }
    }

    static void requestPhoneStateWithCheck(@NonNull DeviceActivity target) {
        if (hasSelfPermissions(target, PERMISSION_PHONESTATE)) {
            target.onPhoneStateGranted();
        } else if (shouldShowRequestPermissionRationale(target, PERMISSION_PHONESTATE)) {
            target.showPhoneStateRationale(new PhoneStatePermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_PHONESTATE, REQUEST_PHONESTATE);
        }
    }

    static void onRequestPermissionsResult(@NonNull DeviceActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STORAGE:
                if (verifyPermissions(grantResults)) {
                    target.onStorageGranted();
                } else if (!shouldShowRequestPermissionRationale(target, PERMISSION_STORAGE)) {
                    target.onStoragePermissionRefused();
                } else {
                    target.onStoragePermissionNeeded();
                }
                break;
            case REQUEST_PHONESTATE:
                if (verifyPermissions(grantResults)) {
                    target.onPhoneStateGranted();
                } else if (!shouldShowRequestPermissionRationale(target, PERMISSION_PHONESTATE)) {
                    target.onPhoneStatePermissionRefused();
                } else {
                    target.onPhoneStatePermissionNeeded();
                }
                break;
            default:
                break;
        }
    }

    private static boolean hasSelfPermissions(DeviceActivity target, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(target, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private static boolean shouldShowRequestPermissionRationale(DeviceActivity target, String[] permissions) {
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

    private static final class StoragePermissionRequest implements PermissionRequest {
        private final WeakReference<DeviceActivity> weakTarget;

        private StoragePermissionRequest(@NonNull DeviceActivity target) {
            this.weakTarget = new WeakReference<DeviceActivity>(target);
        }

        @Override
        public void proceed() {
            DeviceActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_STORAGE, REQUEST_STORAGE);
        }

        @Override
        public void cancel() {
            DeviceActivity target = weakTarget.get();
            if (target == null) return;
            target.onStoragePermissionNeeded();
        }
    }

    private static final class PhoneStatePermissionRequest implements PermissionRequest {
        private final WeakReference<DeviceActivity> weakTarget;

        private PhoneStatePermissionRequest(@NonNull DeviceActivity target) {
            this.weakTarget = new WeakReference<DeviceActivity>(target);
        }

        @Override
        public void proceed() {
            DeviceActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_PHONESTATE, REQUEST_PHONESTATE);
        }

        @Override
        public void cancel() {
            DeviceActivity target = weakTarget.get();
            if (target == null) return;
            target.onPhoneStatePermissionNeeded();
        }
    }
}
