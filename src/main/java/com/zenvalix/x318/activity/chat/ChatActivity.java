/*
 * Shows one chat SDK conversation as plain text rows and sends typed text into it. onCreate reads
 * the extras, binds an ArrayAdapter to the rows list and subscribes to the event bus. loadMessages
 * rebuilds the rows from the SDK's conversation each time a ChatRefreshEvent arrives, including
 * the one posted after a send succeeds. Each row is the sender's display name, a colon, then the
 * text or a voice marker.
 */
package com.zenvalix.x318.activity.chat;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMMessageBody;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.EMVoiceMessageBody;
import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.BaseActivity;
import com.zenvalix.x318.dao.User;
import com.zenvalix.x318.utils.AppEvents;
import com.zenvalix.x318.utils.StringUtils;
import com.zenvalix.x318.utils.ToastUtils;
import com.zenvalix.x318.utils.UserManager;
import com.zenvalix.x318.utils.UserSession;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Chat with one user or one group: the conversation's messages and an input that sends text.
 * Extras: "userId" (the user's chat account or the group id) and "chatType" (2 = group chat,
 * anything else = chat with a user).
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The value of the "chatType" extra that marks a group chat; onCreate reads 1 when the extra
     * is missing, so a missing extra means a chat with one user.
     */
    private static final int CHAT_TYPE_GROUP = 2;

    private String toChatId;
    private boolean groupChat;
    private TextView titleView;
    private EditText inputEdit;
    private ListView messageList;
    /**
     * The adapter shows this list itself, so loadMessages changes it in place and then notifies
     * the adapter rather than replacing it.
     */
    private final List<String> rows = new ArrayList<String>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_activity_chat);
        toChatId = getIntent().getStringExtra("userId");
        groupChat = getIntent().getIntExtra("chatType", 1) == CHAT_TYPE_GROUP;
        titleView = (TextView) findViewById(R.id.chat_title);
        inputEdit = (EditText) findViewById(R.id.chat_input);
        messageList = (ListView) findViewById(R.id.chat_message_list);
        findViewById(R.id.chat_send).setOnClickListener(this);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows);
        messageList.setAdapter(adapter);
        // The adapter and the send listener are set up before this check, but a missing id ends
        // the screen before the event bus registration, which is why onDestroy checks isRegistered
        // before it unregisters.
        if (toChatId == null) {
            finish();
            return;
        }
        titleView.setText(chatTitle());
        loadMessages();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /** Sent messages (from here or from the intercom) change the conversation. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventChatRefresh(AppEvents.ChatRefreshEvent event) {
        loadMessages();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.chat_send) {
            // Input of only whitespace trims to empty, so it is neither sent nor cleared.
            String text = inputEdit.getText().toString().trim();
            if (text.length() > 0) {
                sendText(text);
                inputEdit.setText("");
            }
        }
    }

    private void sendText(String text) {
        EMMessage message = EMMessage.createTxtSendMessage(text, toChatId);
        // Text messages are created as chats with a single user, so the type has to be changed
        // before sending to a group id.
        if (groupChat) {
            message.setChatType(EMMessage.ChatType.GroupChat);
        }
        // The outcome arrives on a background thread; the event is delivered on the main thread.
        message.setMessageStatusCallback(new EMCallBack() {
            @Override
            public void onSuccess() {
                EventBus.getDefault().post(new AppEvents.ChatRefreshEvent());
            }

            @Override
            public void onError(int code, String error) {
                ToastUtils.show(getString(R.string.send_msg_error));
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
        EMClient.getInstance().chatManager().sendMessage(message);
    }

    private void loadMessages() {
        // Rebuilt from scratch, so the rows follow the conversation as the SDK holds it now.
        rows.clear();
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(toChatId);
        if (conversation != null) {
            for (EMMessage message : conversation.getAllMessages()) {
                rows.add(senderName(message.getFrom()) + ": " + content(message.getBody()));
            }
        }
        adapter.notifyDataSetChanged();
        // Scrolls to the last row, the newest message; with no rows there is nothing to select.
        if (!rows.isEmpty()) {
            messageList.setSelection(rows.size() - 1);
        }
    }

    private String chatTitle() {
        if (groupChat) {
            // Searches the groups the SDK already holds; an id not found among them is shown as it
            // is.
            for (EMGroup group : EMClient.getInstance().groupManager().getAllGroups()) {
                if (group.getGroupId().equals(toChatId)) {
                    return group.getGroupName();
                }
            }
            return toChatId;
        }
        return senderName(toChatId);
    }

    /** "我" for the signed-in user, else the local user's name, else the chat account. */
    private String senderName(String account) {
        if (account == null) {
            return "";
        }
        User me = UserSession.getInstance().getUser();
        // The signed-in user's chat account is matched against the User's remark field, ignoring
        // case.
        if (me != null && account.equalsIgnoreCase(me.getRemark())) {
            return "我";
        }
        User user = UserManager.getLocalUser(account);
        if (user != null && !StringUtils.isEmpty(user.getName())) {
            return user.getName();
        }
        return account;
    }

    private static String content(EMMessageBody body) {
        if (body instanceof EMTextMessageBody) {
            return ((EMTextMessageBody) body).getMessage();
        }
        if (body instanceof EMVoiceMessageBody) {
            // Voice rows show the body's length followed by a double quote mark, e.g. a length of
            // 5 gives [语音] 5". Any other body type gives empty content, so the row shows only the
            // name and the colon.
            return "[语音] " + ((EMVoiceMessageBody) body).getLength() + "\"";
        }
        return "";
    }
}
