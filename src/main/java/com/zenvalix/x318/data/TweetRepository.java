package com.zenvalix.x318.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenvalix.x318.activity.MainApplication;
import com.zenvalix.x318.dao.Friend;
import com.zenvalix.x318.dao.Tweet;
import com.zenvalix.x318.dao.TweetDao;
import com.zenvalix.x318.dao.User;
import com.zenvalix.x318.model.TweetImageModel;

import org.greenrobot.greendao.query.QueryBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Tweets (ride invitations of the ride circle): the local cache (greenDAO table TWEET; a tweet has
 * a local id and a server id) and the server's tweet calls. Whether the signed-in user praised or
 * joined a tweet is kept per user in the preferences "tweet_flags", by the tweet's server id.
 * <p>
 * Server calls:
 * tweet/list {userId, listType, keyword, ownerId, latestServerId, page, pageSize} -> [Tweet + praised, joined];
 * tweet/get {userId, tweetId} -> Tweet + praised, joined, or null when deleted;
 * tweet/invite {userId, tweetId} -> String "1"/"0";
 * tweet/praise {userId, tweetId, praise} -> {praised, praiseCount};
 * tweet/delete {userId, tweetId} -> null;
 * tweet/publish {userId, tweet, images[]} -> Tweet.
 */
public class TweetRepository {

    /** Tweets per page, local and remote. */
    private static final int PAGE_SIZE = 10;
    private static final String FLAGS = "tweet_flags";

    public TweetRepository() {
    }

    // ---- local ----

    /** The cached tweet with this server id, or null. */
    public static Tweet getTweet(long serverId) {
        List<Tweet> tweets = Backend.db().getTweetDao().queryBuilder()
                .where(TweetDao.Properties.ServerId.eq(serverId)).limit(1).list();
        return tweets.isEmpty() ? null : tweets.get(0);
    }

    /** The cached tweet with this local id, or null. */
    public static Tweet findTweet(long localId) {
        return Backend.db().getTweetDao().load(localId);
    }

    /** Whether the signed-in user praised the tweet with this server id. */
    public static boolean isPraised(long serverId) {
        return flags("praised").contains(Long.toString(serverId));
    }

    /** Whether the signed-in user joined (enlisted in) the tweet with this server id. */
    public static boolean isJoined(long serverId) {
        return flags("joined").contains(Long.toString(serverId));
    }

    /** Records whether the signed-in user joined the tweet with this server id. */
    public static void setJoined(long serverId, boolean joined) {
        setFlag("joined", serverId, joined);
    }

    public static List<Tweet> queryAll(int page) {
        return page(newest(), page);
    }

    /** Cached tweets posted by this user. */
    public static List<Tweet> queryByUser(long userId, int page) {
        return page(newest().where(TweetDao.Properties.CreatorId.eq(userId)), page);
    }

    /** Cached tweets whose text, place or city contains the keyword. */
    public static List<Tweet> queryByKeyword(String keyword, int page) {
        if (keyword == null || keyword.length() == 0) {
            return queryAll(page);
        }
        String like = "%" + keyword + "%";
        QueryBuilder<Tweet> builder = newest();
        builder.whereOr(TweetDao.Properties.Content.like(like), TweetDao.Properties.Place.like(like),
                TweetDao.Properties.City.like(like));
        return page(builder, page);
    }

    /**
     * Cached tweets of the users the signed-in user follows (follow = true) or of all others
     * (false). Only the signed-in user's follow list (table FRIEND) is kept locally, so for
     * another user the list is empty.
     */
    public static List<Tweet> queryByFollow(long userId, boolean follow, int page) {
        if (userId > 0 && userId != Backend.currentUserId()) {
            return new ArrayList<Tweet>();
        }
        List<Long> followed = new ArrayList<Long>();
        for (Friend friend : Backend.db().getFriendDao().loadAll()) {
            followed.add(friend.getId());
        }
        QueryBuilder<Tweet> builder = newest();
        if (follow) {
            if (followed.isEmpty()) {
                return new ArrayList<Tweet>();
            }
            builder.where(TweetDao.Properties.CreatorId.in(followed));
        } else if (!followed.isEmpty()) {
            builder.where(TweetDao.Properties.CreatorId.notIn(followed));
        }
        return page(builder, page);
    }

    private static QueryBuilder<Tweet> newest() {
        return Backend.db().getTweetDao().queryBuilder().orderDesc(TweetDao.Properties.CreateTime);
    }

    private static List<Tweet> page(QueryBuilder<Tweet> builder, int page) {
        return builder.offset(page * PAGE_SIZE).limit(PAGE_SIZE).list();
    }

    // ---- server ----

