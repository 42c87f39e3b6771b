package com.zenvalix.x318.activity.tweet;

import android.os.Bundle;

import com.zenvalix.x318.widget.TweetListView;

/**
 * The ride circle of one user (RideCircleActivity): that user's tweets (TweetListView list type 2).
 * The user id is the one users are stored under, which is also their server id.
 */
public class ConnectFragment extends RideCircleFragment {
    private static final String ARG_USER_ID = "user_id";
    private static final String ARG_TASK_MODE = "task_mode";

    public static ConnectFragment newInstance(long userId, int taskMode) {
        ConnectFragment fragment = new ConnectFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_USER_ID, userId);
        // Only mode 0 is ever sent (RideCircleActivity's default) and nothing reads another, so
        // the mode is only kept with the arguments.
        args.putInt(ARG_TASK_MODE, taskMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void loadTweets(TweetListView listView) {
        long userId = getArguments() == null ? 0 : getArguments().getLong(ARG_USER_ID);
        listView.loadTweets(LIST_USER, null, userId);
    }
}
