/*
 * Maps NotifyRecord to the six-column NOTIFY_RECORD table for greenDAO. createTable and dropTable
 * handle the schema, bindValues fills insert and update statements, and the readEntity methods
 * rebuild records from cursor rows. Each column has one position that is used three ways: as the
 * Property ordinal, as the cursor offset added to the caller's base offset, and as the bind index,
 * which is the ordinal plus one. Adding or moving a column therefore means changing the CREATE
 * TABLE text, both bindValues overloads, both readEntity methods and Properties together.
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
 * DAO for table "NOTIFY_RECORD" (entity {@link NotifyRecord}), in the form greenDAO's generator gives.
 */
public class NotifyRecordDao extends AbstractDao<NotifyRecord, Long> {

    public static final String TABLENAME = "NOTIFY_RECORD";

    /**
     * Properties of entity NotifyRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Ordinals follow the column order in createTable; for example, CreateTime has ordinal 5,
         * is read at offset + 5 and is bound at index 6.
         */
        public final static Property ServerId = new Property(1, long.class, "serverId", false, "SERVER_ID");
        public final static Property UserId = new Property(2, long.class, "userId", false, "USER_ID");
        public final static Property Type = new Property(3, int.class, "type", false, "TYPE");
        public final static Property Content = new Property(4, String.class, "content", false, "CONTENT");
        public final static Property CreateTime = new Property(5, long.class, "createTime", false, "CREATE_TIME");
    }

    public NotifyRecordDao(DaoConfig config) {
        super(config);
    }

    public NotifyRecordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Only _id and CONTENT may hold NULL; the other columns are NOT NULL because they come
        // from primitive fields, which always have a value.
        db.execSQL("CREATE TABLE " + constraint + "\"NOTIFY_RECORD\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"SERVER_ID\" INTEGER NOT NULL," + // 1: serverId
                "\"USER_ID\" INTEGER NOT NULL," + // 2: userId
                "\"TYPE\" INTEGER NOT NULL," + // 3: type
                "\"CONTENT\" TEXT," + // 4: content
                "\"CREATE_TIME\" INTEGER NOT NULL );"); // 5: createTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"NOTIFY_RECORD\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, NotifyRecord entity) {
        // Clearing first matters because statements are reused: a null id or content must end up
        // as NULL rather than as the previous record's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        // Primitive fields are bound unconditionally, which satisfies the NOT NULL columns.
        stmt.bindLong(2, entity.getServerId());

        stmt.bindLong(3, entity.getUserId());

        stmt.bindLong(4, entity.getType());

        // A null content is left unbound, so the nullable CONTENT column gets NULL.
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(5, content);
        }

        stmt.bindLong(6, entity.getCreateTime());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, NotifyRecord entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        stmt.bindLong(2, entity.getServerId());

        stmt.bindLong(3, entity.getUserId());

        stmt.bindLong(4, entity.getType());

        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(5, content);
        }

        stmt.bindLong(6, entity.getCreateTime());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row, so joined queries can put
        // other columns before them.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public NotifyRecord readEntity(Cursor cursor, int offset) {
        // Only id and content are checked for NULL, matching the two nullable columns.
        NotifyRecord entity = new NotifyRecord( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // serverId
            cursor.getLong(offset + 2), // userId
            cursor.getInt(offset + 3), // type
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // content
            cursor.getLong(offset + 5) // createTime
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, NotifyRecord entity, int offset) {
        // Fills an existing instance in place, using the same offsets as the constructor call
        // above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setServerId(cursor.getLong(offset + 1));
        entity.setUserId(cursor.getLong(offset + 2));
        entity.setType(cursor.getInt(offset + 3));
        entity.setContent(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setCreateTime(cursor.getLong(offset + 5));
    }

    @Override
    protected final Long updateKeyAfterInsert(NotifyRecord entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(NotifyRecord entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(NotifyRecord entity) {
        // A record with a null id counts as not yet stored; unlike getKey, this reads the entity
        // without a null check.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
