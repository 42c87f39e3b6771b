/*
 * Holds one friend-request row for InviteMessageDao. id stays null until insert, when the DAO
 * writes the row id back through setId. userId, time and status are primitives mapped to NOT NULL
 * columns, so a new object stores 0 for any of them left unset.
 */
package com.zenvalix.x318.dao;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * A friend request received over chat.
 */
@Entity
public class InviteMessage {

    /** Local key. */
    @Id(autoincrement = true)
    private Long id;
    /** Server id of the user the request is for. */
    private long userId;
    /** Chat account of the sender. */
    private String from;
    private String reason;
    /** Epoch milliseconds. */
    private long time;
    private int status;

    /**
     * Parameters follow the column order, which InviteMessageDao.readEntity relies on when it
     * builds an entity from a cursor.
     */
    public InviteMessage(Long id, long userId, String from, String reason, long time, int status) {
        this.id = id;
        this.userId = userId;
        this.from = from;
        this.reason = reason;
        this.time = time;
        this.status = status;
    }

    public InviteMessage() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
