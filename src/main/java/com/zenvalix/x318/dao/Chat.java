package com.zenvalix.x318.dao;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * Cached chat entry (the cache is only cleared from the settings).
 */
@Entity
public class Chat {

    @Id(autoincrement = true)
    private Long id;

    public Chat(Long id) {
        this.id = id;
    }

    public Chat() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
