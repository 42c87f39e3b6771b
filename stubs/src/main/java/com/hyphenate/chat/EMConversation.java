// Stand-in for the Hyphenate (Easemob) chat SDK (com.hyphenate.chat): a conversation, i.e. the
// messages of one user or group chat as EMChatManager keeps them in memory.
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {

    private final List<EMMessage> messages;

    EMConversation(List<EMMessage> messages) {
        this.messages = messages;
    }

    /** The messages, oldest first (a copy). */
    public List<EMMessage> getAllMessages() {
        return new ArrayList<EMMessage>(messages);
    }
}
