/*
 * Help screen that reports how it was left: the back key and the back button both return
 * RESULT_CANCELED, while the rebind action returns RESULT_FIRST_USER so the caller can tell a
 * rebind from a cancel.
 */
package com.zenvalix.x318.activity.device;

import android.os.Bundle;
import android.view.View;

import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.BaseActivity;

public class HelpeActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_helpe);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackClick(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void onRebindClick(View v) {
        setResult(RESULT_FIRST_USER);
        finish();
    }
}
