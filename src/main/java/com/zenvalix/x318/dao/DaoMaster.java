/*
 * Sets up the local SQLite schema of twelve tables and hands out sessions over it. The constructor
 * registers each DAO class with the base master, which keeps one DaoConfig per class in
 * daoConfigMap. newSession passes that map to DaoSession, which makes its own copy of each config.
 * OpenHelper builds every table when Android creates a new database file, and DevOpenHelper
 * answers a version change by dropping all tables and building them again.
 */
package com.zenvalix.x318.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 1): knows all DAOs. In the form greenDAO's generator gives.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed both to the base master and to the open helpers. Raising it makes Android call
     * onUpgrade on an existing database, which with DevOpenHelper discards every stored row.
     */
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        // Each call runs one CREATE TABLE; with ifNotExists false the statement fails if the table
        // is already there.
        UserDao.createTable(db, ifNotExists);
        AccountDao.createTable(db, ifNotExists);
        TweetDao.createTable(db, ifNotExists);
        TweetCommentDao.createTable(db, ifNotExists);
        TweetReplyDao.createTable(db, ifNotExists);
        TweetMemberDao.createTable(db, ifNotExists);
        LineRecordDao.createTable(db, ifNotExists);
        NotifyRecordDao.createTable(db, ifNotExists);
        InviteMessageDao.createTable(db, ifNotExists);
        FriendDao.createTable(db, ifNotExists);
        MessageDao.createTable(db, ifNotExists);
        ChatDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        // With ifExists true, a missing table is skipped instead of stopping the remaining drops.
        UserDao.dropTable(db, ifExists);
        AccountDao.dropTable(db, ifExists);
        TweetDao.dropTable(db, ifExists);
        TweetCommentDao.dropTable(db, ifExists);
        TweetReplyDao.dropTable(db, ifExists);
        TweetMemberDao.dropTable(db, ifExists);
        LineRecordDao.dropTable(db, ifExists);
        NotifyRecordDao.dropTable(db, ifExists);
        InviteMessageDao.dropTable(db, ifExists);
        FriendDao.dropTable(db, ifExists);
        MessageDao.dropTable(db, ifExists);
        ChatDao.dropTable(db, ifExists);
    }

    /**
     * Each class registered here gets a DaoConfig in daoConfigMap. DaoSession reads all twelve by
     * class, so a DAO left out here makes the session constructor fail.
     */
    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(UserDao.class);
        registerDaoClass(AccountDao.class);
        registerDaoClass(TweetDao.class);
        registerDaoClass(TweetCommentDao.class);
        registerDaoClass(TweetReplyDao.class);
        registerDaoClass(TweetMemberDao.class);
        registerDaoClass(LineRecordDao.class);
        registerDaoClass(NotifyRecordDao.class);
        registerDaoClass(InviteMessageDao.class);
        registerDaoClass(FriendDao.class);
        registerDaoClass(MessageDao.class);
        registerDaoClass(ChatDao.class);
    }

    @Override
    public DaoSession newSession() {
        // Session scope: within one session, loading the same key again hands back the object
        // already in memory.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Calls {@link #createAllTables(Database, boolean)} in {@link #onCreate(Database)}.
     */
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        public OpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // Passing false is enough here because onCreate runs for a database file that has no
            // tables yet.
            createAllTables(db, false);
        }
    }

    /** Drops all tables on upgrade and creates them again. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name);
        }

        public DevOpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // Drops with IF EXISTS so a table absent from the old file does not abort the upgrade;
            // onCreate then rebuilds all twelve tables empty.
            dropAllTables(db, true);
            onCreate(db);
        }
    }
}
