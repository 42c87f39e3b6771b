// Stand-in for EaseUI (com.hyphenate.easeui.ui), the Hyphenate chat UI kit: the full-screen viewer
// of a chat picture. It shows the local file named by the intent ("uri" or "localUrl") and closes
// on a tap. Fetching a picture that is not local yet is not rebuilt.
package com.hyphenate.easeui.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.hyphenate.easeui.widget.photoview.EasePhotoView;
import com.hyphenate.easeui.widget.photoview.PhotoViewAttacher;

import java.io.File;

public class EaseShowBigImageActivity extends FragmentActivity {

    /** The view showing the picture; set up by onCreate. */
    protected EasePhotoView image;
    /** Path of the file shown, or null when there is none. */
    protected String localFilePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        image = new EasePhotoView(this);
        root.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        Uri uri = getIntent().getParcelableExtra("uri");
        localFilePath = getIntent().getStringExtra("localUrl");
        if (localFilePath == null && uri != null) {
            localFilePath = uri.getPath();
        }
        if (localFilePath != null && new File(localFilePath).exists()) {
            Bitmap bitmap = decodeForScreen(localFilePath);
            if (bitmap != null) {
                image.setImageBitmap(bitmap);
            }
        }
        image.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                finish();
            }
        });
    }

    /** Decodes the file scaled down by powers of two to about the screen size. */
    private Bitmap decodeForScreen(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int sample = 1;
        while (options.outWidth / (sample * 2) >= metrics.widthPixels
                && options.outHeight / (sample * 2) >= metrics.heightPixels) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
