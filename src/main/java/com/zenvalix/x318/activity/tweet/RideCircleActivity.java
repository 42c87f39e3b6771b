/*
 * Hosts a ConnectFragment, built from the ride_circle_user_id and task_mode intent extras (each 0
 * when missing), in a plain container screen.
 */
package com.zenvalix.x318.activity.tweet;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.BaseActivity;

/*
    骑行圈单独页面
 */
public class RideCircleActivity extends BaseActivity {
    private FragmentManager fragmentManager;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple);
        fragmentManager = getSupportFragmentManager();
        // On recreation the FragmentManager restores the fragment it already holds, so adding it
        // only on first creation avoids a duplicate.
        if (savedInstanceState == null) {
            showRideCircle();
        }
    }

    private void showRideCircle() {
        Intent intent = getIntent();
        // The missing-extra defaults are 0L for the user id and 0 for the mode.
        ConnectFragment connectFragment = ConnectFragment.newInstance(intent.getLongExtra("ride_circle_user_id", 0),
                intent.getIntExtra("task_mode", 0));
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(R.id.root_container, connectFragment);
        ft.commit();
    }
}
