// Stand-in for the AMap search SDK (com.amap.api.services): route planning. The app creates one
// but asks it for no route, so only the constructor is here.
package com.amap.api.services.route;

import android.content.Context;

public class RouteSearch {
    public RouteSearch(Context context) {
    }
}
