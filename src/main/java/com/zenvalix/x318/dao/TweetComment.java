package com.zenvalix.x318.dao;

import org.greenrobot.greendao.DaoException;
import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.ToOne;

/**
 * A comment on a tweet.
 */
@Entity
public class TweetComment {

    /** Local key. */
    @Id(autoincrement = true)
    private Long id;
    /** Local id of the tweet. */
    private Long tweetId;
    /** Server id of the author. */
    private long userId;
    private String content;
    /** Images, JSON array of model.TweetImageModel. */
    private String images;
    /** Epoch milliseconds. */
    private long createTime;

    @ToOne(joinProperty = "tweetId")
    private Tweet tweet;
    @ToOne(joinProperty = "userId")
    private User user;

    /** Used to resolve relations. */
    private transient DaoSession daoSession;
    /** Used for active entity operations. */
    private transient TweetCommentDao myDao;
    private transient Long tweet__resolvedKey;
    private transient Long user__resolvedKey;

    public TweetComment(Long id, Long tweetId, long userId, String content, String images,
            long createTime) {
        this.id = id;
        this.tweetId = tweetId;
        this.userId = userId;
        this.content = content;
        this.images = images;
        this.createTime = createTime;
    }

    public TweetComment() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTweetId() {
        return tweetId;
    }

    public void setTweetId(Long tweetId) {
        this.tweetId = tweetId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getImages() {
        return images;
    }

    public void setImages(String images) {
        this.images = images;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    /**
     * To-one relationship, resolved on first access. A detached copy (parsed from JSON or read
     * from a Parcel) has no session and returns the tweet it came with.
     */
    public Tweet getTweet() {
        Long __key = this.tweetId;
        if (tweet__resolvedKey == null || !tweet__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                return tweet;
            }
            TweetDao targetDao = daoSession.getTweetDao();
            Tweet tweetNew = targetDao.load(__key);
            synchronized (this) {
                tweet = tweetNew;
                tweet__resolvedKey = __key;
            }
        }
        return tweet;
    }

    public void setTweet(Tweet tweet) {
        synchronized (this) {
            this.tweet = tweet;
            tweetId = tweet == null ? null : tweet.getId();
            tweet__resolvedKey = tweetId;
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
        myDao = daoSession != null ? daoSession.getTweetCommentDao() : null;
    }
}
