package com.zenvalix.x318.service;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zenvalix.x318.dao.Tweet;
import com.zenvalix.x318.dao.TweetMember;
import com.zenvalix.x318.dao.TweetMemberDao;
import com.zenvalix.x318.dao.User;
import com.zenvalix.x318.data.ApiClient;
import com.zenvalix.x318.data.Backend;
import com.zenvalix.x318.data.ResultCallback;
import com.zenvalix.x318.data.TweetRepository;

import java.util.ArrayList;
import java.util.List;

/**
 * The riders who joined a tweet's ride (TweetMember): local cache (greenDAO table TWEET_MEMBER,
 * each member kept under its server id, tweetId = the tweet's local id) and the server's member
 * calls.
 * <p>
 * Server calls:
 * member/list {tweetId, page, pageSize} -> [TweetMember];
 * member/toggle {userId, tweetId} -> {joined, member | memberId}.
 */
public class MemberService {

    /** Members per page. */
    private static final int PAGE_SIZE = 30;

    public MemberService() {
    }

    /** A page (0-based, 30 per page) of the cached members of the tweet with this local id; never null. */
    public static List<TweetMember> loadLocal(Long tweetLocalId, int page) {
        if (tweetLocalId == null) {
            return new ArrayList<TweetMember>();
        }
        return Backend.db().getTweetMemberDao().queryBuilder()
                .where(TweetMemberDao.Properties.TweetId.eq(tweetLocalId))
                .orderAsc(TweetMemberDao.Properties.Id)
                .offset(page * PAGE_SIZE).limit(PAGE_SIZE).list();
    }

    /** The signed-in user's member entry of the tweet with this local id, or null. */
    public static TweetMember findMember(Long tweetLocalId) {
        if (tweetLocalId == null) {
            return null;
        }
        List<TweetMember> members = Backend.db().getTweetMemberDao().queryBuilder()
                .where(TweetMemberDao.Properties.TweetId.eq(tweetLocalId),
                        TweetMemberDao.Properties.UserId.eq(Backend.currentUserId()))
                .limit(1).list();
        return members.isEmpty() ? null : members.get(0);
    }

    /** A page (0-based, 30 per page) of the tweet's members; the result is a List of TweetMember, also cached. */
    public void loadMembers(final Tweet tweet, int page, final ResultCallback callback) {
        ApiClient.post("member/list", Backend.body("tweetId", tweet.getServerId(), "page", page, "pageSize", PAGE_SIZE),
                new TypeToken<List<TweetMember>>() {
                }.getType(), new ResultCallback() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public void onSuccess(Object result) {
                        List<TweetMember> members = new ArrayList<TweetMember>();
                        if (result != null) {
                            for (TweetMember member : (List<TweetMember>) result) {
                                members.add(store(member, tweet));
                            }
                        }
                        Backend.success(callback, members);
                    }

                    @Override
                    public void onFailure(String message) {
                        Backend.failure(callback, message);
                    }
                });
    }

    /**
     * Joins the signed-in user to the tweet's ride, or takes them out when they are in. The
     * result is the new TweetMember after joining, or the Long id of the removed member entry.
     */
    public void toggleEnlist(final Tweet tweet, final ResultCallback callback) {
        ApiClient.post("member/toggle", Backend.body("userId", Backend.currentUserId(), "tweetId", tweet.getServerId()),
                JsonObject.class, new ResultCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        JsonObject answer = (JsonObject) result;
                        if (answer.get("joined").getAsBoolean()) {
                            TweetMember member = Backend.gson().fromJson(answer.get("member"), TweetMember.class);
                            Backend.success(callback, store(member, tweet));
                        } else {
                            Long memberId = answer.get("memberId").getAsLong();
                            Backend.db().getTweetMemberDao().deleteByKey(memberId);
                            Backend.success(callback, memberId);
                        }
                    }

                    @Override
                    public void onFailure(String message) {
                        Backend.failure(callback, message);
                    }
                });
    }

    private static TweetMember store(TweetMember member, Tweet tweet) {
        User user = member.getUser();
        if (user != null) {
            Backend.storeUser(user);
        }
        if (member.getUserId() == Backend.currentUserId()) {
            TweetRepository.setJoined(tweet.getServerId(), true);
        }
        if (tweet.getId() != null) {
            member.setTweetId(tweet.getId());
            Backend.db().getTweetMemberDao().insertOrReplace(member);
        }
        return member;
    }
}
