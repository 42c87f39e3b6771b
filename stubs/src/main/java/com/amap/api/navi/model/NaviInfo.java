// Stand-in for the AMap navi SDK (com.amap.api.navi): guidance state after a position update.
package com.amap.api.navi.model;

public class NaviInfo {
    private final int pathRetainDistance;
    private final int pathRetainTime;
    private final int curStepRetainDistance;
    private final int curStep;
    private final NaviLatLng coord;

    public NaviInfo(int pathRetainDistance, int pathRetainTime, int curStepRetainDistance, int curStep,
                    NaviLatLng coord) {
        this.pathRetainDistance = pathRetainDistance;
        this.pathRetainTime = pathRetainTime;
        this.curStepRetainDistance = curStepRetainDistance;
        this.curStep = curStep;
        this.coord = coord;
    }

    /** Metres left to the destination. */
    public int getPathRetainDistance() {
        return pathRetainDistance;
    }

    /** Seconds left to the destination. */
    public int getPathRetainTime() {
        return pathRetainTime;
    }

    /** Metres left to the end of the current leg (the next turn, via point or the destination). */
    public int getCurStepRetainDistance() {
        return curStepRetainDistance;
    }

    /** Index of the current leg, from 0. */
    public int getCurStep() {
        return curStep;
    }

    public NaviLatLng getCoord() {
        return coord;
    }
}
