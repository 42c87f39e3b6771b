// Stand-in for the AMap 3D map SDK (com.amap.api.maps): converts between screen pixels and
// positions for the camera at the time it was taken.
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.VisibleRegion;

public final class Projection {
    private final double centreX;
    private final double centreY;
    private final double world;
    private final int width;
    private final int height;

    /**
     * Only the camera's target and zoom are read here, so tilt and bearing are ignored, unlike the
     * SDK, whose projection follows a rotated or tilted camera.
     */
    Projection(CameraPosition camera, int width, int height) {
        this.centreX = WebMercator.x(camera.target.longitude);
        this.centreY = WebMercator.y(camera.target.latitude);
        this.world = WebMercator.worldSize(camera.zoom);
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng latLng) {
        double[] p = toScreen(latLng);
        return new Point((int) Math.round(p[0]), (int) Math.round(p[1]));
    }

    public LatLng fromScreenLocation(Point point) {
        return fromScreen(point.x, point.y);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreen(0, height);
        LatLng nearRight = fromScreen(width, height);
        LatLng farLeft = fromScreen(0, 0);
        LatLng farRight = fromScreen(width, 0);
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }

    double[] toScreen(LatLng latLng) {
        double dx = WebMercator.x(latLng.longitude) - centreX;
        // the shorter way round the world
        if (dx > 0.5) {
            dx -= 1.0;
        } else if (dx < -0.5) {
            dx += 1.0;
        }
        double sx = dx * world + width / 2.0;
        double sy = (WebMercator.y(latLng.latitude) - centreY) * world + height / 2.0;
        return new double[]{sx, sy};
    }

    LatLng fromScreen(double x, double y) {
        double mx = centreX + (x - width / 2.0) / world;
        double my = centreY + (y - height / 2.0) / world;
        my = Math.max(0.0, Math.min(1.0, my));
        return WebMercator.toLatLng(mx, my);
    }
}
