package com.zenvalix.x318;

import android.content.Context;

import com.hyphenate.chat.EMClient;
import com.zenvalix.x318.activity.MainApplication;
import com.zenvalix.x318.db.InviteMessageDao;
import com.zenvalix.x318.utils.DataManager;

/**
 * Sets up the app's services once (idempotent), and holds the phone-call and talk state that the
 * device tab reports.
 */
public class AppBootstrap {
    private static final AppBootstrap INSTANCE = new AppBootstrap();
    /** The application the services were set up for. */
    private static Context initializedFor;

    private boolean inCall;
    private boolean talking;

    public static AppBootstrap getInstance() {
        return INSTANCE;
    }

    public static synchronized void init() {
        Context context = MainApplication.getAppContext();
        if (initializedFor == context) {
            return;
        }
        initializedFor = context;
        DataManager.getInstance().init(context);
        EMClient.getInstance().contactManager().setContactListener(InviteMessageDao.getInstance());
    }

    public void setInCall(boolean inCall) {
        this.inCall = inCall;
    }

    public void setTalking(boolean talking) {
        this.talking = talking;
    }
}
