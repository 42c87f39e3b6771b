/*
 * Tests the publish screen end to end. One test fills every field through its dialogs and pickers,
 * attaches a gallery photo, posts, and finds the new tweet in the ride circle and on the server.
 * The other shares a recorded ride and checks that its route image goes first. Robolectric does
 * not deliver activity results, so each opened screen's result code and intent are read from its
 * shadow and passed to the opener with receiveResult. serverTweets reads what reached the server
 * through the app's repository, and addPhoto walks the chain of screens that pick a photo.
 */
package com.zenvalix.x318.activity.tweet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zenvalix.x318.R;
import com.zenvalix.x318.Screens;
import com.zenvalix.x318.activity.photo.ChangeImageActivity;
import com.zenvalix.x318.dao.Tweet;
import com.zenvalix.x318.data.TweetRepository;
import com.zenvalix.x318.model.LineLocationModel;
import com.zenvalix.x318.model.TweetImageModel;
import com.zenvalix.x318.utils.FileUtils;
import com.zenvalix.x318.utils.JsonUtils;
import com.zenvalix.x318.widget.DimPanelBottomBar;
import com.zenvalix.x318.widget.TweetListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;
import java.util.List;

public class PublishTest extends FeedTest {

    static List<Tweet> serverTweets() {
        // Both tests use this to check what the server holds, not what the phone stored.
        return (List<Tweet>) call(cb -> new TweetRepository().fetchTweets(0, null, 0, 0, 0, false, cb));
    }

