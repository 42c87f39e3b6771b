package com.zenvalix.x318.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.zenvalix.x318.utils.ImageUtils;

/**
 * Full-screen preview of one image (an avatar or a QR code) on black; a tap anywhere closes it.
 */
public final class AvatarPreviewer {

    private AvatarPreviewer() {
    }

    /** Previews the image at url (http(s) URL or local path), loaded through ImageUtils. */
    public static void show(Context context, String url) {
        ImageView image = open(context);
        ImageUtils.load(url, image);
    }

    /** Previews bitmap; a null bitmap shows an empty black screen that closes on tap. */
    public static void show(Context context, Bitmap bitmap) {
        ImageView image = open(context);
        image.setImageBitmap(bitmap);
    }

    private static ImageView open(Context context) {
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView image = new ImageView(context);
        image.setBackgroundColor(Color.BLACK);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(image);
        dialog.show();
        return image;
    }
}
