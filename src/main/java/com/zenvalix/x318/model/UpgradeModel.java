package com.zenvalix.x318.model;

/**
 * An available update, as the server sends it.
 */
public class UpgradeModel {
    /** 0 = app, 1 = control box, 2 = helmet. */
    public int type;
    public int versionCode;
    public String versionName;
    public String title;
    public String content;
}
