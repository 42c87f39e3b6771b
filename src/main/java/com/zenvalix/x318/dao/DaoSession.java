/*
 * Builds, for one unit of work, the twelve DAOs of the schema over a shared database and keeps
 * them for the getters. The constructor takes the master's daoConfigMap and gives each DAO its own
 * copy of the config, with an identity scope of the requested type. It then builds the DAOs and
 * registers each one under its entity class. clear() empties those scopes, while the DAOs and the
 * database stay in use.
 */
package com.zenvalix.x318.dao;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Holds one DAO per entity of the schema, in the form greenDAO's generator gives.
 *
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session copies of the master's configs; each holds this session's identity scope for its
     * table.
     */
    private final DaoConfig userDaoConfig;
    private final DaoConfig accountDaoConfig;
    private final DaoConfig tweetDaoConfig;
    private final DaoConfig tweetCommentDaoConfig;
    private final DaoConfig tweetReplyDaoConfig;
    private final DaoConfig tweetMemberDaoConfig;
    private final DaoConfig lineRecordDaoConfig;
    private final DaoConfig notifyRecordDaoConfig;
    private final DaoConfig inviteMessageDaoConfig;
    private final DaoConfig friendDaoConfig;
    private final DaoConfig messageDaoConfig;
    private final DaoConfig chatDaoConfig;

    /**
     * Built once in the constructor. The getters return these same instances, which LineRecord
     * also reaches through getUserDao and getLineRecordDao.
     */
    private final UserDao userDao;
    private final AccountDao accountDao;
    private final TweetDao tweetDao;
    private final TweetCommentDao tweetCommentDao;
    private final TweetReplyDao tweetReplyDao;
    private final TweetMemberDao tweetMemberDao;
    private final LineRecordDao lineRecordDao;
    private final NotifyRecordDao notifyRecordDao;
    private final InviteMessageDao inviteMessageDao;
    private final FriendDao friendDao;
    private final MessageDao messageDao;
    private final ChatDao chatDao;

    /**
     * The map must hold a config for every DAO below, as DaoMaster's constructor registers them. A
     * missing one ends in a NullPointerException at clone().
     */
    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // clone() keeps the master's config as a template, so two sessions from the same master
        // each cache their own entities instead of sharing one scope.
        userDaoConfig = daoConfigMap.get(UserDao.class).clone();
        // With IdentityScopeType.Session the config gets a cache keyed by id. With None it gets no
        // cache, and every load builds a new object.
        userDaoConfig.initIdentityScope(type);

        accountDaoConfig = daoConfigMap.get(AccountDao.class).clone();
        accountDaoConfig.initIdentityScope(type);

        tweetDaoConfig = daoConfigMap.get(TweetDao.class).clone();
        tweetDaoConfig.initIdentityScope(type);

        tweetCommentDaoConfig = daoConfigMap.get(TweetCommentDao.class).clone();
        tweetCommentDaoConfig.initIdentityScope(type);

        tweetReplyDaoConfig = daoConfigMap.get(TweetReplyDao.class).clone();
        tweetReplyDaoConfig.initIdentityScope(type);

        tweetMemberDaoConfig = daoConfigMap.get(TweetMemberDao.class).clone();
        tweetMemberDaoConfig.initIdentityScope(type);

        lineRecordDaoConfig = daoConfigMap.get(LineRecordDao.class).clone();
        lineRecordDaoConfig.initIdentityScope(type);

        notifyRecordDaoConfig = daoConfigMap.get(NotifyRecordDao.class).clone();
        notifyRecordDaoConfig.initIdentityScope(type);

        inviteMessageDaoConfig = daoConfigMap.get(InviteMessageDao.class).clone();
        inviteMessageDaoConfig.initIdentityScope(type);

        friendDaoConfig = daoConfigMap.get(FriendDao.class).clone();
        friendDaoConfig.initIdentityScope(type);

        messageDaoConfig = daoConfigMap.get(MessageDao.class).clone();
        messageDaoConfig.initIdentityScope(type);

        chatDaoConfig = daoConfigMap.get(ChatDao.class).clone();
        chatDaoConfig.initIdentityScope(type);

        // DAOs come after the configs they are built from. Passing this lets LineRecordDao attach
        // the session to each LineRecord it manages, which that entity's to-one getters need.
        userDao = new UserDao(userDaoConfig, this);
        accountDao = new AccountDao(accountDaoConfig, this);
        tweetDao = new TweetDao(tweetDaoConfig, this);
        tweetCommentDao = new TweetCommentDao(tweetCommentDaoConfig, this);
        tweetReplyDao = new TweetReplyDao(tweetReplyDaoConfig, this);
        tweetMemberDao = new TweetMemberDao(tweetMemberDaoConfig, this);
        lineRecordDao = new LineRecordDao(lineRecordDaoConfig, this);
        notifyRecordDao = new NotifyRecordDao(notifyRecordDaoConfig, this);
        inviteMessageDao = new InviteMessageDao(inviteMessageDaoConfig, this);
        friendDao = new FriendDao(friendDaoConfig, this);
        messageDao = new MessageDao(messageDaoConfig, this);
        chatDao = new ChatDao(chatDaoConfig, this);

        // Maps each entity class to its DAO so the base session's generic calls, such as
        // insert(entity) or load(Class, key), find the right table.
        registerDao(User.class, userDao);
        registerDao(Account.class, accountDao);
        registerDao(Tweet.class, tweetDao);
        registerDao(TweetComment.class, tweetCommentDao);
        registerDao(TweetReply.class, tweetReplyDao);
        registerDao(TweetMember.class, tweetMemberDao);
        registerDao(LineRecord.class, lineRecordDao);
        registerDao(NotifyRecord.class, notifyRecordDao);
        registerDao(InviteMessage.class, inviteMessageDao);
        registerDao(Friend.class, friendDao);
        registerDao(Message.class, messageDao);
        registerDao(Chat.class, chatDao);
    }

    /**
     * Empties every identity scope, so later loads read rows from the database again. Entity
     * objects already handed out stay as they are and are no longer the cached ones.
     */
    public void clear() {
        userDaoConfig.clearIdentityScope();
        accountDaoConfig.clearIdentityScope();
        tweetDaoConfig.clearIdentityScope();
        tweetCommentDaoConfig.clearIdentityScope();
        tweetReplyDaoConfig.clearIdentityScope();
        tweetMemberDaoConfig.clearIdentityScope();
        lineRecordDaoConfig.clearIdentityScope();
        notifyRecordDaoConfig.clearIdentityScope();
        inviteMessageDaoConfig.clearIdentityScope();
        friendDaoConfig.clearIdentityScope();
        messageDaoConfig.clearIdentityScope();
        chatDaoConfig.clearIdentityScope();
    }

    /**
     * Returns the same instance on every call for the life of the session.
     */
    public UserDao getUserDao() {
        return userDao;
    }

    public AccountDao getAccountDao() {
        return accountDao;
    }

    public TweetDao getTweetDao() {
        return tweetDao;
    }

    public TweetCommentDao getTweetCommentDao() {
        return tweetCommentDao;
    }

    public TweetReplyDao getTweetReplyDao() {
        return tweetReplyDao;
    }

    public TweetMemberDao getTweetMemberDao() {
        return tweetMemberDao;
    }

    public LineRecordDao getLineRecordDao() {
        return lineRecordDao;
    }

    public NotifyRecordDao getNotifyRecordDao() {
        return notifyRecordDao;
    }

    public InviteMessageDao getInviteMessageDao() {
        return inviteMessageDao;
    }

    public FriendDao getFriendDao() {
        return friendDao;
    }

    public MessageDao getMessageDao() {
        return messageDao;
    }

    public ChatDao getChatDao() {
        return chatDao;
    }
}
