// Stand-in for the AMap navi SDK (com.amap.api.navi): the position navigation is working with.
package com.amap.api.navi.model;

public class AMapNaviLocation {
    private final NaviLatLng coord;
    private final float speed;
    private final float bearing;
    private final long time;
    private final boolean matchNaviPath;

    /** coord: on the route when matched, else the raw position; speed in km/h. */
    public AMapNaviLocation(NaviLatLng coord, float speed, float bearing, long time, boolean matchNaviPath) {
        this.coord = coord;
        this.speed = speed;
        this.bearing = bearing;
        this.time = time;
        this.matchNaviPath = matchNaviPath;
    }

    public NaviLatLng getCoord() {
        return coord;
    }

    /** km/h. */
    public float getSpeed() {
        return speed;
    }

    public float getBearing() {
        return bearing;
    }

    public long getTime() {
        return time;
    }

    public boolean isMatchNaviPath() {
        return matchNaviPath;
    }
}
