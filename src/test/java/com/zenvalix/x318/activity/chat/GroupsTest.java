/*
 * Checks the groups list reached from the friend list. Groups another user created with this user
 * as a member must appear after sign-in, under a header that shows their count. Tapping a group
 * row must start its group chat.
 */
package com.zenvalix.x318.activity.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.hyphenate.chat.EMGroup;
import com.zenvalix.x318.R;
import com.zenvalix.x318.Screens;
import com.zenvalix.x318.dao.User;

import org.junit.Test;

import java.util.Arrays;

public class GroupsTest extends ChatTest {

    @Test
    public void joinedGroupsAreFetchedFromTheServerAndARowOpensItsGroupChat() throws Exception {
        User a = signIn("13900000001");
        signIn("13900000002");
        createGroup("周末骑行", a.getRemark());
        EMGroup second = createGroup("夜骑", a.getRemark());
        signIn("13900000001");

        Activity groups = openGroups();
        assertTrue(Screens.await(() -> Screens.texts(groups).containsAll(Arrays.asList("私人群组 (2)", "周末骑行", "夜骑"))));

        // Row 0 is the header, so row 2 is the second group created; the chat intent must carry
        // that group's id and the expected chat type.
        tapRow((ListView) groups.findViewById(R.id.list), 2);
        Intent chat = org.robolectric.Shadows.shadowOf(groups).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(second.getGroupId(), chat.getStringExtra("userId"));
        assertEquals(2, chat.getIntExtra("chatType", 0));
    }
}
