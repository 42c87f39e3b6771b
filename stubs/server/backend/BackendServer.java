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
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class BackendServer {
    /** One action: takes the request's JSON object, returns the reply's data (or throws Refused). */
    public interface Action {
        Object run(JsonObject request) throws Refused;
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
    public final AccountArea accounts = new AccountArea();

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newCachedThreadPool());
    }

    /** Starts a server with every area's actions on the given port (0 = a free one). */
    public static BackendServer start(int port) throws IOException {
        BackendServer server = new BackendServer(port);
        server.accounts.register(server);
        server.http.start();
        return server;
    }

    public void handle(String path, Action action) {
        actions.put(path, action);
    }

    /** The base URL the app's api_base_url setting takes. */
    public String url() {
        return "http://localhost:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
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
            } catch (RuntimeException e) {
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
