/*
 * Exercises the choose-friends screen in three uses, selected by the "key_group_from" extra:
 * creating a private group from the groups list, inviting into an existing group, and picking one
 * friend for SOS. Each test first makes friends through ChatTest's befriend, which leaves the
 * first phone signed in. It then taps rows in the contact list and confirms. Results are read from
 * Robolectric's shadow: the result code, the latest toast and, for SOS, the JSON list in the
 * result intent. Confirming with nothing chosen is expected to leave the screen open.
 */
package com.zenvalix.x318.activity.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.google.gson.Gson;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.easeui.domain.EaseUser;
import com.zenvalix.x318.R;
import com.zenvalix.x318.Screens;
import com.zenvalix.x318.dao.User;
import com.zenvalix.x318.utils.UserSession;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

public class ChooseFriendsTest extends ChatTest {

    @Test
    public void chosenFriendsFormANewPrivateGroup() throws Exception {
        // The first phone is the user and the other two become its friends; the user is signed in
        // afterwards.
        List<User> friends = befriend("13900000001", "13900000002", "13900000003");
        Activity groups = openGroups();
        groups.findViewById(R.id.img_right).performClick();
        // The groups list's right button starts the chooser for a result; startForResult launches
        // that recorded intent so the test can drive it.
        Activity choose = startForResult(groups);
        // Rows are expected in the order the friends were made.
        assertEquals(Arrays.asList(friends.get(0).getName(), friends.get(1).getName()), rows(contacts(choose)));
        tapRow(contacts(choose), 0);
        tapRow(contacts(choose), 1);
        confirm(choose);

        // Hands the chooser's result back to the groups list, whose toast and refreshed rows are
        // checked below.
        returnResult(groups, choose);
        assertEquals(ChooseFriendsActivity.RESULT_SUCCESS, shadowOf(choose).getResultCode());
        assertEquals("创建成功", ShadowToast.getTextOfLatestToast());
        // The expected group name joins both friends' names and the owner's name with "、", owner
        // last.
        String name = friends.get(0).getName() + "、" + friends.get(1).getName() + "、"
                + UserSession.getInstance().getUser().getName();
        assertTrue(Screens.await(() -> Screens.texts(groups).contains(name)));
        EMGroup group = EMClient.getInstance().groupManager().getAllGroups().get(0);
        // The expected members are the friends' remarks lowercased, in the order they were chosen.
        assertEquals(Arrays.asList(friends.get(0).getRemark().toLowerCase(), friends.get(1).getRemark().toLowerCase()),
                EMClient.getInstance().groupManager().fetchGroupMembers(group.getGroupId(), "", 20).getData());
    }

    @Test
    public void failedInviteIsReportedAsFailureAndAnEmptyChoiceStays() throws Exception {
        befriend("13900000001", "13900000002");
        EMGroup group = createGroup("Ride");
        // Destroying the group before the chooser opens makes the later invite fail, which is the
        // case under test.
        EMClient.getInstance().groupManager().destroyGroup(group.getGroupId());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseFriendsActivity.class)
                .putExtra("key_group_from", 16).putExtra("key_groupId", group.getGroupId());
        Activity choose = Screens.start(intent);

        // With nothing chosen, confirming must neither finish the screen nor leave a progress
        // dialog showing.
        confirm(choose);
        assertFalse(choose.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        tapRow(contacts(choose), 0);
        confirm(choose);
        // The invite fails off the main thread, so finishing is awaited rather than checked at
        // once.
        assertTrue(Screens.await(choose::isFinishing));
        assertEquals(ChooseFriendsActivity.RESULT_FAILED, shadowOf(choose).getResultCode());
    }

    @Test
    public void failedCreationIsReportedAsFailureAndAnEmptyChoiceStays() throws Exception {
        befriend("13900000001", "13900000002");
        Activity choose = Screens.start(new Intent(RuntimeEnvironment.getApplication(), ChooseFriendsActivity.class)
                .putExtra("key_group_from", 17));
        confirm(choose);
        assertFalse(choose.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        tapRow(contacts(choose), 0);
        // Signing out of chat just before confirming is what makes the group creation fail.
        EMClient.getInstance().logout(true);
        confirm(choose);
        assertTrue(Screens.await(choose::isFinishing));
        // The result code is read only after Screens.settle, once the finishing has been awaited.
        Screens.settle();
        assertEquals(ChooseFriendsActivity.RESULT_FAILED, shadowOf(choose).getResultCode());
    }

    @Test
    public void sosTakesOneChosenFriend() throws Exception {
        List<User> friends = befriend("13900000001", "13900000002", "13900000003");
        Activity choose = Screens.start(new Intent(RuntimeEnvironment.getApplication(), ChooseFriendsActivity.class)
                .putExtra("key_group_from", 19));
        tapRow(contacts(choose), 0);
        // With two rows ticked, the SOS confirm is expected to refuse with a toast and stay open.
        tapRow(contacts(choose), 1);
        confirm(choose);
        assertEquals("一次只能添加一个好友", ShadowToast.getTextOfLatestToast());
        assertFalse(choose.isFinishing());

        // Tapping row 0 again unticks it and leaves only row 1 chosen, so the result must carry
        // the second friend.
        tapRow(contacts(choose), 0);
        confirm(choose);
        assertEquals(ChooseFriendsActivity.RESULT_SUCCESS, shadowOf(choose).getResultCode());
        // The chosen users arrive as a JSON array of EaseUser under "key_chooseUserList" and are
        // decoded here with Gson.
        EaseUser[] chosen = new Gson().fromJson(shadowOf(choose).getResultIntent().getStringExtra("key_chooseUserList"),
                EaseUser[].class);
        assertEquals(1, chosen.length);
        assertEquals(friends.get(1).getName(), chosen[0].getNickname());
    }
}
