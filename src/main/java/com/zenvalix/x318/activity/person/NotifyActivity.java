/*
 * Shows the user's notifications as four swipeable tabs (all, system, comments, likes), each
 * backed by its own fragment class, with the selected tab's title drawn black and the rest grey.
 * Opening the screen marks the notify page as open in the UserSession singleton and clears the
 * pending-notice flag, and both back paths mark the page as closed again before leaving.
 */
package com.zenvalix.x318.activity.person;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.BaseActivity;
import com.zenvalix.x318.utils.UserSession;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

/**
 * 通知列表
 */
public class NotifyActivity extends BaseActivity {

    ViewPager viewPager;
    SmartTabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify);
        // 进入通知页面; the notices are read here, so the badge is cleared
        UserSession.getInstance().setNotifyPageOpen(true);
        UserSession.getInstance().setHasNotify(false);

        // Tab order fixes the page positions: 0 all, 1 system, 2 comment, 3 praise. The initial
        // highlight set after the listener relies on index 0.
        FragmentPagerItems fragmentPagerItems = new FragmentPagerItems(this);
        fragmentPagerItems.add(FragmentPagerItem.of(getString(R.string.all), AllFragment.class));
        fragmentPagerItems.add(FragmentPagerItem.of(getString(R.string.system), SystemFragment.class));
        fragmentPagerItems.add(FragmentPagerItem.of(getString(R.string.comment), CommentFragment.class));
        fragmentPagerItems.add(FragmentPagerItem.of(getString(R.string.praise), PraiseFragment.class));

        final FragmentPagerItemAdapter fragmentPagerItemAdapter = new FragmentPagerItemAdapter(getSupportFragmentManager(), fragmentPagerItems);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(fragmentPagerItemAdapter);

        tabLayout = (SmartTabLayout) findViewById(R.id.viewpagertab);
        tabLayout.setViewPager(viewPager);

        // Recolors the tab titles whenever the selected page changes; the two scroll callbacks are
        // left empty because nothing else reacts to them.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                final int childCount = fragmentPagerItemAdapter.getCount();

                // Every tab is reset to grey first, then only the selected one is set to black, so
                // exactly one title is dark. For example, moving from page 0 to page 2 greys all
                // four tabs and darkens index 2. The cast requires each tab view to be a TextView.
                for (int i = 0; i < childCount; i++) {
                    TextView tv = (TextView) tabLayout.getTabAt(i);
                    tv.setTextColor(getResources().getColor(R.color.black99));
                }
                TextView tv2 = (TextView) tabLayout.getTabAt(position);
                tv2.setTextColor(getResources().getColor(R.color.black));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // ViewPager does not report the initially shown page through onPageSelected, so page 0's
        // title is darkened here by hand.
        TextView tv = (TextView) tabLayout.getTabAt(0);
        tv.setTextColor(getResources().getColor(R.color.black));

    }

    /**
     * Clears the open flag set in onCreate before the base class handles leaving; onBackPressed
     * below does the same for the hardware back key.
     */
    @Override
    public void onBackClick(View view) {
        // 退出通知页面
        UserSession.getInstance().setNotifyPageOpen(false);
        super.onBackClick(view);
    }

    @Override
    public void onBackPressed() {
        // 退出通知页面
        UserSession.getInstance().setNotifyPageOpen(false);
        super.onBackPressed();
    }
}
