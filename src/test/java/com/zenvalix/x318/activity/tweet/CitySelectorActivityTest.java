/*
 * Tests the city selector, run directly on Robolectric with no backend. The publish form starts it
 * for a result and shows the returned city. The tests pick cities from the list, the search
 * results and the recent and hot grids, jump with the letter bar, and check recent-city order.
 * They also cover the located city with a retry after failed locating, and stopping GPS updates
 * when the screen is left. MapLocationManager is a shared singleton, so it is stopped after every
 * test to keep location state from carrying over.
 */
package com.zenvalix.x318.activity.tweet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvalix.x318.R;
import com.zenvalix.x318.Screens;
import com.zenvalix.x318.model.CityModel;
import com.zenvalix.x318.utils.MapLocationManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CitySelectorActivityTest {

    @After
    public void stopLocating() {
        MapLocationManager.getInstance().stopLocating();
    }

    private static Activity open() {
        return Screens.start(new Intent(RuntimeEnvironment.getApplication(), CitySelectorActivity.class));
    }

    private static ListView cityList(Activity selector) {
        return selector.findViewById(R.id.list_view);
    }

    private static int positionOf(Activity selector, String city) {
        ListView list = cityList(selector);
        // The scan starts past the first four rows, which are not cast to CityModel here.
        for (int i = 4; i < list.getCount(); i++) {
            if (((CityModel) list.getItemAtPosition(i)).getName().equals(city)) {
                return i;
            }
        }
        throw new AssertionError(city + " is not listed");
    }

    private static String pick(Activity selector, AdapterView<?> view, int position) {
        // The click passes no view, which is enough to fire the item listener.
        view.performItemClick(null, position, position);
        assertTrue(selector.isFinishing());
        assertEquals(1, shadowOf(selector).getResultCode());
        // the letter overlay's window goes with the screen
        ShadowWindowManagerImpl windows = Shadow.extract(selector.getWindowManager());
        // No TextView window may remain, so the letter overlay window is removed when the screen
        // finishes.
        assertTrue(windows.getViews().stream().noneMatch(window -> window instanceof TextView));
        return shadowOf(selector).getResultIntent().getStringExtra("city");
    }

    /** The grid in list row 1 (recent cities) or 2 (hot cities). */
    private static GridView grid(Activity selector, int row) {
        ListView list = cityList(selector);
        // The row view is built fresh from the adapter rather than taken from the laid-out
        // children, so it reflects the current data even when the row is off screen.
        return list.getAdapter().getView(row, null, list).findViewById(R.id.recent_city);
    }

    private static List<String> names(AdapterView<?> view) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            names.add(((TextView) view.getAdapter().getView(i, null, view).findViewById(R.id.city)).getText().toString());
        }
        return names;
    }

    @Test
    public void aCityPickedFromTheListIsSetOnThePublishForm() {
        Activity publish = Screens.start(new Intent(RuntimeEnvironment.getApplication(), PublishActivity.class));
        TextView city = publish.findViewById(R.id.txt_city);
        ((View) city.getParent()).performClick();
        // Peeking leaves the request in place for Screens.next, and its intent is needed later to
        // hand the result back.
        ShadowActivity.IntentForResult request = shadowOf(publish).peekNextStartedActivityForResult();
        Activity selector = Screens.next(publish);

        pick(selector, cityList(selector), positionOf(selector, "成都"));
        // The selector's result is handed to the publish form by hand, with the same code and
        // intent.
        shadowOf(publish).receiveResult(request.intent, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        assertEquals("成都", city.getText().toString());
    }

    @Test
    public void searchFindsCitiesByNameOrPinyin() {
        Activity selector = open();
        EditText search = selector.findViewById(R.id.sh);
        ListView results = selector.findViewById(R.id.search_result);
        View none = selector.findViewById(R.id.tv_noresult);

        search.setText("州");
        // Typing hides the city list; "州" gives ten results.
        assertEquals(View.GONE, cityList(selector).getVisibility());
        assertEquals(10, results.getCount());
        search.setText("xyz");
        assertEquals(View.VISIBLE, none.getVisibility());
        // Clearing the field brings the full list back.
        search.setText("");
        assertEquals(View.VISIBLE, cityList(selector).getVisibility());
        // A pinyin prefix finds the city, and "成都" is the first result.
        search.setText("chengd");
        assertEquals(View.GONE, none.getVisibility());
        assertEquals("成都", pick(selector, results, 0));
    }

    @Test
    public void theLetterBarJumpsToTheLettersFirstCity() {
        Activity selector = open();
        View bar = selector.findViewById(R.id.MyLetterListView01);
        // 4 section titles, then A..Z and #: "S" is entry 22 of 31
        float y = bar.getHeight() * 22.5f / 31;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, y, 0));
        Screens.await(() -> true);

        assertEquals(positionOf(selector, "三亚"), cityList(selector).getFirstVisiblePosition());
    }

    @Test
    public void recentCitiesShowTheLastThreePicksNewestFirst() {
        Activity selector = open();
        // Before any pick the recent grid is empty.
        assertEquals(List.of(), names(grid(selector, 1)));
        pick(selector, cityList(selector), positionOf(selector, "成都"));
        selector = open();
        pick(selector, cityList(selector), positionOf(selector, "拉萨"));
        selector = open();
        pick(selector, grid(selector, 2), names(grid(selector, 2)).indexOf("北京"));
        selector = open();
        pick(selector, grid(selector, 1), names(grid(selector, 1)).indexOf("成都"));

        // Each pick moves its city to the front, and picking "成都" again moves it there instead of
        // adding it twice, giving 成都, 北京, 拉萨.
        assertEquals(List.of("成都", "北京", "拉萨"), names(grid(open(), 1)));
    }

    @Test
    public void theLocatedCityCanBePickedAndAFailedLocatingRetried() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, locating fails and the located row offers to choose again.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Activity selector = open();
        ListView list = cityList(selector);
        TextView located = list.getChildAt(0).findViewById(R.id.lng_city);
        assertEquals(selector.getString(R.string.re_choose), located.getText().toString());

        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Tapping the row after a failure starts locating again.
        located.performClick();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.6598);
        fix.setLongitude(104.0633);
        fix.setTime(System.currentTimeMillis());
        shadowOf(gps).simulateLocation(fix);
        Screens.await(() -> true);
        // The row's view is fetched again because it may have been rebuilt after the fix.
        located = list.getChildAt(0).findViewById(R.id.lng_city);
        assertEquals("成都市", located.getText().toString());

        located.performClick();
        assertEquals("成都市", shadowOf(selector).getResultIntent().getStringExtra("city"));
    }

    @Test
    public void leavingWhileStillLocatingStopsTheGps() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        ActivityController<CitySelectorActivity> controller = Robolectric.buildActivity(CitySelectorActivity.class).setup();
        // setup() runs the screen up to resumed, where it has registered one location listener.
        assertEquals(1, shadowOf(gps).getLocationUpdateListeners().size());

        controller.get().onBackClick(null);
        controller.pause().stop().destroy();
        // Going back and destroying the screen removes the listener, so GPS stops.
        assertEquals(0, shadowOf(gps).getLocationUpdateListeners().size());
    }
}
