// Stand-in for the AMap navi SDK (com.amap.api.navi): a motorway service area ahead; straight-line routes have none, so none is ever reported.
package com.amap.api.navi.model;

public class AMapServiceAreaInfo {
}
