package com.zenvalix.x318.db;

import com.hyphenate.EMContactListener;
import com.zenvalix.x318.dao.InviteMessage;
import com.zenvalix.x318.data.Backend;
import com.zenvalix.x318.utils.UserManager;
import com.zenvalix.x318.utils.UserSession;

import java.util.List;

/**
 * Friend requests received over chat, as stored in greenDAO table INVITE_MESSAGE (the generated
 * DAO is dao.InviteMessageDao). As the chat client's contact listener it stores each request that
 * arrives for the signed-in user and raises the unread flag.
 */
public class InviteMessageDao implements EMContactListener {

    /** InviteMessage.status: not answered yet, accepted, declined. */
    public static final int STATUS_NEW = 0;
    public static final int STATUS_AGREED = 1;
    public static final int STATUS_REFUSED = 2;

    private static final InviteMessageDao INSTANCE = new InviteMessageDao();

    private InviteMessageDao() {
    }

    public static InviteMessageDao getInstance() {
        return INSTANCE;
    }

    /** The requests stored for the user with this server id, newest first; never null. */
    public List<InviteMessage> getMessages(long userId) {
        return Backend.db().getInviteMessageDao().queryBuilder()
                .where(com.zenvalix.x318.dao.InviteMessageDao.Properties.UserId.eq(userId))
                .orderDesc(com.zenvalix.x318.dao.InviteMessageDao.Properties.Time)
                .list();
    }

    /** Stores the request's new status (STATUS_AGREED or STATUS_REFUSED). */
    public void setStatus(InviteMessage message, int status) {
        message.setStatus(status);
        Backend.db().getInviteMessageDao().update(message);
    }

    /** A request arrived (on the chat client's thread); the sender's profile is fetched for the list. */
    @Override
    public void onContactInvited(String username, String reason) {
        Backend.db().getInviteMessageDao().insert(new InviteMessage(null,
                UserSession.getInstance().getUserId(), username, reason, System.currentTimeMillis(), STATUS_NEW));
        UserSession.getInstance().setHasUnreadInvite(true);
        if (UserManager.getLocalUser(username) == null) {
            new UserManager().fetchUser(username, null);
        }
    }
}
