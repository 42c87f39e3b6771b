// Stand-in for the AMap 3D map SDK (com.amap.api.maps): an icon image. A resource icon is decoded
// the first time a map needs it.
package com.amap.api.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public final class BitmapDescriptor {
    private static final int FALLBACK_SIZE = 48;

    private final int resourceId;
    private Bitmap bitmap;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    BitmapDescriptor(Bitmap bitmap) {
        this.resourceId = 0;
        this.bitmap = bitmap;
    }

    /** The image, or null while a resource icon has not been decoded yet. */
    public synchronized Bitmap getBitmap() {
        return bitmap;
    }

    public synchronized int getWidth() {
        return bitmap == null ? 0 : bitmap.getWidth();
    }

    public synchronized int getHeight() {
        return bitmap == null ? 0 : bitmap.getHeight();
    }

    synchronized void resolve(Context context) {
        if (bitmap != null || resourceId == 0 || context == null) {
            return;
        }
        Drawable drawable;
        try {
            drawable = context.getResources().getDrawable(resourceId, context.getTheme());
        } catch (RuntimeException e) {
            return;
        }
        if (drawable == null) {
            return;
        }
        int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : FALLBACK_SIZE;
        int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : FALLBACK_SIZE;
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(new Canvas(b));
        bitmap = b;
    }
}
