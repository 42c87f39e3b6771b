package com.zenvalix.x318.model;

/**
 * A row of the city selector: a city with its pinyin, or a section header whose pinyin is the
 * header marker.
 */
public class CityModel {
    private String name;
    private String pinyin;

    public CityModel(String name, String pinyin) {
        this.name = name;
        this.pinyin = pinyin;
    }

    public String getName() {
        return name;
    }

    public String getPinyin() {
        return pinyin;
    }
}
