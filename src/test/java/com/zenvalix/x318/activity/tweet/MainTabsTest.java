package com.zenvalix.x318.activity.tweet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.zenvalix.x318.R;
import com.zenvalix.x318.Screens;
import com.zenvalix.x318.activity.DeviceNewFragment;
import com.zenvalix.x318.activity.chat.LiveChatFragment;
import com.zenvalix.x318.activity.roadbook.RoadBookFragment;
import com.zenvalix.x318.widget.UpgradeDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MainTabsTest extends FeedTest {

    /** The classes of the fragments shown (added and not hidden) in the main screen's container. */
    static List<Class<?>> shown(FragmentActivity main) {
        List<Class<?>> shown = new ArrayList<>();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment.isAdded() && !fragment.isHidden()) {
                shown.add(fragment.getClass());
            }
        }
        return shown;
    }

    @Test
    public void eachTabShowsOnlyItsOwnFragment() {
        signIn("13800000011");
        FragmentActivity main = mainScreen();
        assertEquals(List.of(DeviceNewFragment.class), shown(main));
        int[] tabs = {R.id.watch, R.id.ride_circle, R.id.liveChat, R.id.ll_roadbook, R.id.device};
        Class<?>[] fragments = {WatchFragment.class, RideCircleFragment.class, LiveChatFragment.class,
                RoadBookFragment.class, DeviceNewFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            Screens.await(() -> true);
            assertEquals(List.of(fragments[i]), shown(main));
        }
    }

    @Test
    public void anUpgradeFoundAfterTheStorageGrantIsOffered() {
        signIn("13800000012");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mainScreen();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(Screens.await(() -> ShadowDialog.getLatestDialog() instanceof UpgradeDialog
                && ShadowDialog.getLatestDialog().isShowing()));
    }
}
