package com.zenvalix.x318.widget;

import android.content.Context;
import android.widget.ImageView;

import com.youth.banner.loader.ImageLoader;
import com.zenvalix.x318.utils.ImageLoader2;

/**
 * Loads each banner page's image (a URL or local path string) through ImageLoader2.
 */
public class BannerImageLoader extends ImageLoader {

    @Override
    public void displayImage(Context context, Object path, ImageView imageView) {
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ImageLoader2.load(path == null ? null : path.toString(), imageView);
    }
}
