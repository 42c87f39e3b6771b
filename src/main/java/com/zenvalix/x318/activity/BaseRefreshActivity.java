/*
 * Subclasses give the layout through getLayoutResId, which onCreate inflates before it looks up
 * swipe_layout, so setRefreshListener and startRefresh work only after onCreate. startRefresh
 * turns the spinner on and calls the listener directly, because setRefreshing does not fire the
 * swipe callback.
 */
package com.zenvalix.x318.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;

import com.zenvalix.x318.R;

/** A screen whose layout (getLayoutResId) holds a pull-to-refresh list with the id swipe_layout. */
public abstract class BaseRefreshActivity extends BaseActivity {
    protected SwipeRefreshLayout refreshLayout;

    public interface OnRefreshListener {
        void onRefresh();
    }

    public abstract int getLayoutResId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        // Nothing in this class turns the spinner off again; the refresh code has to call
        // setRefreshing(false) itself.
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
    }

    public void setRefreshListener(final OnRefreshListener listener) {
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                listener.onRefresh();
            }
        });
    }

    public void startRefresh(OnRefreshListener listener) {
        refreshLayout.setRefreshing(true);
        listener.onRefresh();
    }
}
