// Stand-in for the QR scanner library's decode thread (com.scanner.qrcode.decode): decodes preview
// frames off the main thread with zxing core and reports the text, or the failure, to the capture
// handler that started it.
package com.scanner.qrcode.decode;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

final class DecodeThread extends HandlerThread {
    private final CaptureCallback callback;
    private final Handler resultHandler;
    private final QRCodeReader reader = new QRCodeReader();
    private Handler handler;

    DecodeThread(CaptureCallback callback, Handler resultHandler) {
        super("DecodeThread");
        this.callback = callback;
        this.resultHandler = resultHandler;
    }

    synchronized Handler getHandler() {
        if (handler == null) {
            handler = new Handler(getLooper()) {
                @Override
                public void handleMessage(Message message) {
                    if (message.what == CaptureHandler.DECODE) {
                        decode((byte[]) message.obj, message.arg1, message.arg2);
                    }
                }
            };
        }
        return handler;
    }

    /** data is an NV21 frame of width x height in landscape; it is turned to portrait, then cropped. */
    private void decode(byte[] data, int width, int height) {
        String text = null;
        try {
            byte[] rotated = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    rotated[x * height + height - y - 1] = data[x + y * width];
                }
            }
            int portraitWidth = height;
            int portraitHeight = width;
            int left = callback.getCropLeft();
            int top = callback.getCropTop();
            int cropWidth = callback.getCropWidth();
            int cropHeight = callback.getCropHeight();
            if (cropWidth <= 0 || cropHeight <= 0 || left < 0 || top < 0
                    || left + cropWidth > portraitWidth || top + cropHeight > portraitHeight) {
                left = 0;
                top = 0;
                cropWidth = portraitWidth;
                cropHeight = portraitHeight;
            }
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(rotated, portraitWidth, portraitHeight,
                    left, top, cropWidth, cropHeight, false);
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            text = result.getText();
        } catch (ReaderException | RuntimeException e) {
            // not a readable code: ask for the next frame
        } finally {
            reader.reset();
        }
        if (text != null) {
            Message.obtain(resultHandler, CaptureHandler.DECODE_SUCCEEDED, text).sendToTarget();
        } else {
            Message.obtain(resultHandler, CaptureHandler.DECODE_FAILED).sendToTarget();
        }
    }
}
