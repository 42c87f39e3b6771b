/*
 * Runs the runtime-permission flow for two groups in DeviceActivity: storage reads and writes, and
 * phone state with outgoing calls. Both use the same three steps: use the permission if it is
 * held, let the activity explain it through a request object, or ask the system. Each group has
 * its own request code. That lets onRequestPermissionsResult tell the two answers apart and route
 * each to the matching granted, refused or needed callback. The activity must call it from its own
 * result callback. The two groups share only the target activity.
 */
package com.zenvalix.x318.activity.device;

import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * Companion of DeviceActivity's @RuntimePermissions methods, in the shape the PermissionsDispatcher
 * annotation processor generates (the processor itself is not part of the build).
 */
final class DeviceActivityPermissionsDispatcher {
    /**
     * Codes 0 and 1 must stay distinct, because both groups' answers arrive through the same
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_STORAGE = 0;

    /**
     * Both permissions of a group are asked for together, and the group counts as granted only
     * when every one of them is.
     */
    private static final String[] PERMISSION_STORAGE = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    private static final int REQUEST_PHONESTATE = 1;

    private static final String[] PERMISSION_PHONESTATE = new String[]{"android.permission.READ_PHONE_STATE", "android.permission.PROCESS_OUTGOING_CALLS"};

    private DeviceActivityPermissionsDispatcher() {
    }

    static void requestStorageWithCheck(@NonNull DeviceActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_STORAGE)) {
            target.onStorageGranted();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_STORAGE)) {
            // The activity decides when to call proceed or cancel; until then no system request is
            // made for storage.
            target.showStorageRationale(new StoragePermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_STORAGE, REQUEST_STORAGE);
        }
    }

    static void requestPhoneStateWithCheck(@NonNull DeviceActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_PHONESTATE)) {
            target.onPhoneStateGranted();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_PHONESTATE)) {
            target.showPhoneStateRationale(new PhoneStatePermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_PHONESTATE, REQUEST_PHONESTATE);
        }
    }

    static void onRequestPermissionsResult(@NonNull DeviceActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STORAGE:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onStorageGranted();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_STORAGE)) {
                    // A denial with no rationale left goes to onStoragePermissionRefused; a denial
                    // the system would still explain goes to onStoragePermissionNeeded.
                    target.onStoragePermissionRefused();
                } else {
                    target.onStoragePermissionNeeded();
                }
                break;
            case REQUEST_PHONESTATE:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onPhoneStateGranted();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_PHONESTATE)) {
                    // Same split as storage: no rationale left means refused, otherwise the
                    // permission is reported as still needed.
                    target.onPhoneStatePermissionRefused();
                } else {
                    target.onPhoneStatePermissionNeeded();
                }
                break;
            default:
                break;
        }
    }

    private static final class StoragePermissionRequest implements PermissionRequest {
        /**
         * Weak, so the activity can be collected while its explanation is pending; a collected
         * activity turns proceed and cancel into no-ops.
         */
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
            // Declining the explanation lands on the same callback as a plain denial that can
            // still be explained.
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
            // As with storage, a declined explanation is handled like a denial that can be asked
            // again.
            target.onPhoneStatePermissionNeeded();
        }
    }
}
