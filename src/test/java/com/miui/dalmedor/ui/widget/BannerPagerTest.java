package com.miui.dalmedor.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The looping banner of the card and recharge screens: a copy of the last item before the first
 * and of the first after the last, pages reported by their real index, and the dots below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BannerPagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static class TextBanner extends BannerPagerAdapter<String> {
        TextBanner(Context context) {
            super(context);
        }

        @Override
        public void bindItemView(View convertView, String item, int pos) {
            ((TextView) convertView).setText(item);
        }

        @Override
        public View createItemView() {
            return new TextView(context);
        }
    }

    @Test
    public void loopsWithACopyAtEachEnd() {
        TextBanner adapter = new TextBanner(context);
        adapter.setItems(Arrays.asList("a", "b", "c"));
        assertEquals(3, adapter.getRealCount());
        assertEquals(5, adapter.getCount());
        assertEquals(2, adapter.toRealPosition(0));
        assertEquals(0, adapter.toRealPosition(1));
        assertEquals(2, adapter.toRealPosition(3));
        assertEquals(0, adapter.toRealPosition(4));
    }

    @Test
    public void singleItemHasNoCopies() {
        TextBanner adapter = new TextBanner(context);
        adapter.setItems(Arrays.asList("only"));
        assertEquals(1, adapter.getCount());
        assertEquals(0, adapter.toRealPosition(0));
    }

    @Test
    public void pagesAreReportedByRealIndexAndEdgeCopiesJumpBack() {
        TextBanner adapter = new TextBanner(context);
        adapter.setItems(Arrays.asList("a", "b", "c"));
        ViewPager pager = new ViewPager(context);
        new FrameLayout(context).addView(pager);
        final List<Integer> selected = new ArrayList<>();
        adapter.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selected.add(position);
            }
        });
        adapter.attachToPager(pager);
        assertEquals(1, pager.getCurrentItem());

        // the first page shown is the first item
        pager.setCurrentItem(4, false);
        pager.setCurrentItem(0, false);
        assertEquals(Arrays.asList(0, 0, 2), selected);
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(3, pager.getCurrentItem());
    }

    @Test
    public void clickOnAPageReportsItsItem() {
        TextBanner adapter = new TextBanner(context);
        adapter.setItems(Arrays.asList("a", "b", "c"));
        final List<Integer> clicked = new ArrayList<>();
        adapter.setItemClickListener(clicked::add);
        FrameLayout container = new FrameLayout(context);
        View lastCopy = (View) adapter.instantiateItem(container, 4);
        View second = (View) adapter.instantiateItem(container, 2);
        lastCopy.performClick();
        second.performClick();
        assertEquals(Arrays.asList(0, 1), clicked);
        assertEquals("a", ((TextView) lastCopy).getText().toString());
    }

    @Test
    public void indicatorKeepsOneDotPerPageAndClampsTheSelection() {
        ViewPagerIndicatorBar bar = new ViewPagerIndicatorBar(context);
        bar.setupIndicators(4, 9);
        assertEquals(4, bar.getChildCount());
        assertTrue(bar.getChildAt(3).isSelected());
        bar.setSelected(1);
        assertTrue(bar.getChildAt(1).isSelected());
        assertFalse(bar.getChildAt(3).isSelected());
        bar.setSelected(4);
        assertTrue(bar.getChildAt(1).isSelected());
        bar.setIndicatorNum(1);
        assertEquals(0, bar.getChildCount());
    }
}
