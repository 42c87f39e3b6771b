// Stand-in for the Flutter embedding's io.flutter.plugin.common.EventChannel: the platform side of an
// event stream. The listening side sends MethodCall("listen"/"cancel", arguments) on the channel name;
// events go back over the messenger as envelopes (see BinaryMessenger), delivered in-process.
package io.flutter.plugin.common;

import java.util.concurrent.atomic.AtomicReference;

public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    /**
     * Flutter's EventChannel also takes a codec, by default the standard method codec, and encodes
     * every call and event as bytes; this stub takes no codec.
     */
    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : new IncomingStreamRequestHandler(handler));
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    /**
     * Unlike Flutter's EventSink, this one has no endOfStream(), so the platform side cannot end a
     * stream through the sink.
     */
    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);
    }

    private final class IncomingStreamRequestHandler implements BinaryMessenger.BinaryMessageHandler {
        private final StreamHandler handler;
        private final AtomicReference<EventSink> activeSink = new AtomicReference<>(null);

        IncomingStreamRequestHandler(StreamHandler handler) {
            this.handler = handler;
        }

        @Override
        public void onMessage(Object message, BinaryMessenger.BinaryReply reply) {
            if (!(message instanceof MethodCall)) {
                reply.reply(null);
                return;
            }
            MethodCall call = (MethodCall) message;
            if (call.method.equals("listen")) {
                onListen(call.arguments, reply);
            } else if (call.method.equals("cancel")) {
                onCancel(call.arguments, reply);
            } else {
                reply.reply(null);
            }
        }

        private void onListen(Object arguments, BinaryMessenger.BinaryReply reply) {
            EventSink eventSink = new EventSinkImplementation();
            EventSink oldSink = activeSink.getAndSet(eventSink);
            if (oldSink != null) {
                // A new listen replaces the running stream.
                try {
                    handler.onCancel(null);
                } catch (RuntimeException e) {
                    android.util.Log.e("EventChannel#" + name, "Failed to close existing event stream", e);
                }
            }
            try {
                handler.onListen(arguments, eventSink);
                reply.reply(MethodChannel.successEnvelope(null));
            } catch (RuntimeException e) {
                activeSink.set(null);
                reply.reply(MethodChannel.errorEnvelope("error", e.getMessage(), null));
            }
        }

        private void onCancel(Object arguments, BinaryMessenger.BinaryReply reply) {
            EventSink oldSink = activeSink.getAndSet(null);
            if (oldSink == null) {
                reply.reply(MethodChannel.errorEnvelope("error", "No active stream to cancel", null));
                return;
            }
            try {
                handler.onCancel(arguments);
                reply.reply(MethodChannel.successEnvelope(null));
            } catch (RuntimeException e) {
                reply.reply(MethodChannel.errorEnvelope("error", e.getMessage(), null));
            }
        }

        private final class EventSinkImplementation implements EventSink {
            @Override
            public void success(Object event) {
                // Flutter's sink also drops events after endOfStream(); here a sink is silenced
                // only when it is replaced or cancelled.
                if (activeSink.get() != this) {
                    return;
                }
                messenger.send(name, MethodChannel.successEnvelope(event), null);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                if (activeSink.get() != this) {
                    return;
                }
                messenger.send(name, MethodChannel.errorEnvelope(errorCode, errorMessage, errorDetails), null);
            }
        }
    }
}
