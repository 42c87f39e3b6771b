package com.zenvalix.x318.dao;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * A notice received from the server (system notice, comment or praise).
 */
@Entity
public class NotifyRecord {

    /** Local key. */
    @Id(autoincrement = true)
    private Long id;
    /** Server id of the notice. */
    private long serverId;
    /** Server id of the user the notice is for. */
    private long userId;
    /** Kind of notice. */
    private int type;
    private String content;
    /** Epoch milliseconds. */
    private long createTime;

    public NotifyRecord(Long id, long serverId, long userId, int type, String content,
            long createTime) {
        this.id = id;
        this.serverId = serverId;
        this.userId = userId;
        this.type = type;
        this.content = content;
        this.createTime = createTime;
    }

    public NotifyRecord() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getServerId() {
        return serverId;
    }

    public void setServerId(long serverId) {
        this.serverId = serverId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
