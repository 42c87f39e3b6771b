// Part of the stand-in for the app's backend server (see BackendServer): the person area: profiles (user/*), feedback, notices (message/*) and upgrade info (upgrade/*).
// Profiles are the users AccountArea keeps; feedback and notices live in memory. Upgrade info comes
// from the data file upgrades.tsv next to this class (one row per published version), and a
// version's package is built from its row (a zip with the release notes) and served as a file.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UserArea {
    /** The published versions: type, versionCode, versionName, title, content ("\n" for a line break). */
    static final Path UPGRADES = Paths.get("stubs/server/backend/upgrades.tsv");
    /** Profile fields the app may change with user/update. */
    private static final String[] EDITABLE = {"name", "gender", "birthday", "token", "address", "phone"};

    private final BackendServer server;
    /** Feedback as received, oldest first. */
    public final List<JsonObject> feedbacks = new ArrayList<>();
    private final List<JsonObject> notices = new ArrayList<>();
    private final Map<String, String> relations = new HashMap<>();
    private long nextNoticeId = 1;

    UserArea(BackendServer server) {
        this.server = server;
    }

    void register() {
        server.handle("user/get", this::get);
        server.handle("user/me", r -> account(r.get("userId").getAsLong()).user);
        server.handle("user/update", this::update);
        server.handle("user/avatar", this::avatar);
        server.handle("user/relation", this::relation);
        server.handle("feedback/send", this::feedback);
        server.handle("message/notices", this::notices);
        server.handle("upgrade/check", r -> check(r.get("type").getAsInt(), r.get("versionCode").getAsInt()));
        server.handle("upgrade/download", r -> download(r.get("type").getAsInt(), r.get("versionCode").getAsInt()));
    }

    /** The profile the server keeps for a user (the live object), or null. */
    public JsonObject user(long userId) {
        synchronized (server) {
            AccountArea.Account account = server.accounts.accounts.get(userId);
            return account == null ? null : account.user;
        }
    }

    private AccountArea.Account account(long userId) throws BackendServer.Refused {
        return server.accounts.require(userId);
    }

    /** One user, by exactly one of: server id, chat account, user number or e-mail address. */
    Object get(JsonObject request) throws BackendServer.Refused {
        AccountArea.Account found;
        if (request.has("userId")) {
            found = server.accounts.accounts.get(request.get("userId").getAsLong());
        } else if (!BackendServer.blank(BackendServer.text(request, "account"))) {
            found = server.accounts.findBy("remark", BackendServer.text(request, "account"));
        } else if (!BackendServer.blank(BackendServer.text(request, "number"))) {
            found = server.accounts.findBy("lastLoginTime", BackendServer.text(request, "number"));
        } else if (!BackendServer.blank(BackendServer.text(request, "email"))) {
            found = server.accounts.findBy("avatar", BackendServer.text(request, "email"));
        } else {
            throw new BackendServer.Refused(20, "缺少用户信息");
        }
        if (found == null) {
            throw new BackendServer.Refused(10, "用户不存在");
        }
        return found.user;
    }

    /** Takes the editable fields of the sent profile; a field left out is cleared. The nickname must not be empty. */
    Object update(JsonObject request) throws BackendServer.Refused {
        AccountArea.Account account = account(request.get("userId").getAsLong());
        JsonObject sent = request.getAsJsonObject("user");
        if (sent == null || BackendServer.blank(BackendServer.text(sent, "name"))) {
            throw new BackendServer.Refused(21, "昵称不能为空");
        }
        if (sent.has("gender") && sent.get("gender").getAsInt() != 1 && sent.get("gender").getAsInt() != 2) {
            throw new BackendServer.Refused(22, "性别不正确");
        }
        for (String field : EDITABLE) {
            JsonElement value = sent.get(field);
            if (value == null || value.isJsonNull()) {
                account.user.remove(field);
            } else {
                account.user.add(field, value.deepCopy());
            }
        }
        return account.user;
    }

    /** Keeps the uploaded image and makes its URL the user's avatar (User.email). */
    Object avatar(JsonObject request) throws BackendServer.Refused, IOException {
        AccountArea.Account account = account(request.get("userId").getAsLong());
        JsonObject image = request.has("image") && request.get("image").isJsonObject() ? request.getAsJsonObject("image") : null;
        if (image == null || (!image.has("data") && !image.has("url"))) {
            throw new BackendServer.Refused(23, "图片不能为空");
        }
        account.user.addProperty("email", server.saveImage(image));
        return account.user;
    }

    /** Sets the user's relation to another user ("2" = unfollowed); answers the new relation. */
    Object relation(JsonObject request) throws BackendServer.Refused {
        long userId = request.get("userId").getAsLong();
        long targetId = request.get("targetId").getAsLong();
        account(userId);
        account(targetId);
        String relation = BackendServer.text(request, "relation");
        if (BackendServer.blank(relation)) {
            throw new BackendServer.Refused(24, "关系不正确");
        }
        relations.put(userId + ":" + targetId, relation);
        return relation;
    }

    /** Stores a feedback; content and contact are needed. */
    Object feedback(JsonObject request) throws BackendServer.Refused {
        if (BackendServer.blank(BackendServer.text(request, "content"))) {
            throw new BackendServer.Refused(25, "提交内容不能为空");
        }
        if (BackendServer.blank(BackendServer.text(request, "contact"))) {
            throw new BackendServer.Refused(26, "联系方式不能为空");
        }
        JsonObject feedback = request.deepCopy();
        feedback.addProperty("createTime", server.accounts.time());
        feedbacks.add(feedback);
        return null;
    }

    /**
     * Adds a notice for a user (type 0 system, 1 comment, 2 praise); FeedArea adds one when another
     * user comments on or praises the user's tweet. The user fetches it with message/notices.
     */
    public JsonObject notice(long userId, int type, String content) {
        synchronized (server) {
            JsonObject notice = new JsonObject();
            notice.addProperty("serverId", nextNoticeId++);
            notice.addProperty("userId", userId);
            notice.addProperty("type", type);
            notice.addProperty("content", content);
            notice.addProperty("createTime", server.accounts.time());
            notices.add(notice);
            return notice;
        }
    }

    /** The user's notices newer than sinceServerId, oldest first. */
    Object notices(JsonObject request) throws BackendServer.Refused {
        long userId = request.get("userId").getAsLong();
        account(userId);
        long since = request.has("sinceServerId") ? request.get("sinceServerId").getAsLong() : 0;
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject notice : notices) {
            if (notice.get("userId").getAsLong() == userId && notice.get("serverId").getAsLong() > since) {
                result.add(notice);
            }
        }
        return result;
    }

    /** The rows of the data file, as UpgradeModel objects; none when the file is missing. */
    private static List<JsonObject> versions() throws IOException {
        List<JsonObject> versions = new ArrayList<>();
        if (!Files.isRegularFile(UPGRADES)) {
            return versions;
        }
        for (String line : Files.readAllLines(UPGRADES, StandardCharsets.UTF_8)) {
            String[] cells = line.split("\t");
            if (line.startsWith("#") || cells.length < 5) {
                continue;
            }
            JsonObject version = new JsonObject();
            version.addProperty("type", Integer.parseInt(cells[0].trim()));
            version.addProperty("versionCode", Integer.parseInt(cells[1].trim()));
            version.addProperty("versionName", cells[2]);
            version.addProperty("title", cells[3]);
            version.addProperty("content", cells[4].replace("\\n", "\n"));
            versions.add(version);
        }
        return versions;
    }

    /** The newest version of this type above the installed one, or null when the installed one is current. */
    Object check(int type, int installed) throws IOException {
        JsonObject newest = null;
        for (JsonObject version : versions()) {
            int code = version.get("versionCode").getAsInt();
            if (version.get("type").getAsInt() == type && code > installed
                    && (newest == null || code > newest.get("versionCode").getAsInt())) {
                newest = version;
            }
        }
        return newest;
    }

    /** Serves the package of a published version and answers its URL. */
    Object download(int type, int versionCode) throws BackendServer.Refused, IOException {
        for (JsonObject version : versions()) {
            if (version.get("type").getAsInt() == type && version.get("versionCode").getAsInt() == versionCode) {
                String name = (type == 1 ? "ctrl_" : type == 2 ? "helmet_" : "app_") + versionCode + (type == 0 ? ".apk" : ".img");
                return server.saveFile(name, pack(version));
            }
        }
        throw new BackendServer.Refused(27, "没有该版本");
    }

    /** A version's package: a zip holding its release notes. */
    private static byte[] pack(JsonObject version) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("release.txt"));
            zip.write((version.get("versionName").getAsString() + " (" + version.get("versionCode").getAsInt() + ")\n"
                    + version.get("title").getAsString() + "\n" + version.get("content").getAsString() + "\n")
                    .getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }
}
