// Stand-in for the AMap 3D map SDK (com.amap.api.maps.utils): the nearest point on a polyline.
package com.amap.api.maps.utils;

import android.util.Pair;

import com.amap.api.maps.model.LatLng;

import java.util.List;

public final class SpatialRelationUtil {
    private SpatialRelationUtil() {
    }

    /**
     * The point of the polyline nearest to the given point, with the index of the vertex that
     * starts its segment. Distances are taken on a local flat projection around the point.
     * Null for an empty line or a missing point.
     */
    public static Pair<Integer, LatLng> calShortestDistancePoint(List<LatLng> points, LatLng point) {
        if (points == null || points.isEmpty() || point == null) {
            return null;
        }
        if (points.size() == 1) {
            return new Pair<Integer, LatLng>(0, points.get(0));
        }
        double cosLat = Math.cos(Math.toRadians(point.latitude));
        double px = point.longitude * cosLat;
        double py = point.latitude;
        double best = Double.MAX_VALUE;
        int bestIndex = 0;
        LatLng bestPoint = points.get(0);
        for (int i = 0; i < points.size() - 1; i++) {
            LatLng a = points.get(i);
            LatLng b = points.get(i + 1);
            double ax = a.longitude * cosLat;
            double ay = a.latitude;
            double bx = b.longitude * cosLat;
            double by = b.latitude;
            double dx = bx - ax;
            double dy = by - ay;
            double lengthSq = dx * dx + dy * dy;
            double t = lengthSq == 0 ? 0 : ((px - ax) * dx + (py - ay) * dy) / lengthSq;
            t = Math.max(0, Math.min(1, t));
            double cx = ax + t * dx;
            double cy = ay + t * dy;
            double distSq = (px - cx) * (px - cx) + (py - cy) * (py - cy);
            if (distSq < best) {
                best = distSq;
                bestIndex = i;
                bestPoint = new LatLng(a.latitude + t * (b.latitude - a.latitude),
                        a.longitude + t * (b.longitude - a.longitude));
            }
        }
        return new Pair<Integer, LatLng>(bestIndex, bestPoint);
    }
}
