/*
 * Converts TweetMember objects to and from rows of a three-column SQLite table, through the hooks
 * greenDAO's AbstractDao calls. Column positions in Properties set both the statement parameter
 * (position + 1) and the cursor column (offset + position). Inserts write the new row id into id.
 * Attaching an entity calls its __setDaoSession, which TweetMember uses to resolve its user and to
 * run delete, refresh and update.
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
 * DAO for table "TWEET_MEMBER" (entity {@link TweetMember}), in the form greenDAO's generator gives.
 */
public class TweetMemberDao extends AbstractDao<TweetMember, Long> {

    public static final String TABLENAME = "TWEET_MEMBER";

    /**
     * Properties of entity TweetMember.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property TweetId = new Property(1, Long.class, "tweetId", false, "TWEET_ID");
        /**
         * A primitive long with a NOT NULL column, so it is bound and read without a null check.
         * TweetMember.getUser loads the User whose key equals this value.
         */
        public final static Property UserId = new Property(2, long.class, "userId", false, "USER_ID");
    }

    /**
     * Null when the one-argument constructor is used. Attached members then get no session, and
     * their delete, refresh and update throw DaoException.
     */
    private DaoSession daoSession;

    public TweetMemberDao(DaoConfig config) {
        super(config);
    }

    public TweetMemberDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // AUTOINCREMENT on _id means a member inserted with a NULL id gets a new row id from
        // SQLite.
        db.execSQL("CREATE TABLE " + constraint + "\"TWEET_MEMBER\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TWEET_ID\" INTEGER," + // 1: tweetId
                "\"USER_ID\" INTEGER NOT NULL );"); // 2: userId
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TWEET_MEMBER\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, TweetMember entity) {
        // Clearing first makes a skipped null tweetId go in as SQL NULL, rather than a value left
        // from the last bind.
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
    }

    /**
     * Mirrors the DatabaseStatement version for the platform SQLiteStatement; keep both in step.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, TweetMember entity) {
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
    }

    @Override
    protected final void attachEntity(TweetMember entity) {
        // After the base attach, __setDaoSession stores the session and looks up this DAO through
        // it. This is what makes the member's active operations and user lookup work.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public TweetMember readEntity(Cursor cursor, int offset) {
        // With offset 4, id is read from column 4, tweetId from column 5 and userId from column 6.
        TweetMember entity = new TweetMember( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // tweetId
            cursor.getLong(offset + 2) // userId
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, TweetMember entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTweetId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setUserId(cursor.getLong(offset + 2));
    }

    @Override
    protected final Long updateKeyAfterInsert(TweetMember entity, long rowId) {
        // Storing rowId in the entity gives it its key, so a later update or delete through the
        // entity targets the new row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(TweetMember entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(TweetMember entity) {
        // Dereferences entity, so a null argument is not allowed here, unlike getKey.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
