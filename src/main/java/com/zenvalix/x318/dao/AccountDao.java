/*
 * AccountDao maps Account objects to the SQLite table ACCOUNT for greenDAO's AbstractDao, which
 * calls these overrides when it inserts, loads and updates rows. Each column has one index, and
 * that index is used in four places: its ordinal in Properties, its position in the CREATE TABLE
 * statement, its statement parameter (index plus one) in bindValues, and its cursor column (offset
 * plus index) in readEntity. All four must change together, or values land in the wrong column.
 * Nullable fields are bound or read only when they are not null.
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
 * DAO for table "ACCOUNT" (entity {@link Account}), in the form greenDAO's generator gives.
 */
public class AccountDao extends AbstractDao<Account, Long> {

    /**
     * createTable and dropTable write the quoted literal "ACCOUNT" into their SQL themselves, so
     * changing this constant alone does not rename the table.
     */
    public static final String TABLENAME = "ACCOUNT";

    /**
     * Properties of entity Account.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column ordinal. For example, Sn is 8, so bindValues binds it
         * as parameter 9 and readEntity reads it at offset + 8. Only Id is flagged as the primary
         * key, and it maps to the column "_id".
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Mac = new Property(1, String.class, "mac", false, "MAC");
        /**
         * Declared as long.class rather than Long.class, which is why USER_ID is created NOT NULL
         * and is always bound, even when its value is 0.
         */
        public final static Property UserId = new Property(2, long.class, "userId", false, "USER_ID");
        public final static Property VersionName = new Property(3, String.class, "versionName", false, "VERSION_NAME");
        public final static Property VersionCode = new Property(4, int.class, "versionCode", false, "VERSION_CODE");
        public final static Property DeviceType = new Property(5, int.class, "deviceType", false, "DEVICE_TYPE");
        public final static Property ProductId = new Property(6, int.class, "productId", false, "PRODUCT_ID");
        public final static Property ModelId = new Property(7, int.class, "modelId", false, "MODEL_ID");
        public final static Property Sn = new Property(8, String.class, "sn", false, "SN");
        public final static Property ExtInfo = new Property(9, String.class, "extInfo", false, "EXT_INFO");
        /**
         * Integer.class makes CHANNEL a nullable column, unlike the int-typed columns above it.
         */
        public final static Property Channel = new Property(10, Integer.class, "channel", false, "CHANNEL");
        public final static Property PrivateTone = new Property(11, Integer.class, "privateTone", false, "PRIVATE_TONE");
    }

    public AccountDao(DaoConfig config) {
        super(config);
    }

    public AccountDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement begins CREATE TABLE IF NOT EXISTS "ACCOUNT" and does
        // nothing if the table exists; with false it fails when the table is already there.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Columns appear in the same order as the Properties ordinals. AUTOINCREMENT on _id keeps
        // SQLite from reusing the id of a deleted row.
        db.execSQL("CREATE TABLE " + constraint + "\"ACCOUNT\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"MAC\" TEXT," + // 1: mac
                "\"USER_ID\" INTEGER NOT NULL," + // 2: userId
                "\"VERSION_NAME\" TEXT," + // 3: versionName
                "\"VERSION_CODE\" INTEGER NOT NULL," + // 4: versionCode
                "\"DEVICE_TYPE\" INTEGER NOT NULL," + // 5: deviceType
                "\"PRODUCT_ID\" INTEGER NOT NULL," + // 6: productId
                "\"MODEL_ID\" INTEGER NOT NULL," + // 7: modelId
                "\"SN\" TEXT," + // 8: sn
                "\"EXT_INFO\" TEXT," + // 9: extInfo
                "\"CHANNEL\" INTEGER," + // 10: channel
                "\"PRIVATE_TONE\" INTEGER );"); // 11: privateTone
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists true this gives DROP TABLE IF EXISTS "ACCOUNT"; either way every stored
        // account row is lost.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ACCOUNT\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Account entity) {
        // The statement may be reused from the previous entity, and null fields below are skipped
        // rather than bound. Clearing first makes those skipped parameters NULL instead of keeping
        // the previous entity's values.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves parameter 1 as NULL, so SQLite assigns the next key for the
        // AUTOINCREMENT column on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String mac = entity.getMac();
        if (mac != null) {
            stmt.bindString(2, mac);
        }

        // Primitive getters are bound unconditionally; a userId of 0 is stored as 0, not NULL.
        stmt.bindLong(3, entity.getUserId());

        String versionName = entity.getVersionName();
        if (versionName != null) {
            stmt.bindString(4, versionName);
        }

        stmt.bindLong(5, entity.getVersionCode());

        stmt.bindLong(6, entity.getDeviceType());

        stmt.bindLong(7, entity.getProductId());

        stmt.bindLong(8, entity.getModelId());

        String sn = entity.getSn();
        if (sn != null) {
            stmt.bindString(9, sn);
        }

        String extInfo = entity.getExtInfo();
        if (extInfo != null) {
            stmt.bindString(10, extInfo);
        }

        Integer channel = entity.getChannel();
        if (channel != null) {
            // The Integer is unboxed to long here. For example, channel 5 is bound as 5 to
            // parameter 11, which is column index 10.
            stmt.bindLong(11, channel);
        }

        Integer privateTone = entity.getPrivateTone();
        if (privateTone != null) {
            stmt.bindLong(12, privateTone);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Account entity) {
        // This is the same binding for the platform SQLiteStatement type that AbstractDao may use
        // instead, so any change to the method above must be repeated here.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String mac = entity.getMac();
        if (mac != null) {
            stmt.bindString(2, mac);
        }

        stmt.bindLong(3, entity.getUserId());

        String versionName = entity.getVersionName();
        if (versionName != null) {
            stmt.bindString(4, versionName);
        }

        stmt.bindLong(5, entity.getVersionCode());

        stmt.bindLong(6, entity.getDeviceType());

        stmt.bindLong(7, entity.getProductId());

        stmt.bindLong(8, entity.getModelId());

        String sn = entity.getSn();
        if (sn != null) {
            stmt.bindString(9, sn);
        }

        String extInfo = entity.getExtInfo();
        if (extInfo != null) {
            stmt.bindString(10, extInfo);
        }

        Integer channel = entity.getChannel();
        if (channel != null) {
            stmt.bindLong(11, channel);
        }

        Integer privateTone = entity.getPrivateTone();
        if (privateTone != null) {
            stmt.bindLong(12, privateTone);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets the entity's columns start anywhere in the cursor row; the key is the
        // first of them, and SQL NULL gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Account readEntity(Cursor cursor, int offset) {
        // Nullable columns are checked with isNull so that NULL becomes a Java null, while NOT
        // NULL columns are read directly. Arguments are positional, so they must keep the
        // constructor's parameter order.
        Account entity = new Account( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // mac
            cursor.getLong(offset + 2), // userId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // versionName
            cursor.getInt(offset + 4), // versionCode
            cursor.getInt(offset + 5), // deviceType
            cursor.getInt(offset + 6), // productId
            cursor.getInt(offset + 7), // modelId
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // sn
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // extInfo
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // channel
            cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11) // privateTone
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Account entity, int offset) {
        // Fills an existing instance with the same column mapping as the constructor path above,
        // overwriting every field, including id.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMac(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUserId(cursor.getLong(offset + 2));
        entity.setVersionName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setVersionCode(cursor.getInt(offset + 4));
        entity.setDeviceType(cursor.getInt(offset + 5));
        entity.setProductId(cursor.getInt(offset + 6));
        entity.setModelId(cursor.getInt(offset + 7));
        entity.setSn(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setExtInfo(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setChannel(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        entity.setPrivateTone(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
    }

    @Override
    protected final Long updateKeyAfterInsert(Account entity, long rowId) {
        // Copies the row id SQLite assigned into the entity, so later updates or deletes through
        // this object address the same row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Account entity) {
        // A null entity yields a null key instead of an exception.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Account entity) {
        // True once an id is set, whether by updateKeyAfterInsert or by readEntity.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
