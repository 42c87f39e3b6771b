/*
 * Account is a greenDAO entity that holds one row of the ACCOUNT table: plain fields with getters
 * and setters, and no logic of its own. AccountDao builds instances in two ways. It passes cursor
 * values to the full constructor in column order, or it fills an existing instance through the
 * setters. Reference-typed fields may be null and map to nullable columns. The primitive fields
 * map to NOT NULL columns and default to 0 when never set.
 */
package com.zenvalix.x318.dao;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * The bound BC30 control box of the signed-in user.
 */
@Entity
public class Account {

    /**
     * Stays null until the row is inserted, when AccountDao.updateKeyAfterInsert copies the SQLite
     * row id in; AccountDao.hasKey reports whether this is non-null.
     */
    @Id(autoincrement = true)
    private Long id;
    /** Bluetooth address of the control box. */
    private String mac;
    /** Server id of the owner. */
    private long userId;
    /** Firmware version name of the control box. */
    private String versionName;
    /** Firmware version code of the control box. */
    private int versionCode;
    /**
     * Primitive int, so it is never null and is stored in a NOT NULL column; an Account built with
     * the no-arg constructor keeps 0 here until set.
     */
    private int deviceType;
    private int productId;
    private int modelId;
    /** Serial number. */
    private String sn;
    /** Helmet firmware, JSON array of model.DeviceExtModel. */
    private String extInfo;
    /** Intercom channel, null until set. */
    private Integer channel;
    /** Intercom private tone, null until set. */
    private Integer privateTone;

    /**
     * Parameter order matches column indices 0 to 11 in AccountDao.Properties.
     * AccountDao.readEntity passes values by position, so reordering parameters of the same type
     * (the four ints, or mac/versionName/sn/extInfo) would silently swap fields instead of failing
     * to compile.
     */
    public Account(Long id, String mac, long userId, String versionName, int versionCode,
            int deviceType, int productId, int modelId, String sn, String extInfo, Integer channel,
            Integer privateTone) {
        this.id = id;
        this.mac = mac;
        this.userId = userId;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.deviceType = deviceType;
        this.productId = productId;
        this.modelId = modelId;
        this.sn = sn;
        this.extInfo = extInfo;
        this.channel = channel;
        this.privateTone = privateTone;
    }

    /**
     * Leaves every reference field null and every primitive 0, so an insert made straight after
     * this writes NULL or 0 into each column.
     */
    public Account() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public int getModelId() {
        return modelId;
    }

    public void setModelId(int modelId) {
        this.modelId = modelId;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getExtInfo() {
        return extInfo;
    }

    public void setExtInfo(String extInfo) {
        this.extInfo = extInfo;
    }

    public Integer getChannel() {
        return channel;
    }

    /**
     * Passing null is allowed; AccountDao leaves the CHANNEL parameter unbound, which stores SQL
     * NULL, and reads NULL back as null.
     */
    public void setChannel(Integer channel) {
        this.channel = channel;
    }

    public Integer getPrivateTone() {
        return privateTone;
    }

    public void setPrivateTone(Integer privateTone) {
        this.privateTone = privateTone;
    }
}
