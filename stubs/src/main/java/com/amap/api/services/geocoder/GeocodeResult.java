// Stand-in for the AMap search SDK (com.amap.api.services): the answer to a forward geocoding
// request. The app only reverse-geocodes, so none is ever made.
package com.amap.api.services.geocoder;

public final class GeocodeResult {
    private GeocodeResult() {
    }
}
