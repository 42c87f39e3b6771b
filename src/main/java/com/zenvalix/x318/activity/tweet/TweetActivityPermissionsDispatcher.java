/*
 * Runs TweetActivity's runtime-permission checks for three groups: fine location (code 0), read
 * and write external storage (code 1) and audio recording (code 2). Each entry point works the
 * same way. If the group is already held, the granted callback runs at once. If the system asks
 * for a rationale, the activity gets a PermissionRequest to re-ask or cancel. Otherwise the system
 * dialog is opened with the group's code. TweetActivity must forward its permission results to
 * onRequestPermissionsResult. That method sorts each answer into granted, denied or never-ask.
 */
package com.zenvalix.x318.activity.tweet;

import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * Companion of TweetActivity's @RuntimePermissions methods, in the shape the PermissionsDispatcher
 * annotation processor generates (the processor itself is not part of the build). TweetActivity
 * names the entry points requestStoragePermission, checkLocationPermission and
 * requestRecordPermission.
 */
final class TweetActivityPermissionsDispatcher {
    /**
     * The three codes must stay distinct, since onRequestPermissionsResult tells the groups apart
     * only by code; unknown codes are ignored.
     */
    private static final int REQUEST_LOCATION = 0;

    private static final String[] PERMISSION_LOCATION = new String[]{"android.permission.ACCESS_FINE_LOCATION"};

    private static final int REQUEST_STORAGE = 1;

    /**
     * Both storage permissions are checked and requested together in one request.
     */
    private static final String[] PERMISSION_STORAGE = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    private static final int REQUEST_RECORD = 2;

    private static final String[] PERMISSION_RECORD = new String[]{"android.permission.RECORD_AUDIO"};

    private TweetActivityPermissionsDispatcher() {
    }

    static void checkLocationPermission(@NonNull TweetActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_LOCATION)) {
            target.onLocationPermissionGranted();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_LOCATION)) {
            // The activity explains why location is needed, then calls proceed or cancel on the
            // request object.
            target.onLocationRationale(new LocationPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_LOCATION, REQUEST_LOCATION);
        }
    }

    static void requestStoragePermission(@NonNull TweetActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_STORAGE)) {
            target.onStoragePermissionGranted();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_STORAGE)) {
            target.onStorageRationale(new StoragePermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_STORAGE, REQUEST_STORAGE);
        }
    }

    static void requestRecordPermission(@NonNull TweetActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_RECORD)) {
            target.onRecordPermissionGranted();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_RECORD)) {
            target.onRecordRationale(new RecordPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_RECORD, REQUEST_RECORD);
        }
    }

    /**
     * grantResults is matched to a group only through requestCode; the permission names the system
     * returns are not looked at.
     */
    static void onRequestPermissionsResult(@NonNull TweetActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_LOCATION:
                // Every entry must be granted; for storage, granting only one of the two still
                // counts as a refusal.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onLocationPermissionGranted();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_LOCATION)) {
                    target.onLocationPermissionNeverAsk();
                } else {
                    target.onLocationPermissionDenied();
                }
                break;
            case REQUEST_STORAGE:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onStoragePermissionGranted();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_STORAGE)) {
                    // Same split as location: no rationale left after refusal means never ask.
                    target.onStoragePermissionNeverAsk();
                } else {
                    target.onStoragePermissionDenied();
                }
                break;
            case REQUEST_RECORD:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onRecordPermissionGranted();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_RECORD)) {
                    // Same split for recording.
                    target.onRecordPermissionNeverAsk();
                } else {
                    target.onRecordPermissionDenied();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Holds the activity weakly so a pending rationale does not keep it alive; if it has been
     * collected, both actions return without effect.
     */
    private static final class LocationPermissionRequest implements PermissionRequest {
        private final WeakReference<TweetActivity> weakTarget;

        private LocationPermissionRequest(@NonNull TweetActivity target) {
            this.weakTarget = new WeakReference<TweetActivity>(target);
        }

        @Override
        public void proceed() {
            TweetActivity target = weakTarget.get();
            if (target == null) return;
            // Re-asks with REQUEST_LOCATION so the answer returns through
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(target, PERMISSION_LOCATION, REQUEST_LOCATION);
        }

        @Override
        public void cancel() {
            TweetActivity target = weakTarget.get();
            if (target == null) return;
            // Cancelling a rationale always counts as a plain denial, never as never-ask.
            target.onLocationPermissionDenied();
        }
    }

    private static final class StoragePermissionRequest implements PermissionRequest {
        private final WeakReference<TweetActivity> weakTarget;

        private StoragePermissionRequest(@NonNull TweetActivity target) {
            this.weakTarget = new WeakReference<TweetActivity>(target);
        }

        @Override
        public void proceed() {
            TweetActivity target = weakTarget.get();
            if (target == null) return;
            // Asks for both storage permissions again under code 1.
            ActivityCompat.requestPermissions(target, PERMISSION_STORAGE, REQUEST_STORAGE);
        }

        @Override
        public void cancel() {
            TweetActivity target = weakTarget.get();
            if (target == null) return;
            // Declining the storage rationale reports a plain denial.
            target.onStoragePermissionDenied();
        }
    }

    private static final class RecordPermissionRequest implements PermissionRequest {
        private final WeakReference<TweetActivity> weakTarget;

        private RecordPermissionRequest(@NonNull TweetActivity target) {
            this.weakTarget = new WeakReference<TweetActivity>(target);
        }

        @Override
        public void proceed() {
            TweetActivity target = weakTarget.get();
            if (target == null) return;
            // Re-requests recording under code 2.
            ActivityCompat.requestPermissions(target, PERMISSION_RECORD, REQUEST_RECORD);
        }

        @Override
        public void cancel() {
            TweetActivity target = weakTarget.get();
            if (target == null) return;
            // Declining the recording rationale reports a plain denial.
            target.onRecordPermissionDenied();
        }
    }
}
