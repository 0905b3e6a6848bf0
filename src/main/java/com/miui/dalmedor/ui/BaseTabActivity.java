/*
 * Abstract base for tabbed screens. It inflates tab_view, puts the action bar into fragment
 * view-pager mode, and builds one action bar tab per page from the subclass hooks for count, title
 * and page creation. Choosing a tab moves the pager, and pager changes record the current
 * position.
 */
package com.miui.dalmedor.ui;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.miui.dalmedor.R;
import com.miui.dalmedor.util.ViewUtil;

import miuix.appcompat.app.ActionBar;

public abstract class BaseTabActivity extends BaseActivity {

    protected ViewPager viewPager;
    protected ActionBar actionBar;
    private int currentTabPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewUtil.setupActivity(this);

        setContentView(R.layout.tab_view);

        setupActionBar();

        // The pager is looked up after setContentView, and its listener is added before any tabs
        // exist.
        viewPager = (ViewPager) findViewById(miuix.appcompat.R.id.view_pager);
        viewPager.addOnPageChangeListener(pageChangeListener);
        setupTabs();
    }

    private void setupActionBar() {
        actionBar = getAppCompatActionBar();
        if (actionBar != null) {
            actionBar.setFragmentViewPagerMode(this, true);
        }
    }

    private void setupTabs() {
        getFragmentManager();

        for (int i = 0; i < getTabCount(); i++) {
            // Pages are created even when there is no action bar; only the tabs are skipped.
            createTabPage(i);

            if (actionBar != null) {
                androidx.appcompat.app.ActionBar.Tab tab = actionBar.newTab();
                // A lone tab gets empty text, so the title resource is read only when there are
                // two or more tabs.
                tab.setText(getTabCount() == 1 ? "" : getString(getTabTitleResId(i)));
                actionBar.addTab(tab.setTabListener(tabListener));
            }
        }
    }

    protected abstract int getTabCount();

    protected abstract int getTabTitleResId(int position);

    protected abstract TabPage createTabPage(int position);

    /**
     * Records the position on selection and on every scroll callback.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            currentTabPosition = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {}

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            currentTabPosition = position;
        }
    };

    /** Selecting a tab shows its page. */
    private ActionBar.TabListener tabListener = new ActionBar.TabListener() {
        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            viewPager.setCurrentItem(tab.getPosition());
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}
    };

    /**
     * Empty type returned by createTabPage.
     */
    public static class TabPage {}
}
