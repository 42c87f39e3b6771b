// Stand-in for the Flutter embedding's DartMessenger (io.flutter.embedding.engine.dart): channels are
// delivered in-process. A DartMessenger is the platform end of a pair; getDartSide() is the other end,
// the one a Dart program would hold. A message sent on one end goes to the handler registered for that
// channel on the other end, on the sender's thread; a channel without a handler answers null.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.HashMap;
import java.util.Map;

public class DartMessenger implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
    private final DartMessenger peer;

    public DartMessenger() {
        this.peer = new DartMessenger(this);
    }

    private DartMessenger(DartMessenger peer) {
        this.peer = peer;
    }

    /** The other end of this messenger. */
    public DartMessenger getDartSide() {
        return peer;
    }

    @Override
    public void send(String channel, Object message, final BinaryReply callback) {
        BinaryMessageHandler handler;
        synchronized (peer.handlers) {
            handler = peer.handlers.get(channel);
        }
        if (handler == null) {
            if (callback != null) {
                callback.reply(null);
            }
            return;
        }
        handler.onMessage(message, new BinaryReply() {
            private boolean done;

            @Override
            public void reply(Object reply) {
                if (done) {
                    throw new IllegalStateException("Reply already submitted");
                }
                done = true;
                if (callback != null) {
                    callback.reply(reply);
                }
            }
        });
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        synchronized (handlers) {
            if (handler == null) {
                handlers.remove(channel);
            } else {
                handlers.put(channel, handler);
            }
        }
    }
}
