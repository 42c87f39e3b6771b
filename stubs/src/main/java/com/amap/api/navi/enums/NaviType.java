// Stand-in for the AMap navi SDK (com.amap.api.navi): how AMapNavi.startNavi navigates.
package com.amap.api.navi.enums;

public class NaviType {
    /** Real navigation along positions given by GPS (here: by setExtraGPSData). */
    public static final int GPS = 1;
}
