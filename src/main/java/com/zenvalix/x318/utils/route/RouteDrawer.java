package com.zenvalix.x318.utils.route;

import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * The points of a route shown on a map screen.
 */
public class RouteDrawer {

    private final List<LatLng> points = new ArrayList<LatLng>();

    /**
     * The route's points, in order; the list is live.
     */
    public List<LatLng> getPoints() {
        return points;
    }

    /**
     * Forgets the route.
     */
    public void clear() {
        points.clear();
    }
}
