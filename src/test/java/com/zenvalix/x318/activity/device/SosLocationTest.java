/*
 * Tests the SOS alert screen. A push notification carrying coordinates and an address opens
 * SosLocationDetailActivity, which shows the address, centres the map on the point and offers a
 * navigation menu built from the installed map apps. openAlert signs in, delivers a notification
 * to the user's alias, fires its content intent and starts the activity it launched; naviMenu
 * opens the menu and returns its row texts. The second test starts the screen directly from
 * extras, checks the web-map entry shown when no map app is installed, and then shows that
 * installing an app changes the menu.
 */
package com.zenvalix.x318.activity.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.zenvalix.x318.BackendTest;
import com.zenvalix.x318.R;
import com.zenvalix.x318.Screens;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.jpush.android.api.PushDelivery;

/** An SOS alert's notification opens the position on the map; the navigation menu offers the map apps. */
public class SosLocationTest extends BackendTest {
    /**
     * Alert extras as JSON; the keys, including "key_logitude" as spelled, match the intent extras
     * the second test passes.
     */
    private static final String EXTRAS = "{\"key_latitude\":30.27415,\"key_logitude\":120.15515,"
            + "\"key_location\":\"西湖边\",\"key_sosName\":\"李四\"}";

    private Activity openAlert() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The push alias is the signed-in user's update time written as a decimal number.
        String alias = Long.toString(loginAs("13900000001").getUpdateTime());
        // Delivery is retried until it reports more than zero notifications sent.
        assertTrue(Screens.await(() -> PushDelivery.sendNotification(app, alias, "SOS", "李四 发出了求救", EXTRAS) > 0));
        shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0)
                .contentIntent.send(app, 0, null, null, null);
        // An always-true await gives pending main-thread work a turn before the started intent is
        // read.
        Screens.await(() -> true);
        return Screens.start(shadowOf(app).getNextStartedActivity());
    }

    private static void install(String... packages) {
        // Each package is registered with the shadow PackageManager, so the screen treats it as
        // installed.
        for (String name : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
    }

    /** The rows of the navigation menu the icon opens. */
    static List<String> naviMenu(Activity sos) {
        sos.findViewById(R.id.iv_navi).performClick();
        Screens.await(() -> true);
        List<String> rows = new ArrayList<>();
        // Rows are read from the dialog's TextViews in view order, which places the cancel row 取消
        // last.
        for (TextView row : Screens.views(Screens.dialog(), TextView.class)) {
            rows.add(row.getText().toString());
        }
        return rows;
    }

    @Test
    public void sosNotificationShowsThePositionAndNavigatesWithTheGaodeApp() throws Exception {
        // With two map apps installed, the menu lists both apps and then cancel.
        install("com.autonavi.minimap", "com.baidu.BaiduMap");
        Activity sos = openAlert();
        assertEquals(SosLocationDetailActivity.class, sos.getClass());
        assertEquals("李四 的" + sos.getString(R.string.sos_location_detail), ((TextView) sos.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("西湖边", ((TextView) sos.findViewById(R.id.tv_address)).getText().toString());
        LatLng centre = ((MapView) sos.findViewById(R.id.map)).getMap().getCameraPosition().target;
        assertEquals(30.27415, centre.latitude, 1e-9);
        assertEquals(120.15515, centre.longitude, 1e-9);

        assertEquals(Arrays.asList(sos.getString(R.string.gd_map), sos.getString(R.string.bd_map), "取消"),
                naviMenu(sos));
        Screens.click(Screens.dialog(), sos.getString(R.string.gd_map));
        Intent gaode = shadowOf(sos).getNextStartedActivity();
        assertEquals("com.autonavi.minimap", gaode.getPackage());
        // The navigation URI carries the alert's coordinates unchanged.
        assertTrue(gaode.getDataString(), gaode.getDataString().contains("lat=30.27415&lon=120.15515"));
    }

    @Test
    public void menuOffersTheInstalledAppsOrElseTheBaiduWebMap() {
        Intent alert = new Intent(RuntimeEnvironment.getApplication(), SosLocationDetailActivity.class)
                .putExtra("key_latitude", 30.27415).putExtra("key_logitude", 120.15515).putExtra("key_location", "西湖边");
        Activity sos = Screens.start(alert);
        // With no map app installed, only the web map and cancel are offered.
        assertEquals(Arrays.asList(sos.getString(R.string.bd_map_web), "取消"), naviMenu(sos));
        Screens.click(Screens.dialog(), sos.getString(R.string.bd_map_web));
        String web = shadowOf(sos).getNextStartedActivity().getDataString();
        // Only leading digits are checked, because the web link's coordinates (30.28… and 120.16…)
        // differ slightly from the alert's 30.27415 and 120.15515.
        assertTrue(web, web.startsWith("http://api.map.baidu.com/marker?location=30.28") && web.contains(",120.16"));

        // Installing an app after the first menu changes the next menu, so the list is rebuilt
        // each time it opens.
        install("com.baidu.BaiduMap");
        assertEquals(Arrays.asList(sos.getString(R.string.bd_map), "取消"), naviMenu(sos));
    }
}
