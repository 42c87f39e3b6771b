/*
 * Drives the private group screens: the groups list, the detail screen opened from a row's badge,
 * and the chooser used to invite. Tests cover an owner renaming, inviting and removing, the group
 * being destroyed when its last member goes, a member leaving, and who may delete a group from the
 * list. Each checks both the screens' text and the chat server's group state. One test holds the
 * group manager's monitor to stall a worker thread, checking that an older reload does not
 * overwrite the list while a newer one is pending. openDetail returns the list and the detail
 * screen together, so results can be handed back between them.
 */
package com.zenvalix.x318.activity.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.zenvalix.x318.R;
import com.zenvalix.x318.Screens;
import com.zenvalix.x318.dao.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

public class PrivateGroupsTest extends ChatTest {

    /** The group list with the group shown, and its detail screen opened by the group's badge. */
    private Activity[] openDetail(String groupName) {
        Activity groups = openGroups();
        assertTrue(Screens.await(() -> Screens.texts(groups).contains(groupName)));
        ListView list = groups.findViewById(R.id.list);
        ((ViewGroup) list.getChildAt(1)).getChildAt(0).performClick();
        return new Activity[]{groups, startForResult(groups)};
    }

    private static void longPress(ListView list, int position) {
        // The long-click listener is called directly with the row's view, passing the position as
        // both position and id.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
        Screens.await(() -> true);
    }

    private static List<String> members(EMGroup group) throws Exception {
        // Fetches one page of up to 20 members from the server, starting from an empty cursor.
        return EMClient.getInstance().groupManager().fetchGroupMembers(group.getGroupId(), "", 20).getData();
    }

    @Test
    public void ownerRenamesInvitesAndRemovesMembers() throws Exception {
        List<User> friends = befriend("13900000001", "13900000002", "13900000003");
        EMGroup group = createGroup("Ride", friends.get(0).getRemark());
        Activity[] screens = openDetail("Ride");
        Activity detail = screens[1];
        // Members load asynchronously, so the first member's name is awaited before anything is
        // clicked.
        assertTrue(Screens.await(() -> Screens.texts(detail).contains(friends.get(0).getName())));

        detail.findViewById(R.id.rl_change_groupname).performClick();
        // The first EditText of the rename dialog takes the new name. Confirming must update both
        // the list screen and the EMGroup object held by the test.
        Screens.views(Screens.dialog(), EditText.class).get(0).setText("Night ride");
        Screens.click(Screens.dialog(), "确定");
        assertTrue(Screens.await(() -> Screens.texts(screens[0]).contains("Night ride")));
        assertEquals("Night ride", group.getGroupName());

        detail.findViewById(R.id.img_right).performClick();
        Activity choose = startForResult(detail);
        // Only the friend not yet in the group is offered, since friend 0 is already a member.
        assertEquals(Collections.singletonList(friends.get(1).getName()), rows(contacts(choose)));
        tapRow(contacts(choose), 0);
        confirm(choose);
        returnResult(detail, choose);
        assertEquals("邀请成功", ShadowToast.getTextOfLatestToast());
        assertTrue(Screens.await(() -> Screens.texts(detail).contains(friends.get(1).getName())));

        // Member row 0 is friend 0; removing it must leave friend 1 as the only member on the
        // server.
        longPress((ListView) detail.findViewById(R.id.list_view), 0);
        Screens.click(Screens.dialog(), "移出该成员");
        assertTrue(Screens.await(() -> !Screens.texts(detail).contains(friends.get(0).getName())));
        assertEquals(Collections.singletonList(friends.get(1).getRemark().toLowerCase()), members(group));
    }

