/*
 * Drives the image-changing screen in two ways. A camera photo for the avatar is dragged, pinched,
 * cropped square and uploaded until the person page shows it. A gallery picture for a post with an
 * EXIF rotation comes back upright and is announced as a non-avatar choice. Test photos are JPEGs
 * split into a red left half and a blue right half, so the crop's content can be read from pixel
 * colours, and touch builds raw multi-pointer events for the preview's gestures.
 */
package com.zenvalix.x318.activity.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.zenvalix.x318.R;
import com.zenvalix.x318.Screens;
import com.zenvalix.x318.activity.person.PersonTest;
import com.zenvalix.x318.utils.AppEvents;
import com.zenvalix.x318.utils.FileUtils;
import com.zenvalix.x318.utils.UserSession;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class AvatarTest extends PersonTest {

    /** A JPEG photo: the left half red, the right half blue. */
    private static File photo(File file, int width, int height) throws Exception {
        // Blue fills the whole canvas, then the red rectangle covers x from 0 to width/2; for
        // 400×300 that is 0 to 200.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        canvas.drawRect(0, 0, width / 2f, height, red);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    private static void touch(View view, int action, float... xy) {
        // xy holds x,y pairs, one per pointer, so pointer i's coordinates are xy[2i] and xy[2i+1];
        // an odd trailing value is ignored.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with unit precision and no meta state, edge or
        // source flags.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static boolean red(int color) {
        // Loose bounds on the red and blue channels let a JPEG-blurred red still count as red.
        return Color.red(color) > 200 && Color.blue(color) < 80;
    }

    @Test
    public void aTakenPhotoIsPannedZoomedCroppedAndUploadedAsTheAvatar() throws Exception {
        Activity my = myPage();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        my.findViewById(R.id.img_avatar).performClick();
        tap(Screens.dialog(), my.getString(R.string.take_a_picture));
        ShadowActivity.IntentForResult chooser = shadowOf(my).getNextStartedActivityForResult();
        Activity change = Screens.start(chooser.intent);

        ShadowActivity.IntentForResult camera = shadowOf(change).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The photo is written to the temp file before the camera result is delivered, so the
        // screen finds a picture there when it handles the result.
        photo(FileUtils.getFile("temp_img.jpg", "temp"), 400, 300);
        shadowOf(change).receiveResult(camera.intent, Activity.RESULT_OK, null);

        // Drag a quarter of the width to the right (the red half comes to the middle), then pinch to twice the size.
        View preview = change.findViewById(R.id.preview);
        float w = preview.getWidth();
        float y = preview.getHeight() / 2f;
        touch(preview, MotionEvent.ACTION_DOWN, w / 2, y);
        touch(preview, MotionEvent.ACTION_MOVE, w * 3 / 4, y);
        touch(preview, MotionEvent.ACTION_UP, w * 3 / 4, y);
        touch(preview, MotionEvent.ACTION_DOWN, w / 2 - 20, y);
        // The action carries pointer index 1 in its index bits, so this is the second finger
        // landing; the fingers start 40 px apart and the next move spreads them to 80, a factor of
        // 2.
        touch(preview, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), w / 2 - 20, y, w / 2 + 20, y);
        touch(preview, MotionEvent.ACTION_MOVE, w / 2 - 40, y, w / 2 + 40, y);
        tap(root(change), "确定");

        // Result code 1 is also what the person page is handed back below.
        assertEquals(1, shadowOf(change).getResultCode());
        Intent result = shadowOf(change).getResultIntent();
        Bitmap cropped = BitmapFactory.decodeFile(result.getStringExtra("filepath"));
        assertEquals(cropped.getWidth(), cropped.getHeight());
        int middle = cropped.getHeight() / 2;
        // Pixels three in from both edges on the middle row are red: after the quarter-width drag
        // and the doubling, red spans the crop's whole width.
        assertTrue(red(cropped.getPixel(3, middle)) && red(cropped.getPixel(cropped.getWidth() - 4, middle)));

        shadowOf(my).receiveResult(chooser.intent, 1, result);
        // The uploaded avatar address lands in the server record's email property, and the session
        // user's email must then match it.
        assertTrue(Screens.await(() -> server.users.user(me.getUpdateTime()).has("email")));
        String url = server.users.user(me.getUpdateTime()).get("email").getAsString();
        assertTrue(Screens.await(() -> url.equals(UserSession.getInstance().getUser().getEmail())));
        ImageView avatar = my.findViewById(R.id.img_avatar);
        // The person page's avatar counts as updated once its bitmap has the cropped width.
        assertTrue(Screens.await(() -> avatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == cropped.getWidth()));
    }

    /**
     * Records every ImageChosenEvent posted to the default EventBus while it is registered.
     */
    public static class Chosen {
        final List<AppEvents.ImageChosenEvent> events = new ArrayList<>();

        @Subscribe
        public void onChosen(AppEvents.ImageChosenEvent event) {
            events.add(event);
        }
    }

    @Test
    public void aTurnedPictureForAPostIsTurnedUprightAndNotAnnouncedAsTheAvatar() throws Exception {
        Intent pick = new Intent(RuntimeEnvironment.getApplication(), ChangeImageActivity.class)
                .putExtra("REQUEST_CODE", 2).putExtra("iscrop", false).putExtra("imagetype", 2).putExtra("filename", "post");
        Activity change = Screens.start(pick);
        ShadowActivity.IntentForResult gallery = shadowOf(change).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        File picture = photo(new File(RuntimeEnvironment.getApplication().getCacheDir(), "turned.jpg"), 40, 20);
        ExifInterface exif = new ExifInterface(picture.getAbsolutePath());
        // The 40×20 picture is tagged as needing a 90° turn, so once upright it should be 20 wide
        // and 40 tall.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        shadowOf(change).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        Chosen chosen = new Chosen();
        // Registering only around the tap counts just the event the confirmation posts; the
        // finally block unregisters even if the tap fails.
        EventBus.getDefault().register(chosen);
        try {
            tap(root(change), "确定");
        } finally {
            EventBus.getDefault().unregister(chosen);
        }
        Bitmap saved = BitmapFactory.decodeFile(shadowOf(change).getResultIntent().getStringExtra("filepath"));
        assertEquals(20, saved.getWidth());
        assertEquals(40, saved.getHeight());
        assertEquals(1, chosen.events.size());
        // Exactly one choice is announced, and it is flagged as not the avatar.
        assertFalse(chosen.events.get(0).isAvatar);
    }
}
