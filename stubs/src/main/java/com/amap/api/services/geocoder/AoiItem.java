// Stand-in for the AMap search SDK (com.amap.api.services): an area of interest (park, campus,
// scenic area ...) that contains a reverse-geocoded point.
package com.amap.api.services.geocoder;

public final class AoiItem {
    private final String aoiName;

    AoiItem(String aoiName) {
        this.aoiName = aoiName;
    }

    public String getAoiName() {
        return aoiName;
    }

    @Override
    public String toString() {
        return aoiName;
    }
}
