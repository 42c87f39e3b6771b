package com.zenvalix.x318.model;

import java.io.Serializable;

/**
 * An info point of a road book. Type and subtype are 1-based positions in the info type list
 * (LineRecordInfoType). Equality is identity: lists find an info point by the object itself.
 */
public class LineRecordInfoModel implements Serializable {
    private static final long serialVersionUID = 1L;

    public int type;
    public int subtype;
    private double lat;
    private double lon;
    private String name;
    private String note;
    /** Images: JSON array of TweetImageModel (while editing, local image indexes may follow an "@"). */
    private String images;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSubtype() {
        return subtype;
    }

    public void setSubtype(int subtype) {
        this.subtype = subtype;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getImages() {
        return images;
    }

    public void setImages(String images) {
        this.images = images;
    }
}
