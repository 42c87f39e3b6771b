package com.zenvalix.x318.activity.person;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvalix.x318.R;
import com.zenvalix.x318.Screens;
import com.zenvalix.x318.dao.LineRecord;
import com.zenvalix.x318.dao.User;
import com.zenvalix.x318.data.LineRecordRepository;
import com.zenvalix.x318.data.ResultCallback;
import com.zenvalix.x318.model.LineLocationModel;
import com.zenvalix.x318.model.TweetImageModel;
import com.zenvalix.x318.utils.Constants;
import com.zenvalix.x318.utils.DateUtils;
import com.zenvalix.x318.utils.JsonUtils;
import com.zenvalix.x318.utils.UserSession;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Test helpers for the ride and road-book screens: recorded rides, taps on texts, dialogs. */
public final class Rides {
    private Rides() {
    }

    /**
     * A ride as the watch tab records it: n points 100 m apart going north, climbing 10 m per point
     * up to the middle and descending after, 20 s apart.
     */
    public static LineLocationModel ride(long startTime, int n) {
        LineLocationModel model = new LineLocationModel();
        model.latLons = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            double altitude = 500 + 10 * Math.min(i, n - 1 - i);
            model.latLons.add(new double[]{30 + i * 0.0008993, 104, altitude, 18, i * 100.0});
        }
        model.latLonCount = n;
        model.distance = (n - 1) * 100f;
        model.startTime = startTime;
        model.rideTimeSec = (n - 1) * 20;
        model.endTime = startTime + model.rideTimeSec * 1000L;
        model.speed = 18;
        model.maxSpeed = 18;
        return model;
    }

    /** The signed-in user's ride record as the ride detail screen makes it (not yet uploaded). */
    public static LineRecord record(LineLocationModel ride) {
        LineRecord record = new LineRecord();
        record.setDistance(ride.distance);
        record.setType(Constants.RecordType.骑行记录.ordinal());
        record.setName(JsonUtils.toJson(ride));
        record.setUser(UserSession.getInstance().getUser());
        record.setBuilder(record.getUser());
        record.setDescription(DateUtils.format("yyyy-MM-dd HH:mm", ride.startTime));
        record.setUpdateTime(System.currentTimeMillis());
        return record;
    }

    /** A road book of the signed-in user on a ride's track, as the road-book screens make it. */
    public static LineRecord roadBook(String title, LineLocationModel track) {
        LineRecord record = record(track);
        record.setType(Constants.RecordType.我的路书.ordinal());
        record.setDescription(title);
        record.setRemark("沿途补给充足");
        return record;
    }

    /** Uploads a line (ride or road book) through the app's client; the saved record. */
    public static LineRecord upload(LineRecord line) {
        final LineRecord[] saved = new LineRecord[1];
        new LineRecordRepository().saveRecord(line, null, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                saved[0] = (LineRecord) result;
            }
        });
        assertTrue(Screens.await(() -> saved[0] != null));
        return saved[0];
    }

    /** The texts of the visible text views under a view. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Sets a line's info points through the app's client: infos JSON with "@"-indexes into images. */
    public static void infos(long lineId, String infos, List<TweetImageModel> images) {
        final boolean[] done = new boolean[1];
        new LineRecordRepository().updateInfoList(lineId, infos, images, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                done[0] = true;
            }
        });
        assertTrue(Screens.await(() -> done[0]));
    }

    /** Comments on a line through the app's client. */
    public static void comment(long lineId, String text) {
        final boolean[] done = new boolean[1];
        new LineRecordRepository().sendComment(lineId, 0, text, null, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                done[0] = true;
            }
        });
        assertTrue(Screens.await(() -> done[0]));
    }

    /** Collects the views of a type under a view, in layout order. */
    public static <T extends View> void find(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /** A map picture saved on the phone, as the ride screen's screenshot: its TweetImageModel JSON. */
    public static String mapImage() {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "map" + System.nanoTime() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        TweetImageModel image = new TweetImageModel();
        image.setUrl(file.getAbsolutePath());
        return JsonUtils.toJson(image);
    }

    /** Uploads a ride through the app's client (kept locally too); the saved record. */
    public static LineRecord upload(LineLocationModel ride) {
        return upload(record(ride));
    }

    /** The ride records screen, opened from the person page as the user does. */
    public static Activity openRecords() {
        Activity my = Screens.start(new Intent(RuntimeEnvironment.getApplication(), MyActivity.class));
        tap(my, "骑行记录");
        return open(my, RideLineRecordActivity.class);
    }

    /** Taps a row of the ride records list once the list has it; the screen the tap opened. */
    public static Activity openRide(Activity records, int row, Class<? extends Activity> type) {
        ListView list = (ListView) records.findViewById(R.id.list_view_ride_line_record);
        assertTrue(Screens.await(() -> list.getAdapter().getCount() > row && list.getChildAt(row) != null));
        list.performItemClick(list.getChildAt(row), row, 0);
        return open(records, type);
    }

    /** Like Screens.await, for the slower screens (map drawing, uploads): up to 30 s. */
    public static boolean awaitLong(java.util.function.BooleanSupplier condition) {
        return Screens.await(condition) || Screens.await(condition) || Screens.await(condition);
    }

    /** Runs the main looper's clock on (delayed posts, animations). */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Taps the visible view showing this text (or its nearest clickable parent) in the activity. */
    public static void tap(Activity activity, String text) {
        tap(activity.getWindow().getDecorView(), text);
    }

    /** Taps the view showing this text in the dialog shown last. */
    public static void tapInDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no dialog", dialog != null && dialog.isShowing());
        tap(dialog.getWindow().getDecorView(), text);
        Screens.await(() -> true);
    }

    public static void tap(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("no view shows \"" + text + "\"");
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        Screens.await(() -> true);
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The intent of the activity of this class that the screen started (other starts are skipped). */
    public static Intent started(Activity from, Class<? extends Activity> type) {
        Intent intent;
        while ((intent = shadowOf(from).getNextStartedActivity()) != null
                || (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        throw new AssertionError("not started: " + type.getSimpleName() + " (last toast: "
                + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + ")");
    }

    /** Starts the activity of this class that the screen started (waiting for the start). */
    public static Activity open(Activity from, Class<? extends Activity> type) {
        final Intent[] intent = new Intent[1];
        awaitLong(() -> {
            try {
                intent[0] = started(from, type);
                return true;
            } catch (AssertionError notYet) {
                return false;
            }
        });
        return Screens.start(intent[0] != null ? intent[0] : started(from, type));
    }
}
