// Stand-in for the AMap 3D map SDK (com.amap.api.maps): makes icon images for markers.
package com.amap.api.maps.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

public final class BitmapDescriptorFactory {
    private static BitmapDescriptor defaultMarker;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }

    /** The red pin used for markers without an icon of their own. */
    static synchronized BitmapDescriptor defaultIcon() {
        // This default pin can be reached only inside the package in this stub, while the SDK
        // offers a default marker publicly through defaultMarker().
        if (defaultMarker == null) {
            int w = 36;
            int h = 52;
            Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.rgb(0xE8, 0x3F, 0x3F));
            Path pin = new Path();
            pin.moveTo(w / 2f, h);
            pin.lineTo(w * 0.12f, h * 0.45f);
            pin.lineTo(w * 0.88f, h * 0.45f);
            pin.close();
            c.drawPath(pin, paint);
            c.drawCircle(w / 2f, w / 2f, w / 2f, paint);
            paint.setColor(Color.WHITE);
            c.drawCircle(w / 2f, w / 2f, w / 6f, paint);
            defaultMarker = new BitmapDescriptor(b);
        }
        return defaultMarker;
    }
}
