/*
 * Hosts a single LineListFragment in R.id.root_container. The fragment's four settings come from
 * the launching Intent's extras, with defaults for any extra that is absent. The fragment is added
 * only on a fresh start, so a restored activity keeps the fragment that Android restores.
 */
package com.zenvalix.x318.activity.person;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.BaseActivity;
import com.zenvalix.x318.utils.UserSession;

public class LineActivity extends BaseActivity {

    private FragmentManager fragmentManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple);
        fragmentManager = getSupportFragmentManager();
        // After a configuration change the FragmentManager restores the earlier fragment itself,
        // so adding again would stack a second list.
        if (savedInstanceState == null) {
            addLineFragment();
        }
    }

    private void addLineFragment() {
        Intent intent = getIntent();
        // Defaults: "other" false, "uid" the logged-in user's id from UserSession, "select_mode"
        // false, and "back" true.
        LineListFragment fragment =
                LineListFragment.newInstance(intent.getBooleanExtra("other", false), intent
                        .getLongExtra("uid", UserSession.getInstance().getUserId())
                        , intent.getBooleanExtra("select_mode", false)
                        , intent.getBooleanExtra("back", true));
        // The static refresh flag is set before the fragment is added, so the new list reloads its
        // data.
        LineListFragment.setNeedRefresh(true);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.root_container, fragment);
        transaction.commit();
    }
}
