package com.zenvalix.x318.dao;

import org.greenrobot.greendao.DaoException;
import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.ToOne;

/**
 * A reply to a tweet comment, or to another reply of that comment (then {@code replyUser} is the
 * author answered).
 */
@Entity
public class TweetReply {

    /** Local key. */
    @Id(autoincrement = true)
    private Long id;
    /** Local id of the comment. */
    private Long commentId;
    /** Server id of the author. */
    private long userId;
    /** Server id of the user answered, null for a reply to the comment itself. */
    private Long replyUserId;
    private String content;

    @ToOne(joinProperty = "commentId")
    private TweetComment comment;
    @ToOne(joinProperty = "userId")
    private User user;
    @ToOne(joinProperty = "replyUserId")
    private User replyUser;

    /** Used to resolve relations. */
    private transient DaoSession daoSession;
    /** Used for active entity operations. */
    private transient TweetReplyDao myDao;
    private transient Long comment__resolvedKey;
    private transient Long user__resolvedKey;
    private transient Long replyUser__resolvedKey;

    public TweetReply(Long id, Long commentId, long userId, Long replyUserId, String content) {
        this.id = id;
        this.commentId = commentId;
        this.userId = userId;
        this.replyUserId = replyUserId;
        this.content = content;
    }

    public TweetReply() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCommentId() {
        return commentId;
    }

    public void setCommentId(Long commentId) {
        this.commentId = commentId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public Long getReplyUserId() {
        return replyUserId;
    }

    public void setReplyUserId(Long replyUserId) {
        this.replyUserId = replyUserId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * To-one relationship, resolved on first access. A detached copy (parsed from JSON or read
     * from a Parcel) has no session and returns the comment it came with.
     */
    public TweetComment getComment() {
        Long __key = this.commentId;
        if (comment__resolvedKey == null || !comment__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                return comment;
            }
            TweetCommentDao targetDao = daoSession.getTweetCommentDao();
            TweetComment commentNew = targetDao.load(__key);
            synchronized (this) {
                comment = commentNew;
                comment__resolvedKey = __key;
            }
        }
        return comment;
    }

    public void setComment(TweetComment comment) {
        synchronized (this) {
            this.comment = comment;
            commentId = comment == null ? null : comment.getId();
            comment__resolvedKey = commentId;
        }
    }

    /**
     * To-one relationship, resolved on first access. A detached copy (parsed from JSON or read
     * from a Parcel) has no session and returns the user it came with.
     */
    public User getUser() {
        long __key = this.userId;
        if (user__resolvedKey == null || !user__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                return user;
            }
            UserDao targetDao = daoSession.getUserDao();
            User userNew = targetDao.load(__key);
            synchronized (this) {
                user = userNew;
                user__resolvedKey = __key;
            }
        }
        return user;
    }

    public void setUser(User user) {
        if (user == null) {
            throw new DaoException("To-one property 'userId' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.user = user;
            userId = user.getId();
            user__resolvedKey = userId;
        }
    }

    /**
     * To-one relationship, resolved on first access. A detached copy (parsed from JSON or read
     * from a Parcel) has no session and returns the replyUser it came with.
     */
    public User getReplyUser() {
        Long __key = this.replyUserId;
        if (replyUser__resolvedKey == null || !replyUser__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                return replyUser;
            }
            UserDao targetDao = daoSession.getUserDao();
            User replyUserNew = targetDao.load(__key);
            synchronized (this) {
                replyUser = replyUserNew;
                replyUser__resolvedKey = __key;
            }
        }
        return replyUser;
    }

    public void setReplyUser(User replyUser) {
        synchronized (this) {
            this.replyUser = replyUser;
            replyUserId = replyUser == null ? null : replyUser.getId();
            replyUser__resolvedKey = replyUserId;
        }
    }

    /**
     * Deletes this entity from the database. Works only on an entity that came from (or went into)
     * its DAO.
     */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /**
     * Reloads this entity from the database. Works only on an entity that came from (or went into)
     * its DAO.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /**
     * Writes this entity to the database. Works only on an entity that came from (or went into)
     * its DAO.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Called by the DAO when it attaches this entity. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getTweetReplyDao() : null;
    }
}