    /** Picks a photo from the gallery through ChangeImageActivity and hands its answer back to the screen. */
    static void addPhoto(Activity screen, String photo) {
        // There are three hops. The add button opens a chooser dialog, the gallery choice starts
        // ChangeImageActivity for a result, and that screen starts the gallery for a result.
        // Results are fed back innermost first, with the photo as a file Uri.
        screen.findViewById(R.id.img_add).performClick();
        Screens.click(Screens.dialog(), screen.getString(R.string.choose_from_xiangce));
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        Activity change = Screens.start(pick.intent);
        ShadowActivity.IntentForResult gallery = shadowOf(change).getNextStartedActivityForResult();
        shadowOf(change).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(photo))));
        ((DimPanelBottomBar) change.findViewById(R.id.bottom_bar)).rightButton.performClick();
        // This makes sure the pick intent really led to ChangeImageActivity before its result is
        // trusted.
        assertEquals(ChangeImageActivity.class, change.getClass());
        shadowOf(screen).receiveResult(pick.intent, shadowOf(change).getResultCode(), shadowOf(change).getResultIntent());
    }

    @Test
    public void publishSendsEveryFieldAndTheNewTweetLeadsTheRideCircle() throws Exception {
        signIn("13800000051");
        FragmentActivity main = mainScreen();
        main.findViewById(R.id.ride_circle).performClick();
        assertTrue(Screens.await(() -> main.findViewById(R.id.lv_ride_circle_tweets) != null));
        TweetListView list = (TweetListView) main.findViewById(R.id.lv_ride_circle_tweets);
        assertTrue(Screens.await(() -> list.getTweetListAdapter() != null));
        // The first adapter row of the ride circle holds the publish entry, which is found by its
        // label.
        Screens.click(list.getTweetListAdapter().getView(0, null, list), "拍照发布");
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        PublishActivity publish = (PublishActivity) Screens.start(opened.intent);

        // The click handlers are called directly with a null view. The city picker's answer is
        // returned with result code 1 and a city extra.
        publish.onCityClick(null);
        shadowOf(publish).receiveResult(shadowOf(publish).getNextStartedActivityForResult().intent, 1,
                new Intent().putExtra("city", "成都"));
        publish.findViewById(R.id.bt_publish).performClick();
        // Publishing with only the city set is refused with a toast asking for content, and the
        // screen stays open for the rest of the steps.
        assertEquals(publish.getString(R.string.fill_some_content), ShadowToast.getTextOfLatestToast());

        publish.onPlaceClick(null);
        ((EditText) Screens.views(Screens.dialog(), EditText.class).get(0)).setText("天府广场");
        Screens.click(Screens.dialog(), "确定");
        Calendar start = Calendar.getInstance();
        // The start is three days ahead. Confirming the date brings up the time dialog, so the
        // test waits for it before setting 8:30.
        start.add(Calendar.DAY_OF_MONTH, 3);
        publish.onDateClick(null);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Screens.await(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog));
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(8, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.await(() -> true);
        publish.onInterphoneClick(null);
        List<NumberPicker> pickers = Screens.views(Screens.dialog(), NumberPicker.class);
        // The first picker sets the channel and the second the private tone; both are later
        // checked as 7 and 3 on the shown tweet.
        pickers.get(0).setValue(7);
        pickers.get(1).setValue(3);
        Screens.click(Screens.dialog(), "确定");
        addPhoto(publish, photo("ride"));
        ((EditText) publish.findViewById(R.id.ed_content)).setText("周六青城山骑行");
        publish.findViewById(R.id.bt_publish).performClick();
        assertTrue(Screens.await(publish::isFinishing));
        // The result is handed to the main screen so the ride circle reloads and lists the new
        // content first.
        shadowOf(main).receiveResult(opened.intent, shadowOf(publish).getResultCode(), shadowOf(publish).getResultIntent());

        assertTrue(Screens.await(() -> "周六青城山骑行".equals(RideCircleTest.contents(list).get(0))));
        // The tweet is read at adapter position 1, the position after the publish entry row
        // clicked at position 0.
        Tweet shown = (Tweet) list.getTweetListAdapter().getItem(1);
        assertEquals("成都", shown.getCity());
        assertEquals("天府广场", shown.getPlace());
        Calendar started = Calendar.getInstance();
        started.setTimeInMillis(shown.getStartTime());
        assertEquals(start.get(Calendar.DAY_OF_YEAR), started.get(Calendar.DAY_OF_YEAR));
        assertEquals(8, started.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, started.get(Calendar.MINUTE));
        assertEquals(7, shown.getChannel());
        assertEquals(3, shown.getPrivateTone());
        TweetImageModel[] images = JsonUtils.fromJson(shown.getImagesJson(), TweetImageModel[].class);
        assertEquals(1, images.length);
        // An http URL shows that the local file path was replaced by an uploaded address, and
        // exactly one tweet reached the server.
        assertTrue(images[0].getUrl().startsWith("http"));
        assertEquals(1, serverTweets().size());
    }

    @Test
    public void sharingARecordedRideSendsTheRouteImageFirstAsTheRouteImage() throws Exception {
        signIn("13800000052");
        LineLocationModel ride = new LineLocationModel();
        // Two five-number points and a distance of 1500 are written to the file that the screen
        // reads through locations_file.
        ride.latLons.add(new double[]{30.629498, 104.141386, 500, 20, 0});
        ride.latLons.add(new double[]{30.640000, 104.150000, 505, 22, 1500});
        ride.distance = 1500;
        FileUtils.writeFile("temp_latlons", JsonUtils.toJson(ride));
        long startTime = System.currentTimeMillis() - DAY;
        PublishActivity publish = (PublishActivity) Screens.start(new Intent(RuntimeEnvironment.getApplication(),
                PublishActivity.class).putExtra("from", 17).putExtra("ride_line_img", photo("route"))
                .putExtra("distance", 1500f).putExtra("locations_file", "temp_latlons").putExtra("startTime", startTime));
        TextView city = (TextView) publish.findViewById(R.id.txt_city);
        // The city is filled in with no user input, and the test waits for it before continuing.
        assertTrue(Screens.await(() -> "成都市".equals(city.getText().toString())));
        // onActivityResult is called directly with request code 2 and result code 1, which
        // attaches a second photo through its filepath extra.
        publish.onActivityResult(2, 1, new Intent().putExtra("filepath", photo("view")));
        ((EditText) publish.findViewById(R.id.ed_content)).setText("今天的骑行");
        ((Button) publish.findViewById(R.id.bt_publish)).performClick();
        assertTrue(Screens.await(publish::isFinishing));

        Tweet shared = serverTweets().get(0);
        TweetImageModel[] images = JsonUtils.fromJson(shared.getImagesJson(), TweetImageModel[].class);
        // There must be two images: the route image first with type 1, then the added photo with
        // type 0.
        assertEquals(2, images.length);
        assertEquals(1, images[0].type);
        assertEquals(0, images[1].type);
        assertEquals(1500f, shared.getDistance(), 0.01f);
        // startTime is compared exactly, so the value from the extra must reach the server
        // unchanged, as must the distance and the number of points.
        assertEquals(startTime, shared.getStartTime());
        assertEquals(ride.latLons.size(), JsonUtils.fromJson(shared.getLocations(), LineLocationModel.class).latLons.size());
    }
}
