package com.zenvalix.x318.model;

/**
 * A comment on a road book, as the server sends it.
 */
public class LineCommentModel {
    private long serverId;
    private long userServerId;
    private String userNick;
    /** 0 = female. */
    private int userSex;
    private String userAvatar;
    /** Epoch milliseconds. */
    private long createTime;
    /** Server id of the user answered; 0 for a top-level comment. */
    private long targeterServerId;
    private String targeterNick;
    private String content;
    /** Images, JSON array of TweetImageModel. */
    private String images;

    public long getServerId() {
        return serverId;
    }

    public long getUserServerId() {
        return userServerId;
    }

    public String getUserNick() {
        return userNick;
    }

    public int getUserSex() {
        return userSex;
    }

    public String getUserAvatar() {
        return userAvatar;
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getTargeterServerId() {
        return targeterServerId;
    }

    public String getTargeterNick() {
        return targeterNick;
    }

    public String getContent() {
        return content;
    }

    public String getImages() {
        return images;
    }
}
