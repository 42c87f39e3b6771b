// Stand-in for the app's own backend server, which can't be had: a small working replacement on
// the JDK's com.sun.net.httpserver. One request shape: POST <base>/<area>/<action> with a JSON body;
// the reply is {"code":0,"msg":"","data":...}, a code other than 0 carrying the error in msg.
// State is kept in memory. Each area registers its actions with handle().
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.UUID;
import java.util.Map;
import java.util.concurrent.Executors;

public class BackendServer {
    /** One action: takes the request's JSON object, returns the reply's data (or throws Refused). */
    public interface Action {
        Object run(JsonObject request) throws Refused, IOException;
    }

    /** A refusal that reaches the client's failure callback with its message. */
    public static class Refused extends Exception {
        public final int code;

        public Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static final Gson GSON = new Gson();

    private final HttpServer http;
    private final Map<String, Action> actions = new HashMap<>();
    private final Path files;
    public final AccountArea accounts = new AccountArea();
    public final UserArea users = new UserArea(this);
    public final FeedArea feed = new FeedArea(this);
    public final LineArea lines = new LineArea(this);
    public final DeviceArea devices = new DeviceArea(this);

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        http.createContext("/files/", this::serveFile);
        files = Files.createTempDirectory("backend-files");
        http.setExecutor(Executors.newCachedThreadPool());
    }

    /** Starts a server with every area's actions on the given port (0 = a free one). */
    public static BackendServer start(int port) throws IOException {
        BackendServer server = new BackendServer(port);
        server.accounts.register(server);
        server.users.register();
        server.feed.register();
        server.lines.register();
        server.devices.register();
        server.http.start();
        return server;
    }

    public void handle(String path, Action action) {
        actions.put(path, action);
    }

    /** A request field as text; null when it is missing or null. */
    public static String text(JsonObject request, String field) {
        return request.has(field) && !request.get(field).isJsonNull() ? request.get(field).getAsString() : null;
    }

    /** A request field as a number; 0 when it is missing or null. */
    public static long number(JsonObject request, String field) {
        return request.has(field) && !request.get(field).isJsonNull() ? request.get(field).getAsLong() : 0;
    }

    static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /** The base URL the app's api_base_url setting takes. */
    public String url() {
        return "http://localhost:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * Keeps an image the app sent and answers its URL: {"name","data" (base64)} is stored in the
     * temp folder and served back under /files/; {"url"} is already on the server and kept as it is.
     */
    public String saveImage(JsonObject image) throws IOException {
        if (image.has("url") && !image.get("url").isJsonNull()) {
            return image.get("url").getAsString();
        }
        String name = image.has("name") && !image.get("name").isJsonNull() ? image.get("name").getAsString() : "file";
        String stored = UUID.randomUUID() + "-" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        Files.write(files.resolve(stored), Base64.getDecoder().decode(image.get("data").getAsString()));
        return url() + "files/" + stored;
    }

    /** Keeps a file under the given name (e.g. upgrade packages) and answers its URL. */
    public String saveFile(String name, byte[] data) throws IOException {
        Files.write(files.resolve(name), data);
        return url() + "files/" + name;
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        Path file = files.resolve(name).normalize();
        if (!file.startsWith(files) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] data = Files.readAllBytes(file);
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(data);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject reply = new JsonObject();
        Action action;
        synchronized (actions) {
            action = actions.get(path);
        }
        if (action == null) {
            reply.addProperty("code", 404);
            reply.addProperty("msg", "unknown call " + path);
        } else {
            try {
                JsonElement request = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body);
                Object data;
                synchronized (this) {
                    data = action.run(request.isJsonObject() ? request.getAsJsonObject() : new JsonObject());
                }
                reply.addProperty("code", 0);
                reply.addProperty("msg", "");
                reply.add("data", GSON.toJsonTree(data));
            } catch (Refused refused) {
                reply.addProperty("code", refused.code);
                reply.addProperty("msg", refused.getMessage());
            } catch (RuntimeException | IOException e) {
                reply.addProperty("code", 500);
                reply.addProperty("msg", String.valueOf(e));
            }
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }
}
