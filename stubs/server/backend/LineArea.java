// Part of the stand-in for the app's backend server (see BackendServer): lines: ride records and road books (line/*) with info points, comments and collections.
// A line is kept as the LineRecord JSON the app sent (its track in "name"); the answer adds the
// owner and author from the accounts and the counts (width comments, style collections, color
// info points). Altitude profiles come from the altitudes the track's points carry ([2]); a
// point without one counts as 0 m.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LineArea {
    static final int RIDE = 0;
    static final int ROAD_BOOK = 1;
    /** Points of an altitude profile. */
    static final int PROFILE_POINTS = 50;

    private final BackendServer server;
    /** Server id → the line as stored (LineRecord JSON with createTime = id). */
    public final Map<Long, JsonObject> lines = new LinkedHashMap<>();
    private final List<JsonObject> comments = new ArrayList<>();
    private final List<JsonObject> collections = new ArrayList<>();
    /** Upload key of a ride kept on the phone → the line it became. */
    private final Map<String, Long> uploadKeys = new HashMap<>();
    private long nextLineId = 1;
    private long nextCommentId = 1;
    private long nextCollectId = 1;

    LineArea(BackendServer server) {
        this.server = server;
    }

    void register() {
        server.handle("line/get", r -> answer(require(BackendServer.number(r, "lineId"))));
        server.handle("line/list", r -> list(BackendServer.number(r, "userId"), (int) BackendServer.number(r, "type"), page(r), pageSize(r)));
        server.handle("line/search", r -> search(BackendServer.text(r, "keyword"), page(r), pageSize(r)));
        server.handle("line/create", this::create);
        server.handle("line/update", this::update);
        server.handle("line/merge", this::merge);
        server.handle("line/delete", r -> delete(BackendServer.number(r, "userId"), BackendServer.number(r, "lineId")));
        server.handle("line/infoList", this::infoList);
        server.handle("line/altitude", this::altitude);
        server.handle("line/comments", r -> comments(BackendServer.number(r, "lineId"), page(r), pageSize(r)));
        server.handle("line/comment", this::comment);
        server.handle("line/deleteComment", r -> deleteComment(BackendServer.number(r, "userId"), BackendServer.number(r, "commentId")));
        server.handle("line/collectState", r -> collectionOf(BackendServer.number(r, "userId"), BackendServer.number(r, "lineId")) != null);
        server.handle("line/collect", r -> collect(BackendServer.number(r, "userId"), BackendServer.number(r, "lineId")));
        server.handle("line/uncollect", r -> uncollect(BackendServer.number(r, "userId"), BackendServer.number(r, "lineId"), BackendServer.number(r, "collectId")));
        server.handle("line/collections", r -> collectionsOf(BackendServer.number(r, "userId"), page(r), pageSize(r)));
    }

    // ---- lines ----

    private Object list(long userId, int type, int page, int pageSize) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject line : newestFirst(lines.values())) {
            if (BackendServer.number(line, "userId") == userId && BackendServer.number(line, "type") == type) {
                found.add(line);
            }
        }
        return answers(slice(found, page, pageSize));
    }

    /** Road books whose title contains the keyword, or whose number ("#" + (id + 10000)) is the keyword. */
    private Object search(String keyword, int page, int pageSize) {
        String word = keyword == null ? "" : keyword.trim();
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject line : newestFirst(lines.values())) {
            if (BackendServer.number(line, "type") != ROAD_BOOK || word.isEmpty()) {
                continue;
            }
            String title = BackendServer.text(line, "description");
            String code = "#" + (BackendServer.number(line, "createTime") + 10000);
            if ((title != null && title.contains(word)) || code.equals(word)) {
                found.add(line);
            }
        }
        return answers(slice(found, page, pageSize));
    }

    private JsonObject create(JsonObject r) throws BackendServer.Refused, IOException {
        long userId = BackendServer.number(r, "userId");
        server.accounts.require(userId);
        JsonObject record = object(r, "record");
        if (record == null || BackendServer.text(record, "name") == null) {
            throw new BackendServer.Refused(20, "路线数据为空");
        }
        String key = BackendServer.text(r, "key");
        if (key != null && uploadKeys.containsKey(userId + ":" + key) && lines.containsKey(uploadKeys.get(userId + ":" + key))) {
            // The same ride uploaded again (e.g. after its answer was lost)
            return answer(lines.get(uploadKeys.get(userId + ":" + key)));
        }
        JsonObject line = new JsonObject();
        long id = nextLineId++;
        line.addProperty("createTime", id);
        line.addProperty("userId", userId);
        line.addProperty("builderId", record.has("builderId") && !record.get("builderId").isJsonNull()
                ? record.get("builderId").getAsLong() : userId);
        copyFields(record, line);
        line.addProperty("updateTime", System.currentTimeMillis());
        JsonObject image = object(r, "image");
        if (image != null) {
            line.addProperty("unit", imageJson(image));
        }
        lines.put(id, line);
        if (key != null) {
            uploadKeys.put(userId + ":" + key, id);
        }
        return answer(line);
    }

    private Object update(JsonObject r) throws BackendServer.Refused, IOException {
        JsonObject record = object(r, "record");
        if (record == null || !record.has("createTime") || record.get("createTime").isJsonNull()) {
            throw new BackendServer.Refused(21, "路线不存在");
        }
        JsonObject line = own(BackendServer.number(r, "userId"), record.get("createTime").getAsLong());
        copyFields(record, line);
        line.addProperty("updateTime", System.currentTimeMillis());
        JsonObject image = object(r, "image");
        if (image != null) {
            line.addProperty("unit", imageJson(image));
        }
        return answer(line);
    }

    /** A new ride record made of the user's given rides, which are removed. */
    private Object merge(JsonObject r) throws BackendServer.Refused, IOException {
        long userId = BackendServer.number(r, "userId");
        List<Long> ids = new ArrayList<>();
        JsonArray serverIds = r.has("serverIds") && r.get("serverIds").isJsonArray() ? r.getAsJsonArray("serverIds") : new JsonArray();
        for (JsonElement id : serverIds) {
            ids.add(id.getAsLong());
        }
        if (ids.size() < 2) {
            throw new BackendServer.Refused(22, "至少选择两条骑行记录");
        }
        for (long id : ids) {
            JsonObject line = own(userId, id);
            if (BackendServer.number(line, "type") != RIDE) {
                throw new BackendServer.Refused(23, "只能合并骑行记录");
            }
        }
        JsonObject answer = create(r);
        for (long id : ids) {
            remove(id);
        }
        return answer;
    }

    private Object delete(long userId, long lineId) throws BackendServer.Refused {
        own(userId, lineId);
        remove(lineId);
        return null;
    }

    private void remove(long lineId) {
        lines.remove(lineId);
        comments.removeIf(c -> BackendServer.number(c, "lineId") == lineId);
        collections.removeIf(c -> BackendServer.number(c, "lineId") == lineId);
        uploadKeys.values().removeIf(id -> id == lineId);
    }

    // ---- info points and altitude ----

    /**
     * Replaces the road book's info points. An info's images are "", a JSON array of images on the
     * server, indexes into the call's images ("0@", "0@1"), or an array followed by "@" and indexes
     * ("[..]@0@1"); they are stored as a JSON array of images with URLs.
     */
    private Object infoList(JsonObject r) throws BackendServer.Refused, IOException {
        JsonObject line = own(BackendServer.number(r, "userId"), BackendServer.number(r, "lineId"));
        String infoList = BackendServer.text(r, "infoList");
        JsonArray infos = infoList == null || infoList.trim().isEmpty() ? new JsonArray() : JsonParser.parseString(infoList).getAsJsonArray();
        JsonArray sent = r.has("images") && r.get("images").isJsonArray() ? r.getAsJsonArray("images") : new JsonArray();
        List<JsonObject> uploaded = new ArrayList<>();
        for (JsonElement image : sent) {
            JsonObject stored = new JsonObject();
            stored.addProperty("url", server.saveImage(image.getAsJsonObject()));
            stored.addProperty("type", image.getAsJsonObject().has("type") ? image.getAsJsonObject().get("type").getAsInt() : 0);
            uploaded.add(stored);
        }
        for (JsonElement element : infos) {
            JsonObject info = element.getAsJsonObject();
            info.addProperty("images", images(BackendServer.text(info, "images"), uploaded).toString());
        }
        JsonObject track = JsonParser.parseString(BackendServer.text(line, "name")).getAsJsonObject();
        track.add("infoList", infos);
        line.addProperty("name", track.toString());
        line.addProperty("updateTime", System.currentTimeMillis());
        return infos;
    }

    private static JsonArray images(String value, List<JsonObject> uploaded) throws BackendServer.Refused {
        JsonArray images = new JsonArray();
        if (value == null || value.trim().isEmpty()) {
            return images;
        }
        String indexes = value.trim();
        if (indexes.startsWith("[")) {
            int end = indexes.lastIndexOf(']');
            images.addAll(JsonParser.parseString(indexes.substring(0, end + 1)).getAsJsonArray());
            indexes = indexes.substring(end + 1);
        }
        for (String index : indexes.split("@")) {
            if (index.trim().isEmpty()) {
                continue;
            }
            int i;
            try {
                i = Integer.parseInt(index.trim());
            } catch (NumberFormatException e) {
                throw new BackendServer.Refused(24, "信息点图片格式不正确");
            }
            if (i < 0 || i >= uploaded.size()) {
                throw new BackendServer.Refused(24, "信息点图片格式不正确");
            }
            images.add(uploaded.get(i));
        }
        return images;
    }

    /** Altitudes at points spread evenly along the line's (or the posted) track: [lat, lon, altitude]. */
    private Object altitude(JsonObject r) throws BackendServer.Refused {
        long lineId = BackendServer.number(r, "lineId");
        String track = lineId != 0 ? BackendServer.text(require(lineId), "name") : BackendServer.text(r, "locations");
        if (track == null || track.trim().isEmpty()) {
            throw new BackendServer.Refused(25, "没有路线数据");
        }
        JsonObject model = JsonParser.parseString(track).getAsJsonObject();
        JsonArray latLons = model.has("latLons") && model.get("latLons").isJsonArray() ? model.getAsJsonArray("latLons") : new JsonArray();
        List<double[]> points = new ArrayList<>();
        List<Double> along = new ArrayList<>();
        double total = 0;
        for (JsonElement element : latLons) {
            JsonArray p = element.getAsJsonArray();
            if (p.size() < 2) {
                continue;
            }
            double[] point = {p.get(0).getAsDouble(), p.get(1).getAsDouble(), p.size() > 2 ? p.get(2).getAsDouble() : 0};
            if (!points.isEmpty()) {
                total += metres(points.get(points.size() - 1), point);
            }
            points.add(point);
            along.add(total);
        }
        List<double[]> profile = new ArrayList<>();
        if (points.isEmpty()) {
            return profile;
        }
        int n = points.size() == 1 ? 1 : PROFILE_POINTS;
        int segment = 0;
        for (int i = 0; i < n; i++) {
            double at = n == 1 ? 0 : total * i / (n - 1);
            while (segment < points.size() - 2 && along.get(segment + 1) < at) {
                segment++;
            }
            double[] a = points.get(segment);
            double[] b = points.get(Math.min(segment + 1, points.size() - 1));
            double length = along.get(Math.min(segment + 1, points.size() - 1)) - along.get(segment);
            double f = length > 0 ? Math.min(1, Math.max(0, (at - along.get(segment)) / length)) : 0;
            profile.add(new double[]{a[0] + (b[0] - a[0]) * f, a[1] + (b[1] - a[1]) * f, a[2] + (b[2] - a[2]) * f});
        }
        return profile;
    }

    /** Great-circle distance in metres. */
    static double metres(double[] a, double[] b) {
        double lat1 = Math.toRadians(a[0]);
        double lat2 = Math.toRadians(b[0]);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    // ---- comments ----

    private Object comments(long lineId, int page, int pageSize) throws BackendServer.Refused {
        require(lineId);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject comment : comments) {
            if (BackendServer.number(comment, "lineId") == lineId) {
                found.add(0, comment);
            }
        }
        List<JsonObject> answer = new ArrayList<>();
        for (JsonObject comment : slice(found, page, pageSize)) {
            JsonObject copy = comment.deepCopy();
            copy.remove("lineId");
            answer.add(copy);
        }
        return answer;
    }

    private Object comment(JsonObject r) throws BackendServer.Refused, IOException {
        long userId = BackendServer.number(r, "userId");
        AccountArea.Account author = server.accounts.require(userId);
        long lineId = BackendServer.number(r, "lineId");
        require(lineId);
        String content = BackendServer.text(r, "content");
        JsonArray sent = r.has("images") && r.get("images").isJsonArray() ? r.getAsJsonArray("images") : new JsonArray();
        if ((content == null || content.trim().isEmpty()) && sent.size() == 0) {
            throw new BackendServer.Refused(26, "评论内容不能为空");
        }
        long target = BackendServer.number(r, "replyToUserId");
        AccountArea.Account targeter = null;
        if (target != 0) {
            targeter = server.accounts.require(target);
        }
        JsonArray images = new JsonArray();
        for (JsonElement image : sent) {
            JsonObject stored = new JsonObject();
            stored.addProperty("url", server.saveImage(image.getAsJsonObject()));
            stored.addProperty("type", 0);
            images.add(stored);
        }
        JsonObject comment = new JsonObject();
        comment.addProperty("serverId", nextCommentId++);
        comment.addProperty("lineId", lineId);
        comment.addProperty("userServerId", userId);
        comment.addProperty("userNick", author.get("name"));
        comment.addProperty("userSex", "1".equals(author.get("gender")) ? 1 : 0);
        comment.addProperty("userAvatar", author.get("email"));
        comment.addProperty("createTime", System.currentTimeMillis());
        comment.addProperty("targeterServerId", target);
        comment.addProperty("targeterNick", targeter == null ? null : targeter.get("name"));
        comment.addProperty("content", content == null ? "" : content);
        comment.addProperty("images", images.toString());
        comments.add(comment);
        JsonObject copy = comment.deepCopy();
        copy.remove("lineId");
        return copy;
    }

    /** The comment's author or the line's owner may delete it. */
    private Object deleteComment(long userId, long commentId) throws BackendServer.Refused {
        for (Iterator<JsonObject> it = comments.iterator(); it.hasNext(); ) {
            JsonObject comment = it.next();
            if (BackendServer.number(comment, "serverId") == commentId) {
                JsonObject line = lines.get(BackendServer.number(comment, "lineId"));
                if (BackendServer.number(comment, "userServerId") != userId && (line == null || BackendServer.number(line, "userId") != userId)) {
                    throw new BackendServer.Refused(27, "只能删除自己的评论");
                }
                it.remove();
                return null;
            }
        }
        throw new BackendServer.Refused(28, "评论不存在");
    }

    // ---- collections ----

    private JsonObject collectionOf(long userId, long lineId) {
        for (JsonObject collection : collections) {
            if (BackendServer.number(collection, "userId") == userId && BackendServer.number(collection, "lineId") == lineId) {
                return collection;
            }
        }
        return null;
    }

    private Object collect(long userId, long lineId) throws BackendServer.Refused {
        server.accounts.require(userId);
        JsonObject line = require(lineId);
        if (BackendServer.number(line, "userId") == userId) {
            throw new BackendServer.Refused(29, "不能收藏自己的路书");
        }
        JsonObject collection = collectionOf(userId, lineId);
        if (collection == null) {
            collection = new JsonObject();
            collection.addProperty("serverId", nextCollectId++);
            collection.addProperty("userId", userId);
            collection.addProperty("lineId", lineId);
            collections.add(collection);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("serverId", BackendServer.number(collection, "serverId"));
        return answer;
    }

    /** Named by the line (collectId 0) or by the collection (lineId 0). */
    private Object uncollect(long userId, long lineId, long collectId) throws BackendServer.Refused {
        for (Iterator<JsonObject> it = collections.iterator(); it.hasNext(); ) {
            JsonObject collection = it.next();
            if (BackendServer.number(collection, "userId") == userId
                    && (collectId != 0 ? BackendServer.number(collection, "serverId") == collectId : BackendServer.number(collection, "lineId") == lineId)) {
                it.remove();
                return null;
            }
        }
        throw new BackendServer.Refused(30, "没有收藏该路书");
    }

    private Object collectionsOf(long userId, int page, int pageSize) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject collection : collections) {
            if (BackendServer.number(collection, "userId") == userId && lines.containsKey(BackendServer.number(collection, "lineId"))) {
                found.add(0, collection);
            }
        }
        List<JsonObject> answer = new ArrayList<>();
        for (JsonObject collection : slice(found, page, pageSize)) {
            JsonObject item = new JsonObject();
            item.addProperty("serverId", BackendServer.number(collection, "serverId"));
            item.add("line", answer(lines.get(BackendServer.number(collection, "lineId"))));
            answer.add(item);
        }
        return answer;
    }

    // ---- helpers ----

    private JsonObject require(long lineId) throws BackendServer.Refused {
        JsonObject line = lines.get(lineId);
        if (line == null) {
            throw new BackendServer.Refused(21, "路线不存在");
        }
        return line;
    }

    private JsonObject own(long userId, long lineId) throws BackendServer.Refused {
        JsonObject line = require(lineId);
        if (BackendServer.number(line, "userId") != userId) {
            throw new BackendServer.Refused(31, "只能修改自己的路线");
        }
        return line;
    }

    /** The fields the app may set on a line. */
    private static void copyFields(JsonObject from, JsonObject to) {
        for (String field : new String[]{"type", "name", "description", "remark", "distance"}) {
            if (from.has(field) && !from.get(field).isJsonNull()) {
                to.add(field, from.get(field).deepCopy());
            }
        }
    }

    private String imageJson(JsonObject image) throws IOException {
        JsonObject stored = new JsonObject();
        stored.addProperty("url", server.saveImage(image));
        stored.addProperty("type", image.has("type") ? image.get("type").getAsInt() : 0);
        return stored.toString();
    }

    /** The line as the app reads it: with owner, author and counts. */
    private JsonObject answer(JsonObject line) {
        JsonObject copy = line.deepCopy();
        long id = BackendServer.number(line, "createTime");
        int commentCount = 0;
        for (JsonObject comment : comments) {
            if (BackendServer.number(comment, "lineId") == id) {
                commentCount++;
            }
        }
        int collectCount = 0;
        for (JsonObject collection : collections) {
            if (BackendServer.number(collection, "lineId") == id) {
                collectCount++;
            }
        }
        int infoCount = 0;
        try {
            JsonObject track = JsonParser.parseString(BackendServer.text(line, "name")).getAsJsonObject();
            infoCount = track.has("infoList") && track.get("infoList").isJsonArray() ? track.getAsJsonArray("infoList").size() : 0;
        } catch (RuntimeException e) {
            // a track that is no JSON object has no info points
        }
        copy.addProperty("width", commentCount);
        copy.addProperty("style", collectCount);
        copy.addProperty("color", infoCount);
        copy.add("user", userJson(BackendServer.number(line, "userId")));
        copy.add("builder", userJson(BackendServer.number(line, "builderId")));
        return copy;
    }

    private List<JsonObject> answers(List<JsonObject> lines) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject line : lines) {
            list.add(answer(line));
        }
        return list;
    }

    private JsonElement userJson(long userId) {
        AccountArea.Account account = server.accounts.accounts.get(userId);
        return account == null ? JsonNull.INSTANCE : account.user.deepCopy();
    }

    private static List<JsonObject> newestFirst(Iterable<JsonObject> all) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject line : all) {
            list.add(0, line);
        }
        return list;
    }

    private static <T> List<T> slice(List<T> all, int page, int pageSize) {
        int from = Math.max(0, page) * pageSize;
        return from >= all.size() ? new ArrayList<T>() : new ArrayList<T>(all.subList(from, Math.min(all.size(), from + pageSize)));
    }

    private static int page(JsonObject r) {
        return (int) BackendServer.number(r, "page");
    }

    private static int pageSize(JsonObject r) {
        int size = (int) BackendServer.number(r, "pageSize");
        return size > 0 ? size : 10;
    }

    private static JsonObject object(JsonObject r, String field) {
        return r.has(field) && r.get(field).isJsonObject() ? r.getAsJsonObject(field) : null;
    }
}
