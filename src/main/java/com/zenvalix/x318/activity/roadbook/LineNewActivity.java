/*
 * Tabbed screen of road-book lists for a user. It reads the intent extras: whether the user is
 * another user or the current one, a uid that defaults to the session user, select mode, and
 * whether the back button shows. It hands the first three to LineListFragment through a static
 * setParams call before the pager creates any fragment. Another user gets two tabs and no build
 * button, and the current user gets three. The selected tab's text is drawn black and the others
 * grey. The build button opens AMapActivity in line-making mode; a RESULT_LINE answer switches to
 * the first tab and posts LineCreatedEvent.
 */
package com.zenvalix.x318.activity.roadbook;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.BaseActivity;
import com.zenvalix.x318.activity.MainApplication;
import com.zenvalix.x318.activity.person.CollectFragment;
import com.zenvalix.x318.activity.person.LineListFragment;
import com.zenvalix.x318.activity.person.RideRecordFragment;
import com.zenvalix.x318.activity.tweet.AMapActivity;
import com.zenvalix.x318.utils.AppEvents;
import com.zenvalix.x318.utils.UserSession;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

import org.greenrobot.eventbus.EventBus;

public class LineNewActivity extends BaseActivity implements View.OnClickListener {
    SmartTabLayout tabLayout;
    ViewPager viewPager;
    TextView buildButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_line_new);

        View back = findViewById(R.id.back);
        buildButton = findViewById(R.id.tv_build);
        // Clicks are routed through onClick, which calls onBuildClick for this id.
        buildButton.setOnClickListener(this);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LineNewActivity.this.finish();
            }
        });

        Intent i = getIntent();
        boolean other = i.getBooleanExtra("other", false);
        long uid = i.getLongExtra("uid", UserSession.getInstance().getUserId());
        boolean selectable = i.getBooleanExtra("select_mode", false);
        boolean showBack = i.getBooleanExtra("back", true);

        // The values are passed statically, before the adapter below creates any fragment.
        LineListFragment.setParams(other, uid, selectable);

        final FragmentPagerItemAdapter adapter;

        FragmentPagerItems pages = new FragmentPagerItems(this);
        if (!showBack) {
            back.setVisibility(View.GONE);
        }
        // Another user's view has road-book and collection tabs only, and cannot build lines.
        if (other) {
            pages.add(FragmentPagerItem.of(getString(R.string.its_roadbook), LineListFragment.class));
            pages.add(FragmentPagerItem.of(getString(R.string.its_collect), CollectFragment.class));
            buildButton.setVisibility(View.GONE);
        } else {
            pages.add(FragmentPagerItem.of(getString(R.string.my_road_book1), LineListFragment.class));
            pages.add(FragmentPagerItem.of(getString(R.string.my_collect), CollectFragment.class));
            pages.add(FragmentPagerItem.of(getString(R.string.my_ride_record), RideRecordFragment.class));
        }

        adapter = new FragmentPagerItemAdapter(getSupportFragmentManager(), pages);

        viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(adapter);

        tabLayout = findViewById(R.id.viewpagertab);
        tabLayout.setViewPager(viewPager);
        tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Resets every tab to black99 and then marks the selected one black. Each tab view
                // is assumed to be a TextView.
                int count = adapter.getCount();
                for (int i = 0; i < count; i++) {
                    TextView tv = (TextView) tabLayout.getTabAt(i);
                    tv.setTextColor(getResources().getColor(R.color.black99));
                }
                TextView tv = (TextView) tabLayout.getTabAt(position);
                tv.setTextColor(getResources().getColor(R.color.black));
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Highlights the first tab by hand, since the listener runs only when the page changes.
        TextView tv = (TextView) tabLayout.getTabAt(0);
        tv.setTextColor(getResources().getColor(R.color.black));
    }

    public void onBuildClick(View v) {
        Intent intent = new Intent(MainApplication.getAppContext(), AMapActivity.class);
        intent.putExtra("enable", true);
        intent.putExtra("make_line", true);
        // Request code 1 is the code onActivityResult checks for.
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code or result leaves the screen unchanged.
        if (requestCode == 1 && resultCode == AMapActivity.RESULT_LINE) {
            viewPager.setCurrentItem(0);
            EventBus.getDefault().post(new AppEvents.LineCreatedEvent());
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_build) {
            onBuildClick(v);
        }
    }
}
