/*
 * Writes a small red PNG into the cache directory and opens the full-size image viewer on that
 * path. It then checks that a long press followed by the save choice copies the file byte for byte
 * into ImageUtils.saveDir under the same name, with the saved path reported in a toast. Runs with
 * the plain Robolectric runner, without the backend or chat setup of the other tests.
 */
package com.zenvalix.x318.activity.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

import com.zenvalix.x318.Screens;
import com.zenvalix.x318.utils.ImageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ShowBigImageTest {

    @Test
    public void chatImageIsShownAndSavedOnLongPress() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "chat_photo.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // try-with-resources closes the stream, so the PNG is complete on disk before the viewer
        // reads it.
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Activity viewer = Screens.start(new Intent(RuntimeEnvironment.getApplication(), ShowBigImageActivity.class)
                .putExtra("localUrl", picture.getAbsolutePath()));
        // The first ImageView in the window is expected to hold the picture.
        ImageView image = Screens.views(viewer.getWindow().getDecorView(), ImageView.class).get(0);
        assertNotNull(image.getDrawable());

        image.performLongClick();
        Screens.click(Screens.dialog(), "保存图片");
        File saved = new File(ImageUtils.saveDir, "chat_photo.png");
        // Comparing raw bytes checks for a straight copy, not an image decoded and encoded again.
        assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(saved.toPath()));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(saved.getPath()));
    }
}
