// Part of the stand-in for the app's backend server (see BackendServer): the feed: tweets (tweet/*), members (member/*), comments (comment/*) and replies (reply/*).
// Tweets, members, comments, replies and praises live in memory; ids are global per kind. The
// poster of a tweet is its first member and can't quit; nobody can join or quit once the ride has
// started. Only the poster can delete a tweet, which takes its members, comments, replies and
// praises with it.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FeedArea {
    /** A tweet as the server keeps it: the stored fields; counts, author and flags are added per reply. */
    private static class Tweet {
        final JsonObject fields = new JsonObject();
        final Set<Long> praisers = new HashSet<>();

        long id() {
            return fields.get("serverId").getAsLong();
        }

        long creator() {
            return fields.get("creatorId").getAsLong();
        }
    }

    private static class Member {
        long id;
        long tweetId;
        long userId;
    }

    private static class Comment {
        long id;
        long tweetId;
        long userId;
        String content;
        String images;
        long createTime;
    }

    private static class Reply {
        long id;
        long commentId;
        long userId;
        Long replyUserId;
        String content;
    }

    private final BackendServer server;
    private final Map<Long, Tweet> tweets = new LinkedHashMap<>();
    private final List<Member> members = new ArrayList<>();
    private final List<Comment> comments = new ArrayList<>();
    private final List<Reply> replies = new ArrayList<>();
    private long nextTweetId = 1;
    private long nextMemberId = 1;
    private long nextCommentId = 1;
    private long nextReplyId = 1;

    FeedArea(BackendServer server) {
        this.server = server;
    }

    void register() {
        server.handle("tweet/list", this::list);
        server.handle("tweet/get", r -> {
            Tweet tweet = tweets.get(r.get("tweetId").getAsLong());
            return tweet == null ? null : view(tweet, BackendServer.number(r, "userId"));
        });
        server.handle("tweet/invite", this::invite);
        server.handle("tweet/praise", this::praise);
        server.handle("tweet/delete", this::delete);
        server.handle("tweet/publish", this::publish);
        server.handle("member/list", this::members);
        server.handle("member/toggle", this::toggle);
        server.handle("comment/list", this::comments);
        server.handle("comment/add", this::addComment);
        server.handle("reply/add", this::addReply);
    }

    private JsonObject user(long userId) {
        AccountArea.Account account = server.accounts.accounts.get(userId);
        return account == null ? null : account.user;
    }

    private Tweet tweet(JsonObject request) throws BackendServer.Refused {
        Tweet tweet = tweets.get(BackendServer.number(request, "tweetId"));
        if (tweet == null) {
            throw new BackendServer.Refused(30, "该活动已被删除");
        }
        return tweet;
    }

    private Member member(long tweetId, long userId) {
        for (Member member : members) {
            if (member.tweetId == tweetId && member.userId == userId) {
                return member;
            }
        }
        return null;
    }

    private int memberCount(long tweetId) {
        int count = 0;
        for (Member member : members) {
            count += member.tweetId == tweetId ? 1 : 0;
        }
        return count;
    }

    /** The tweet as the app reads it, with its author, counts, and whether userId praised or joined it. */
    private JsonObject view(Tweet tweet, long userId) {
        JsonObject view = tweet.fields.deepCopy();
        int commentCount = 0;
        for (Comment comment : comments) {
            commentCount += comment.tweetId == tweet.id() ? 1 : 0;
        }
        view.addProperty("praiseCount", tweet.praisers.size());
        view.addProperty("commentCount", commentCount);
        view.addProperty("memberCount", memberCount(tweet.id()));
        view.add("user", user(tweet.creator()));
        view.addProperty("praised", tweet.praisers.contains(userId));
        view.addProperty("joined", member(tweet.id(), userId) != null);
        return view;
    }

    private static <T> List<T> page(List<T> all, JsonObject request) {
        int pageSize = request.has("pageSize") ? request.get("pageSize").getAsInt() : 10;
        int from = (int) Math.min(all.size(), BackendServer.number(request, "page") * pageSize);
        return all.subList(from, Math.min(all.size(), from + pageSize));
    }

    /**
     * A page of tweets, newest first: listType 0 all, 1 those whose text, place or city holds the
     * keyword, 2 and 3 those posted by ownerId. Lists of followed users (4, 5) aren't served.
     */
    Object list(JsonObject request) throws BackendServer.Refused {
        int listType = request.has("listType") ? request.get("listType").getAsInt() : 0;
        String keyword = BackendServer.text(request, "keyword");
        long ownerId = BackendServer.number(request, "ownerId");
        if (listType < 0 || listType > 3) {
            throw new BackendServer.Refused(31, "不支持的列表类型");
        }
        List<Tweet> found = new ArrayList<>();
        for (Tweet tweet : tweets.values()) {
            boolean match = listType == 0
                    || listType == 1 && (BackendServer.blank(keyword) || contains(tweet, "content", keyword)
                    || contains(tweet, "place", keyword) || contains(tweet, "city", keyword))
                    || listType > 1 && tweet.creator() == ownerId;
            if (match) {
                found.add(tweet);
            }
        }
        found.sort(Comparator.comparingLong((Tweet t) -> t.fields.get("createTime").getAsLong())
                .thenComparingLong(Tweet::id).reversed());
        List<JsonObject> result = new ArrayList<>();
        for (Tweet tweet : page(found, request)) {
            result.add(view(tweet, BackendServer.number(request, "userId")));
        }
        return result;
    }

    private static boolean contains(Tweet tweet, String field, String keyword) {
        String value = BackendServer.text(tweet.fields, field);
        return value != null && value.contains(keyword);
    }

    /** "1" when the user may invite others (the poster or a member of a ride not yet started), else "0". */
    Object invite(JsonObject request) throws BackendServer.Refused {
        Tweet tweet = tweet(request);
        long userId = BackendServer.number(request, "userId");
        boolean inside = tweet.creator() == userId || member(tweet.id(), userId) != null;
        return inside && tweet.fields.get("startTime").getAsLong() > server.accounts.time() ? "1" : "0";
    }

    Object praise(JsonObject request) throws BackendServer.Refused {
        Tweet tweet = tweet(request);
        long userId = BackendServer.number(request, "userId");
        server.accounts.require(userId);
        if (request.get("praise").getAsBoolean()) {
            if (tweet.praisers.add(userId)) {
                notifyAuthor(tweet, userId, 2, " 赞了你的动态");
            }
        } else {
            tweet.praisers.remove(userId);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("praised", tweet.praisers.contains(userId));
        answer.addProperty("praiseCount", tweet.praisers.size());
        return answer;
    }

    Object delete(JsonObject request) throws BackendServer.Refused {
        Tweet tweet = tweet(request);
        if (tweet.creator() != BackendServer.number(request, "userId")) {
            throw new BackendServer.Refused(32, "只能删除自己发布的活动");
        }
        tweets.remove(tweet.id());
        members.removeIf(m -> m.tweetId == tweet.id());
        for (Iterator<Comment> i = comments.iterator(); i.hasNext(); ) {
            Comment comment = i.next();
            if (comment.tweetId == tweet.id()) {
                replies.removeIf(r -> r.commentId == comment.id);
                i.remove();
            }
        }
        return null;
    }

    /** Keeps the images in the order sent (the route image first) as the tweet's JSON array of {url, type}. */
    private String saveImages(JsonObject request) throws IOException {
        JsonArray stored = new JsonArray();
        if (request.has("images") && request.get("images").isJsonArray()) {
            for (JsonElement element : request.getAsJsonArray("images")) {
                JsonObject image = element.getAsJsonObject();
                JsonObject model = new JsonObject();
                model.addProperty("url", server.saveImage(image));
                model.addProperty("type", image.has("type") ? image.get("type").getAsInt() : 0);
                stored.add(model);
            }
        }
        return stored.toString();
    }

    Object publish(JsonObject request) throws BackendServer.Refused, IOException {
        long userId = BackendServer.number(request, "userId");
        server.accounts.require(userId);
        JsonObject sent = request.has("tweet") && request.get("tweet").isJsonObject() ? request.getAsJsonObject("tweet") : new JsonObject();
        if (BackendServer.blank(BackendServer.text(sent, "content"))) {
            throw new BackendServer.Refused(33, "活动内容不能为空");
        }
        if (BackendServer.blank(BackendServer.text(sent, "city"))) {
            throw new BackendServer.Refused(34, "城市不能为空");
        }
        Tweet tweet = new Tweet();
        JsonObject fields = tweet.fields;
        fields.addProperty("serverId", nextTweetId++);
        fields.addProperty("creatorId", userId);
        for (String field : new String[]{"content", "city", "place", "locations"}) {
            fields.addProperty(field, BackendServer.text(sent, field));
        }
        fields.addProperty("createTime", server.accounts.time());
        fields.addProperty("startTime", BackendServer.number(sent, "startTime"));
        fields.addProperty("imagesJson", saveImages(request));
        fields.add("distance", sent.has("distance") ? sent.get("distance") : null);
        fields.addProperty("channel", (int) BackendServer.number(sent, "channel"));
        fields.addProperty("privateTone", (int) BackendServer.number(sent, "privateTone"));
        tweets.put(tweet.id(), tweet);
        addMember(tweet.id(), userId);
        return view(tweet, userId);
    }

    private Member addMember(long tweetId, long userId) {
        Member member = new Member();
        member.id = nextMemberId++;
        member.tweetId = tweetId;
        member.userId = userId;
        members.add(member);
        return member;
    }

    private JsonObject view(Member member) {
        JsonObject view = new JsonObject();
        view.addProperty("id", member.id);
        view.addProperty("userId", member.userId);
        view.add("user", user(member.userId));
        return view;
    }

    /** A page of a tweet's members, in the order they joined. */
    Object members(JsonObject request) throws BackendServer.Refused {
        Tweet tweet = tweet(request);
        List<Member> joined = new ArrayList<>();
        for (Member member : members) {
            if (member.tweetId == tweet.id()) {
                joined.add(member);
            }
        }
        List<JsonObject> result = new ArrayList<>();
        for (Member member : page(joined, request)) {
            result.add(view(member));
        }
        return result;
    }

    /** Joins the user to the ride, or takes them out when they are in. */
    Object toggle(JsonObject request) throws BackendServer.Refused {
        Tweet tweet = tweet(request);
        long userId = BackendServer.number(request, "userId");
        server.accounts.require(userId);
        if (tweet.creator() == userId) {
            throw new BackendServer.Refused(35, "发起人不能退出活动");
        }
        if (tweet.fields.get("startTime").getAsLong() < server.accounts.time()) {
            throw new BackendServer.Refused(36, "活动已开始");
        }
        JsonObject answer = new JsonObject();
        Member member = member(tweet.id(), userId);
        answer.addProperty("joined", member == null);
        if (member == null) {
            answer.add("member", view(addMember(tweet.id(), userId)));
        } else {
            members.remove(member);
            answer.addProperty("memberId", member.id);
        }
        return answer;
    }

    private JsonObject view(Reply reply) {
        JsonObject view = new JsonObject();
        view.addProperty("id", reply.id);
        view.addProperty("commentId", reply.commentId);
        view.addProperty("userId", reply.userId);
        view.addProperty("replyUserId", reply.replyUserId);
        view.addProperty("content", reply.content);
        view.add("user", user(reply.userId));
        view.add("replyUser", reply.replyUserId == null ? null : user(reply.replyUserId));
        return view;
    }

    private JsonObject view(Comment comment) {
        JsonObject view = new JsonObject();
        view.addProperty("id", comment.id);
        view.addProperty("userId", comment.userId);
        view.addProperty("content", comment.content);
        view.addProperty("images", comment.images);
        view.addProperty("createTime", comment.createTime);
        view.add("user", user(comment.userId));
        JsonArray answers = new JsonArray();
        for (Reply reply : replies) {
            if (reply.commentId == comment.id) {
                answers.add(view(reply));
            }
        }
        view.add("replies", answers);
        return view;
    }

    /** A page of a tweet's comments, oldest first, each with its replies. */
    Object comments(JsonObject request) throws BackendServer.Refused {
        Tweet tweet = tweet(request);
        List<Comment> found = new ArrayList<>();
        for (Comment comment : comments) {
            if (comment.tweetId == tweet.id()) {
                found.add(comment);
            }
        }
        List<JsonObject> result = new ArrayList<>();
        for (Comment comment : page(found, request)) {
            result.add(view(comment));
        }
        return result;
    }

    Object addComment(JsonObject request) throws BackendServer.Refused, IOException {
        Tweet tweet = tweet(request);
        long userId = BackendServer.number(request, "userId");
        server.accounts.require(userId);
        String content = BackendServer.text(request, "content");
        if (BackendServer.blank(content)) {
            throw new BackendServer.Refused(37, "评论内容不能为空");
        }
        Comment comment = new Comment();
        comment.id = nextCommentId++;
        comment.tweetId = tweet.id();
        comment.userId = userId;
        comment.content = content;
        comment.images = saveImages(request);
        comment.createTime = server.accounts.time();
        comments.add(comment);
        notifyAuthor(tweet, userId, 1, " 评论了你的动态");
        return view(comment);
    }

    /** Tells the tweet's author that another user commented on (type 1) or praised (type 2) it. */
    private void notifyAuthor(Tweet tweet, long userId, int type, String action) {
        if (userId != tweet.creator()) {
            server.users.notice(tweet.creator(), type, user(userId).get("name").getAsString() + action);
        }
    }

    Object addReply(JsonObject request) throws BackendServer.Refused {
        long userId = BackendServer.number(request, "userId");
        server.accounts.require(userId);
        long commentId = BackendServer.number(request, "commentId");
        Comment comment = null;
        for (Comment c : comments) {
            comment = c.id == commentId ? c : comment;
        }
        if (comment == null) {
            throw new BackendServer.Refused(38, "该评论已被删除");
        }
        String content = BackendServer.text(request, "content");
        if (BackendServer.blank(content)) {
            throw new BackendServer.Refused(39, "回复内容不能为空");
        }
        Reply reply = new Reply();
        reply.id = nextReplyId++;
        reply.commentId = commentId;
        reply.userId = userId;
        reply.replyUserId = request.has("replyUserId") && !request.get("replyUserId").isJsonNull()
                ? request.get("replyUserId").getAsLong() : null;
        if (reply.replyUserId != null) {
            server.accounts.require(reply.replyUserId);
        }
        reply.content = content;
        replies.add(reply);
        return view(reply);
    }
}
