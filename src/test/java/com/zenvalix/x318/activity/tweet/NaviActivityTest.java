/*
 * Tests guidance along a road book. The route arrives in the Intent's locations JSON, position
 * fixes are fed in as box frames, and the spoken prompts and first on-screen text are checked.
 * Before each test, the VoiceBroadcaster singleton is released and restarted, and the newest
 * shadow TextToSpeech is told it initialised so that its shadow records what is spoken. After each
 * test, the screen is paused, stopped and destroyed. boxFix encodes a frame and hands it to
 * LocationData's private onFrame by reflection.
 */
package com.zenvalix.x318.activity.tweet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.TextToSpeech;

import com.zenvalix.x318.Screens;
import com.zenvalix.x318.ble.LocationData;
import com.zenvalix.x318.utils.CoordinateUtils;
import com.zenvalix.x318.utils.VoiceBroadcaster;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NaviActivityTest {
    // A road book in Beijing (GCJ-02, as the map draws it): 1.7 km east, then 1.7 km north.
    private static final String ROUTE = "\"latLons\":[[39.9,116.4],[39.9,116.41],[39.9,116.42],[39.915,116.42]]";

    /**
     * Set by open and used by close to tear the screen down. It stays null if a test never opens
     * one.
     */
    private ActivityController<NaviActivity> controller;
    private TextToSpeech speech;

    @Before
    public void speechEngineReady() {
        // Releasing before start makes each test build a new speech engine, so
        // getLastTextToSpeechInstance returns that engine. onInit with SUCCESS marks it ready to
        // speak.
        VoiceBroadcaster.getInstance().release();
        VoiceBroadcaster.getInstance().start();
        speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private NaviActivity open(String locations) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NaviActivity.class);
        // A null locations leaves the extra out entirely, which is the case
        // withoutARouteNothingStarts relies on.
        if (locations != null) {
            intent.putExtra("locations", locations);
        }
        controller = Robolectric.buildActivity(NaviActivity.class, intent).setup();
        Screens.await(() -> true);
        return controller.get();
    }

    /** The bound control box reports a GPS fix (WGS-84), as its BLE notification is handed on. */
    private static void boxFix(double gcjLat, double gcjLon) throws Exception {
        // Test points are written in the route's coordinates and converted before encoding.
        double[] wgs = CoordinateUtils.convert(gcjLat, gcjLon);
        // The frame is 1 + 4 + 4 + 2 + 2 + 1 = 14 bytes, so the allocation must match if fields
        // change. It holds a leading byte of 3, then latitude and longitude as big-endian ints in
        // millionths of a degree (a latitude near 39.9 becomes about 39900000), then shorts of 300
        // and 50 and a final byte of 9.
        ByteBuffer frame = ByteBuffer.allocate(14).put((byte) 3).putInt((int) Math.round(wgs[0] * 1e6))
                .putInt((int) Math.round(wgs[1] * 1e6)).putShort((short) 300).putShort((short) 50).put((byte) 9);
        // onFrame is private and is looked up by name and signature, so renaming it or changing
        // its parameters makes this throw NoSuchMethodException. 0x13 is passed as its int
        // argument.
        Method onFrame = LocationData.class.getDeclaredMethod("onFrame", int.class, byte[].class);
        onFrame.setAccessible(true);
        onFrame.invoke(LocationData.getInstance(), 0x13, frame.array());
        Screens.await(() -> true);
    }

    private List<String> spoken() {
        return shadowOf(speech).getSpokenTextList();
    }

    @Test
    public void guidesAlongTheRoadBookFromTheBoxFixes() throws Exception {
        // A road book's track with its marked pass-through point at the bend. No phone position is
        // known yet, so guidance waits for the box.
        NaviActivity navi = open("{" + ROUTE + ",\"throughLatLons\":[[39.9,116.42]]}");
        // The full length counts both legs because the pass-through point at the bend is kept:
        // about 1.71 km east plus 1.67 km north, which is about 3.4 km.
        assertEquals("开始导航，全程3.4公里", spoken().get(0));

        // This fix sits 0.005° of longitude along the first leg, about 0.43 km at this latitude.
        // That leaves about 3.38 − 0.43 ≈ 2.9 km.
        boxFix(39.9, 116.405);
        assertEquals("开始导航，全程3.4公里\n剩余2.9公里 4分钟", Screens.texts(navi).get(0));
        // 0.0015° of longitude short of the bend is about 128 m, which gives the approach prompt.
        // The fixes on the bend and at the end then give arrival at the pass-through point and at
        // the destination.
        boxFix(39.9, 116.4185);
        boxFix(39.9, 116.42);
        boxFix(39.915, 116.42);
        assertEquals(List.of("开始导航，全程3.4公里", "前方130米到达途经点", "已到达途经点", "到达目的地，本次导航结束"),
                spoken());
        assertEquals("到达目的地，本次导航结束\n剩余0米 0分钟", Screens.texts(navi).get(0));
    }

    @Test
    public void withoutViaPointsTheRideGoesStraightAndAStrayReroutes() throws Exception {
        NaviActivity navi = open("{" + ROUTE + "}");
        // Without via points, the total matches the straight diagonal from start to end: √(1.71² +
        // 1.67²) ≈ 2.4 km.
        assertEquals("开始导航，全程2.4公里", spoken().get(0));

        // 530 m off the line: a new route from there (1.9 km), guidance goes on without a restart
        boxFix(39.9, 116.41);
        // From this fix to the end is √(0.85² + 1.67²) ≈ 1.9 km. That figure is shown while the
        // opening prompt stays as the first line.
        assertEquals("开始导航，全程2.4公里\n剩余1.9公里 8分钟", Screens.texts(navi).get(0));
        boxFix(39.915, 116.42);
        // Only the opening and arrival prompts are spoken, so the reroute adds no prompt of its
        // own.
        assertEquals(List.of("开始导航，全程2.4公里", "到达目的地，本次导航结束"), spoken());
    }

    @Test
    public void withoutARouteNothingStarts() throws Exception {
        // With no locations extra, a box fix makes nothing spoken and the screen stays open
        // instead of finishing.
        NaviActivity navi = open(null);
        boxFix(39.9, 116.405);
        assertTrue(spoken().isEmpty());
        assertFalse(navi.isFinishing());
    }
}
