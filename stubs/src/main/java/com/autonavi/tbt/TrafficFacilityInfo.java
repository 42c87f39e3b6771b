// Stand-in for the AMap navi SDK's guidance engine types (com.autonavi.tbt): a road facility ahead;
// straight-line routes have none, so none is ever reported.
package com.autonavi.tbt;

public class TrafficFacilityInfo {
}
