package com.zenvalix.x318.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A track (ride or road book), kept as JSON. Each point is a double array: [0] latitude,
 * [1] longitude, [4] distance from the start in metres; recorded rides carry further values
 * (altitude, speed) after these.
 */
public class LineLocationModel {
    public List<double[]> latLons = new ArrayList<>();
    /** Points the route passes through (markers only). */
    public List<double[]> throughLatLons = new ArrayList<>();
    /** Metres. */
    public float distance;
    /** Number of points in latLons; for a merged ride the points of each segment follow each other. */
    public int latLonCount;
    /** Average speed. */
    public float speed;
    public float maxSpeed;
    public int rideTimeSec;
    /** Epoch milliseconds. */
    public long startTime;
    /** Epoch milliseconds. */
    public long endTime;
    public int maxAltitude;
    /** Total climb in metres. */
    public float slopeAltitudeHeigt;
    /** The segments of a merged ride (their points are in this model's latLons). */
    public List<LineLocationModel> mergeLocationModels = new ArrayList<>();
    private float avgSlope;
    /** Info points of a road book; null when none were stored. */
    private List<LineRecordInfoModel> infoList;

    public List<double[]> getLatLons() {
        return latLons;
    }

    public void setLatLons(List<double[]> latLons) {
        this.latLons = latLons;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public float getMaxSpeed() {
        return maxSpeed;
    }

    public int getMaxAltitude() {
        return maxAltitude;
    }

    public void setMaxAltitude(int maxAltitude) {
        this.maxAltitude = maxAltitude;
    }

    public float getAvgSlope() {
        return avgSlope;
    }

    public void setAvgSlope(float avgSlope) {
        this.avgSlope = avgSlope;
    }

    public float getSlopeAltitudeHeigt() {
        return slopeAltitudeHeigt;
    }

    public void setSlopeAltitudeHeigt(float slopeAltitudeHeigt) {
        this.slopeAltitudeHeigt = slopeAltitudeHeigt;
    }

    public List<LineRecordInfoModel> getInfoList() {
        return infoList;
    }

    public void setInfoList(List<LineRecordInfoModel> infoList) {
        this.infoList = infoList;
    }

    /** Drops the route: its points and its pass-through points. */
    public void remove() {
        if (latLons != null) {
            latLons.clear();
        }
        if (throughLatLons != null) {
            throughLatLons.clear();
        }
    }
}
