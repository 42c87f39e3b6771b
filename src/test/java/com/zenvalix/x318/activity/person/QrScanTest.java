/*
 * Drives the QR scanner without a real camera. scan starts the screen and fires the preview
 * surface callbacks so the scanner opens its camera. It then builds a frame of the camera's
 * resolution with a QR code drawn into the scan box and delivers it through the opened camera's
 * preview callback. The tests check that a user's number opens that user's info, that a scan
 * started with EXTRA_ACTIVITY returns its text as the result, and that other text is only shown as
 * a toast.
 */
package com.zenvalix.x318.activity.person;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.scanner.qrcode.camera.CameraManager;
import com.zenvalix.x318.R;
import com.zenvalix.x318.Screens;
import com.zenvalix.x318.dao.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.Arrays;

public class QrScanTest extends PersonTest {

    /** Opens the scanner, lets the system create its preview surface and shows the camera a frame with text's QR code in the scan box. */
    private static QRCodeScanActivity scan(Intent intent, String text) throws Exception {
        // The beep the scanner plays is a short sound file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        QRCodeScanActivity scanner = (QRCodeScanActivity) Screens.start(intent);
        SurfaceView preview = scanner.findViewById(R.id.capture_preview);
        // Calling surfaceCreated on each registered callback makes the scanner proceed as though
        // its preview surface now exists, which is what opens the camera read below.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        // The frame is landscape (width x height); the scanner turns it to portrait, where the box lies.
        Point size = CameraManager.getInstance().getCameraResolution();
        int width = size.x;
        int height = size.y;
        // The code is square and as wide as the shorter side of the crop box, so it fits inside
        // the box.
        int side = Math.min(scanner.getCropWidth(), scanner.getCropHeight());
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // width * height * 3 / 2 bytes is a YUV 4:2:0 frame: a full-size luminance plane followed
        // by quarter-size chroma data. Filling it with 255 gives a white background, and only
        // luminance bytes are set to 0.
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        for (int row = 0; row < side; row++) {
            for (int column = 0; column < side; column++) {
                // BitMatrix.get takes the column (x) first, then the row (y).
                if (code.get(column, row)) {
                    int px = scanner.getCropLeft() + column;
                    int py = scanner.getCropTop() + row;
                    // A portrait point (px, py) is stored in the landscape frame at row height - 1
                    // - px and column py. For example, in a 640x480 frame, the point (0, 10) lands
                    // at 10 + 479 * 640 = 306570.
                    frame[py + (height - 1 - px) * width] = 0;
                }
            }
        }
        // The camera device the scanner opened.
        Field field = CameraManager.class.getDeclaredField("camera");
        field.setAccessible(true);
        // Hands the frame to the preview callback the scanner registered, as though the camera had
        // captured it.
        shadowOf((Camera) field.get(CameraManager.getInstance())).invokePreviewCallback(frame);
        return scanner;
    }

    private static Intent scanner() {
        return new Intent(RuntimeEnvironment.getApplication(), QRCodeScanActivity.class);
    }

    @Test
    public void aScannedUserIdOpensThatUsersInfo() throws Exception {
        User other = loginAs("13700000005");
        // The second login leaves PHONE's user signed in, while the other user is only the one
        // scanned.
        loginAs(PHONE);
        // The scanned text is the other user's number, the value the me page shows as that user's
        // ID.
        Activity scanner = scan(scanner(), other.getLastLoginTime().toString());
        Activity info = Screens.awaitNext(scanner);
        assertEquals(UserInfoActivity.class, info.getClass());
        assertTrue(Screens.await(() -> other.getName().equals(text(info, R.id.txt_nick))));
        // The scanner has finished itself after opening the info screen.
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void aScanAskedForReturnsItsTextAndOtherTextIsOnlyShown() throws Exception {
        // With EXTRA_ACTIVITY set to 1, the scanner returns the text under "key_qrCode" as its
        // result and finishes, instead of acting on the text.
        Activity asked = scan(scanner().putExtra(QRCodeScanActivity.EXTRA_ACTIVITY, 1), "X318-BOX-0042");
        assertTrue(Screens.await(asked::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(asked).getResultCode());
        assertEquals("X318-BOX-0042", shadowOf(asked).getResultIntent().getStringExtra("key_qrCode"));

        Activity plain = scan(scanner(), "https://example.com/x318");
        // Text that is neither a requested result nor a user number is shown as a toast and starts
        // no screen.
        awaitToast("https://example.com/x318");
        assertNull(shadowOf(plain).getNextStartedActivity());
    }
}
