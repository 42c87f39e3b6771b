/*
 * Help menu in which each of three buttons opens SimpleWebActivity with a title taken from a
 * string resource and a fixed web address, both passed as the extras "title" and "url". No other
 * state is kept.
 */
package com.zenvalix.x318.activity.person;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.BaseActivity;
import com.zenvalix.x318.activity.SimpleWebActivity;

public class HelpCenterActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_center);
    }

    /**
     * The extra keys "title" and "url" are the ones all three handlers pass to SimpleWebActivity.
     */
    public void onUseGuideClick(View view) {
        Intent intent = new Intent(this, SimpleWebActivity.class);
        intent.putExtra("title", getString(R.string.app_use_guide));
        intent.putExtra("url", "http://www.vendor-site.example/syzn");
        startActivity(intent);
    }

    /**
     * Same pattern as the usage guide, pointing to a hosted article for the hardware guide.
     */
    public void onHdUseGuideClick(View view) {
        Intent intent = new Intent(this, SimpleWebActivity.class);
        intent.putExtra("title", getString(R.string.hardware_use_guide));
        intent.putExtra("url", "https://mp.weixin.qq.com/s/75l9MvUGGD04YdA-DgsUOg");
        startActivity(intent);
    }

    public void onFaqClick(View view) {
        Intent intent = new Intent(this, SimpleWebActivity.class);
        intent.putExtra("title", getString(R.string.user_help));
        intent.putExtra("url", "http://www.vendor-site.example/appHtml/help.html");
        startActivity(intent);
    }
}
