package com.zenvalix.x318.activity.chat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.hyphenate.EMConnectionListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMGroupManager;
import com.zenvalix.x318.BackendTest;
import com.zenvalix.x318.R;
import com.zenvalix.x318.Screens;
import com.zenvalix.x318.dao.User;
import com.zenvalix.x318.db.AccountResolver;
import com.zenvalix.x318.utils.UserSession;
import com.zenvalix.x318.widget.ChooseContactList;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/** Base of the chat tests: signs users in through the app (app and chat login) on a fresh chat server. */
public abstract class ChatTest extends BackendTest {

    /** The chat stand-in lives as long as the JVM while the backend restarts per test (and reuses ids). */
    @Before
    public void freshChatServer() throws Exception {
        EMClient client = EMClient.getInstance();
        client.logout(true);
        clear(client.contactManager(), "contacts", "requests");
        clear(client.groupManager(), "groups", "localGroupIds");
        clear(client.chatManager(), "conversations");
    }

    private static void clear(Object owner, String... fields) throws Exception {
        for (String name : fields) {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            Object value = field.get(owner);
            if (value instanceof Map) {
                ((Map<?, ?>) value).clear();
            } else {
                ((Collection<?>) value).clear();
            }
        }
    }

    /** Signs in with a phone (creating the account when new) and waits for the chat login. */
    protected User signIn(String phone) {
        UserSession.getInstance().logout();
        final boolean[] connected = {false};
        EMConnectionListener listener = new EMConnectionListener() {
            @Override
            public void onConnected() {
                connected[0] = true;
            }

            @Override
            public void onDisconnected(int error) {
            }
        };
        EMClient.getInstance().addConnectionListener(listener);
        User user = loginAs(phone);
        assertTrue(Screens.await(() -> connected[0]));
        EMClient.getInstance().removeConnectionListener(listener);
        return user;
    }

    /** Makes the friends (requests from the user, accepted by each) and signs the user in again; the friends. */
    protected List<User> befriend(String phone, String... friendPhones) throws Exception {
        List<User> friends = new ArrayList<>();
        for (String friendPhone : friendPhones) {
            friends.add(signIn(friendPhone));
        }
        User user = signIn(phone);
        for (User friend : friends) {
            EMClient.getInstance().contactManager().addContact(friend.getRemark(), "");
        }
        for (String friendPhone : friendPhones) {
            signIn(friendPhone);
            EMClient.getInstance().contactManager().acceptInvitation(user.getRemark());
        }
        signIn(phone);
        assertTrue(Screens.await(() -> AccountResolver.getContactList().size() == friendPhones.length));
        return friends;
    }

    /** Creates a private group owned by the signed-in user. */
    protected EMGroup createGroup(String name, String... memberAccounts) throws Exception {
        return EMClient.getInstance().groupManager().createGroup(name, "", memberAccounts, "",
                new EMGroupManager.EMGroupOptions());
    }

    /** The friend screen as "Me" opens it. */
    protected Activity openFriends() {
        return Screens.start(new Intent(RuntimeEnvironment.getApplication(), FriendActivity.class));
    }

    /** The private groups, opened from the friend list. */
    protected Activity openGroups() {
        Activity friends = openFriends();
        tapRow((ListView) friends.findViewById(R.id.chat_contact_list), 1);
        return Screens.next(friends);
    }

    /** The contact list of the choose-friends screen. */
    protected static ListView contacts(Activity choose) {
        return ((ChooseContactList) choose.findViewById(R.id.contact_list)).getListView();
    }

    protected static void confirm(Activity choose) {
        choose.findViewById(R.id.tv_confirm).performClick();
        Screens.await(() -> true);
    }

    /** Taps a row of a list. */
    protected static void tapRow(ListView list, int position) {
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        Screens.await(() -> true);
    }

    /** The texts the rows of a list show (its adapter's items as text). */
    protected static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            rows.add(String.valueOf(item));
        }
        return rows;
    }

    /** Starts the activity that {@code from} started for a result, and hands it its result when it has finished. */
    protected static Activity startForResult(Activity from) {
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        return next == null ? null : Screens.start(next.intent);
    }

    protected static void returnResult(Activity from, Activity finished) {
        assertTrue(Screens.await(finished::isFinishing));
        shadowOf(from).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        Screens.await(() -> true);
    }
}
