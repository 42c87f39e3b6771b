// Stand-in for the QR scanner library's capture handler (com.scanner.qrcode.decode.CaptureHandler):
// starts the camera preview, feeds one frame at a time to the decode thread, asks for another frame
// after a failure and hands a decoded text to the capture callback.
package com.scanner.qrcode.decode;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.scanner.qrcode.camera.CameraManager;

public final class CaptureHandler extends Handler {
    static final int DECODE = 1;
    static final int DECODE_SUCCEEDED = 2;
    static final int DECODE_FAILED = 3;

    private enum State { PREVIEW, SUCCESS, DONE }

    private final CaptureCallback callback;
    private final DecodeThread decodeThread;
    private State state;

    public CaptureHandler(CaptureCallback callback) {
        super(Looper.getMainLooper());
        this.callback = callback;
        decodeThread = new DecodeThread(callback, this);
        decodeThread.start();
        state = State.SUCCESS;
        CameraManager.getInstance().startPreview();
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case DECODE_SUCCEEDED:
                if (state == State.DONE) {
                    return;
                }
                state = State.SUCCESS;
                callback.handleDecode((String) message.obj);
                break;
            case DECODE_FAILED:
                if (state == State.DONE) {
                    return;
                }
                state = State.PREVIEW;
                CameraManager.getInstance().requestPreviewFrame(decodeThread.getHandler(), DECODE);
                break;
            default:
                break;
        }
    }

    /** Stops the preview and the decode thread; results still on their way are dropped. */
    public void quitSynchronously() {
        state = State.DONE;
        CameraManager.getInstance().stopPreview();
        decodeThread.quit();
        try {
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        removeMessages(DECODE_SUCCEEDED);
        removeMessages(DECODE_FAILED);
    }

    private void restartPreviewAndDecode() {
        if (state == State.SUCCESS) {
            state = State.PREVIEW;
            CameraManager.getInstance().requestPreviewFrame(decodeThread.getHandler(), DECODE);
        }
    }
}
