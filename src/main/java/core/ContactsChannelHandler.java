package core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.ExecutorService;

/**
 * Base of the contacts channel handlers. Each call runs on the executor, off the platform thread,
 * and its reply is posted back to the main looper as Flutter requires.
 */
public abstract class ContactsChannelHandler {
    public static final String ERROR_CODE = "ERROR";

    private final Context context;
    private final ExecutorService executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ContactsChannelHandler(final Context context, final ExecutorService executor) {
        this.context = context;
        this.executor = executor;
    }

    public final Context getContext() {
        return context;
    }

    /** Does the work of one call; it runs on the executor and replies through success or error. */
    public abstract void onMethodCall(MethodCall call, MethodChannel.Result result) throws Exception;

    /**
     * Entry point for the plugin's method call handler. Anything the handler throws is answered
     * with one error reply, so the Dart side is never left waiting.
     */
    public void handle(final MethodCall call, final MethodChannel.Result result) {
        executor.execute(() -> {
            try {
                onMethodCall(call, result);
            } catch (Throwable t) {
                error(result, t.getMessage() != null ? t.getMessage() : t.toString());
            }
        });
    }

    public void success(final MethodChannel.Result result, final Object value) {
        mainHandler.post(() -> result.success(value));
    }

    public void error(final MethodChannel.Result result, final String message) {
        mainHandler.post(() -> result.error(ERROR_CODE, message, null));
    }
}
