package com.zenvalix.x318.utils;

import android.content.Context;

import com.zenvalix.x318.dao.DaoMaster;
import com.zenvalix.x318.dao.DaoSession;

/**
 * Opens the app's greenDAO database and hands out its session. MainApplication calls
 * {@link #init(Context)} at start.
 */
public class DataManager {
    /** File name of the database. */
    public static final String DB_NAME = "db_jisheng";

    private static DataManager instance;

    private DaoSession daoSession;
    private Context openedFor;

    private DataManager() {
    }

    public static synchronized DataManager getInstance() {
        if (instance == null) {
            instance = new DataManager();
        }
        return instance;
    }

    /** Opens the database of the given application; later calls for the same one keep the open session. */
    public synchronized void init(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (daoSession != null && openedFor == appContext) {
            return;
        }
        openedFor = appContext;
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(appContext, DB_NAME);
        daoSession = new DaoMaster(helper.getWritableDb()).newSession();
    }

    public synchronized DaoSession getDaoSession() {
        if (daoSession == null) {
            throw new IllegalStateException("DataManager.init(Context) has not run");
        }
        return daoSession;
    }
}
