// Stand-in for the Hyphenate (Easemob) chat SDK (com.hyphenate.chat): a chat message (the app
// sends voice and text messages). Sent messages are kept in memory by EMChatManager.
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class EMMessage {

    public enum ChatType {
        Chat,
        GroupChat
    }

    public enum Status {
        SUCCESS,
        FAIL,
        INPROGRESS,
        CREATE
    }

    private final String msgId = UUID.randomUUID().toString();
    private final String to;
    private final String localUrl;
    private final int voiceLength;
    /** Content of a text message; null for a voice message. */
    private final String text;
    private final Map<String, String> attributes = new HashMap<String, String>();
    private volatile ChatType chatType = ChatType.Chat;
    private volatile Status status = Status.CREATE;
    private volatile String from;
    private volatile long msgTime;
    private volatile EMCallBack messageStatusCallback;

    private EMMessage(String to, String localUrl, int voiceLength, String text) {
        this.to = to;
        this.localUrl = localUrl;
        this.voiceLength = voiceLength;
        this.text = text;
    }

    /**
     * A voice message to a user (or, after setChatType(GroupChat), to a group id). Returns null
     * when the file doesn't exist.
     *
     * @param timeLength length of the recording in seconds
     */
    public static EMMessage createVoiceSendMessage(String filePath, int timeLength, String username) {
        if (filePath == null || !new File(filePath).exists()) {
            return null;
        }
        return new EMMessage(username, filePath, timeLength, null);
    }

    /**
     * A text message to a user (or, after setChatType(GroupChat), to a group id).
     */
    public static EMMessage createTxtSendMessage(String content, String username) {
        return new EMMessage(username, null, 0, content == null ? "" : content);
    }

    /** The content: an EMTextMessageBody or an EMVoiceMessageBody. */
    public EMMessageBody getBody() {
        return text != null ? new EMTextMessageBody(text) : new EMVoiceMessageBody(voiceLength);
    }

    /** The sender's user name; null until the message was sent. */
    public String getFrom() {
        return from;
    }

    public void setAttribute(String attribute, String value) {
        synchronized (attributes) {
            attributes.put(attribute, value);
        }
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * Told about the outcome of sending. It may be set after sendMessage: the outcome is
     * reported when sending ends, on a background thread.
     */
    public void setMessageStatusCallback(EMCallBack callback) {
        this.messageStatusCallback = callback;
    }

    // ---- used by the chat manager ----

    String msgId() {
        return msgId;
    }

    String to() {
        return to;
    }

    /** The voice file; null for a text message. */
    String localUrl() {
        return localUrl;
    }

    ChatType chatType() {
        return chatType;
    }

    EMCallBack statusCallback() {
        return messageStatusCallback;
    }

    void markSent(String from, long time) {
        this.from = from;
        this.msgTime = time;
    }
}
