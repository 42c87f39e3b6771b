package com.zenvalix.x318.dao;

import com.zenvalix.x318.utils.DataManager;
import java.util.List;
import org.greenrobot.greendao.DaoException;
import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.ToOne;

/**
 * A ride invitation posted in the ride circle.
 */
@Entity
public class Tweet {

    /** Local key. */
    @Id(autoincrement = true)
    private Long id;
    /** Server id of the tweet. */
    private long serverId;
    /** Server id of the author. */
    private long creatorId;
    private String content;
    private String city;
    /** Meeting place. */
    private String place;
    /** Posting time in epoch milliseconds. */
    private long createTime;
    /** Start of the ride in epoch milliseconds, 0 = none. */
    private long startTime;
    /** Images, JSON array of model.TweetImageModel. */
    private String imagesJson;
    private Integer praiseCount;
    private Integer commentCount;
    private Integer memberCount;
    /** Length of the attached route in metres, null without a route. */
    private Float distance;
    /** The attached route, JSON of model.LineLocationModel; null without a route. */
    private String locations;
    /** Intercom channel of the ride. */
    private int channel;
    /** Intercom private tone of the ride. */
    private int privateTone;
    /** Channel id handed to the control box with the channel. */
    private Integer channelId;

    @ToOne(joinProperty = "creatorId")
    private User user;

    /** Used to resolve relations. */
    private transient DaoSession daoSession;
    /** Used for active entity operations. */
    private transient TweetDao myDao;
    private transient Long user__resolvedKey;

    public Tweet(Long id, long serverId, long creatorId, String content, String city, String place,
            long createTime, long startTime, String imagesJson, Integer praiseCount,
            Integer commentCount, Integer memberCount, Float distance, String locations,
            int channel, int privateTone, Integer channelId) {
        this.id = id;
        this.serverId = serverId;
        this.creatorId = creatorId;
        this.content = content;
        this.city = city;
        this.place = place;
        this.createTime = createTime;
        this.startTime = startTime;
        this.imagesJson = imagesJson;
        this.praiseCount = praiseCount;
        this.commentCount = commentCount;
        this.memberCount = memberCount;
        this.distance = distance;
        this.locations = locations;
        this.channel = channel;
        this.privateTone = privateTone;
        this.channelId = channelId;
    }

    public Tweet() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getServerId() {
        return serverId;
    }

    public void setServerId(long serverId) {
        this.serverId = serverId;
    }

    public long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(long creatorId) {
        this.creatorId = creatorId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public String getImagesJson() {
        return imagesJson;
    }

    public void setImagesJson(String imagesJson) {
        this.imagesJson = imagesJson;
    }

    public Integer getPraiseCount() {
        return praiseCount;
    }

    public void setPraiseCount(Integer praiseCount) {
        this.praiseCount = praiseCount;
    }

    public Integer getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(Integer commentCount) {
        this.commentCount = commentCount;
    }

    public Integer getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(Integer memberCount) {
        this.memberCount = memberCount;
    }

    public Float getDistance() {
        return distance;
    }

    public void setDistance(Float distance) {
        this.distance = distance;
    }

    public String getLocations() {
        return locations;
    }

    public void setLocations(String locations) {
        this.locations = locations;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public int getPrivateTone() {
        return privateTone;
    }

    public void setPrivateTone(int privateTone) {
        this.privateTone = privateTone;
    }

    public Integer getChannelId() {
        return channelId;
    }

    public void setChannelId(Integer channelId) {
        this.channelId = channelId;
    }

    /**
     * To-one relationship, resolved on first access. A detached copy (parsed from JSON or read
     * from a Parcel) has no session and returns the user it came with.
     */
    public User getUser() {
        long __key = this.creatorId;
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
            throw new DaoException("To-one property 'creatorId' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.user = user;
            creatorId = user.getId();
            user__resolvedKey = creatorId;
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
        myDao = daoSession != null ? daoSession.getTweetDao() : null;
    }

    /**
     * Deletes the local copy of this tweet together with its members, its comments and their
     * replies. A tweet that was never stored (no local id) leaves the database as it is.
     */
    public void deleteLocal() {
        if (id == null) {
            return;
        }
        final DaoSession session = daoSession != null ? daoSession : DataManager.getInstance().getDaoSession();
        final Long tweetId = id;
        session.runInTx(new Runnable() {
            @Override
            public void run() {
                TweetCommentDao commentDao = session.getTweetCommentDao();
                TweetReplyDao replyDao = session.getTweetReplyDao();
                List<TweetComment> comments = commentDao.queryBuilder()
                        .where(TweetCommentDao.Properties.TweetId.eq(tweetId)).list();
                for (TweetComment comment : comments) {
                    replyDao.deleteInTx(replyDao.queryBuilder()
                            .where(TweetReplyDao.Properties.CommentId.eq(comment.getId())).list());
                }
                commentDao.deleteInTx(comments);
                TweetMemberDao memberDao = session.getTweetMemberDao();
                memberDao.deleteInTx(memberDao.queryBuilder()
                        .where(TweetMemberDao.Properties.TweetId.eq(tweetId)).list());
                session.getTweetDao().deleteByKey(tweetId);
            }
        });
    }
}
