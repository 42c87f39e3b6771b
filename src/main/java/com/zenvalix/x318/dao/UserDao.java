/*
 * Maps User objects to rows of the USER table for greenDAO's AbstractDao, which calls these
 * methods. bindValues fills a prepared statement on insert and update, updateKeyAfterInsert copies
 * the row id back, and readKey and readEntity build users from a cursor starting at a given column
 * offset. Property ordinals, cursor offsets and bind indexes (ordinal + 1) follow one
 * thirteen-column order, from id to updateTime. Backend.storeUser sets id to the server user id
 * before insertOrReplace, so _id holds server ids rather than numbers SQLite picks. Unlike
 * TweetReplyDao, this class keeps no session and does not override attachEntity.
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
 * DAO for table "USER" (entity {@link User}), in the form greenDAO's generator gives.
 */
public class UserDao extends AbstractDao<User, Long> {

    public static final String TABLENAME = "USER";

    /**
     * Properties of entity User.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Column "_id" is the key; because Backend.storeUser writes server ids into it, a query on
         * Id finds a user by the same value that UpdateTime holds.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Email = new Property(2, String.class, "email", false, "EMAIL");
        public final static Property Avatar = new Property(3, String.class, "avatar", false, "AVATAR");
        public final static Property Address = new Property(4, String.class, "address", false, "ADDRESS");
        public final static Property City = new Property(5, String.class, "city", false, "CITY");
        public final static Property Token = new Property(6, String.class, "token", false, "TOKEN");
        public final static Property Phone = new Property(7, String.class, "phone", false, "PHONE");
        public final static Property Remark = new Property(8, String.class, "remark", false, "REMARK");
        /**
         * Primitive int, so gender cannot be null; GENDER is declared NOT NULL and is bound and
         * read without a null check.
         */
        public final static Property Gender = new Property(9, int.class, "gender", false, "GENDER");
        public final static Property Birthday = new Property(10, Long.class, "birthday", false, "BIRTHDAY");
        public final static Property LastLoginTime = new Property(11, Long.class, "lastLoginTime", false, "LAST_LOGIN_TIME");
        public final static Property UpdateTime = new Property(12, Long.class, "updateTime", false, "UPDATE_TIME");
    }

    public UserDao(DaoConfig config) {
        super(config);
    }

    /**
     * Passes the session to AbstractDao only; no field keeps it, as User has no method that takes
     * a session.
     */
    public UserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true an existing table is left as it is instead of raising an error;
        // ifExists in dropTable does the same for a missing table.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // AUTOINCREMENT on _id only matters when no id is bound; an explicit id, as storeUser
        // supplies, is stored as given.
        db.execSQL("CREATE TABLE " + constraint + "\"USER\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"NAME\" TEXT," + // 1: name
                "\"EMAIL\" TEXT," + // 2: email
                "\"AVATAR\" TEXT," + // 3: avatar
                "\"ADDRESS\" TEXT," + // 4: address
                "\"CITY\" TEXT," + // 5: city
                "\"TOKEN\" TEXT," + // 6: token
                "\"PHONE\" TEXT," + // 7: phone
                "\"REMARK\" TEXT," + // 8: remark
                "\"GENDER\" INTEGER NOT NULL," + // 9: gender
                "\"BIRTHDAY\" INTEGER," + // 10: birthday
                "\"LAST_LOGIN_TIME\" INTEGER," + // 11: lastLoginTime
                "\"UPDATE_TIME\" INTEGER );"); // 12: updateTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"USER\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, User entity) {
        // greenDAO reuses statements, so the previous user's bindings are cleared first; a null
        // field is then left unbound, which SQLite reads as NULL, and a null id lets SQLite choose
        // the row id.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        String email = entity.getEmail();
        if (email != null) {
            stmt.bindString(3, email);
        }

        String avatar = entity.getAvatar();
        if (avatar != null) {
            stmt.bindString(4, avatar);
        }

        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(5, address);
        }

        String city = entity.getCity();
        if (city != null) {
            stmt.bindString(6, city);
        }

        String token = entity.getToken();
        if (token != null) {
            stmt.bindString(7, token);
        }

        String phone = entity.getPhone();
        if (phone != null) {
            stmt.bindString(8, phone);
        }

        String remark = entity.getRemark();
        if (remark != null) {
            stmt.bindString(9, remark);
        }

        // Gender is bound on every call; a User made with the no-argument constructor stores 0
        // here.
        stmt.bindLong(10, entity.getGender());

        Long birthday = entity.getBirthday();
        if (birthday != null) {
            stmt.bindLong(11, birthday);
        }

        Long lastLoginTime = entity.getLastLoginTime();
        if (lastLoginTime != null) {
            stmt.bindLong(12, lastLoginTime);
        }

        Long updateTime = entity.getUpdateTime();
        if (updateTime != null) {
            stmt.bindLong(13, updateTime);
        }
    }

    /**
     * Same binding as the DatabaseStatement overload above, for a raw Android statement; both must
     * change together when a column is added or reordered.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, User entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        String email = entity.getEmail();
        if (email != null) {
            stmt.bindString(3, email);
        }

        String avatar = entity.getAvatar();
        if (avatar != null) {
            stmt.bindString(4, avatar);
        }

        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(5, address);
        }

        String city = entity.getCity();
        if (city != null) {
            stmt.bindString(6, city);
        }

        String token = entity.getToken();
        if (token != null) {
            stmt.bindString(7, token);
        }

        String phone = entity.getPhone();
        if (phone != null) {
            stmt.bindString(8, phone);
        }

        String remark = entity.getRemark();
        if (remark != null) {
            stmt.bindString(9, remark);
        }

        stmt.bindLong(10, entity.getGender());

        Long birthday = entity.getBirthday();
        if (birthday != null) {
            stmt.bindLong(11, birthday);
        }

        Long lastLoginTime = entity.getLastLoginTime();
        if (lastLoginTime != null) {
            stmt.bindLong(12, lastLoginTime);
        }

        Long updateTime = entity.getUpdateTime();
        if (updateTime != null) {
            stmt.bindLong(13, updateTime);
        }
    }

    /**
     * Reads the key at the entity's own offset, which is non-zero when the user's columns follow
     * other columns in the same cursor; a NULL key gives null, not 0.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public User readEntity(Cursor cursor, int offset) {
        // Each nullable column is checked with isNull before getString or getLong, so NULL stays
        // null; a row with BIRTHDAY NULL gives a User whose getBirthday() is null rather than 0.
        User entity = new User( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // email
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // avatar
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // address
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // city
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // token
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // phone
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // remark
            cursor.getInt(offset + 9), // gender
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10), // birthday
            cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11), // lastLoginTime
            cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12) // updateTime
        );
        return entity;
    }

    /**
     * Fills an existing instance in place with the same offsets as the constructor-based
     * readEntity above; all thirteen setters run, so every field is overwritten.
     */
    @Override
    public void readEntity(Cursor cursor, User entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setEmail(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setAvatar(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setAddress(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setCity(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setToken(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setPhone(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setRemark(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setGender(cursor.getInt(offset + 9));
        entity.setBirthday(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
        entity.setLastLoginTime(cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11));
        entity.setUpdateTime(cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12));
    }

    /**
     * SQLite reports the row id of the new row; when storeUser has bound id = updateTime, say
     * 1234, the row id is that same 1234, so the id set here does not change.
     */
    @Override
    protected final Long updateKeyAfterInsert(User entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    /**
     * A null entity gives a null key rather than an exception.
     */
    @Override
    public Long getKey(User entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * Needs a non-null entity; false means no id is set, as for a User built with the no-argument
     * constructor and never inserted.
     */
    @Override
    public boolean hasKey(User entity) {
        return entity.getId() != null;
    }

    /**
     * True lets greenDAO change stored users in place through update().
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
