package com.zenvalix.x318.model;

/**
 * A row of the city selector: a city with its pinyin, or a section header whose pinyin is the
 * header marker.
 */
public class CityModel {
    private String name;
    private String pinyi;

    public CityModel(String name, String pinyi) {
        this.name = name;
        this.pinyi = pinyi;
    }

    public String getName() {
        return name;
    }

    public String getPinyi() {
        return pinyi;
    }
}
