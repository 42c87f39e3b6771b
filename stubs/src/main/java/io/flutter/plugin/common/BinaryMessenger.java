// Stand-in for the Flutter embedding's io.flutter.plugin.common.BinaryMessenger. Channels are delivered
// in-process: a message is a plain Java object, not an encoded ByteBuffer. A method call travels as a
// MethodCall; a reply or a stream event travels as an envelope shaped like the JSON method codec's:
// a one-element List [result] for success, a three-element List [code, message, details] for an error,
// and null for "not implemented" (as a reply) or end of stream (as an event).
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sends a message to the handler registered for the channel on the other side; callback may be null. */
    void send(String channel, Object message, BinaryReply callback);

    /** Registers the handler for messages sent to the channel from the other side; null removes it. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }
}
