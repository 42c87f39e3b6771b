// Stand-in for the AMap navi SDK (com.amap.api.navi): events from AMapNaviView.
package com.amap.api.navi;

public interface AMapNaviViewListener {
    void onNaviSetting();

    /** The user left navigation with the view's exit button. */
    void onNaviCancel();

    boolean onNaviBackClick();

    void onNaviMapMode(int mode);

    void onNaviTurnClick();

    void onNextRoadClick();

    void onScanViewButtonClick();

    void onLockMap(boolean locked);

    void onNaviViewLoaded();
}
