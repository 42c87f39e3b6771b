package com.zenvalix.x318.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

import java.util.List;

/**
 * Bounds of point lists for the map camera, and showing a position in an external map app.
 */
public final class MapBoundsUtils {

    private static final double X_PI = Math.PI * 3000.0 / 180.0;

    private MapBoundsUtils() {
    }

    /**
     * The smallest bounds holding all points; null for no points.
     */
    public static LatLngBounds getBounds(List<LatLng> points) {
        if (points == null || points.isEmpty()) {
            return null;
        }
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng point : points) {
            builder.include(point);
        }
        return builder.build();
    }

    /**
     * getBounds grown (or shrunk) by factor around its centre, e.g. 1.2 adds 10 % on each side.
     */
    public static LatLngBounds getScaledBounds(List<LatLng> points, double factor) {
        LatLngBounds bounds = getBounds(points);
        if (bounds == null) {
            return null;
        }
        double centerLat = (bounds.southwest.latitude + bounds.northeast.latitude) / 2;
        double centerLon = (bounds.southwest.longitude + bounds.northeast.longitude) / 2;
        double halfLat = (bounds.northeast.latitude - bounds.southwest.latitude) / 2 * factor;
        double halfLon = (bounds.northeast.longitude - bounds.southwest.longitude) / 2 * factor;
        return new LatLngBounds.Builder()
                .include(new LatLng(centerLat - halfLat, centerLon - halfLon))
                .include(new LatLng(centerLat + halfLat, centerLon + halfLon))
                .build();
    }

    /**
     * A map position (GCJ-02) in Baidu's coordinate system (BD-09), as "lat,lon".
     */
    public static String toBaiduCoordinate(double latitude, double longitude) {
        double z = Math.sqrt(longitude * longitude + latitude * latitude) + 0.00002 * Math.sin(latitude * X_PI);
        double theta = Math.atan2(latitude, longitude) + 0.000003 * Math.cos(longitude * X_PI);
        double bdLon = z * Math.cos(theta) + 0.0065;
        double bdLat = z * Math.sin(theta) + 0.006;
        return bdLat + "," + bdLon;
    }

    /**
     * Shows the position (GCJ-02) with the address in the Gaode (AMap) app.
     */
    public static void openGaodeMap(Context context, String latitude, String longitude, String address) {
        Uri uri = Uri.parse("androidamap://viewMap?sourceApplication=" + Uri.encode(context.getPackageName())
                + "&poiname=" + Uri.encode(address == null ? "" : address)
                + "&lat=" + latitude + "&lon=" + longitude + "&dev=0");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage("com.autonavi.minimap");
        start(context, intent);
    }

    /**
     * Shows the position (BD-09) in the Baidu map app.
     */
    public static void openBaiduMap(Context context, double latitude, double longitude) {
        Uri uri = Uri.parse("baidumap://map/marker?location=" + latitude + "," + longitude
                + "&title=&coord_type=bd09ll&src=" + Uri.encode(context.getPackageName()));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage("com.baidu.BaiduMap");
        start(context, intent);
    }

    /**
     * Shows the position (BD-09) with the address on Baidu's map web page in a browser.
     */
    public static void openBaiduWebMap(Context context, double latitude, double longitude, String address) {
        String text = Uri.encode(address == null ? "" : address);
        Uri uri = Uri.parse("http://api.map.baidu.com/marker?location=" + latitude + "," + longitude
                + "&title=" + text + "&content=" + text + "&output=html&src=" + Uri.encode(context.getPackageName()));
        start(context, new Intent(Intent.ACTION_VIEW, uri));
    }

    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (RuntimeException e) {
            LogUtils.logError("MapBoundsUtils", e);
        }
    }
}
