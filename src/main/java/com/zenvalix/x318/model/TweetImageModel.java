package com.zenvalix.x318.model;

import java.io.Serializable;

/**
 * An image of a tweet, comment, road book or info point.
 */
public class TweetImageModel implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 0 = photo or screenshot, 1 = the attached route image. */
    public int type;
    /** Server URL, or a local path before upload. */
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
