// Stand-in for the AMap navi SDK (com.amap.api.navi): a lane picture; straight-line routes have no lanes, so none is ever reported.
package com.amap.api.navi.model;

public class AMapLaneInfo {
}
