package com.zenvalix.x318.dao;

import android.os.Parcel;
import android.os.Parcelable;
import org.greenrobot.greendao.DaoException;
import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.ToOne;

/**
 * A line: a road book or a ride record ({@code type} is a Constants.RecordType ordinal).
 * {@code name} holds the track as JSON of model.LineLocationModel. {@code description} holds the
 * title of a road book, or the start minute ("yyyy-MM-dd HH:mm") of a ride record, which also names
 * the file that keeps tracks of 100 km and more. {@code createTime} holds the server id of the line.
 */
@Entity
public class LineRecord implements Parcelable {

    /** Local key. */
    @Id(autoincrement = true)
    private Long id;
    /** Constants.RecordType ordinal. */
    private int type;
    /** The track, JSON of model.LineLocationModel. */
    private String name;
    /** Road book title, or the start minute of a ride record. */
    private String description;
    /** Note. */
    private String remark;
    /** Length in metres. */
    private Float distance;
    /** Server id of the line: null = not uploaded, 0 = new. */
    private Long createTime;
    /** Last change in epoch milliseconds. */
    private Long updateTime;
    /** Comment count. */
    private Integer width;
    /** Collect count. */
    private Integer style;
    /** Info point count. */
    private Integer color;
    /** Map image, JSON of model.TweetImageModel. */
    private String unit;
    /** Local id of the owner. */
    private Long userId;
    /** Local id of the author. */
    private Long builderId;

    @ToOne(joinProperty = "userId")
    private User user;
    @ToOne(joinProperty = "builderId")
    private User builder;

    /** Used to resolve relations. */
    private transient DaoSession daoSession;
    /** Used for active entity operations. */
    private transient LineRecordDao myDao;
    private transient Long user__resolvedKey;
    private transient Long builder__resolvedKey;

    public LineRecord(Long id, int type, String name, String description, String remark,
            Float distance, Long createTime, Long updateTime, Integer width, Integer style,
            Integer color, String unit, Long userId, Long builderId) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.description = description;
        this.remark = remark;
        this.distance = distance;
        this.createTime = createTime;
        this.updateTime = updateTime;
        this.width = width;
        this.style = style;
        this.color = color;
        this.unit = unit;
        this.userId = userId;
        this.builderId = builderId;
    }

    public LineRecord() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Float getDistance() {
        return distance;
    }

    public void setDistance(Float distance) {
        this.distance = distance;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public Long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Long updateTime) {
        this.updateTime = updateTime;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getStyle() {
        return style;
    }

    public void setStyle(Integer style) {
        this.style = style;
    }

    public Integer getColor() {
        return color;
    }

    public void setColor(Integer color) {
        this.color = color;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getBuilderId() {
        return builderId;
    }

    public void setBuilderId(Long builderId) {
        this.builderId = builderId;
    }

    /**
     * To-one relationship, resolved on first access. A detached copy (parsed from JSON or read
     * from a Parcel) has no session and returns the user it came with.
     */
    public User getUser() {
        Long __key = this.userId;
        if (user__resolvedKey == null || !user__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                return user;
            }
            UserDao targetDao = daoSession.getUserDao();
            User userNew = targetDao.load(__key);
            synchronized (this) {
                user = userNew;
                user__resolvedKey = __key;
            }
        }
        return user;
    }

    public void setUser(User user) {
        synchronized (this) {
            this.user = user;
            userId = user == null ? null : user.getId();
            user__resolvedKey = userId;
        }
    }

    /**
     * To-one relationship, resolved on first access. A detached copy (parsed from JSON or read
     * from a Parcel) has no session and returns the builder it came with.
     */
    public User getBuilder() {
        Long __key = this.builderId;
        if (builder__resolvedKey == null || !builder__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                return builder;
            }
            UserDao targetDao = daoSession.getUserDao();
            User builderNew = targetDao.load(__key);
            synchronized (this) {
                builder = builderNew;
                builder__resolvedKey = __key;
            }
        }
        return builder;
    }

    public void setBuilder(User builder) {
        synchronized (this) {
            this.builder = builder;
            builderId = builder == null ? null : builder.getId();
            builder__resolvedKey = builderId;
        }
    }

    /**
     * Deletes this entity from the database. Works only on an entity that came from (or went into)
     * its DAO.
     */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /**
     * Reloads this entity from the database. Works only on an entity that came from (or went into)
     * its DAO.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /**
     * Writes this entity to the database. Works only on an entity that came from (or went into)
     * its DAO.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Called by the DAO when it attaches this entity. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getLineRecordDao() : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeInt(type);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(remark);
        dest.writeValue(distance);
        dest.writeValue(createTime);
        dest.writeValue(updateTime);
        dest.writeValue(width);
        dest.writeValue(style);
        dest.writeValue(color);
        dest.writeString(unit);
        dest.writeValue(userId);
        dest.writeValue(builderId);
        dest.writeParcelable(user, flags);
        dest.writeParcelable(builder, flags);
    }

    /** The copy read back is detached; it keeps the related users it was written with. */
    public static final Creator<LineRecord> CREATOR = new Creator<LineRecord>() {
        @Override
        public LineRecord createFromParcel(Parcel in) {
            LineRecord entity = new LineRecord(
                    (Long) in.readValue(Long.class.getClassLoader()),
                    in.readInt(),
                    in.readString(),
                    in.readString(),
                    in.readString(),
                    (Float) in.readValue(Float.class.getClassLoader()),
                    (Long) in.readValue(Long.class.getClassLoader()),
                    (Long) in.readValue(Long.class.getClassLoader()),
                    (Integer) in.readValue(Integer.class.getClassLoader()),
                    (Integer) in.readValue(Integer.class.getClassLoader()),
                    (Integer) in.readValue(Integer.class.getClassLoader()),
                    in.readString(),
                    (Long) in.readValue(Long.class.getClassLoader()),
                    (Long) in.readValue(Long.class.getClassLoader()));
            entity.user = in.readParcelable(User.class.getClassLoader());
            entity.builder = in.readParcelable(User.class.getClassLoader());
            return entity;
        }

        @Override
        public LineRecord[] newArray(int size) {
            return new LineRecord[size];
        }
    };
}