    @Test
    public void aReloadShowsItsOwnMembersWhileALaterOneWaitsForTheServer() throws Exception {
        List<User> friends = befriend("13900000001", "13900000002");
        createGroup("Ride", friends.get(0).getRemark());
        Activity detail = openDetail("Ride")[1];
        ListView list = detail.findViewById(R.id.list_view);
        assertTrue(Screens.await(() -> list.getCount() == 1));
        detail.findViewById(R.id.img_right).performClick();
        // The invite intent is recorded but never launched. Delivering result code 1 for it is
        // used to start a member reload without running the chooser.
        Intent invite = shadowOf(detail).getNextStartedActivityForResult().intent;
        Object server = EMClient.getInstance().groupManager();
        // While this block holds the group manager's monitor, any worker synchronizing on that
        // object blocks. The first reload is started and the main looper idled inside the block.
        synchronized (server) {
            shadowOf(detail).receiveResult(invite, 1, null);
            ShadowLooper.idleMainLooper();
        }
        // Polls until the main looper has work queued again, meaning the first reload has posted
        // its members but they are not yet applied.
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            Thread.sleep(10);
        }
        // The first reload's members are ready, not shown yet, when a second reload waits for the server.
        synchronized (server) {
            shadowOf(detail).receiveResult(invite, 1, null);
            // Waits until a thread whose name starts with "x318-worker" is BLOCKED, which means
            // the second reload is stuck on the monitor held here.
            while (Thread.getAllStackTraces().keySet().stream().noneMatch(t ->
                    t.getName().startsWith("x318-worker") && t.getState() == Thread.State.BLOCKED)) {
                Thread.sleep(10);
            }
            // With the second reload still pending, running the first reload's posted result must
            // leave the list at its single member.
            ShadowLooper.idleMainLooper();
            assertEquals(1, list.getCount());
        }
        SwipeRefreshLayout refresh = detail.findViewById(R.id.swipe_layout);
        // Once the monitor is released, the second reload completes; the refresh spinner must stop
        // with the count still at one.
        assertTrue(Screens.await(() -> !refresh.isRefreshing() && list.getCount() == 1));
    }

    @Test
    public void removingTheLastMemberDestroysTheGroup() throws Exception {
        List<User> friends = befriend("13900000001", "13900000002");
        createGroup("Ride", friends.get(0).getRemark());
        Activity[] screens = openDetail("Ride");
        assertTrue(Screens.await(() -> Screens.texts(screens[1]).contains(friends.get(0).getName())));

        // Removing the only member must finish the detail screen with the destroyed-group result.
        // The list is expected to apply it by showing a count of zero.
        longPress((ListView) screens[1].findViewById(R.id.list_view), 0);
        Screens.click(Screens.dialog(), "移出该成员");
        returnResult(screens[0], screens[1]);
        assertEquals(PrivateGroupDetailActivity.RESULT_GROUP_DESTROYED, shadowOf(screens[1]).getResultCode());
        assertTrue(Screens.await(() -> Screens.texts(screens[0]).contains("私人群组 (0)")));
        assertTrue(EMClient.getInstance().groupManager().getAllGroups().isEmpty());
    }

    @Test
    public void memberLeavesAndTheGroupLeavesTheList() throws Exception {
        User b = signIn("13900000002");
        signIn("13900000001");
        createGroup("Ride", b.getRemark());
        signIn("13900000002");
        Activity[] screens = openDetail("Ride");

        // A member who is not the owner can leave from the detail screen; the leave result must
        // drop the group from the list.
        Screens.click(screens[1].getWindow().getDecorView(), "退出该群");
        returnResult(screens[0], screens[1]);
        assertEquals(PrivateGroupDetailActivity.RESULT_GROUP_LEFT, shadowOf(screens[1]).getResultCode());
        assertTrue(Screens.await(() -> Screens.texts(screens[0]).contains("私人群组 (0)")));
        assertFalse(Screens.texts(screens[0]).contains("Ride"));
    }

    @Test
    public void onlyTheOwnerDeletesAGroupFromTheList() throws Exception {
        User b = signIn("13900000002");
        signIn("13900000001");
        createGroup("Ride", b.getRemark());
        signIn("13900000002");
        Activity groups = openGroups();
        assertTrue(Screens.await(() -> Screens.texts(groups).contains("Ride")));
        // For a member, long-pressing the group must open no dialog, so the delete choice is
        // offered only to the owner.
        longPress((ListView) groups.findViewById(R.id.list), 1);
        assertNull(ShadowDialog.getLatestDialog());

        signIn("13900000001");
        Activity own = openGroups();
        assertTrue(Screens.await(() -> Screens.texts(own).contains("Ride")));
        // A delete the chat server refuses (signed out of chat meanwhile) keeps the group.
        EMClient.getInstance().logout(true);
        longPress((ListView) own.findViewById(R.id.list), 1);
        Screens.click(Screens.dialog(), "解散该群");
        // The refused delete is awaited by its toast. Screens.settle then runs before the row is
        // checked again, so any late update would show.
        assertTrue(Screens.await(() -> "删除失败".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        Screens.settle();
        assertTrue(Screens.texts(own).contains("Ride"));

        // Signing in again restores the chat session, so the same delete on the already open list
        // now succeeds.
        signIn("13900000001");
        longPress((ListView) own.findViewById(R.id.list), 1);
        Screens.click(Screens.dialog(), "解散该群");
        assertTrue(Screens.await(() -> Screens.texts(own).contains("私人群组 (0)")));
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertFalse(Screens.texts(own).contains("Ride"));
        assertTrue(EMClient.getInstance().groupManager().getAllGroups().isEmpty());
    }
}
