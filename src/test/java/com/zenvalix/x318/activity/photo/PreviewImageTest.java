/*
 * Opens the photo preview on two server images, starting at the second. It long-presses that page
 * and saves the image. It then reads the saved path out of the toast and checks that the file is
 * the 50-pixel-wide image.
 */
package com.zenvalix.x318.activity.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.view.ViewPager;

import com.zenvalix.x318.R;
import com.zenvalix.x318.Screens;
import com.zenvalix.x318.activity.person.PersonTest;
import com.zenvalix.x318.utils.ImageUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


public class PreviewImageTest extends PersonTest {

    @Test
    public void pagesThroughTheImagesAndSavesTheLongPressedOne() throws Exception {
        String first = serverImage(30, 20);
        String second = serverImage(50, 40);
        // As a tweet opens its photos: all of them, starting at the tapped one.
        Activity preview = Screens.start(new Intent(RuntimeEnvironment.getApplication(), PreviewImageActivity.class)
                .putExtra("urls", first + "," + second).putExtra("url", second));
        ViewPager pager = preview.findViewById(R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        // Index 1 shows that the url extra picked the second of the comma-joined urls.
        assertEquals(1, pager.getCurrentItem());

        // Pager children are matched by the url in their tag_first tag, not by child index.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (second.equals(pager.getChildAt(i).getTag(R.id.tag_first))) {
                pager.getChildAt(i).performLongClick();
            }
        }
        tap(Screens.dialog(), preview.getString(R.string.save_picture));
        String saved = preview.getString(R.string.save_picture_to);
        assertTrue(Screens.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(saved)));
        // The toast is the save_picture_to text followed by the path, so cutting off that prefix
        // leaves the file path.
        String path = ShadowToast.getTextOfLatestToast().substring(saved.length());
        assertTrue(path.startsWith(ImageUtils.saveDir));
        assertEquals(50, BitmapFactory.decodeFile(path).getWidth());
    }
}
