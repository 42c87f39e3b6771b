/*
 * Tests place search: typing in the search box, reading result rows once a search has answered,
 * picking a result to move the road-book editor's map, and the page size and empty results. The
 * city code is set on the UserSession singleton before each test, so every search runs in the same
 * city. rows waits for the search to end before it reads names from freshly built adapter views.
 */
package com.zenvalix.x318.activity.tweet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.zenvalix.x318.R;
import com.zenvalix.x318.Screens;
import com.zenvalix.x318.utils.FileUtils;
import com.zenvalix.x318.utils.UserSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PoiActivityTest {

    @Before
    public void locatedInBeijing() {
        // Set before any screen opens, so the first search already uses this city code.
        UserSession.getInstance().setCityCode("010");
    }

    private static Activity open(Intent intent) {
        return Screens.start(intent.setClass(RuntimeEnvironment.getApplication(), PoiActivity.class));
    }

    private static void type(Activity poi, String text) {
        ((EditText) poi.findViewById(R.id.ev_search)).setText(text);
    }

    /** The rows once the search has answered. */
    private static List<String> rows(Activity poi) {
        ListView list = poi.findViewById(R.id.lv_result);
        android.widget.TextView title = poi.findViewById(R.id.tv_title);
        // The title returning to the search label marks the end of a search. The wait's result is
        // asserted, so a search that never ends fails here rather than yielding stale rows.
        assertTrue(Screens.await(() -> title.getText().toString().equals(poi.getString(R.string.search))));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((android.widget.TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name)).getText().toString());
        }
        return rows;
    }

    @Test
    @Config(qualifiers = "de-rDE") // a phone whose decimal separator is a comma
    public void aPlaceFoundInTheUsersCityMovesTheRoadBookMap() {
        // the road-book editor, as a ride's "make road book" opens it
        FileUtils.writeFile("temp_latlons", "{\"latLons\":[[39.9,116.4],[39.9,116.42]],\"distance\":1700}");
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), AMapInfoActivity.class)
                .putExtra("enable", true).putExtra("make_line", true).putExtra("locations_file", "temp_latlons");
        Activity editor = Screens.start(edit);
        editor.findViewById(R.id.view_search).performClick();
        // The request is only peeked, not consumed, so Screens.next can still start the picker. It
        // is kept so the picker's result can be delivered with the matching intent.
        ShadowActivity.IntentForResult request = shadowOf(editor).peekNextStartedActivityForResult();
        Activity poi = Screens.next(editor);

        type(poi, "天坛");
        assertEquals("北京市天坛公园天坛东里甲1号", rows(poi).get(0));
        ListView list = poi.findViewById(R.id.lv_result);
        // Clicking the first row sets a result and finishes the picker. Robolectric does not pass
        // results between activities, so the result is handed to the editor by hand.
        list.performItemClick(null, 0, 0);
        assertTrue(poi.isFinishing());
        shadowOf(editor).receiveResult(request.intent, shadowOf(poi).getResultCode(), shadowOf(poi).getResultIntent());
        LatLng centre = ((MapView) editor.findViewById(R.id.map)).getMap().getCameraPosition().target;
        // The map must centre on the picked place within 1e-4 degrees, about 11 m of latitude.
        assertEquals(39.8819, centre.latitude, 1e-4);
        assertEquals(116.4108, centre.longitude, 1e-4);
    }

    @Test
    public void textTypedWhileASearchRunsIsSearchedWhenItAnswers() {
        Activity poi = open(new Intent());
        // The second text is typed while the first search may still be running. Only the final
        // text's single row may show once searching settles.
        type(poi, "天");
        type(poi, "天坛");
        assertEquals(List.of("北京市天坛公园天坛东里甲1号"), rows(poi));
    }

    @Test
    public void aPageHoldsTenPlacesAndNoMatchShowsTheEmptyMessage() {
        // a spoken word is searched at once
        Activity poi = open(new Intent().putExtra("voice_search_word", "火车站"));
        List<String> rows = rows(poi);
        // A page holds ten rows, and only the first seven characters of the first row are
        // compared.
        assertEquals(10, rows.size());
        assertEquals("北京市北京南站", rows.get(0).substring(0, 7));
        assertTrue(poi.findViewById(R.id.tv_noresult).getVisibility() != View.VISIBLE);

        // A query with no match must empty the list and show the no-result view, so rows from the
        // previous search cannot linger.
        type(poi, "不存在的地方");
        assertEquals(List.of(), rows(poi));
        assertEquals(View.VISIBLE, poi.findViewById(R.id.tv_noresult).getVisibility());
    }
}
