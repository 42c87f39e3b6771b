package com.zenvalix.x318.dao;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * Cached friend entry (the cache is only cleared from the settings).
 */
@Entity
public class Friend {

    @Id(autoincrement = true)
    private Long id;

    public Friend(Long id) {
        this.id = id;
    }

    public Friend() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
