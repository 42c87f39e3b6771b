package com.zenvalix.x318.service;

import com.zenvalix.x318.dao.TweetReply;
import com.zenvalix.x318.dao.TweetReplyDao;
import com.zenvalix.x318.dao.User;
import com.zenvalix.x318.data.ApiClient;
import com.zenvalix.x318.data.Backend;
import com.zenvalix.x318.data.ResultCallback;

import java.util.List;

/**
 * Replies to tweet comments: local cache (greenDAO table TWEET_REPLY, each reply kept under its
 * server id, commentId = the comment's id) and the server's reply call.
 * <p>
 * Server calls:
 * reply/add {userId, commentId, replyUserId, content} -> TweetReply.
 */
public class ReplyService {

    public ReplyService() {
    }

    /** The cached replies of the comment, oldest first; never null. */
    public static List<TweetReply> queryReplies(long commentId) {
        return Backend.db().getTweetReplyDao().queryBuilder()
                .where(TweetReplyDao.Properties.CommentId.eq(commentId))
                .orderAsc(TweetReplyDao.Properties.Id).list();
    }

    /**
     * Posts the reply (comment, author, content, and the user answered when replying to a reply);
     * the result is the new TweetReply, also cached.
     */
    public void addReply(TweetReply reply, final ResultCallback callback) {
        ApiClient.post("reply/add", Backend.body("userId", reply.getUserId(), "commentId", reply.getCommentId(),
                        "replyUserId", reply.getReplyUserId(), "content", reply.getContent()),
                TweetReply.class, new ResultCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        Backend.success(callback, result == null ? null : store((TweetReply) result));
                    }

                    @Override
                    public void onFailure(String message) {
                        Backend.failure(callback, message);
                    }
                });
    }

    /** Caches a reply the server sent, with its author and the user it answers. */
    static TweetReply store(TweetReply reply) {
        User user = reply.getUser();
        if (user != null) {
            Backend.storeUser(user);
        }
        User replyUser = reply.getReplyUser();
        if (replyUser != null) {
            Backend.storeUser(replyUser);
        }
        if (reply.getCommentId() != null) {
            Backend.db().getTweetReplyDao().insertOrReplace(reply);
        }
        return reply;
    }
}
