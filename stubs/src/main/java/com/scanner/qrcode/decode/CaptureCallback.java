// Stand-in for the QR scanner library's capture callback (com.scanner.qrcode.decode.CaptureCallback):
// the scanning screen, which owns the preview surface, the crop rectangle (in portrait preview pixels)
// and the handler that receives decode results.
package com.scanner.qrcode.decode;

import android.os.Handler;
import android.view.SurfaceHolder;

public interface CaptureCallback extends SurfaceHolder.Callback {
    boolean isFlashOn();

    void setFlashOn(boolean flashOn);

    int getCropLeft();

    void setCropLeft(int cropLeft);

    int getCropTop();

    void setCropTop(int cropTop);

    int getCropWidth();

    void setCropWidth(int cropWidth);

    int getCropHeight();

    void setCropHeight(int cropHeight);

    void handleDecode(String result);

    void initCamera(SurfaceHolder surfaceHolder);

    Handler getHandler();
}
