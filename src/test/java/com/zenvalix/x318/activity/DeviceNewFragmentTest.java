/*
 * Drives the home screen's device tab under Robolectric against the test box and server from
 * DeviceTest. The tests click cards, feed battery reports and link drops, and check both the card
 * views and the activities the clicks start. The battery icon on the box card is the visible sign
 * of whether the app sees the box as linked. The last test detaches and reattaches the tab
 * fragment to check that rebuilding its view does not duplicate list entries.
 */
package com.zenvalix.x318.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvalix.x318.R;
import com.zenvalix.x318.Screens;
import com.zenvalix.x318.activity.device.DeviceActivity;
import com.zenvalix.x318.ble.BleConnectionManager;
import com.zenvalix.x318.activity.device.DeviceTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

public class DeviceNewFragmentTest extends DeviceTest {

    @Test
    public void boundBoxShowsItsBatteryAndCardsOpenTheirScreens() {
        Activity home = boundHome();
        // Clicking the box card on a bound home opens the device screen, which is expected to link
        // to the box. The battery report is sent only once the link is up, so there is a
        // connection to receive it on.
        card(home, "BC30").performClick();
        Activity device = Screens.next(home);
        assertEquals(DeviceActivity.class, device.getClass());
        assertTrue(awaitTicking(box::isLinked));
        box.sendBattery(4, 4100, 0);
        // The report travels asynchronously, so the test ticks before reading the card.
        tick(100);
        ImageView battery = card(home, "BC30").findViewById(R.id.grid_device_battery);
        assertEquals(View.VISIBLE, battery.getVisibility());
        // getCreatedFromResId pins the exact resource the drawable was built from, not just that
        // some image is set.
        assertEquals(R.drawable.ic_power_full, shadowOf(battery.getDrawable()).getCreatedFromResId());

        // The guide card is looked up by its string resource, so the test follows the localized
        // label.
        card(home, home.getString(R.string.device_sg40)).performClick();
        // Robolectric records started activities instead of launching them, so the test inspects
        // the next recorded intent for its target and url extra.
        Intent guide = shadowOf(home).getNextStartedActivity();
        assertEquals(SimpleWebActivity.class.getName(), guide.getComponent().getClassName());
        assertTrue(guide.getStringExtra("url").endsWith("/sg40/index.html"));
        home.findViewById(R.id.iv_brochure).performClick();
        assertTrue(shadowOf(home).getNextStartedActivity().getStringExtra("url").endsWith("/main/index.html"));
    }

    @Test
    public void droppedBoxLinkIsShownAndConnectedAgain() {
        Activity home = boundHome();
        // Connect is called directly with a no-op callback to get a link without going through the
        // device screen. The wait below passes once the card shows the battery icon.
        BleConnectionManager.getInstance().connect((state, error, obj) -> { }, box.address);
        assertTrue(awaitTicking(() -> card(home, "BC30").findViewById(R.id.grid_device_battery).getVisibility() == View.VISIBLE));

        box.dropLink();
        // Idling the main looper once after the drop must hide the battery icon. The two waits
        // after it expect the app to link again by itself and show the icon again.
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, card(home, "BC30").findViewById(R.id.grid_device_battery).getVisibility());
        assertTrue(awaitTicking(box::isLinked));
        assertTrue(awaitTicking(() -> card(home, "BC30").findViewById(R.id.grid_device_battery).getVisibility() == View.VISIBLE));

        // a headset connecting reconnects the box; the watch tab shows no failure for it
        home.findViewById(R.id.watch).performClick();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothProfile.STATE_CONNECTED));
        tick(100);
        // Only this one failure text is ruled out; any other state text passes.
        assertNotEquals("设备连接失败", ((TextView) home.findViewById(R.id.tv_watch_state)).getText().toString());
    }

    @Test
    public void aViewMadeAgainShowsEachCardOnce() {
        FragmentManager fragments = ((FragmentActivity) home()).getSupportFragmentManager();
        // The tab is found by type among the activity's fragments; get() throws and fails the test
        // if it is absent.
        DeviceNewFragment tab = (DeviceNewFragment) fragments.getFragments().stream().filter(f -> f instanceof DeviceNewFragment).findFirst().get();
        // commitNow runs each transaction at once, so the detach destroys the tab's view and the
        // attach rebuilds it before the looper is idled.
        fragments.beginTransaction().detach(tab).commitNow();
        fragments.beginTransaction().attach(tab).commitNow();
        ShadowLooper.idleMainLooper();
        // The expected count is the card list for a single pass; a rebuilt view that appended its
        // cards again would report more.
        assertEquals(7, ((RecyclerView) tab.getView().findViewById(R.id.rv_devicelist)).getAdapter().getItemCount());
    }
}
