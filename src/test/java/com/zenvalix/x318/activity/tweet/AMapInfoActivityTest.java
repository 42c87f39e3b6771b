/*
 * Tests the info point editor, AMapInfoActivity. A point is added by tapping a category row, then
 * a subtype row, then filling the dialog, with pictures picked from the album. When a ride is
 * being turned into a road book, the points stay on the phone until SaveRoadBookActivity saves,
 * and the saved line then carries them inside the JSON string in its "name" property. For a road
 * book already saved, each add, edit or removal is sent to the server at once, and a removal the
 * server refuses is undone. The last two tests cover starting without a locations file, and voice
 * search, which asks for the microphone and passes the words heard to PoiActivity.
 */
package com.zenvalix.x318.activity.tweet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLngBounds;
import com.github.mikephil.charting.charts.LineChart;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenvalix.x318.BackendTest;
import com.zenvalix.x318.R;
import com.zenvalix.x318.Screens;
import com.zenvalix.x318.activity.person.MyActivity;
import com.zenvalix.x318.activity.person.Rides;
import com.zenvalix.x318.activity.roadbook.LineNewActivity;
import com.zenvalix.x318.activity.roadbook.RoadBookDetailActivity;
import com.zenvalix.x318.activity.roadbook.SaveRoadBookActivity;
import com.zenvalix.x318.dao.LineRecord;
import com.zenvalix.x318.model.TweetImageModel;
import com.zenvalix.x318.utils.FileUtils;
import com.zenvalix.x318.utils.JsonUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AMapInfoActivityTest extends BackendTest {
    private static final long DAY = 86400000L;

    /** A picture on the phone (its file name tells it apart once uploaded). */
    private static String picture() {
        return JsonUtils.fromJson(Rides.mapImage(), TweetImageModel.class).getUrl();
    }

    private static void tapRow(Activity activity, int list, int row) {
        // Waits for the row's holder, clicks it, then lets one more pass run so the screen reacts
        // before the next step.
        RecyclerView view = (RecyclerView) activity.findViewById(list);
        assertTrue(Screens.await(() -> view.findViewHolderForAdapterPosition(row) != null));
        view.findViewHolderForAdapterPosition(row).itemView.performClick();
        Screens.await(() -> true);
    }

    private static void tapInRow(Activity activity, int list, int row, int view) {
        RecyclerView rows = (RecyclerView) activity.findViewById(list);
        assertTrue(Screens.await(() -> rows.findViewHolderForAdapterPosition(row) != null));
        rows.findViewHolderForAdapterPosition(row).itemView.findViewById(view).performClick();
        Screens.await(() -> true);
    }

    /** Fills the open info dialog: name, note, pictures picked from the album; then saves. */
    private static void fill(Activity info, String name, String note, String... pictures) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<EditText> fields = new ArrayList<>();
        // The dialog's text fields are taken in layout order: the first is the name, the second
        // the note.
        Rides.find(dialog.getWindow().getDecorView(), EditText.class, fields);
        fields.get(0).setText(name);
        fields.get(1).setText(note);
        for (String picture : pictures) {
            // For each picture: tap add, choose the album entry, then answer the pending
            // for-result request with the picture's path under "filepath".
            dialog.findViewById(R.id.img_add).performClick();
            Rides.tapInDialog(info.getString(R.string.choose_from_xiangce));
            ShadowActivity.IntentForResult pick = shadowOf(info).getNextStartedActivityForResult();
            shadowOf(info).receiveResult(pick.intent, 1, new Intent().putExtra("filepath", picture));
        }
        // Saving closes the point, and the next add starts from the category list again.
        Rides.tap(dialog.getWindow().getDecorView(), "保存");
    }

    /** Adds an info point of the category and subtype (0-based rows) at the map's centre. */
    private static void add(Activity info, int type, int subtype, String name, String note, String... pictures) {
        tapRow(info, R.id.rv_info_category, type);
        tapRow(info, R.id.rv_info_new, subtype);
        fill(info, name, note, pictures);
    }

    private static JsonArray infos(JsonObject line) {
        // Info points live as a JSON string in the line's "name" property; it is parsed and its
        // "infoList" array returned.
        return JsonParser.parseString(line.get("name").getAsString()).getAsJsonObject().getAsJsonArray("infoList");
    }

    private static String images(JsonArray infos, String name) {
        for (int i = 0; i < infos.size(); i++) {
            JsonObject info = infos.get(i).getAsJsonObject();
            if (name.equals(info.get("name").getAsString())) {
                return info.get("images").getAsString();
            }
        }
        // An absent name fails the test here instead of returning null.
        throw new AssertionError("no info " + name);
    }

    /** The screen once its route is drawn (the map shows the route's start). */
    private static Activity drawn(Activity info) {
        assertTrue(Rides.awaitLong(() -> {
            Rides.idle(20);
            LatLngBounds shown = ((MapView) info.findViewById(R.id.map)).getMap().getProjection().getVisibleRegion().latLngBounds;
            // The visible region must strictly span latitudes 30 to 30.004 and longitude 104, so
            // the camera has moved onto the track's start.
            return shown.southwest.latitude < 30 && shown.northeast.latitude > 30.004
                    && shown.southwest.longitude < 104 && shown.northeast.longitude > 104;
        }));
        return info;
    }

    @Test
    public void infoPointsOfARideAreKeptUntilTheRoadBookIsSaved() {
        loginAs("13800000071");
        Rides.upload(Rides.ride(System.currentTimeMillis() - DAY, 6));
        Activity detail = Rides.openRide(Rides.openRecords(), 0, RideDetailActivity.class);
        assertTrue(Screens.await(() -> ((LineChart) detail.findViewById(R.id.chart)).getData() != null));
        detail.findViewById(R.id.tv_change_roadbook).performClick();
        Activity info = drawn(Rides.open(detail, AMapInfoActivity.class));

        // Five separate pictures, so each can be told apart by file name after upload.
        String a = picture(), a2 = picture(), c1 = picture(), c2 = picture(), b = picture();
        // A and C both fall in category 0 (subtypes 0 and 1), B in category 1 and D in category 2.
        add(info, 0, 0, "A饭店", "", a, a2);
        add(info, 1, 0, "B旅店", "");
        add(info, 2, 0, "D长坡", "");
        add(info, 0, 1, "C便利店", "", c1, c2);
        // A and its two pictures are removed (category 餐饮 lists A and C), then B, followed by
        // D without pictures, gets a picture
        tapRow(info, R.id.rv_info_category, 0);
        // With category 0 selected, row 0 of the added list is A, so A and its two pictures are
        // the ones removed.
        tapInRow(info, R.id.rv_info_added, 0, R.id.iv_delete_icon);
        tapRow(info, R.id.rv_info_category, 1);
        // With category 1 selected, row 0 is B.
        tapInRow(info, R.id.rv_info_added, 0, R.id.iv_edit);
        fill(info, "B旅店", "有热水", b);
        // nothing reached the server yet: it holds the ride only
        assertEquals(1, server.lines.lines.size());

        info.findViewById(R.id.line_confirm).performClick();
        Activity save = Rides.open(info, SaveRoadBookActivity.class);
        ((EditText) save.findViewById(R.id.et_title)).setText("成都环线");
        ((EditText) save.findViewById(R.id.edit_note)).setText("沿途补给充足");
        save.findViewById(R.id.tv_save).performClick();
        // The save screen finishes once the upload is done, which is why the server is only read
        // after that.
        assertTrue(Rides.awaitLong(save::isFinishing));

        // The road book is the one line whose "type" is 1; the ride has a different type.
        JsonObject book = server.lines.lines.values().stream().filter(l -> l.get("type").getAsInt() == 1).findFirst().get();
        assertEquals("成都环线", book.get("description").getAsString());
        JsonObject track = JsonParser.parseString(book.get("name").getAsString()).getAsJsonObject();
        assertEquals(520, track.get("maxAltitude").getAsInt());
        assertEquals(20, track.get("slopeAltitudeHeigt").getAsFloat(), 0.5);
        JsonArray saved = infos(book);
        // Three points remain: B, D and C, since A was removed.
        assertEquals(3, saved.size());
        JsonArray bImages = JsonParser.parseString(images(saved, "B旅店")).getAsJsonArray();
        JsonArray cImages = JsonParser.parseString(images(saved, "C便利店")).getAsJsonArray();
        assertEquals(1, bImages.size());
        // Uploaded URLs keep the picked file's name, so the file name is compared rather than the
        // full path.
        assertTrue(bImages.get(0).getAsJsonObject().get("url").getAsString().endsWith(name(b)));
        assertEquals(2, cImages.size());
        // C's two pictures keep the order in which they were picked.
        assertTrue(cImages.get(0).getAsJsonObject().get("url").getAsString().endsWith(name(c1)));
        assertTrue(cImages.get(1).getAsJsonObject().get("url").getAsString().endsWith(name(c2)));
    }

    private static String name(String path) {
        // Everything after the last '/'. With no '/', lastIndexOf gives -1, so the whole string is
        // returned; "a/b/c.jpg" gives "c.jpg".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    @Test
    public void infoPointsOfASavedRoadBookAreChangedOnTheServer() {
        loginAs("13800000072");
        LineRecord book = Rides.upload(Rides.roadBook("川藏线", Rides.ride(System.currentTimeMillis() - DAY, 6)));
        Activity my = Screens.start(new Intent(RuntimeEnvironment.getApplication(), MyActivity.class));
        Rides.tap(my, "我的路书");
        Activity lines = Rides.open(my, LineNewActivity.class);
        Screens.await(() -> Rides.texts(lines.getWindow().getDecorView()).contains("川藏线"));
        Rides.tap(lines, "川藏线");
        Activity detail = Rides.open(lines, RoadBookDetailActivity.class);
        // The edit button is waited for because it only shows once the detail has loaded.
        assertTrue(Screens.await(() -> detail.findViewById(R.id.bianji).isShown()));
        detail.findViewById(R.id.bianji).performClick();
        Rides.tapInDialog(detail.getString(R.string.bianji_xinxidian));
        Activity info = Rides.open(detail, AMapInfoActivity.class);
        // This is the same JSON object the fake server holds, so reads of it see each change the
        // screen sends.
        JsonObject line = server.lines.lines.get(book.getCreateTime());
        assertTrue(Screens.await(() -> info.findViewById(R.id.tv_edit).isShown()));
        info.findViewById(R.id.tv_edit).performClick();

        add(info, 0, 0, "路边饭店", "", picture());
        // On a saved road book the added point reaches the server at once, and its picture's value
        // holds an uploaded "http" URL.
        assertTrue(Screens.await(() -> infos(line) != null && infos(line).size() == 1));
        assertTrue(images(infos(line), "路边饭店").contains("http"));

        // edit: another picture next to the uploaded one
        tapInRow(info, R.id.rv_info_added, 0, R.id.iv_edit);
        fill(info, "路边饭店", "营业到22点", picture());
        // Editing keeps the uploaded picture and adds the new one, making two.
        assertTrue(Screens.await(() -> JsonParser.parseString(images(infos(line), "路边饭店")).getAsJsonArray().size() == 2));

        // meanwhile the road book is gone on the server: the refused removal is undone
        server.lines.lines.remove(book.getCreateTime());
        tapInRow(info, R.id.rv_info_added, 0, R.id.iv_delete_icon);
        assertTrue(Screens.await(() -> "路线不存在".equals(ShadowToast.getTextOfLatestToast())));
        // The point is still listed after the refused removal.
        assertEquals(1, ((RecyclerView) info.findViewById(R.id.rv_info_added)).getAdapter().getItemCount());
        // Putting the same object back lets the next removal succeed.
        server.lines.lines.put(book.getCreateTime(), line);

        tapInRow(info, R.id.rv_info_added, 0, R.id.iv_delete_icon);
        assertTrue(Screens.await(() -> infos(line).size() == 0));
    }

    @Test
    public void withoutALocationsFileTheCategoriesAreListed() {
        loginAs("13800000085");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AMapInfoActivity.class);
        // Only the "enable" and "make_line" extras are given; without "locations_file" the
        // categories must still be listed.
        intent.putExtra("enable", true);
        intent.putExtra("make_line", true);
        Activity info = Screens.start(intent);
        assertTrue(Screens.await(() -> ((RecyclerView) info.findViewById(R.id.rv_info_category)).getAdapter().getItemCount() > 0));
    }

    @Test
    public void voiceSearchAsksForTheMicrophoneAndLooksUpThePlaceHeard() {
        loginAs("13800000079");
        Application app = RuntimeEnvironment.getApplication();
        // a speech recogniser is installed on the phone
        ComponentName engine = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(engine);
        shadowOf(app.getPackageManager()).addIntentFilterForService(engine, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        // The ride is written to the file named by the "locations_file" extra, so the screen has a
        // track to load.
        FileUtils.writeFile("temp_latlons", JsonUtils.toJson(Rides.ride(System.currentTimeMillis() - DAY, 4)));
        Intent intent = new Intent(app, AMapInfoActivity.class);
        intent.putExtra("enable", true);
        intent.putExtra("make_line", true);
        intent.putExtra("locations_file", "temp_latlons");
        Activity info = Screens.start(intent);

        info.findViewById(R.id.iv_speech).performClick();
        // The first tap, without the microphone permission, only requests it and shows a toast.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(info).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(info.getString(R.string.voice_search_need_record_permission), ShadowToast.getTextOfLatestToast());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The test delivers the permission result to the activity itself, with the request code
        // taken from the recorded request.
        info.onRequestPermissionsResult(shadowOf(info).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});

        info.findViewById(R.id.iv_speech).performClick();
        Bundle heard = new Bundle();
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("天府广场")));
        // The recognition result is fed to the latest recogniser, and the word heard is passed on
        // to PoiActivity as "voice_search_word".
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
        assertEquals("天府广场", Rides.started(info, PoiActivity.class).getStringExtra("voice_search_word"));
    }
}

