// Stand-in for the AMap navi SDK (com.amap.api.navi): congestion in cruise mode (no route); cruise mode is not used, so none is ever made.
package com.amap.api.navi.model;

public class AimLessModeCongestionInfo {
}
