/*
 * Checks that keys on the bound BC30 box and the headset media button reach the app. Holding the
 * talk key or the media button records audio and sends a voice message to a chat group. The answer
 * key pressed during a ringing call is passed on as headset key events to a media session owned by
 * the telecom package. A @Before hook grants the record permission and feeds the shadow
 * AudioRecord silence at real-time pace, so a 1.5 s hold yields a recording of measurable length.
 * Both tests call linkedHome first, which opens the box's screen from its home card and waits
 * until the box is linked.
 */
package com.zenvalix.x318.activity.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.ISessionController;
import android.media.session.MediaSessionManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMGroupManager;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMVoiceMessageBody;
import com.hyphenate.exceptions.HyphenateException;
import com.zenvalix.x318.Screens;
import com.zenvalix.x318.activity.DeviceNewFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class KeysAndCallsTest extends DeviceTest {
    /**
     * Application used to grant permissions, send broadcasts and reach system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The microphone delivers silence in real time (8 kHz, 16 bit). */
    @Before
    public void microphone() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // 8 kHz at 16 bit is 16000 bytes per second, so a read of 3200 bytes sleeps
                    // 200 ms and a recording lasts as long as the wall time spent.
                    Thread.sleep(size * 1000L / 16000);
                } catch (InterruptedException e) {
                    // An interrupted read reports zero bytes instead of passing the interruption
                    // on as an exception.
                    return 0;
                }
                return size;
            }
        });
    }

    /** The home screen with the bound box linked (through its screen). */
    private Activity linkedHome() {
        Activity home = boundHome();
        card(home, "BC30").performClick();
        Screens.next(home);
        assertTrue(awaitTicking(box::isLinked));
        return home;
    }

    /** Holds the talk key for a second and a half. */
    private static void talk(Runnable press, Runnable release) {
        press.run();
        // The hold is timed on the wall clock, since the microphone source sleeps in real time.
        long end = System.currentTimeMillis() + 1500;
        awaitTicking(() -> System.currentTimeMillis() > end);
        release.run();
    }

    private void mediaButton(int action) {
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK)));
    }

    private static List<EMMessage> messages(EMGroup group) {
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(group.getGroupId());
        // A group that has no conversation yet counts as having zero messages.
        return conversation == null ? new ArrayList<EMMessage>() : conversation.getAllMessages();
    }

    @Test
    public void talkKeyAndMediaButtonSendVoiceToThePrivateGroup() {
        linkedHome();
        EMGroup[] team = new EMGroup[1];
        // Group creation is retried until it stops throwing HyphenateException, which it does
        // while the client is not yet signed in.
        assertTrue(Screens.await(() -> {
            try {
                team[0] = EMClient.getInstance().groupManager().createGroup("车队", "", new String[0], "", new EMGroupManager.EMGroupOptions());
                return true;
            } catch (HyphenateException notSignedInYet) {
                return false;
            }
        }));
        // The box's press and release key messages are sent 1.5 s apart, and exactly one voice
        // message is expected in the group.
        talk(() -> box.sendKey(2, 1), () -> box.sendKey(4, 1));
        assertTrue(awaitTicking(() -> messages(team[0]).size() == 1));
        // A length of at least one second shows the recording covered the hold.
        assertTrue(((EMVoiceMessageBody) messages(team[0]).get(0).getBody()).getLength() >= 1);

        // The headset-hook broadcast, down and then up, must add a second message to the same
        // group.
        talk(() -> mediaButton(KeyEvent.ACTION_DOWN), () -> mediaButton(KeyEvent.ACTION_UP));
        assertTrue(awaitTicking(() -> messages(team[0]).size() == 2));
    }

    @Test
    public void answerKeyAnswersARingingCallThroughTheTelecomSession() throws ReflectiveOperationException {
        // The phone's call service: an active media session whose controller passes the headset
        // key on to telecom (recorded here).
        List<KeyEvent> telecomKeys = new ArrayList<>();
        // A session controller with the telecom package name and a proxied session binder, so
        // media-button events the app dispatches land in telecomKeys.
        MediaController controller = new MediaSession(app, "telecom").getController();
        shadowOf(controller).setPackageName("com.android.server.telecom");
        Field binder = MediaController.class.getDeclaredField("mSessionBinder");
        binder.setAccessible(true);
        binder.set(controller, Proxy.newProxyInstance(ISessionController.class.getClassLoader(),
                new Class<?>[]{ISessionController.class}, (proxy, method, args) -> {
                    // The second argument of sendMediaButton is taken as the KeyEvent.
                    if (method.getName().equals("sendMediaButton")) {
                        telecomKeys.add((KeyEvent) args[1]);
                    }
                    // Boolean methods answer TRUE so callers see each send succeed; all others
                    // return null, which suits void methods.
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                }));
        // Registering the controller makes it one of the sessions the app can find through
        // MediaSessionManager.
        shadowOf((MediaSessionManager) app.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(controller);

        linkedHome();
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        // The answer key is sent only after the app has noted the incoming call from the ringing
        // broadcast.
        assertTrue(awaitTicking(() -> DeviceNewFragment.incomingCall));
        box.sendKey(1, 1);
        // One key press from the box must reach the session as two events, and the first must
        // carry the headset-hook code.
        assertTrue(awaitTicking(() -> telecomKeys.size() == 2));
        assertEquals(KeyEvent.KEYCODE_HEADSETHOOK, telecomKeys.get(0).getKeyCode());
    }
}
