package com.zenvalix.x318.activity.tweet;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.zenvalix.x318.BackendTest;
import com.zenvalix.x318.Screens;
import com.zenvalix.x318.dao.Tweet;
import com.zenvalix.x318.data.ResultCallback;
import com.zenvalix.x318.data.TweetRepository;
import com.zenvalix.x318.model.TweetImageModel;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Base of the feed tests: the main screen as a signed-in user reaches it, and posts made through the app's client. */
public abstract class FeedTest extends BackendTest {
    static final long DAY = 24 * 3600 * 1000L;

    /** Runs one backend call of the app's client and waits for its answer; a failure fails the test. */
    public static Object call(Consumer<ResultCallback> call) {
        final Object[] answer = new Object[2];
        call.accept(new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                answer[0] = result;
                answer[1] = "";
            }

            @Override
            public void onFailure(String message) {
                answer[1] = "failed: " + message;
            }
        });
        assertTrue(Screens.await(() -> answer[1] != null));
        if (!"".equals(answer[1])) {
            throw new AssertionError(answer[1]);
        }
        return answer[0];
    }

    /** Posts a tweet as the signed-in user (a ride tomorrow) with images from local files. */
    public static Tweet post(String content, String... imagePaths) {
        return post(content, System.currentTimeMillis() + DAY, imagePaths);
    }

    static Tweet post(String content, long startTime, String... imagePaths) {
        final Tweet tweet = new Tweet();
        tweet.setContent(content);
        tweet.setCity("成都");
        tweet.setPlace("天府广场");
        tweet.setStartTime(startTime);
        final List<TweetImageModel> images = new ArrayList<>();
        for (String path : imagePaths) {
            TweetImageModel image = new TweetImageModel();
            image.setUrl(path);
            images.add(image);
        }
        return (Tweet) call(cb -> new TweetRepository().publish(tweet, images, cb));
    }

    /** A small PNG file, as a picked photo would be. */
    static String photo(String name) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    /** The main screen, started from the launcher as the signed-in user. */
    static FragmentActivity mainScreen() {
        return (FragmentActivity) Screens.next(Screens.launch());
    }

    /** Lays the list out scrolled to its last row, as a fling to the bottom leaves it. */
    static void scrollToEnd(ListView list) {
        list.setSelection(list.getCount() - 1);
        int width = Math.max(list.getWidth(), 480);
        int height = Math.max(list.getHeight(), 800);
        list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, width, height);
    }

    /** A fling that stops at the list's end, as the list reports it to its scroll listener. */
    static void flingToEnd(ListView list) {
        scrollToEnd(list);
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }
}
