/*
 * Shows the current user's stored friend invitations in a list and marks them as seen when the
 * screen opens.
 */
package com.zenvalix.x318.activity.chat;

import android.os.Bundle;
import android.widget.ListView;

import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.BaseActivity;
import com.zenvalix.x318.dao.InviteMessage;
import com.zenvalix.x318.db.InviteMessageDao;
import com.zenvalix.x318.utils.UserSession;
import com.zenvalix.x318.widget.FriendRequestAdapter;

import java.util.List;

/**
 * 新好友页面
 */
public class NewFriendsMsgActivity extends BaseActivity {
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.em_activity_new_friends_msg);

        listView = (ListView) findViewById(R.id.list);
        // Messages are loaded once for the logged-in user id; the list is not refreshed while the
        // screen stays open.
        List<InviteMessage> msgs = InviteMessageDao.getInstance().getMessages(UserSession.getInstance().getUserId());
        FriendRequestAdapter adapter = new FriendRequestAdapter(this, 1, msgs);
        listView.setAdapter(adapter);
        // mark the invitations as seen
        UserSession.getInstance().setHasUnreadInvite(false);
    }
}
