/*
 * Covers the friend list opened from "Me": a friend request accepted or refused on the requests
 * screen, and which contacts the list shows for the signed-in user. A request is made by signing
 * in as the sender, calling addContact, then signing in as the receiver, because ChatTest holds
 * one chat session at a time. In every list checked here, two fixed rows come before the friends.
 */
package com.zenvalix.x318.activity.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.hyphenate.chat.EMClient;
import com.zenvalix.x318.R;
import com.zenvalix.x318.Screens;
import com.zenvalix.x318.dao.User;
import com.zenvalix.x318.data.Backend;
import com.zenvalix.x318.db.AccountResolver;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class FriendsTest extends ChatTest {

    /** Opens "新的朋友" from the friend list of the signed-in user, who got a request from the user. */
    private Activity openRequests(User from) {
        Activity friends = openFriends();
        ListView list = friends.findViewById(R.id.chat_contact_list);
        // The first row carries a marker while a request is unread; the accept test later expects
        // the plain label once the request is handled.
        assertEquals("新的朋友 (有新请求)", rows(list).get(0));
        tapRow(list, 0);
        Activity requests = Screens.next(friends);
        // Before either button is pressed, the requests screen must show the sender's name, the
        // request's message and both buttons.
        assertTrue(Screens.texts(requests).containsAll(Arrays.asList(from.getName(), "骑行认识一下", "同意", "拒绝")));
        return requests;
    }

    @Test
    public void acceptedRequestMakesTheSenderAFriendAndClearsTheUnreadMark() throws Exception {
        User b = signIn("13900000002");
        User a = signIn("13900000001");
        // a is signed in at this point, so the request goes from a to b with the message the
        // requests screen is expected to show.
        EMClient.getInstance().contactManager().addContact(b.getRemark(), "骑行认识一下");
        signIn("13900000002");
        Activity requests = openRequests(a);

        Screens.click(requests.getWindow().getDecorView(), "同意");
        assertTrue(Screens.await(() -> Screens.texts(requests).contains("已同意")));
        // Friendship is awaited through AccountResolver before the list is reopened, so the
        // reopened list can reflect it.
        assertTrue(Screens.await(() -> AccountResolver.getInstance().isFriend(a.getRemark())));
        ListView list = openFriends().findViewById(R.id.chat_contact_list);
        // The reopened list must show the first row without its unread marker, and the sender as
        // the only friend.
        assertEquals(Arrays.asList("新的朋友", "私密群", a.getName()), rows(list));
    }

    @Test
    public void refusedRequestMakesNoFriend() throws Exception {
        User b = signIn("13900000002");
        User a = signIn("13900000001");
        EMClient.getInstance().contactManager().addContact(b.getRemark(), "骑行认识一下");
        signIn("13900000002");
        Activity requests = openRequests(a);

        Screens.click(requests.getWindow().getDecorView(), "拒绝");
        assertTrue(Screens.await(() -> Screens.texts(requests).contains("已拒绝")));
        // After a refusal, neither the chat server's contacts nor AccountResolver may show a
        // friendship.
        assertTrue(EMClient.getInstance().contactManager().getAllContactsFromServer().isEmpty());
        assertFalse(AccountResolver.getInstance().isFriend(a.getRemark()));
    }

    @Test
    public void friendListIsTheSignedInUsersChatContacts() throws Exception {
        List<User> friends = befriend("13900000001", "13900000002", "13900000003");
        ListView list = openFriends().findViewById(R.id.chat_contact_list);
        assertEquals(Arrays.asList("新的朋友", "私密群", friends.get(0).getName(), friends.get(1).getName()), rows(list));

        // A fresh phone with no friends must see only the two fixed rows, so the previous user's
        // contacts must not carry over.
        signIn("13900000004");
        assertTrue(Screens.await(() -> AccountResolver.getContactList().isEmpty()));
        assertEquals(Arrays.asList("新的朋友", "私密群"), rows((ListView) openFriends().findViewById(R.id.chat_contact_list)));
    }

    @Test
    public void friendNotCachedOnThisDeviceIsFetchedFromTheServer() throws Exception {
        User friend = befriend("13900000001", "13900000002").get(0);
        // Deleting the friend's local user row means signing in again must still bring the friend
        // back, with a name, from the server.
        Backend.db().getUserDao().deleteByKey(friend.getId());
        signIn("13900000001");
        assertTrue(Screens.await(() -> AccountResolver.getContactList().size() == 1));
        assertEquals(Arrays.asList("新的朋友", "私密群", friend.getName()),
                rows((ListView) openFriends().findViewById(R.id.chat_contact_list)));
    }
}
