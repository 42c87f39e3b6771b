// Stand-in for the AMap navi SDK (com.amap.api.navi): a junction close-up picture; straight-line routes have none, so none is ever reported.
package com.amap.api.navi.model;

public class AMapNaviCross {
}
