/*
 * Tests how pushed messages are handled. Each test logs in and takes the user's update time as the
 * alias. It then sends custom messages or a notification to that alias with `PushDelivery` and
 * checks the effects. The test instance registers with the default EventBus before each test and
 * unregisters after. Its two handlers record the group-list and location-share events in order.
 * The first test checks the notice record, the notify flag and the events. The second checks that
 * unknown aliases, untyped messages, tapped plain notifications and pushes after logout change
 * nothing.
 */
package com.zenvalix.x318.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.zenvalix.x318.BackendTest;
import com.zenvalix.x318.Screens;
import com.zenvalix.x318.api.AccountApi;
import com.zenvalix.x318.service.MessageService;
import com.zenvalix.x318.utils.AppEvents;
import com.zenvalix.x318.utils.Constants;
import com.zenvalix.x318.utils.UserSession;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.PushDelivery;

/** Push messages reach MyReceiver through the JPush stand-in for the alias set at login. */
public class MyReceiverTest extends BackendTest {
    /**
     * Events in the order they were posted, from both handlers.
     */
    private final List<Object> events = new ArrayList<>();
    private Application app;

    @Subscribe
    public void on(AppEvents.RefreshGroupListEvent event) {
        events.add(event);
    }

    @Subscribe
    public void on(AppEvents.LocationShareEvent event) {
        events.add(event);
    }

    @Before
    public void subscribe() {
        app = RuntimeEnvironment.getApplication();
        // The default EventBus is shared across the process. Registering only for the test's span
        // keeps events raised by other tests out of `events`.
        EventBus.getDefault().register(this);
    }

    @After
    public void unsubscribe() {
        EventBus.getDefault().unregister(this);
    }

    /** Pushes a custom message of this type to the alias; false when the device does not take it. */
    private boolean push(String alias, Constants.MessageType type, String data) {
        // The body is `{"type":<ordinal>}`, with `,"data":<data>` added when data is given. For
        // example, ordinal 3 with data `{"a":1}` gives `{"type":3,"data":{"a":1}}`. Reordering the
        // enum changes what is sent.
        boolean delivered = PushDelivery.sendMessage(app, alias,
                "{\"type\":" + type.ordinal() + (data == null ? "" : ",\"data\":" + data) + "}");
        // An always-true `await` serves as a pause, so handling of the message can run before the
        // caller checks its effects.
        Screens.await(() -> true);
        return delivered;
    }

    @Test
    public void eachMessageTypeRaisesItsNoticeOrEvent() {
        // The alias is the user's update time as a decimal string, the alias the class comment
        // says is set at login.
        String alias = Long.toString(loginAs("13900000001").getUpdateTime());
        long me = UserSession.getInstance().getServerId();
        long noticeId = server.users.notice(me, 2, "赞了你的动态").get("serverId").getAsLong();

        // Wrapped in `await` because delivery can fail until the alias is registered; `push` is
        // retried until it returns true.
        assertTrue(Screens.await(() -> push(alias, Constants.MessageType.消息通知, null)));
        assertTrue(Screens.await(() -> UserSession.getInstance().hasNotify()));
        assertNotNull(MessageService.findNotifyRecord(noticeId));

        // A cancel-praise message naming the notice's server id removes that stored notice record.
        push(alias, Constants.MessageType.取消赞, "{\"notifyServerId\":" + noticeId + "}");
        assertNull(MessageService.findNotifyRecord(noticeId));

        push(alias, Constants.MessageType.对讲频道, null);
        push(alias, Constants.MessageType.刷新组队列表, null);
        push(alias, Constants.MessageType.刷新位置共享, null);
        // Three pushes give two recorded events: the talk-channel message raises neither
        // subscribed event, and the other two arrive in sending order.
        assertEquals(2, events.size());
        assertTrue(events.get(0) instanceof AppEvents.RefreshGroupListEvent);
        assertEquals(Constants.JoinType.加入, ((AppEvents.LocationShareEvent) events.get(1)).joinType);
    }

    @Test
    public void otherAliasesUntypedMessagesAndPlainNotificationsChangeNothing() throws Exception {
        String alias = Long.toString(loginAs("13900000001").getUpdateTime());
        assertTrue(Screens.await(() -> push(alias, Constants.MessageType.对讲频道, null)));

        // An alias no device holds is not delivered, so `push` returns false.
        assertFalse(push("10999", Constants.MessageType.刷新组队列表, null));
        assertTrue(PushDelivery.sendMessage(app, alias, "{\"data\":1}"));
        assertTrue(PushDelivery.sendNotification(app, alias, "318", "骑行活动", "{\"k\":\"v\"}") > 0);
        Screens.await(() -> true);
        shadowOf(app.getSystemService(android.app.NotificationManager.class)).getAllNotifications().get(0)
                .contentIntent.send(app, 0, null, null, null);
        Screens.await(() -> true);
        assertTrue(events.isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
        // a connection change without extras is only logged
        app.sendBroadcast(new Intent(JPushInterface.ACTION_CONNECTION_CHANGE).addCategory(app.getPackageName())
                .setPackage(app.getPackageName()));
        Screens.await(() -> true);

        // After logout the alias stops receiving. Polling lasts until a push fails, and the
        // following push must fail as well.
        AccountApi.logout();
        assertTrue(Screens.await(() -> !push(alias, Constants.MessageType.对讲频道, null)));
        assertFalse(push(alias, Constants.MessageType.刷新组队列表, null));
        assertTrue(events.isEmpty());
    }
}
