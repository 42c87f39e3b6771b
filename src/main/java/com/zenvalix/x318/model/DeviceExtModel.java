package com.zenvalix.x318.model;

/**
 * Firmware of a device attached to the control box (the helmet); kept as a JSON array in
 * dao.Account's ext info.
 */
public class DeviceExtModel {
    public int id;
    public String versionName;
    public int versionCode;
}
