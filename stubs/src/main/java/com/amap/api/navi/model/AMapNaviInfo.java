// Stand-in for the AMap navi SDK (com.amap.api.navi): the old-style guidance summary; guidance is reported as NaviInfo, so none is ever made.
package com.amap.api.navi.model;

public class AMapNaviInfo {
}
