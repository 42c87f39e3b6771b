/*
 * Runs a camera preview that scans QR codes inside a framed region and acts on each decoded
 * string. The preview surface drives setup: once a surface exists, initCamera opens the camera
 * driver, converts the on-screen crop frame into camera-resolution pixels and creates the
 * CaptureHandler. The decode side then reads the crop values and the handler back through the
 * CaptureCallback getters. onPause stops the handler and closes the driver, and onResume reopens
 * them either at once or when surfaceCreated fires. A decoded string is either returned to the
 * calling activity or treated as a numeric user id whose profile is then opened.
 */
package com.zenvalix.x318.activity.person;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.scanner.qrcode.camera.CameraManager;
import com.scanner.qrcode.decode.CaptureCallback;
import com.scanner.qrcode.decode.CaptureHandler;
import com.scanner.qrcode.decode.InactivityTimer;
import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.BaseActivity;
import com.zenvalix.x318.activity.MainApplication;
import com.zenvalix.x318.service.ChatManager;
import com.zenvalix.x318.model.LiveChatModel;
import com.zenvalix.x318.utils.LogUtils;

import java.io.IOException;
import java.util.ArrayList;

public class QRCodeScanActivity extends BaseActivity implements CaptureCallback {
    /**
     * Int extra that selects what handleDecode does: 1 hands the scanned text back as an activity
     * result, and any other value (0 when absent) opens a user profile.
     */
    public static final String EXTRA_ACTIVITY = "activity";

