/*
 * Maps InviteMessage objects to the INVITE_MESSAGE table. The Properties ordinals, the column
 * order in CREATE TABLE, the 1-based bind indexes and the cursor offsets all follow one order: id,
 * userId, from, reason, time, status. A column added or moved must therefore change in all four
 * places. bindValues fills statements from an entity, readEntity does the reverse, and
 * updateKeyAfterInsert copies the assigned row id back.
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
 * DAO for table "INVITE_MESSAGE" (entity {@link InviteMessage}), in the form greenDAO's generator gives.
 */
public class InviteMessageDao extends AbstractDao<InviteMessage, Long> {

    public static final String TABLENAME = "INVITE_MESSAGE";

    /**
     * Properties of entity InviteMessage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Primitive long, so the column is NOT NULL and readEntity reads it without a null check.
         */
        public final static Property UserId = new Property(1, long.class, "userId", false, "USER_ID");
        /**
         * FROM is an SQL keyword; CREATE TABLE quotes every column name, so it can be used here.
         */
        public final static Property From = new Property(2, String.class, "from", false, "FROM");
        public final static Property Reason = new Property(3, String.class, "reason", false, "REASON");
        public final static Property Time = new Property(4, long.class, "time", false, "TIME");
        public final static Property Status = new Property(5, int.class, "status", false, "STATUS");
    }

    public InviteMessageDao(DaoConfig config) {
        super(config);
    }

    public InviteMessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // The two TEXT columns accept NULL; USER_ID, TIME and STATUS are NOT NULL to match the
        // primitive fields.
        db.execSQL("CREATE TABLE " + constraint + "\"INVITE_MESSAGE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"USER_ID\" INTEGER NOT NULL," + // 1: userId
                "\"FROM\" TEXT," + // 2: from
                "\"REASON\" TEXT," + // 3: reason
                "\"TIME\" INTEGER NOT NULL," + // 4: time
                "\"STATUS\" INTEGER NOT NULL );"); // 5: status
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"INVITE_MESSAGE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, InviteMessage entity) {
        // Clears values left from the previous entity bound on this reused statement, so a null
        // string below is stored as NULL rather than a stale value.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves parameter 1 unbound, so an insert lets SQLite assign the next id.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        // Bind indexes start at 1 while Properties ordinals start at 0: userId is ordinal 1 and
        // parameter 2.
        stmt.bindLong(2, entity.getUserId());

        String from = entity.getFrom();
        if (from != null) {
            stmt.bindString(3, from);
        }

        String reason = entity.getReason();
        if (reason != null) {
            stmt.bindString(4, reason);
        }

        stmt.bindLong(5, entity.getTime());

        // The int status widens to long for binding; cursor.getInt reads it back unchanged.
        stmt.bindLong(6, entity.getStatus());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, InviteMessage entity) {
        // Same binding for a platform SQLiteStatement; both methods must change together.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        stmt.bindLong(2, entity.getUserId());

        String from = entity.getFrom();
        if (from != null) {
            stmt.bindString(3, from);
        }

        String reason = entity.getReason();
        if (reason != null) {
            stmt.bindString(4, reason);
        }

        stmt.bindLong(5, entity.getTime());

        stmt.bindLong(6, entity.getStatus());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public InviteMessage readEntity(Cursor cursor, int offset) {
        // Arguments go in constructor order. With offset 0, userId comes from column 1; with
        // offset 4, it comes from column 5.
        InviteMessage entity = new InviteMessage( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // userId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // from
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // reason
            cursor.getLong(offset + 4), // time
            cursor.getInt(offset + 5) // status
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, InviteMessage entity, int offset) {
        // Overwrites every field of an existing object, so a reloaded entity keeps its object
        // identity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserId(cursor.getLong(offset + 1));
        entity.setFrom(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setReason(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setTime(cursor.getLong(offset + 4));
        entity.setStatus(cursor.getInt(offset + 5));
    }

    @Override
    protected final Long updateKeyAfterInsert(InviteMessage entity, long rowId) {
        // rowId is the id SQLite gave the new row; storing it lets later updates and deletes find
        // that row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(InviteMessage entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(InviteMessage entity) {
        // Treats a null id as an entity not yet stored.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
