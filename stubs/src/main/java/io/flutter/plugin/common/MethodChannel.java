// Stand-in for the Flutter embedding's io.flutter.plugin.common.MethodChannel: a named channel on a
// BinaryMessenger. Calls and replies are plain objects (see BinaryMessenger) delivered in-process.
package io.flutter.plugin.common;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    /** Sends the call to the handler registered for this channel on the other side of the messenger. */
    public void invokeMethod(String method, Object arguments, final Result callback) {
        // Unlike Flutter's MethodChannel, which encodes the call with a MethodCodec
        // (StandardMethodCodec by default) into a ByteBuffer, this stub passes the MethodCall
        // object itself to the messenger.
        messenger.send(name, new MethodCall(method, arguments),
                callback == null ? null : new BinaryMessenger.BinaryReply() {
                    @Override
                    public void reply(Object reply) {
                        if (reply == null) {
                            callback.notImplemented();
                            return;
                        }
                        List<?> envelope = (List<?>) reply;
                        if (envelope.size() == 1) {
                            callback.success(envelope.get(0));
                        } else {
                            callback.error((String) envelope.get(0), (String) envelope.get(1), envelope.get(2));
                        }
                    }
                });
    }

    public void setMethodCallHandler(final MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : new BinaryMessenger.BinaryMessageHandler() {
            @Override
            public void onMessage(Object message, final BinaryMessenger.BinaryReply reply) {
                if (!(message instanceof MethodCall)) {
                    reply.reply(errorEnvelope("error", "Message is not a method call: " + message, null));
                    return;
                }
                try {
                    handler.onMethodCall((MethodCall) message, new Result() {
                        @Override
                        public void success(Object result) {
                            reply.reply(successEnvelope(result));
                        }

                        @Override
                        public void error(String errorCode, String errorMessage, Object errorDetails) {
                            reply.reply(errorEnvelope(errorCode, errorMessage, errorDetails));
                        }

                        @Override
                        public void notImplemented() {
                            reply.reply(null);
                        }
                    });
                } catch (RuntimeException e) {
                    StringWriter trace = new StringWriter();
                    e.printStackTrace(new PrintWriter(trace));
                    reply.reply(errorEnvelope("error", e.getMessage(), trace.toString()));
                }
            }
        });
    }

    /**
     * Envelopes stay plain Java lists in this stub, and nothing decodes them; Flutter's codec
     * writes success and error envelopes as encoded bytes.
     */
    static List<Object> successEnvelope(Object result) {
        return Collections.singletonList(result);
    }

    static List<Object> errorEnvelope(String code, String message, Object details) {
        return Arrays.asList(code, message, details);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
