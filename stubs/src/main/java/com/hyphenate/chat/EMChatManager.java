// Stand-in for the Hyphenate (Easemob) chat SDK (com.hyphenate.chat): message sending. Each sent
// message is kept in memory in its conversation (keyed by the receiving user or group id).
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMError;
import com.hyphenate.exceptions.HyphenateException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EMChatManager {

    private final EMClient client;
    /** Sent messages per conversation. */
    private final Map<String, List<EMMessage>> conversations = new HashMap<String, List<EMMessage>>();

    EMChatManager(EMClient client) {
        this.client = client;
    }

    /**
     * Sends asynchronously. The message's status becomes INPROGRESS, then SUCCESS or FAIL, and
     * its status callback is told on a background thread. Sending the same message again (after
     * setStatus(CREATE)) doesn't store it twice.
     */
    public void sendMessage(final EMMessage message) {
        if (message == null) {
            return;
        }
        message.setStatus(EMMessage.Status.INPROGRESS);
        client.runAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    deliver(message);
                } catch (HyphenateException e) {
                    message.setStatus(EMMessage.Status.FAIL);
                    EMCallBack callback = message.statusCallback();
                    if (callback != null) {
                        callback.onError(e.getErrorCode(), e.getMessage());
                    }
                    return;
                }
                message.setStatus(EMMessage.Status.SUCCESS);
                EMCallBack callback = message.statusCallback();
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    /**
     * The messages sent so far to this user (any case) or group id, oldest first; null when
     * nothing was sent there.
     */
    public EMConversation getConversation(String id) {
        if (id == null) {
            return null;
        }
        synchronized (conversations) {
            List<EMMessage> conversation = conversations.get(EMClient.normalize(id));
            return conversation == null ? null
                    : new EMConversation(new ArrayList<EMMessage>(conversation));
        }
    }

    private void deliver(EMMessage message) throws HyphenateException {
        String user = client.requireUser();
        String to = message.to();
        if (to == null || to.trim().isEmpty()) {
            throw new HyphenateException(EMError.MESSAGE_INVALID, "message has no receiver");
        }
        if (message.localUrl() != null && !new File(message.localUrl()).exists()) {
            throw new HyphenateException(EMError.FILE_NOT_FOUND,
                    "file not found: " + message.localUrl());
        }
        String conversationId;
        if (message.chatType() == EMMessage.ChatType.GroupChat) {
            conversationId = client.groupManager().joinedGroup(to, user).getGroupId();
        } else {
            conversationId = EMClient.normalize(to);
        }
        synchronized (conversations) {
            List<EMMessage> conversation = conversations.get(conversationId);
            if (conversation == null) {
                conversation = new ArrayList<EMMessage>();
                conversations.put(conversationId, conversation);
            }
            boolean stored = false;
            for (EMMessage m : conversation) {
                if (m.msgId().equals(message.msgId())) {
                    stored = true;
                    break;
                }
            }
            message.markSent(user, System.currentTimeMillis());
            if (!stored) {
                conversation.add(message);
            }
        }
    }
}
