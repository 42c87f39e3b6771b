/*
 * Hosts ChatListFragment in the container view of its layout, adding it in a single transaction
 * when the activity is created.
 */
package com.zenvalix.x318.activity.chat;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.BaseActivity;

public class FriendActivity extends BaseActivity {
    private FragmentManager fragmentManager;
    private FragmentTransaction transaction;
    private ChatListFragment friendFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend);
        fragmentManager = getSupportFragmentManager();
        transaction = fragmentManager.beginTransaction();
        // A new fragment is added on every onCreate, including re-creation after a configuration
        // change.
        friendFragment = new ChatListFragment();
        transaction.add(R.id.container, friendFragment);
        transaction.show(friendFragment);
        transaction.commit();
    }
}
