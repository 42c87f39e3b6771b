/*
 * Plain holder for one device grid cell: two icon values, a connection status, a name, a type and
 * a detail text, read and written only through getters and setters, with the detail text kept
 * non-null.
 */
package com.zenvalix.x318.model;

/**
 * A cell of the device grid.
 */
public class DeviceListModel {
    private int connectedIcon;
    private int unConnectedIcon;
    /** 1 connected, 0 idle, -1 disconnected. */
    private int connectedStatus;
    /**
     * Starts as "" so a cell whose detail setter was never called still meets the never-null rule
     * of getDeviceDetail.
     */
    private String deviceDetail = "";
    private String deviceName;
    private String deviceType;

    public int getConnectedIcon() {
        return connectedIcon;
    }

    public void setConnectedIcon(int connectedIcon) {
        this.connectedIcon = connectedIcon;
    }

    public int getUnConnectedIcon() {
        return unConnectedIcon;
    }

    public void setUnConnectedIcon(int unConnectedIcon) {
        this.unConnectedIcon = unConnectedIcon;
    }

    public int getConnectedStatus() {
        return connectedStatus;
    }

    public void setConnectedStatus(int connectedStatus) {
        this.connectedStatus = connectedStatus;
    }

    /** Never null; "" when the cell has no detail text. */
    public String getDeviceDetail() {
        return deviceDetail;
    }

    public void setDeviceDetail(String deviceDetail) {
        // Maps null to "", so setDeviceDetail(null) followed by getDeviceDetail() returns ""
        // rather than null.
        this.deviceDetail = deviceDetail == null ? "" : deviceDetail;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }
}
