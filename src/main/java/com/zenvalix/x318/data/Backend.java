package com.zenvalix.x318.data;

import android.util.Base64;

import com.google.gson.Gson;
import com.zenvalix.x318.dao.DaoSession;
import com.zenvalix.x318.dao.User;
import com.zenvalix.x318.model.TweetImageModel;
import com.zenvalix.x318.utils.DataManager;
import com.zenvalix.x318.utils.UserSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Pieces the backend client classes share (repositories, services, APIs): request bodies, images
 * sent with a request, the local user cache and null-safe callbacks.
 * <p>
 * Images: a TweetImageModel whose url is a local path goes into the request as
 * {@code {"type":t,"name":"file.jpg","data":"<base64>"}}; the server stores the file and answers
 * with its URL. One whose url already starts with "http" goes as {@code {"type":t,"url":"..."}}.
 */
public final class Backend {

    private static final Gson GSON = new Gson();

    private Backend() {
    }

    public static Gson gson() {
        return GSON;
    }

    public static DaoSession db() {
        return DataManager.getInstance().getDaoSession();
    }

    /** Server id of the signed-in user, 0 when nobody is signed in. */
    public static long currentUserId() {
        return UserSession.getInstance().getServerId();
    }

    /** A JSON body from key/value pairs: body("lineId", 3, "page", 0). */
    public static Map<String, Object> body(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    public static void success(ResultCallback callback, Object result) {
        if (callback != null) {
            callback.onSuccess(result);
        }
    }

    public static void failure(ResultCallback callback, String message) {
        if (callback != null) {
            callback.onFailure(message);
        }
    }

    /**
     * Keeps a user from the server in the local cache, under its server id (User.updateTime), and
     * returns it attached. A user without a server id is returned as it is.
     */
    public static User storeUser(User user) {
        if (user == null || user.getUpdateTime() == null) {
            return user;
        }
        user.setId(user.getUpdateTime());
        db().getUserDao().insertOrReplace(user);
        return user;
    }

    /** One image of a request; see the class comment. */
    public static Map<String, Object> image(TweetImageModel image) throws IOException {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("type", image.type);
        String url = image.getUrl();
        if (url != null && url.startsWith("http")) {
            map.put("url", url);
        } else {
            map.putAll(file(url));
        }
        return map;
    }

    /** The images of a request, in the given order; an empty list for null. */
    public static List<Map<String, Object>> images(List<TweetImageModel> images) throws IOException {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        if (images != null) {
            for (TweetImageModel image : images) {
                list.add(image(image));
            }
        }
        return list;
    }

    /** A local file as {"name":..., "data": base64}. */
    public static Map<String, Object> file(String path) throws IOException {
        if (path == null) {
            throw new IOException("no file");
        }
        File file = new File(path);
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) > 0) {
                buffer.write(chunk, 0, n);
            }
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            map.put("name", file.getName());
            map.put("data", Base64.encodeToString(buffer.toByteArray(), Base64.NO_WRAP));
            return map;
        } finally {
            in.close();
        }
    }
}
