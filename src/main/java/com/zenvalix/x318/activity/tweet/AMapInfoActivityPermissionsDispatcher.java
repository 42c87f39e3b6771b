/*
 * Asks for the record-audio runtime permission on behalf of AMapInfoActivity and reports the
 * outcome back to it. If the permission is already held, onRecordAudioGranted runs at once. If the
 * system wants a rationale shown, the activity gets a PermissionRequest to continue or give up.
 * Otherwise the system dialog is opened with request code 0. The activity must forward its
 * permission results to onRequestPermissionsResult, which turns code 0 into granted or denied.
 */
package com.zenvalix.x318.activity.tweet;

import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * Companion of AMapInfoActivity's @RuntimePermissions methods, in the shape the PermissionsDispatcher
 * annotation processor generates (the processor itself is not part of the build).
 */
final class AMapInfoActivityPermissionsDispatcher {
    /**
     * This is the only code onRequestPermissionsResult recognises; any other code falls to the
     * default branch and is dropped.
     */
    private static final int REQUEST_ONRECORDAUDIOGRANTED = 0;

    private static final String[] PERMISSION_ONRECORDAUDIOGRANTED = new String[]{"android.permission.RECORD_AUDIO"};

    private AMapInfoActivityPermissionsDispatcher() {
    }

    static void onRecordAudioGrantedWithPermissionCheck(@NonNull AMapInfoActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_ONRECORDAUDIOGRANTED)) {
            target.onRecordAudioGranted();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_ONRECORDAUDIOGRANTED)) {
            // The activity shows its own explanation and then calls proceed to re-ask or cancel to
            // report denial.
            target.showRecordAudioRationale(new OnRecordAudioGrantedPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_ONRECORDAUDIOGRANTED, REQUEST_ONRECORDAUDIOGRANTED);
        }
    }

    static void onRequestPermissionsResult(@NonNull AMapInfoActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ONRECORDAUDIOGRANTED:
                // Granted only when every entry of grantResults is granted.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onRecordAudioGranted();
                } else {
                    // Every refusal lands here, including "don't ask again"; unlike
                    // TweetActivity's dispatcher there is no separate never-ask path.
                    target.onRecordAudioDenied();
                }
                break;
            default:
                break;
        }
    }

    private static final class OnRecordAudioGrantedPermissionRequest implements PermissionRequest {
        /**
         * Weak so that a pending rationale does not hold a finished activity; once it is
         * collected, proceed and cancel do nothing.
         */
        private final WeakReference<AMapInfoActivity> weakTarget;

        private OnRecordAudioGrantedPermissionRequest(@NonNull AMapInfoActivity target) {
            this.weakTarget = new WeakReference<AMapInfoActivity>(target);
        }

        @Override
        public void proceed() {
            AMapInfoActivity target = weakTarget.get();
            if (target == null) return;
            // Re-asks with the same code 0 so the answer comes back through
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(target, PERMISSION_ONRECORDAUDIOGRANTED, REQUEST_ONRECORDAUDIOGRANTED);
        }

        @Override
        public void cancel() {
            AMapInfoActivity target = weakTarget.get();
            if (target == null) return;
            target.onRecordAudioDenied();
        }
    }
}
