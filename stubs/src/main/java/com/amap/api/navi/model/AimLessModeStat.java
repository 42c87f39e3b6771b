// Stand-in for the AMap navi SDK (com.amap.api.navi): cruise-mode statistics; cruise mode is not used, so none is ever made.
package com.amap.api.navi.model;

public class AimLessModeStat {
}