    /**
     * A page (0-based) of a tweet list: listType 0 all, 1 keyword search, 2 and 3 the tweets of the
     * user ownerId (server id), 4 tweets of followed users, 5 of the others. latestId is the local
     * id of the newest cached tweet of that list, 0 for none. The result is a List of Tweet; with
     * saveLocal the page is also cached.
     */
    public void fetchTweets(int listType, String keyword, long ownerId, long latestId, int page, final boolean saveLocal,
                            final ResultCallback callback) {
        Tweet latest = latestId > 0 ? findTweet(latestId) : null;
        ApiClient.post("tweet/list", Backend.body("userId", Backend.currentUserId(), "listType", listType,
                        "keyword", keyword, "ownerId", ownerId, "latestServerId", latest == null ? 0L : latest.getServerId(),
                        "page", page, "pageSize", PAGE_SIZE),
                JsonArray.class, new ResultCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        List<Tweet> tweets = new ArrayList<Tweet>();
                        if (result != null) {
                            for (JsonElement element : (JsonArray) result) {
                                JsonObject object = element.getAsJsonObject();
                                tweets.add(saveLocal ? store(object, null) : Backend.gson().fromJson(object, Tweet.class));
                            }
                        }
                        Backend.success(callback, tweets);
                    }

                    @Override
                    public void onFailure(String message) {
                        Backend.failure(callback, message);
                    }
                });
    }

    /**
     * Reloads the cached tweet with this local id from the server. The result is the updated
     * Tweet (same local id), or null when the server no longer has it.
     */
    public void fetchTweet(final long localId, final ResultCallback callback) {
        Tweet local = findTweet(localId);
        if (local == null) {
            Backend.failure(callback, "tweet not found");
            return;
        }
        ApiClient.post("tweet/get", Backend.body("userId", Backend.currentUserId(), "tweetId", local.getServerId()),
                JsonObject.class, new ResultCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        Backend.success(callback, result == null ? null : store((JsonObject) result, localId));
                    }

                    @Override
                    public void onFailure(String message) {
                        Backend.failure(callback, message);
                    }
                });
    }

    /** Whether the invite button is offered for the tweet with this server id: "1" or "0". */
    public void fetchInviteState(long serverId, ResultCallback callback) {
        ApiClient.post("tweet/invite", Backend.body("userId", Backend.currentUserId(), "tweetId", serverId),
                String.class, callback);
    }

    /** Praises the tweet, or takes the praise back; the tweet's praise count is updated in place. */
    public void togglePraise(final Tweet tweet, final ResultCallback callback) {
        final long serverId = tweet.getServerId();
        ApiClient.post("tweet/praise", Backend.body("userId", Backend.currentUserId(), "tweetId", serverId,
                "praise", !isPraised(serverId)), JsonObject.class, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                JsonObject answer = (JsonObject) result;
                setFlag("praised", serverId, answer.get("praised").getAsBoolean());
                tweet.setPraiseCount(answer.get("praiseCount").getAsInt());
                if (tweet.getId() != null) {
                    Backend.db().getTweetDao().update(tweet);
                }
                Backend.success(callback, tweet);
            }

            @Override
            public void onFailure(String message) {
                Backend.failure(callback, message);
            }
        });
    }

    /** Deletes the tweet on the server, then its local copy with members, comments and replies. */
    public void deleteTweet(final Tweet tweet, final ResultCallback callback) {
        ApiClient.post("tweet/delete", Backend.body("userId", Backend.currentUserId(), "tweetId", tweet.getServerId()),
                null, new ResultCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        tweet.deleteLocal();
                        Backend.success(callback, null);
                    }

                    @Override
                    public void onFailure(String message) {
                        Backend.failure(callback, message);
                    }
                });
    }

    /**
     * Posts a new tweet with its images (local files, the route image first); the result is the
     * Tweet as the server stored it, also cached.
     */
    public void publish(Tweet tweet, List<TweetImageModel> images, final ResultCallback callback) {
        Object imageList;
        try {
            imageList = Backend.images(images);
        } catch (IOException e) {
            Backend.failure(callback, e.getMessage());
            return;
        }
        ApiClient.post("tweet/publish", Backend.body("userId", Backend.currentUserId(), "tweet", tweet,
                "images", imageList), JsonObject.class, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                Backend.success(callback, store((JsonObject) result, null));
            }

            @Override
            public void onFailure(String message) {
                Backend.failure(callback, message);
            }
        });
    }

    /**
     * Caches a tweet the server sent (with its author and the praised/joined flags) under the
     * given local id, or under the local id of the cached copy with the same server id.
     */
    private static Tweet store(JsonObject object, Long localId) {
        Tweet tweet = Backend.gson().fromJson(object, Tweet.class);
        if (localId == null) {
            Tweet cached = getTweet(tweet.getServerId());
            localId = cached == null ? null : cached.getId();
        }
        tweet.setId(localId);
        User author = tweet.getUser();
        if (author != null) {
            Backend.storeUser(author);
        }
        Backend.db().getTweetDao().insertOrReplace(tweet);
        if (object.has("praised")) {
            setFlag("praised", tweet.getServerId(), object.get("praised").getAsBoolean());
        }
        if (object.has("joined")) {
            setFlag("joined", tweet.getServerId(), object.get("joined").getAsBoolean());
        }
        return tweet;
    }

    // ---- praised / joined flags of the signed-in user ----

    private static SharedPreferences prefs() {
        return MainApplication.getAppContext().getSharedPreferences(FLAGS, Context.MODE_PRIVATE);
    }

    private static Set<String> flags(String kind) {
        return prefs().getStringSet(kind + "_" + Backend.currentUserId(), new HashSet<String>());
    }

    private static void setFlag(String kind, long serverId, boolean on) {
        Set<String> set = new HashSet<String>(flags(kind));
        if (on) {
            set.add(Long.toString(serverId));
        } else {
            set.remove(Long.toString(serverId));
        }
        prefs().edit().putStringSet(kind + "_" + Backend.currentUserId(), set).apply();
    }
}
