package com.zenvalix.x318.widget;

import android.content.Context;
import android.widget.ImageView;

import com.youth.banner.loader.ImageLoader;
import com.zenvalix.x318.utils.ImageUtils;

/**
 * Loads each banner page's image (a URL or local path string) through ImageUtils.
 */
public class BannerImageLoader extends ImageLoader {

    @Override
    public void displayImage(Context context, Object path, ImageView imageView) {
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ImageUtils.load(path == null ? null : path.toString(), imageView);
    }
}
