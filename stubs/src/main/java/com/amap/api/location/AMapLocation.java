// Stand-in for the AMap location SDK (com.amap.api.location): a position (GCJ-02 inside China) or
// an error report from AMapLocationClient.
package com.amap.api.location;

import android.location.Location;
import android.os.Bundle;

public class AMapLocation extends Location {
    public static final int LOCATION_SUCCESS = 0;
    public static final int ERROR_CODE_FAILURE_LOCATION_PERMISSION = 12;
    public static final int ERROR_CODE_FAILURE_NOWIFIANDAP = 13;
    public static final int ERROR_CODE_FAILURE_SIMULATION_LOCATION = 15;

    public static final int LOCATION_TYPE_GPS = 1;

    public static final int GPS_ACCURACY_GOOD = 1;
    public static final int GPS_ACCURACY_BAD = 0;
    public static final int GPS_ACCURACY_UNKNOWN = -1;

    private int errorCode = LOCATION_SUCCESS;
    private String errorInfo = "success";
    private int locationType;
    private int satellites;
    private int gpsAccuracyStatus = GPS_ACCURACY_UNKNOWN;
    String city = "";
    String cityCode = "";

    public AMapLocation(String provider) {
        super(provider);
    }

    /** A copy of a fix; satellites come from its extras. */
    public AMapLocation(Location location) {
        super(location);
        locationType = LOCATION_TYPE_GPS;
        Bundle extras = location.getExtras();
        if (extras != null && extras.containsKey("satellites")) {
            satellites = extras.getInt("satellites");
            gpsAccuracyStatus = satellites >= 4 ? GPS_ACCURACY_GOOD : GPS_ACCURACY_BAD;
        }
    }

    static AMapLocation error(int code, String info) {
        AMapLocation location = new AMapLocation("lbs");
        location.errorCode = code;
        location.errorInfo = info;
        return location;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public int getLocationType() {
        return locationType;
    }

    /** Satellites used for the fix, from the GPS provider's extras; 0 when unknown. */
    public int getSatellites() {
        return satellites;
    }

    public int getGpsAccuracyStatus() {
        return gpsAccuracyStatus;
    }

    /** The city of the position (with the option setNeedAddress), else "". */
    public String getCity() {
        return city;
    }

    /** The city's telephone area code, e.g. "010" (with the option setNeedAddress), else "". */
    public String getCityCode() {
        return cityCode;
    }
}
