// Stand-in for the AMap search SDK (com.amap.api.services): reverse geocoding over the place list
// in amap/places.tsv (see PlaceData): the nearest district gives province, city and district, the
// areas of interest containing the point are listed, and the nearest place within the query's
// radius ends the formatted address. The result reaches the listener on the main thread.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PlaceData;

import java.util.ArrayList;
import java.util.List;

public class GeocodeSearch {
    /** Coordinates in AMap's own system (GCJ-02). */
    public static final String AMAP = "autonavi";

    private static final int CODE_SUCCESS = 1000;
    private static final int CODE_INVALID_PARAMETER = 1901;
    /** How far a district centre may be from the point (the place list is sparse). */
    private static final double DISTRICT_REACH_METRES = 60000;

    public interface OnGeocodeSearchListener {
        /** rCode 1000 is success. */
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(final RegeocodeQuery query) {
        final OnGeocodeSearchListener l = listener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final RegeocodeResult result;
                final int code;
                if (query == null || query.point == null || query.radius < 0 || query.radius > 3000) {
                    result = null;
                    code = CODE_INVALID_PARAMETER;
                } else {
                    result = new RegeocodeResult(lookUp(query));
                    code = CODE_SUCCESS;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (l != null) {
                            l.onRegeocodeSearched(result, code);
                        }
                    }
                });
            }
        }, "GeocodeSearch").start();
    }

    private static RegeocodeAddress lookUp(RegeocodeQuery query) {
        PlaceData data = PlaceData.get();
        LatLonPoint p = query.point;
        PlaceData.Region region = data.regionAt(p.getLatitude(), p.getLongitude(), DISTRICT_REACH_METRES);

        List<AoiItem> aois = new ArrayList<AoiItem>();
        for (PlaceData.Place area : data.areasAt(p.getLatitude(), p.getLongitude())) {
            aois.add(new AoiItem(area.name));
        }
        if (region == null) {
            return new RegeocodeAddress("", "", "", aois);
        }

        String city = region.isMunicipality() ? "" : region.city;
        StringBuilder format = new StringBuilder(region.province).append(city).append(region.district);
        PlaceData.Place near = data.nearestPlace(p.getLatitude(), p.getLongitude(), query.radius);
        if (!aois.isEmpty()) {
            format.append(aois.get(0).getAoiName());
        } else if (near != null) {
            format.append(near.name);
        }
        return new RegeocodeAddress(city, region.district, format.toString(), aois);
    }
}
