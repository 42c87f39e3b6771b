package com.zenvalix.x318.activity.tweet;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.BaseFragment;
import com.zenvalix.x318.widget.TweetEvents;
import com.zenvalix.x318.widget.TweetListView;

/**
 * TweetActivity's ride-circle tab: the tweets of everybody (TweetListView list type 0). The list's
 * "拍照发布" row opens PublishActivity; a post that went through (result 1) reloads the list.
 */
public class RideCircleFragment extends BaseFragment implements TweetEvents.TakePictureListener {
    private static final int REQUEST_PUBLISH = 1;
    /** TweetListView list types: 0 all tweets, 2 the tweets of one user. */
    static final int LIST_ALL = 0;
    static final int LIST_USER = 2;

    private TweetListView tweetListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.feed_ride_circle, container, false);
        tweetListView = (TweetListView) view.findViewById(R.id.lv_ride_circle_tweets);
        tweetListView.setOnTakePictureListener(this);
        loadTweets(tweetListView);
        return view;
    }

    /** Fills the list from page 0: the cached tweets first, then the server's. */
    protected void loadTweets(TweetListView listView) {
        listView.loadTweets(LIST_ALL, null, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Praise, comment and member counts may have changed in TweetDetailActivity.
        tweetListView.refreshAdapter();
    }

    @Override
    public void onTakePicture() {
        startActivityForResult(new Intent(getActivity(), PublishActivity.class), REQUEST_PUBLISH);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PUBLISH && resultCode == 1) {
            loadTweets(tweetListView);
        }
    }
}
