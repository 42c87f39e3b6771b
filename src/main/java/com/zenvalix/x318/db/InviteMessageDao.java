package com.zenvalix.x318.db;

import com.zenvalix.x318.dao.InviteMessage;
import com.zenvalix.x318.data.Backend;

import java.util.List;

/**
 * Friend requests received over chat, as stored in greenDAO table INVITE_MESSAGE (the generated
 * DAO is dao.InviteMessageDao).
 */
public class InviteMessageDao {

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
}
