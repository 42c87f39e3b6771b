// Part of the stand-in for the app's backend server (see BackendServer): bound devices (device/*).
// Each user has at most one bound BC30 control box, kept as the Account JSON the app sends (mac,
// sn, versions, extInfo, channel, privateTone); a box (by MAC) is bound to one user at a time.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class DeviceArea {
    private final BackendServer server;
    /** User id -> that user's bound box. */
    public final Map<Long, JsonObject> boxes = new HashMap<>();

    DeviceArea(BackendServer server) {
        this.server = server;
    }

    void register() {
        server.handle("device/get", r -> boxes.get(user(r)));
        server.handle("device/bind", this::bind);
        server.handle("device/update", this::update);
        server.handle("device/unbind", this::unbind);
    }

    private long user(JsonObject request) throws BackendServer.Refused {
        JsonElement id = request.get("userId");
        long userId = id == null || id.isJsonNull() ? 0 : id.getAsLong();
        server.accounts.require(userId);
        return userId;
    }

    /** The account object of a request with its MAC, stored for this user. */
    private static JsonObject box(JsonObject request, long userId) throws BackendServer.Refused {
        JsonElement account = request.get("account");
        String mac = account != null && account.isJsonObject() ? BackendServer.text(account.getAsJsonObject(), "mac") : null;
        if (mac == null || mac.trim().isEmpty()) {
            throw new BackendServer.Refused(1, "缺少控制盒地址");
        }
        JsonObject box = account.getAsJsonObject().deepCopy();
        box.remove("id");
        box.addProperty("mac", mac.toUpperCase());
        box.addProperty("userId", userId);
        return box;
    }

    private static String mac(JsonObject box) {
        return box.get("mac").getAsString();
    }

    private Object bind(JsonObject request) throws BackendServer.Refused {
        long userId = user(request);
        JsonObject box = box(request, userId);
        for (Map.Entry<Long, JsonObject> bound : boxes.entrySet()) {
            if (bound.getKey() != userId && mac(bound.getValue()).equals(mac(box))) {
                throw new BackendServer.Refused(1, "该控制盒已被其他用户绑定");
            }
        }
        boxes.put(userId, box);
        return box;
    }

    /** The user's box, when it has this MAC. */
    private JsonObject own(long userId, String mac) throws BackendServer.Refused {
        JsonObject box = boxes.get(userId);
        if (box == null || mac == null || !mac(box).equalsIgnoreCase(mac)) {
            throw new BackendServer.Refused(1, "没有绑定该控制盒");
        }
        return box;
    }

    private Object update(JsonObject request) throws BackendServer.Refused {
        long userId = user(request);
        JsonObject box = box(request, userId);
        own(userId, mac(box));
        boxes.put(userId, box);
        return box;
    }

    private Object unbind(JsonObject request) throws BackendServer.Refused {
        long userId = user(request);
        own(userId, BackendServer.text(request, "mac"));
        boxes.remove(userId);
        return null;
    }
}