    /**
     * Null whenever the camera is closed: initCamera creates it after the driver opens, and
     * onPause quits and clears it, so getHandler can return null.
     */
    private CaptureHandler captureHandler;
    /**
     * The crop rectangle is held in camera-resolution pixels, not view pixels; initCamera fills
     * all four values from the layout.
     */
    private int cropLeft = 0;
    private int cropTop = 0;
    private int cropWidth = 0;
    private int cropHeight = 0;
    /**
     * True between surfaceCreated and surfaceDestroyed. It lets onResume open the camera
     * immediately when the surface survived the pause, because surfaceCreated will not fire again
     * in that case.
     */
    private boolean hasSurface;
    private InactivityTimer inactivityTimer;
    private MediaPlayer mediaPlayer;
    private RelativeLayout captureContainer = null;
    private RelativeLayout cropLayout = null;
    private boolean flashOn = false;
    private boolean playBeep;
    private static final float BEEP_VOLUME = 0.5f;
    private boolean vibrate;
    private static final long VIBRATE_DURATION_MS = 200L;
    private ArrayList<LiveChatModel> chatList;
    private ChatManager chatManager;
    private int scanType = 0;

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_qr_scan);

        // CameraManager.init must run before any getInstance call made in onResume, initCamera or
        // toggleTorch.
        CameraManager.init(getApplication());
        hasSurface = false;
        inactivityTimer = new InactivityTimer(this);
        captureContainer = (RelativeLayout) findViewById(R.id.capture_containter);
        cropLayout = (RelativeLayout) findViewById(R.id.capture_crop_layout);
        ImageView lineImg = (ImageView) findViewById(R.id.capture_scan_line);
        // Slides the scan line from the top of its parent down to 90% of the parent height and
        // back, reversing every 1.5 s at constant speed, so it sweeps the frame indefinitely.
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.9f);
        translateAnimation.setDuration(1500);
        translateAnimation.setRepeatCount(Animation.INFINITE);
        translateAnimation.setRepeatMode(Animation.REVERSE);
        translateAnimation.setInterpolator(new LinearInterpolator());
        lineImg.setAnimation(translateAnimation);

        scanType = getIntent().getIntExtra(EXTRA_ACTIVITY, 0);
    }

    @Override
    public boolean isFlashOn() {
        return flashOn;
    }

    @Override
    public void setFlashOn(boolean flashOn) {
        this.flashOn = flashOn;
    }

    @Override
    public int getCropLeft() {
        return cropLeft;
    }

    @Override
    public void setCropLeft(int cropLeft) {
        this.cropLeft = cropLeft;
    }

    @Override
    public int getCropTop() {
        return cropTop;
    }

    @Override
    public void setCropTop(int cropTop) {
        this.cropTop = cropTop;
    }

    @Override
    public int getCropWidth() {
        return cropWidth;
    }

    @Override
    public void setCropWidth(int cropWidth) {
        this.cropWidth = cropWidth;
    }

    @Override
    public int getCropHeight() {
        return cropHeight;
    }

    @Override
    public void setCropHeight(int cropHeight) {
        this.cropHeight = cropHeight;
    }

    public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j,
                               int k) {
    }

    /**
     * Torch state starts as off, so the first toggleTorch turns the torch on; this state is
     * tracked apart from flashOn.
     */
    boolean torchOff = true;

    protected void toggleTorch() {
        if (torchOff) {
            torchOff = false;
            CameraManager.getInstance().turnOnTorch();
        } else {
            torchOff = true;
            CameraManager.getInstance().turnOffTorch();
        }
    }

    protected void onResume() {
        super.onResume();
        SurfaceView surfaceview = (SurfaceView) findViewById(R.id.capture_preview);
        SurfaceHolder surfaceholder = surfaceview.getHolder();
        // With a live surface the camera is opened now; otherwise the activity registers for
        // surface callbacks and lets surfaceCreated open it.
        if (hasSurface) {
            initCamera(surfaceholder);
        } else {
            surfaceholder.addCallback(this);
            // The push-buffer type is required for camera previews on old Android releases and is
            // ignored on newer ones.
            surfaceholder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        playBeep = true;
        AudioManager audiomanager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // The beep is allowed only in normal ringer mode, so silent and vibrate modes suppress it.
        // playBeep must be decided before initBeepSound runs, because that method checks it.
        if (audiomanager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        initBeepSound();
        vibrate = false;
    }

    protected void onPause() {
        super.onPause();
        // The decode handler is stopped before the driver closes, so no decode runs against a
        // closed camera. It is also cleared so the next initCamera builds a new one.
        if (captureHandler != null) {
            captureHandler.quitSynchronously();
            captureHandler = null;
        }
        CameraManager.getInstance().closeDriver();
    }

    protected void onDestroy() {
        inactivityTimer.shutdown();
        super.onDestroy();
    }

    @Override
    public void handleDecode(final String qrcode) {
        // Resets the inactivity timer for this scan before acting on the result.
        inactivityTimer.onActivity();
        playBeepAndVibrate();
        LogUtils.log("qrcode = " + qrcode);
        // Mode 1 returns the text under the key key_qrCode with RESULT_OK and closes the scanner.
        if (scanType == 1) {
            Intent it = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("key_qrCode", qrcode);
            it.putExtras(bundle);
            setResult(RESULT_OK, it);
            finish();
        } else {
            // Any other mode expects a decimal id: "12345" opens profile 12345, while "abc" or a
            // value beyond the long range throws and the raw text is toasted instead.
            // runOnUiThread keeps the toast on the UI thread, whichever thread delivered the
            // decode.
            try {
                // qrcode是用户的唯一id
                openUserInfo(Long.parseLong(qrcode));
            } catch (Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "" + qrcode, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Passes the id as the long extra uniqueId and finishes the scanner, so Back from the profile
     * skips it.
     */
    private void openUserInfo(long userId) {
        Intent intent = new Intent(MainApplication.getAppContext(), UserInfoActivity.class);
        intent.putExtra("uniqueId", userId);
        startActivity(intent);
        finish();
    }

    @Override
    public void initCamera(SurfaceHolder surfaceholder) {
        try {
            CameraManager.getInstance().openDriver(surfaceholder);
            Point point = CameraManager.getInstance()
                    .getCameraResolution();
            // Width is taken from point.y and height from point.x, so the resolution's axes are
            // swapped before scaling. Each view coordinate is then scaled by resolution size over
            // container size, multiplying first to keep integer precision. Example: a resolution
            // of 1920x1080 gives width 1080; a container 540 wide with the frame at left 120 gives
            // x = 120 * 1080 / 540 = 240.
            int width = point.y;
            int height = point.x;
            int x = cropLayout.getLeft() * width
                    / captureContainer.getWidth();
            int y = cropLayout.getTop() * height
                    / captureContainer.getHeight();
            int cropWidth = cropLayout.getWidth() * width
                    / captureContainer.getWidth();
            int cropHeight = cropLayout.getHeight() * height
                    / captureContainer.getHeight();
            setCropLeft(x);
            setCropTop(y);
            setCropWidth(cropWidth);
            setCropHeight(cropHeight);
            setFlashOn(true);
        } catch (IOException ioexception) {
            Toast.makeText(this, R.string.need_open_your_camera, Toast.LENGTH_SHORT).show();
            return;
        } catch (RuntimeException runtimeexception) {
            Toast.makeText(this, R.string.need_open_your_camera, Toast.LENGTH_SHORT).show();
            return;
        }
        // The handler is built once per open; onPause nulls it so that a resume creates a fresh
        // one.
        if (captureHandler == null) {
            captureHandler = new CaptureHandler(this);
        }
    }

    public void surfaceCreated(SurfaceHolder surfaceholder) {
        // The guard keeps a repeated surfaceCreated from opening the camera twice.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(surfaceholder);
        }
    }

    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
        // Cleared so the next onResume waits for a new surface instead of using the destroyed one.
        hasSurface = false;
    }

    @Override
    public Handler getHandler() {
        return captureHandler;
    }

    private void initBeepSound() {
        // The player is built at most once per activity, and only when beeping is allowed. A
        // resume in silent mode leaves it null, and a later resume in normal mode creates it.
        if (playBeep && mediaPlayer == null) {
            // Routes the volume keys to the music stream that the beep plays on.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(completionListener);
            AssetFileDescriptor assetfiledescriptor = getResources()
                    .openRawResourceFd(R.raw.beep);
            try {
                mediaPlayer.setDataSource(
                        assetfiledescriptor.getFileDescriptor(),
                        assetfiledescriptor.getStartOffset(),
                        assetfiledescriptor.getLength());
                // The descriptor is closed once setDataSource holds it. A failed load leaves
                // mediaPlayer null, so playBeepAndVibrate skips the beep.
                assetfiledescriptor.close();
                mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                mediaPlayer.prepare();
            } catch (IOException ioexception) {
                mediaPlayer = null;
            }
        }
    }

    /**
     * When the beep has finished playing, rewind to queue up another one.
     */
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mediaplayer) {
            mediaplayer.seekTo(0);
        }
    };

    private void playBeepAndVibrate() {
        // Beeps only when beeping is allowed and the player loaded successfully.
        if (playBeep && mediaPlayer != null) {
            mediaPlayer.start();
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_DURATION_MS);
        }
    }

}
