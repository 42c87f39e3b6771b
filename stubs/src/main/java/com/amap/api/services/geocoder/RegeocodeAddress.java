// Stand-in for the AMap search SDK (com.amap.api.services): the address found for a point.
// Missing parts are empty strings; for the municipalities (Beijing, Shanghai, Tianjin, Chongqing)
// the city is empty and the province holds the name, as the service answers.
package com.amap.api.services.geocoder;

import java.util.List;

public final class RegeocodeAddress {
    private final String city;
    private final String district;
    private final String formatAddress;
    private final List<AoiItem> aois;

    RegeocodeAddress(String city, String district, String formatAddress, List<AoiItem> aois) {
        this.city = city;
        this.district = district;
        this.formatAddress = formatAddress;
        this.aois = aois;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getFormatAddress() {
        return formatAddress;
    }

    /** Areas containing the point, smallest first. */
    public List<AoiItem> getAois() {
        return aois;
    }
}
