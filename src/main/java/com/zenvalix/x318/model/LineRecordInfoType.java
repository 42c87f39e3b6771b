package com.zenvalix.x318.model;

import java.util.List;

/**
 * A category of road book info points with its subcategories, read from JSON. The id equals the
 * category's position in the list plus one.
 */
public class LineRecordInfoType {
    private int id;
    private String name;
    private List<SubtypeBean> subtype;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<SubtypeBean> getSubtype() {
        return subtype;
    }

    public static class SubtypeBean {
        private String name;
        /** Icon URL. */
        private String icon;

        public String getName() {
            return name;
        }

        public String getIcon() {
            return icon;
        }
    }
}
