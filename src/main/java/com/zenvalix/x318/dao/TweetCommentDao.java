/*
 * Converts TweetComment objects to and from rows of a six-column SQLite table, through the hooks
 * greenDAO's AbstractDao calls. Each column has one fixed position, and that position is shared by
 * Properties, the CREATE TABLE text, the statement parameters (position + 1) and the cursor reads
 * (offset + position), so all four must change together. After an insert the new row id is written
 * back into the entity, and attaching an entity hands it this DAO's session.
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
 * DAO for table "TWEET_COMMENT" (entity {@link TweetComment}), in the form greenDAO's generator gives.
 */
public class TweetCommentDao extends AbstractDao<TweetComment, Long> {

    public static final String TABLENAME = "TWEET_COMMENT";

    /**
     * Properties of entity TweetComment.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column position; only Id is marked as the primary key, and it
         * is stored in _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property TweetId = new Property(1, Long.class, "tweetId", false, "TWEET_ID");
        /**
         * Declared as a primitive long, so it is bound and read with no null check, matching
         * USER_ID NOT NULL in the schema.
         */
        public final static Property UserId = new Property(2, long.class, "userId", false, "USER_ID");
        public final static Property Content = new Property(3, String.class, "content", false, "CONTENT");
        public final static Property Images = new Property(4, String.class, "images", false, "IMAGES");
        public final static Property CreateTime = new Property(5, long.class, "createTime", false, "CREATE_TIME");
    }

    /**
     * Stays null when the one-argument constructor is used, and attachEntity then passes that null
     * on.
     */
    private DaoSession daoSession;

    public TweetCommentDao(DaoConfig config) {
        super(config);
    }

    public TweetCommentDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Because _id is INTEGER PRIMARY KEY AUTOINCREMENT, inserting a row with a NULL id makes
        // SQLite choose a new row id, which updateKeyAfterInsert copies into the entity.
        db.execSQL("CREATE TABLE " + constraint + "\"TWEET_COMMENT\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TWEET_ID\" INTEGER," + // 1: tweetId
                "\"USER_ID\" INTEGER NOT NULL," + // 2: userId
                "\"CONTENT\" TEXT," + // 3: content
                "\"IMAGES\" TEXT," + // 4: images
                "\"CREATE_TIME\" INTEGER NOT NULL );"); // 5: createTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TWEET_COMMENT\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, TweetComment entity) {
        // Clearing first makes every parameter skipped below for a null field go in as SQL NULL,
        // instead of a value left from the previous entity.
        stmt.clearBindings();

        // A null id stays unbound so SQLite assigns the key; a comment saved with id 5 keeps 5 as
        // its key.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Long tweetId = entity.getTweetId();
        if (tweetId != null) {
            stmt.bindLong(2, tweetId);
        }

        stmt.bindLong(3, entity.getUserId());

        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(4, content);
        }

        String images = entity.getImages();
        if (images != null) {
            stmt.bindString(5, images);
        }

        stmt.bindLong(6, entity.getCreateTime());
    }

    /**
     * Binds the same columns at the same indexes as the DatabaseStatement version, so a change to
     * one must be made in the other.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, TweetComment entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Long tweetId = entity.getTweetId();
        if (tweetId != null) {
            stmt.bindLong(2, tweetId);
        }

        stmt.bindLong(3, entity.getUserId());

        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(4, content);
        }

        String images = entity.getImages();
        if (images != null) {
            stmt.bindString(5, images);
        }

        stmt.bindLong(6, entity.getCreateTime());
    }

    @Override
    protected final void attachEntity(TweetComment entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public TweetComment readEntity(Cursor cursor, int offset) {
        // With offset 3, id is read from cursor column 3 and createTime from column 8. Nullable
        // columns go through isNull, while userId and createTime are read directly as longs.
        TweetComment entity = new TweetComment( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // tweetId
            cursor.getLong(offset + 2), // userId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // content
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // images
            cursor.getLong(offset + 5) // createTime
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, TweetComment entity, int offset) {
        // Overwrites every field of an existing entity, using the same column positions as the
        // readEntity above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTweetId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setUserId(cursor.getLong(offset + 2));
        entity.setContent(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setImages(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setCreateTime(cursor.getLong(offset + 5));
    }

    @Override
    protected final Long updateKeyAfterInsert(TweetComment entity, long rowId) {
        // rowId is the key SQLite gave the new row; once it is set, hasKey returns true for this
        // entity.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(TweetComment entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(TweetComment entity) {
        // Unlike getKey, this dereferences entity, so the argument must not be null.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
