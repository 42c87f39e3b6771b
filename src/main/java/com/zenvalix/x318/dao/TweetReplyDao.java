/*
 * Maps TweetReply objects to rows of the TWEET_REPLY table for greenDAO's AbstractDao, which calls
 * every method here. On writes greenDAO calls bindValues to fill a prepared statement, then
 * updateKeyAfterInsert to copy the row id back. On reads it calls readKey and readEntity with the
 * column offset where this entity's columns start. Property ordinals, cursor offsets and bind
 * indexes (ordinal + 1) all follow one order, from id to content.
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
 * DAO for table "TWEET_REPLY" (entity {@link TweetReply}), in the form greenDAO's generator gives.
 */
public class TweetReplyDao extends AbstractDao<TweetReply, Long> {

    public static final String TABLENAME = "TWEET_REPLY";

    /**
     * Properties of entity TweetReply.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property CommentId = new Property(1, Long.class, "commentId", false, "COMMENT_ID");
        /**
         * Primitive long, so userId can never be null; this is why USER_ID is NOT NULL and is
         * bound and read without a null check.
         */
        public final static Property UserId = new Property(2, long.class, "userId", false, "USER_ID");
        public final static Property ReplyUserId = new Property(3, Long.class, "replyUserId", false, "REPLY_USER_ID");
        public final static Property Content = new Property(4, String.class, "content", false, "CONTENT");
    }

    /**
     * Set only by the two-argument constructor; with the one-argument one it stays null, and
     * attachEntity then hands null to each entity.
     */
    private DaoSession daoSession;

    public TweetReplyDao(DaoConfig config) {
        super(config);
    }

    public TweetReplyDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"TWEET_REPLY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"COMMENT_ID\" INTEGER," + // 1: commentId
                "\"USER_ID\" INTEGER NOT NULL," + // 2: userId
                "\"REPLY_USER_ID\" INTEGER," + // 3: replyUserId
                "\"CONTENT\" TEXT );"); // 4: content
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TWEET_REPLY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, TweetReply entity) {
        // greenDAO reuses statements, so the previous entity's bindings are cleared first; a null
        // field is then left unbound, which SQLite reads as NULL, and a null id lets SQLite choose
        // the row id on insert.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Long commentId = entity.getCommentId();
        if (commentId != null) {
            stmt.bindLong(2, commentId);
        }

        stmt.bindLong(3, entity.getUserId());

        Long replyUserId = entity.getReplyUserId();
        if (replyUserId != null) {
            stmt.bindLong(4, replyUserId);
        }

        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(5, content);
        }
    }

    /**
     * Same binding as the DatabaseStatement overload above, for a raw Android statement; both must
     * change together when a column is added or reordered.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, TweetReply entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Long commentId = entity.getCommentId();
        if (commentId != null) {
            stmt.bindLong(2, commentId);
        }

        stmt.bindLong(3, entity.getUserId());

        Long replyUserId = entity.getReplyUserId();
        if (replyUserId != null) {
            stmt.bindLong(4, replyUserId);
        }

        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(5, content);
        }
    }

    /**
     * greenDAO calls this when it attaches an entity; after the base class has done its part, the
     * entity receives the session kept in daoSession.
     */
    @Override
    protected final void attachEntity(TweetReply entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public TweetReply readEntity(Cursor cursor, int offset) {
        // Columns are read at offset + ordinal, and isNull keeps a NULL as null instead of the 0
        // getLong would give; a row (7, NULL, 42, NULL, "hi") yields TweetReply(7, null, 42, null,
        // "hi").
        TweetReply entity = new TweetReply( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // commentId
            cursor.getLong(offset + 2), // userId
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // replyUserId
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // content
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, TweetReply entity, int offset) {
        // Fills an existing instance in place, with the same column mapping as the
        // constructor-based readEntity above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCommentId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setUserId(cursor.getLong(offset + 2));
        entity.setReplyUserId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setContent(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
    }

    @Override
    protected final Long updateKeyAfterInsert(TweetReply entity, long rowId) {
        // rowId is the row id SQLite reports for the insert; storing it keys the entity, so later
        // update and delete calls find its row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(TweetReply entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * Needs a non-null entity; false means the entity has no id yet, as before its first insert.
     */
    @Override
    public boolean hasKey(TweetReply entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
