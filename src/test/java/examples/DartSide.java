package examples;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.embedding.engine.dart.DartMessenger;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * The Dart end of the Flutter stand-in's in-process channels, the part a Flutter app would hold:
 * attaches a plugin to an engine messenger, calls methods and waits for the answer (running the main
 * looper, where plugins answer), and listens on event channels.
 */
public final class DartSide {
    public final DartMessenger engine = new DartMessenger();

    public DartSide attach(FlutterPlugin plugin) {
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), engine));
        return this;
    }

    /** Calls method on channel and waits up to 10 s for the answer. */
    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        new MethodChannel(engine.getDartSide(), channel).invokeMethod(method, arguments, reply);
        await(() -> reply.done, 10000);
        if (!reply.done) {
            throw new AssertionError("no answer to " + method);
        }
        return reply;
    }

    /** Listens on an event channel: each event's value (or a Reply holding an error) is added to the list. */
    public List<Object> listen(String channel) {
        List<Object> events = Collections.synchronizedList(new ArrayList<>());
        engine.getDartSide().setMessageHandler(channel, (message, reply) -> {
            List<?> envelope = (List<?>) message;
            if (envelope.size() == 1) {
                events.add(envelope.get(0));
            } else {
                Reply error = new Reply();
                error.error((String) envelope.get(0), (String) envelope.get(1), envelope.get(2));
                events.add(error);
            }
        });
        Reply listening = call(channel, "listen", null);
        if (listening.errorCode != null) {
            throw new AssertionError("listen failed: " + listening);
        }
        return events;
    }

    /** Runs the main looper until condition holds or timeoutMs has passed. */
    public static void await(BooleanSupplier condition, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean() || System.currentTimeMillis() > deadline) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** One answer: a value, an error, or "not implemented". */
    public static final class Reply implements MethodChannel.Result {
        public volatile boolean done;
        public Object value;
        public String errorCode;
        public String errorMessage;
        public boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void error(String code, String message, Object details) {
            errorCode = code;
            errorMessage = message;
            done = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            done = true;
        }

        @Override
        public String toString() {
            if (notImplemented) {
                return "not implemented";
            }
            if (errorCode != null) {
                return "error " + errorCode + ": " + errorMessage;
            }
            return render(value);
        }

        /** Channel values as text, byte arrays as their size. */
        static String render(Object value) {
            if (value instanceof byte[]) {
                return "<" + ((byte[]) value).length + " bytes>";
            }
            if (value instanceof java.util.Map) {
                StringBuilder b = new StringBuilder("{");
                for (java.util.Map.Entry<?, ?> e : ((java.util.Map<?, ?>) value).entrySet()) {
                    b.append(b.length() > 1 ? ", " : "").append(e.getKey()).append('=').append(render(e.getValue()));
                }
                return b.append('}').toString();
            }
            if (value instanceof List) {
                StringBuilder b = new StringBuilder("[");
                for (Object item : (List<?>) value) {
                    b.append(b.length() > 1 ? ", " : "").append(render(item));
                }
                return b.append(']').toString();
            }
            return String.valueOf(value);
        }
    }
}
