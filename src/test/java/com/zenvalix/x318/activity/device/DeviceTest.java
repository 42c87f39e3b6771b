package com.zenvalix.x318.activity.device;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zenvalix.x318.BackendTest;
import com.zenvalix.x318.R;
import com.zenvalix.x318.Screens;
import com.zenvalix.x318.activity.DeviceNewFragment;
import com.zenvalix.x318.ble.BleConnectionManager;
import com.zenvalix.x318.ble.ChannelApi;
import com.zenvalix.x318.ble.FirmwareUpdater;
import com.zenvalix.x318.ble.LocationData;
import com.zenvalix.x318.ble.core.BleDeviceRegistry;
import com.zenvalix.x318.data.Backend;
import com.zenvalix.x318.service.DeviceBindUtil;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import device.ControlBox;
import device.DeviceAdapter;
import device.DeviceGatt;
import device.Peripheral;

/** Base of the device tests: a signed-in user and the stand-in control box in range. */
@Config(shadows = {DeviceGatt.class, DeviceAdapter.class})
public abstract class DeviceTest extends BackendTest {
    protected ControlBox box;

    /**
     * Robolectric keeps static state between tests where a phone would start a new process: the
     * BLE layer's singletons, EventBus's subscribers (activities of earlier tests are never
     * destroyed) and the device tab's call flags start afresh here.
     */
    @Before
    public void freshProcess() throws ReflectiveOperationException {
        for (Class<?> type : new Class<?>[]{BleConnectionManager.class, ChannelApi.class, LocationData.class, FirmwareUpdater.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Field registry = BleDeviceRegistry.class.getDeclaredField("instances");
        registry.setAccessible(true);
        ((Map<?, ?>) registry.get(null)).clear();
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        DeviceNewFragment.incomingCall = false;
        DeviceNewFragment.callActive = false;
        DeviceActivity.storageGranted = false;
    }

    @Before
    public void boxInRange() {
        Peripheral.noneInRange();
        box = new ControlBox("00:1A:7D:DA:71:13");
        box.putInRange();
    }

    @After
    public void dropLinks() {
        ChannelApi.getInstance().close();
        BleConnectionManager.getInstance().disconnect();
        ShadowLooper.idleMainLooper();
    }

    /** Signs in and starts the app: the main screen with the device tab. */
    protected Activity home() {
        loginAs("13900000009");
        Activity home = Screens.next(Screens.launch());
        assertNotNull(home);
        return home;
    }

    /**
     * Signs in as a user whose box is already bound (kept on the server, and the box holds the
     * user's access code) and starts the app, which takes the binding from the server.
     */
    protected Activity boundHome() {
        loginAs("13900000009");
        long userId = Backend.currentUserId();
        JsonObject account = new JsonObject();
        account.addProperty("mac", box.address);
        account.addProperty("userId", userId);
        account.addProperty("versionName", "1.3");
        account.addProperty("versionCode", 10003);
        account.addProperty("deviceType", 6);
        account.addProperty("productId", 5);
        account.addProperty("modelId", 3);
        account.addProperty("sn", box.sn);
        account.addProperty("extInfo", "[{\"id\":1,\"versionName\":\"1.2\",\"versionCode\":10002}]");
        server.devices.boxes.put(userId, account);
        box.boundCode = (int) userId;
        Activity home = Screens.next(Screens.launch());
        assertTrue(Screens.await(DeviceBindUtil::isBound));
        return home;
    }

    /** Like Screens.await, but the main looper's clock runs too (100 ms per step), so delayed work happens. */
    protected static boolean awaitTicking(BooleanSupplier condition) {
        for (int i = 0; i < 600; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Clicks the row (the nearest clickable view) that holds the label showing this text. */
    protected static void clickRow(View root, String text) {
        for (TextView label : Screens.views(root, TextView.class)) {
            if (text.equals(label.getText().toString())) {
                View view = label;
                while (!view.hasOnClickListeners()) {
                    view = (View) view.getParent();
                }
                view.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Lets the main looper's clock run for ms (delayed work on the main thread happens). */
    protected static void tick(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** The device tab's card showing this name (scrolled into view). */
    protected static View card(Activity home, String name) {
        RecyclerView list = home.findViewById(R.id.rv_devicelist);
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            ShadowLooper.idleMainLooper();
            for (int i = 0; i < list.getChildCount(); i++) {
                View card = list.getChildAt(i);
                if (name.equals(((TextView) card.findViewById(R.id.grid_device_name)).getText().toString())) {
                    return card;
                }
            }
        }
        throw new AssertionError("no card " + name);
    }
}
