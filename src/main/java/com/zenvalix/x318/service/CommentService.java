package com.zenvalix.x318.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenvalix.x318.dao.Tweet;
import com.zenvalix.x318.dao.TweetComment;
import com.zenvalix.x318.dao.TweetCommentDao;
import com.zenvalix.x318.dao.TweetReply;
import com.zenvalix.x318.dao.User;
import com.zenvalix.x318.data.ApiClient;
import com.zenvalix.x318.data.Backend;
import com.zenvalix.x318.data.ResultCallback;
import com.zenvalix.x318.model.TweetImageModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Comments on a tweet: local cache (greenDAO table TWEET_COMMENT, each comment kept under its
 * server id, tweetId = the tweet's local id; the replies that come with a comment go to
 * TWEET_REPLY, read by ReplyService.queryReplies) and the server's comment calls.
 * <p>
 * Server calls:
 * comment/list {tweetId, page, pageSize} -> [TweetComment + replies[TweetReply]], oldest first;
 * comment/add {userId, tweetId, content, images[]} -> TweetComment.
 */
public class CommentService {

    /** Comments per page. */
    private static final int PAGE_SIZE = 10;

    public CommentService() {
    }

    /** A page (0-based, 10 per page) of the cached comments of the tweet with this local id; never null. */
    public static List<TweetComment> queryCachedComments(Long tweetLocalId, int page) {
        if (tweetLocalId == null) {
            return new ArrayList<TweetComment>();
        }
        return Backend.db().getTweetCommentDao().queryBuilder()
                .where(TweetCommentDao.Properties.TweetId.eq(tweetLocalId))
                .orderAsc(TweetCommentDao.Properties.CreateTime)
                .offset(page * PAGE_SIZE).limit(PAGE_SIZE).list();
    }

    /** A page (0-based, 10 per page) of the tweet's comments; the result is a List of TweetComment, also cached. */
    public void loadComments(final Tweet tweet, int page, final ResultCallback callback) {
        ApiClient.post("comment/list", Backend.body("tweetId", tweet.getServerId(), "page", page, "pageSize", PAGE_SIZE),
                JsonArray.class, new ResultCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        List<TweetComment> comments = new ArrayList<TweetComment>();
                        if (result != null) {
                            for (JsonElement element : (JsonArray) result) {
                                comments.add(store(element.getAsJsonObject(), tweet.getId()));
                            }
                        }
                        Backend.success(callback, comments);
                    }

                    @Override
                    public void onFailure(String message) {
                        Backend.failure(callback, message);
                    }
                });
    }

    /** Posts the comment (tweet, content, author) with images from local files; the result is the new TweetComment. */
    public void addComment(final TweetComment comment, List<TweetImageModel> images, final ResultCallback callback) {
        Object imageList;
        try {
            imageList = Backend.images(images);
        } catch (IOException e) {
            Backend.failure(callback, e.getMessage());
            return;
        }
        Tweet tweet = comment.getTweet();
        ApiClient.post("comment/add", Backend.body("userId", comment.getUserId(),
                        "tweetId", tweet == null ? 0L : tweet.getServerId(), "content", comment.getContent(),
                        "images", imageList),
                JsonObject.class, new ResultCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        Backend.success(callback, store((JsonObject) result, comment.getTweetId()));
                    }

                    @Override
                    public void onFailure(String message) {
                        Backend.failure(callback, message);
                    }
                });
    }

    /** Caches a comment the server sent, with its author and its replies. */
    private static TweetComment store(JsonObject object, Long tweetLocalId) {
        TweetComment comment = Backend.gson().fromJson(object, TweetComment.class);
        comment.setTweetId(tweetLocalId);
        User author = comment.getUser();
        if (author != null) {
            Backend.storeUser(author);
        }
        if (tweetLocalId != null) {
            Backend.db().getTweetCommentDao().insertOrReplace(comment);
        }
        if (object.has("replies") && object.get("replies").isJsonArray()) {
            for (JsonElement element : object.getAsJsonArray("replies")) {
                TweetReply reply = Backend.gson().fromJson(element, TweetReply.class);
                reply.setCommentId(comment.getId());
                ReplyService.store(reply);
            }
        }
        return comment;
    }
}
