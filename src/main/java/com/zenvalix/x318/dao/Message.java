package com.zenvalix.x318.dao;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * Cached message entry (the cache is only cleared from the settings).
 */
@Entity
public class Message {

    @Id(autoincrement = true)
    private Long id;

    public Message(Long id) {
        this.id = id;
    }

    public Message() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
