/*
 * Checks what the signed-in main screen does on its own: which fragment each bottom tab leaves
 * visible, that an upgrade dialog appears when storage permissions are granted before launch, and
 * that a connected A2DP headset's signal gets read. Each test signs in its own user through the
 * inherited signIn and reaches the screen through FeedTest.mainScreen. It then lets queued or
 * delayed work run, either through Screens.await or by idling the Robolectric main looper, before
 * it asserts. The shown helper is the probe used for fragment visibility.
 */
package com.zenvalix.x318.activity.tweet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.zenvalix.x318.R;
import com.zenvalix.x318.Screens;
import com.zenvalix.x318.activity.DeviceNewFragment;
import com.zenvalix.x318.activity.chat.LiveChatFragment;
import com.zenvalix.x318.activity.roadbook.RoadBookFragment;
import com.zenvalix.x318.widget.UpgradeDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import device.Peripheral;

public class MainTabsTest extends FeedTest {

    /** The classes of the fragments shown (added and not hidden) in the main screen's container. */
    static List<Class<?>> shown(FragmentActivity main) {
        // A fragment counts only if it is both added and not hidden, so fragments that a tab
        // switch hides but keeps in the manager are left out. This is why each tab is expected to
        // yield a list of exactly one class.
        List<Class<?>> shown = new ArrayList<>();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment.isAdded() && !fragment.isHidden()) {
                shown.add(fragment.getClass());
            }
        }
        return shown;
    }

    @Test
    public void eachTabShowsOnlyItsOwnFragment() {
        signIn("13800000011");
        FragmentActivity main = mainScreen();
        // Before any click, only the device tab's fragment is visible, so the loop's last click on
        // the device tab returns to this starting state.
        assertEquals(List.of(DeviceNewFragment.class), shown(main));
        // tabs and fragments are parallel arrays and must keep the same length and order. For
        // example, index 1 pairs the ride circle tab with RideCircleFragment.
        int[] tabs = {R.id.watch, R.id.ride_circle, R.id.liveChat, R.id.ll_roadbook, R.id.device};
        Class<?>[] fragments = {WatchFragment.class, RideCircleFragment.class, LiveChatFragment.class,
                RoadBookFragment.class, DeviceNewFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            Screens.await(() -> true);
            assertEquals(List.of(fragments[i]), shown(main));
        }
    }

    @Test
    public void anUpgradeFoundAfterTheStorageGrantIsOffered() {
        signIn("13800000012");
        // Permissions are granted before mainScreen, so they are already held when the screen
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mainScreen();
        // Runs five seconds of virtual time on the main looper so delayed startup tasks fire, then
        // waits for the latest dialog to be a showing UpgradeDialog.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(Screens.await(() -> ShadowDialog.getLatestDialog() instanceof UpgradeDialog
                && ShadowDialog.getLatestDialog().isShowing()));
    }

    @Test
    public void aConnectedHeadsetsSignalIsReadEveryTwoSeconds() {
        signIn("13800000013");
        // The adapter is on, one remote device is connected on the A2DP profile, and the profile
        // proxy lists it. The main screen can therefore find a connected headset when it starts.
        BluetoothAdapter adapter = Peripheral.phoneBluetoothOn();
        BluetoothDevice headset = adapter.getRemoteDevice("00:1A:7D:DA:73:30");
        shadowOf(headset).setName("LS_BA30");
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowOf(a2dp).addDevice(headset, BluetoothProfile.STATE_CONNECTED);
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        TweetActivity main = (TweetActivity) mainScreen();
        // After startup work runs, the screen is expected to have opened a GATT connection to the
        // headset. get(0) throws if it has not.
        ShadowLooper.idleMainLooper();
        ((ShadowBluetoothGatt) Shadow.extract(shadowOf(headset).getBluetoothGatts().get(0))).setRssi(-30);
        // The RSSI is set first, then two seconds of virtual time pass so one periodic read can
        // happen; weakSignalSince becoming positive is the visible effect.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(main.weakSignalSince > 0);
    }
}
