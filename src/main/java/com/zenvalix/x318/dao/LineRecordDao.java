/*
 * Maps LineRecord objects to the LINE_RECORD table and ties managed rows to their session. Each of
 * the fourteen columns has one Properties ordinal, a cursor offset equal to that ordinal, and a
 * bind index one higher, all in the order of the LineRecord constructor. bindValues copies an
 * entity into a statement and leaves null fields unbound, so they are stored as NULL; readEntity
 * builds or refreshes an entity from a cursor. attachEntity gives each managed entity the session,
 * which LineRecord needs to load its user and builder and to delete, refresh or update itself.
 */
package com.zenvalix.x318.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "LINE_RECORD" (entity {@link LineRecord}), in the form greenDAO's generator gives.
 */
public class LineRecordDao extends AbstractDao<LineRecord, Long> {

    /**
     * DaoConfig reads this field and the Properties class reflectively, so both names must stay as
     * they are.
     */
    public static final String TABLENAME = "LINE_RECORD";

    /**
     * Properties of entity LineRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Type = new Property(1, int.class, "type", false, "TYPE");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Description = new Property(3, String.class, "description", false, "DESCRIPTION");
        public final static Property Remark = new Property(4, String.class, "remark", false, "REMARK");
        /**
         * Float field with a REAL column: bound with bindDouble and read back with getFloat.
         */
        public final static Property Distance = new Property(5, Float.class, "distance", false, "DISTANCE");
        /**
         * Nullable Long, so a stored row keeps null apart from 0, which LineRecord treats as
         * different states of the server id.
         */
        public final static Property CreateTime = new Property(6, Long.class, "createTime", false, "CREATE_TIME");
        public final static Property UpdateTime = new Property(7, Long.class, "updateTime", false, "UPDATE_TIME");
        public final static Property Width = new Property(8, Integer.class, "width", false, "WIDTH");
        public final static Property Style = new Property(9, Integer.class, "style", false, "STYLE");
        public final static Property Color = new Property(10, Integer.class, "color", false, "COLOR");
        public final static Property Unit = new Property(11, String.class, "unit", false, "UNIT");
        /**
         * Join key for LineRecord's user relation; BuilderId below does the same for builder, and
         * both point at User rows.
         */
        public final static Property UserId = new Property(12, Long.class, "userId", false, "USER_ID");
        public final static Property BuilderId = new Property(13, Long.class, "builderId", false, "BUILDER_ID");
    }

    /**
     * Set only by the two-argument constructor. With the one-argument constructor it stays null,
     * and attached entities get no session.
     */
    private DaoSession daoSession;

    public LineRecordDao(DaoConfig config) {
        super(config);
    }

    public LineRecordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Only _id and TYPE are constrained; every other column accepts NULL to match the nullable
        // boxed fields.
        db.execSQL("CREATE TABLE " + constraint + "\"LINE_RECORD\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TYPE\" INTEGER NOT NULL," + // 1: type
                "\"NAME\" TEXT," + // 2: name
                "\"DESCRIPTION\" TEXT," + // 3: description
                "\"REMARK\" TEXT," + // 4: remark
                "\"DISTANCE\" REAL," + // 5: distance
                "\"CREATE_TIME\" INTEGER," + // 6: createTime
                "\"UPDATE_TIME\" INTEGER," + // 7: updateTime
                "\"WIDTH\" INTEGER," + // 8: width
                "\"STYLE\" INTEGER," + // 9: style
                "\"COLOR\" INTEGER," + // 10: color
                "\"UNIT\" TEXT," + // 11: unit
                "\"USER_ID\" INTEGER," + // 12: userId
                "\"BUILDER_ID\" INTEGER );"); // 13: builderId
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"LINE_RECORD\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, LineRecord entity) {
        // The statement is reused, so the previous entity's bindings are cleared first; otherwise
        // a null field here would keep the earlier entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // If id is left unbound on insert, SQLite assigns the next id, which
            // updateKeyAfterInsert then stores.
            stmt.bindLong(1, id);
        }

        // type is a primitive int and is always bound, 0 if never set, which matches TYPE NOT
        // NULL.
        stmt.bindLong(2, entity.getType());

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }

        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(4, description);
        }

        String remark = entity.getRemark();
        if (remark != null) {
            stmt.bindString(5, remark);
        }

        Float distance = entity.getDistance();
        if (distance != null) {
            // The float widens to double for binding; for example, 1234.5f binds as 1234.5, and
            // getFloat narrows it back.
            stmt.bindDouble(6, distance);
        }

        Long createTime = entity.getCreateTime();
        if (createTime != null) {
            stmt.bindLong(7, createTime);
        }

        Long updateTime = entity.getUpdateTime();
        if (updateTime != null) {
            stmt.bindLong(8, updateTime);
        }

        Integer width = entity.getWidth();
        if (width != null) {
            // Integer counts bind as long, the only integer binding the statement offers.
            stmt.bindLong(9, width);
        }

        Integer style = entity.getStyle();
        if (style != null) {
            stmt.bindLong(10, style);
        }

        Integer color = entity.getColor();
        if (color != null) {
            stmt.bindLong(11, color);
        }

        String unit = entity.getUnit();
        if (unit != null) {
            stmt.bindString(12, unit);
        }

        Long userId = entity.getUserId();
        if (userId != null) {
            // A null userId leaves USER_ID NULL, so the row stores no owner.
            stmt.bindLong(13, userId);
        }

        Long builderId = entity.getBuilderId();
        if (builderId != null) {
            stmt.bindLong(14, builderId);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, LineRecord entity) {
        // Same binding for a platform SQLiteStatement; any change to one method must also be made
        // to the other.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        stmt.bindLong(2, entity.getType());

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }

        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(4, description);
        }

        String remark = entity.getRemark();
        if (remark != null) {
            stmt.bindString(5, remark);
        }

        Float distance = entity.getDistance();
        if (distance != null) {
            stmt.bindDouble(6, distance);
        }

        Long createTime = entity.getCreateTime();
        if (createTime != null) {
            stmt.bindLong(7, createTime);
        }

        Long updateTime = entity.getUpdateTime();
        if (updateTime != null) {
            stmt.bindLong(8, updateTime);
        }

        Integer width = entity.getWidth();
        if (width != null) {
            stmt.bindLong(9, width);
        }

        Integer style = entity.getStyle();
        if (style != null) {
            stmt.bindLong(10, style);
        }

        Integer color = entity.getColor();
        if (color != null) {
            stmt.bindLong(11, color);
        }

        String unit = entity.getUnit();
        if (unit != null) {
            stmt.bindString(12, unit);
        }

        Long userId = entity.getUserId();
        if (userId != null) {
            stmt.bindLong(13, userId);
        }

        Long builderId = entity.getBuilderId();
        if (builderId != null) {
            stmt.bindLong(14, builderId);
        }
    }

    /**
     * The session is set after the super call so that getUser, getBuilder, delete, refresh and
     * update work on the entity. Without it, delete, refresh and update throw DaoException, and
     * the getters return only what the object already holds.
     */
    @Override
    protected final void attachEntity(LineRecord entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // isNull is checked first because getLong cannot report NULL, so a NULL key reads as null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public LineRecord readEntity(Cursor cursor, int offset) {
        // Columns are read at offset plus ordinal. With offset 0, distance comes from column 5;
        // with offset 14, it comes from column 19.
        LineRecord entity = new LineRecord( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // type
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // description
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // remark
            cursor.isNull(offset + 5) ? null : cursor.getFloat(offset + 5), // distance
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // createTime
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7), // updateTime
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // width
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // style
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // color
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // unit
            cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12), // userId
            cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13) // builderId
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, LineRecord entity, int offset) {
        // Overwrites all fields of an existing object, which lets refresh reload an entity in
        // place.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setType(cursor.getInt(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDescription(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setRemark(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setDistance(cursor.isNull(offset + 5) ? null : cursor.getFloat(offset + 5));
        entity.setCreateTime(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setUpdateTime(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setWidth(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setStyle(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setColor(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        entity.setUnit(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        // Changing userId here does not touch the cached user. LineRecord.getUser compares its
        // resolved key with the new userId and reloads the user on its next call.
        entity.setUserId(cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12));
        entity.setBuilderId(cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13));
    }

    @Override
    protected final Long updateKeyAfterInsert(LineRecord entity, long rowId) {
        // rowId is the id SQLite gave the row, and it becomes the entity's key; for example, 42
        // makes getId() return 42.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(LineRecord entity) {
        // Null-safe, unlike hasKey below, which reads getId() from the entity directly.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(LineRecord entity) {
        // A null id here counts as not yet stored.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
