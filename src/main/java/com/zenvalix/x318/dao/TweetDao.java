/*
 * Converts Tweet objects to and from rows of a 17-column SQLite table, through the hooks
 * greenDAO's AbstractDao calls. A column's position in Properties decides its place in the CREATE
 * TABLE text, its statement parameter (position + 1) and its cursor column (offset + position), so
 * adding or moving a column means editing all of them. Object-typed fields (Long, Integer, Float,
 * String) may be null and are stored as SQL NULL. Primitive fields are bound and read as plain
 * values, matching their NOT NULL columns. An insert writes the new row id back into id, and
 * attaching an entity passes it this DAO's session.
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
 * DAO for table "TWEET" (entity {@link Tweet}), in the form greenDAO's generator gives.
 */
public class TweetDao extends AbstractDao<Tweet, Long> {

    /**
     * The SQL in createTable and dropTable spells this name out itself, so a rename must also
     * change those strings.
     */
    public static final String TABLENAME = "TWEET";

    /**
     * Properties of entity Tweet.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Only Id is the primary key. It maps to the _id column and is a Long, so a new Tweet can
         * exist with no key yet.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * serverId is a primitive long in its own column, separate from the local key id; it is
         * never null and is bound with no check.
         */
        public final static Property ServerId = new Property(1, long.class, "serverId", false, "SERVER_ID");
        public final static Property CreatorId = new Property(2, long.class, "creatorId", false, "CREATOR_ID");
        public final static Property Content = new Property(3, String.class, "content", false, "CONTENT");
        public final static Property City = new Property(4, String.class, "city", false, "CITY");
        public final static Property Place = new Property(5, String.class, "place", false, "PLACE");
        public final static Property CreateTime = new Property(6, long.class, "createTime", false, "CREATE_TIME");
        public final static Property StartTime = new Property(7, long.class, "startTime", false, "START_TIME");
        public final static Property ImagesJson = new Property(8, String.class, "imagesJson", false, "IMAGES_JSON");
        /**
         * The three counts are Integer, not int. A missing count is stored as NULL and read back
         * as null, which is different from a stored 0.
         */
        public final static Property PraiseCount = new Property(9, Integer.class, "praiseCount", false, "PRAISE_COUNT");
        public final static Property CommentCount = new Property(10, Integer.class, "commentCount", false, "COMMENT_COUNT");
        public final static Property MemberCount = new Property(11, Integer.class, "memberCount", false, "MEMBER_COUNT");
        /**
         * Stored in a REAL column; bindValues widens it to double, and readEntity narrows it back
         * with getFloat.
         */
        public final static Property Distance = new Property(12, Float.class, "distance", false, "DISTANCE");
        public final static Property Locations = new Property(13, String.class, "locations", false, "LOCATIONS");
        /**
         * channel and privateTone are primitive int with NOT NULL columns, unlike the nullable
         * Integer channelId.
         */
        public final static Property Channel = new Property(14, int.class, "channel", false, "CHANNEL");
        public final static Property PrivateTone = new Property(15, int.class, "privateTone", false, "PRIVATE_TONE");
        public final static Property ChannelId = new Property(16, Integer.class, "channelId", false, "CHANNEL_ID");
    }

    /**
     * Null when the one-argument constructor was used; attachEntity forwards whatever is held
     * here.
     */
    private DaoSession daoSession;

    public TweetDao(DaoConfig config) {
        super(config);
    }

    public TweetDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // The column order here matches the Properties positions. _id uses AUTOINCREMENT, so a row
        // inserted with a NULL id gets a fresh row id from SQLite, which updateKeyAfterInsert
        // copies back.
        db.execSQL("CREATE TABLE " + constraint + "\"TWEET\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"SERVER_ID\" INTEGER NOT NULL," + // 1: serverId
                "\"CREATOR_ID\" INTEGER NOT NULL," + // 2: creatorId
                "\"CONTENT\" TEXT," + // 3: content
                "\"CITY\" TEXT," + // 4: city
                "\"PLACE\" TEXT," + // 5: place
                "\"CREATE_TIME\" INTEGER NOT NULL," + // 6: createTime
                "\"START_TIME\" INTEGER NOT NULL," + // 7: startTime
                "\"IMAGES_JSON\" TEXT," + // 8: imagesJson
                "\"PRAISE_COUNT\" INTEGER," + // 9: praiseCount
                "\"COMMENT_COUNT\" INTEGER," + // 10: commentCount
                "\"MEMBER_COUNT\" INTEGER," + // 11: memberCount
                "\"DISTANCE\" REAL," + // 12: distance
                "\"LOCATIONS\" TEXT," + // 13: locations
                "\"CHANNEL\" INTEGER NOT NULL," + // 14: channel
                "\"PRIVATE_TONE\" INTEGER NOT NULL," + // 15: privateTone
                "\"CHANNEL_ID\" INTEGER );"); // 16: channelId
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist raises an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TWEET\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Tweet entity) {
        // Clearing first matters because nullable fields are skipped when null. Without it, a
        // skipped parameter would keep the previous entity's value instead of NULL.
        stmt.clearBindings();

        // Leaving id unbound when it is null lets SQLite assign the key on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        // Parameter indexes are position + 1: serverId at position 1 is parameter 2, and channelId
        // at position 16 ends up as parameter 17.
        stmt.bindLong(2, entity.getServerId());

        stmt.bindLong(3, entity.getCreatorId());

        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(4, content);
        }

        String city = entity.getCity();
        if (city != null) {
            stmt.bindString(5, city);
        }

        String place = entity.getPlace();
        if (place != null) {
            stmt.bindString(6, place);
        }

        stmt.bindLong(7, entity.getCreateTime());

        stmt.bindLong(8, entity.getStartTime());

        String imagesJson = entity.getImagesJson();
        if (imagesJson != null) {
            stmt.bindString(9, imagesJson);
        }

        // Each Integer is unboxed and widened to long for bindLong, so a count of 42 is stored as
        // the integer 42.
        Integer praiseCount = entity.getPraiseCount();
        if (praiseCount != null) {
            stmt.bindLong(10, praiseCount);
        }

        Integer commentCount = entity.getCommentCount();
        if (commentCount != null) {
            stmt.bindLong(11, commentCount);
        }

        Integer memberCount = entity.getMemberCount();
        if (memberCount != null) {
            stmt.bindLong(12, memberCount);
        }

        // bindDouble widens the float, so 1.5f is stored as 1.5 in the REAL column.
        Float distance = entity.getDistance();
        if (distance != null) {
            stmt.bindDouble(13, distance);
        }

        String locations = entity.getLocations();
        if (locations != null) {
            stmt.bindString(14, locations);
        }

        // channel and privateTone are int values bound without a null check, because their columns
        // are NOT NULL.
        stmt.bindLong(15, entity.getChannel());

        stmt.bindLong(16, entity.getPrivateTone());

        Integer channelId = entity.getChannelId();
        if (channelId != null) {
            stmt.bindLong(17, channelId);
        }
    }

    /**
     * Same bindings and indexes as the DatabaseStatement version, for the platform
     * SQLiteStatement; both must be changed together.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Tweet entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        stmt.bindLong(2, entity.getServerId());

        stmt.bindLong(3, entity.getCreatorId());

        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(4, content);
        }

        String city = entity.getCity();
        if (city != null) {
            stmt.bindString(5, city);
        }

        String place = entity.getPlace();
        if (place != null) {
            stmt.bindString(6, place);
        }

        stmt.bindLong(7, entity.getCreateTime());

        stmt.bindLong(8, entity.getStartTime());

        String imagesJson = entity.getImagesJson();
        if (imagesJson != null) {
            stmt.bindString(9, imagesJson);
        }

        Integer praiseCount = entity.getPraiseCount();
        if (praiseCount != null) {
            stmt.bindLong(10, praiseCount);
        }

        Integer commentCount = entity.getCommentCount();
        if (commentCount != null) {
            stmt.bindLong(11, commentCount);
        }

        Integer memberCount = entity.getMemberCount();
        if (memberCount != null) {
            stmt.bindLong(12, memberCount);
        }

        Float distance = entity.getDistance();
        if (distance != null) {
            stmt.bindDouble(13, distance);
        }

        String locations = entity.getLocations();
        if (locations != null) {
            stmt.bindString(14, locations);
        }

        stmt.bindLong(15, entity.getChannel());

        stmt.bindLong(16, entity.getPrivateTone());

        Integer channelId = entity.getChannelId();
        if (channelId != null) {
            stmt.bindLong(17, channelId);
        }
    }

    @Override
    protected final void attachEntity(Tweet entity) {
        // Runs the base attach first, then gives the entity this DAO's session, which is null if
        // the one-argument constructor built the DAO.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Tweet readEntity(Cursor cursor, int offset) {
        // Reads a row whose columns start at offset: with offset 0, channelId comes from column
        // 16, and with offset 2 it comes from column 18. Only columns that may be NULL are checked
        // with isNull; the six primitive fields are read directly.
        Tweet entity = new Tweet( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // serverId
            cursor.getLong(offset + 2), // creatorId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // content
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // city
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // place
            cursor.getLong(offset + 6), // createTime
            cursor.getLong(offset + 7), // startTime
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // imagesJson
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // praiseCount
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // commentCount
            cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11), // memberCount
            cursor.isNull(offset + 12) ? null : cursor.getFloat(offset + 12), // distance
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // locations
            cursor.getInt(offset + 14), // channel
            cursor.getInt(offset + 15), // privateTone
            cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16) // channelId
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Tweet entity, int offset) {
        // Refills an existing Tweet in place from the row at offset, using the same positions as
        // the constructor-based readEntity, so the caller keeps the same object.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setServerId(cursor.getLong(offset + 1));
        entity.setCreatorId(cursor.getLong(offset + 2));
        entity.setContent(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCity(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPlace(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setCreateTime(cursor.getLong(offset + 6));
        entity.setStartTime(cursor.getLong(offset + 7));
        entity.setImagesJson(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setPraiseCount(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setCommentCount(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        entity.setMemberCount(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
        // getFloat turns the stored REAL back into a Float; a NULL distance stays null rather than
        // becoming 0.
        entity.setDistance(cursor.isNull(offset + 12) ? null : cursor.getFloat(offset + 12));
        entity.setLocations(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setChannel(cursor.getInt(offset + 14));
        entity.setPrivateTone(cursor.getInt(offset + 15));
        entity.setChannelId(cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16));
    }

    @Override
    protected final Long updateKeyAfterInsert(Tweet entity, long rowId) {
        // rowId is the key SQLite assigned to the inserted row; after this call, hasKey(entity) is
        // true.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Tweet entity) {
        // A null entity gives a null key instead of an exception.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Tweet entity) {
        // Calls getId on entity without a null check, so the argument must not be null.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
