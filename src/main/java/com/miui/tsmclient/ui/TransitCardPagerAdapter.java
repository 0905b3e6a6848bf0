/*
 * Feeds a ViewPager with one TransitNoticeFragment per type string and makes the pages loop when
 * there are at least two types. It adds a ghost page at each end, so positions 0 and getCount()-1
 * show copies of the last and first types, and getItemIndex maps pager positions back to list
 * indexes. The inner listener, installed by setViewPager, jumps silently off a ghost page after a
 * delay and forwards page events to the outer listener with list indexes.
 */
package com.miui.tsmclient.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Handler;

import androidx.legacy.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.miui.dalmedor.entity.PayableCardInfo;

import java.util.ArrayList;
import java.util.List;

public class TransitCardPagerAdapter extends FragmentPagerAdapter {
    /**
     * Delay in milliseconds between landing on a ghost end page and the jump to the matching real
     * page.
     */
    private static final long INTERVAL = 500;

    private PayableCardInfo mCardInfo;
    private List<String> mTypeList = new ArrayList<>();
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mPageChangeListener;

    private ViewPager.OnPageChangeListener mInnerPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (mPageChangeListener != null) {
                mPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // With 3 types getCount() is 5: landing on position 0 schedules a jump to 3, landing
            // on 4 schedules a jump to 1, and positions 1 to 3 stay put.
            if (getCount() > 1) {
                int target;
                if (position == 0) {
                    target = getCount() - 2;
                } else if (position == getCount() - 1) {
                    target = 1;
                } else {
                    target = position;
                }
                if (position != target) {
                    final int finalTarget = target;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mViewPager.setCurrentItem(finalTarget, false);
                        }
                    }, INTERVAL);
                }
                position = target;
            }
            if (mPageChangeListener != null && getItemCount() != 0) {
                // Turns a pager position into a list index, so target 3 with 3 types gives (3-1)%3
                // = 2; with one type the position is 0 and Java's remainder gives (-1)%1 = 0,
                // while the getItemCount check prevents division by zero.
                mPageChangeListener.onPageSelected((position - 1) % getItemCount());
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (mPageChangeListener != null) {
                mPageChangeListener.onPageScrollStateChanged(state);
            }
        }
    };
    private Handler mHandler;

    public TransitCardPagerAdapter(FragmentManager fm) {
        super(fm);
        // The Handler is bound to the creating thread's looper, so delayed jumps run there; this
        // constructor leaves the type list empty until setTypeList.
        mHandler = new Handler();
    }

    public TransitCardPagerAdapter(FragmentManager fm, PayableCardInfo cardInfo, List<String> typeList) {
        super(fm);
        mCardInfo = cardInfo;
        mTypeList = typeList;
        mHandler = new Handler();
    }

    public List<String> getTypeList() {
        return mTypeList;
    }

    public void setTypeList(List<String> mTypeList) {
        this.mTypeList = mTypeList;
        this.notifyDataSetChanged();
    }

    public PayableCardInfo getCardInfo() {
        return mCardInfo;
    }

    public void setCardInfo(PayableCardInfo mCardInfo) {
        this.mCardInfo = mCardInfo;
    }

    public void setViewPager(ViewPager mViewPager) {
        this.mViewPager = mViewPager;
        // Adapter and inner listener are installed before selecting position 1, the first real
        // page when ghost ends exist.
        this.mViewPager.setAdapter(this);
        this.mViewPager.setOnPageChangeListener(mInnerPageChangeListener);
        mViewPager.setCurrentItem(1);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener l) {
        mPageChangeListener = l;
    }

    @Override
    public Fragment getItem(int position) {
        // Each call builds a fresh fragment whose card info and type travel in its arguments.
        String type = mTypeList.get(getItemIndex(position));
        Fragment card = new TransitNoticeFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("card_info", mCardInfo);
        bundle.putString(TransitNoticeFragment.KEY_TYPE, type);
        card.setArguments(bundle);
        return card;
    }

    @Override
    public int getCount() {
        // Ghost pages are added only for two or more types; a null list gives 0 and one type gives
        // 1.
        return mTypeList == null ? 0 : mTypeList.size() > 1 ? mTypeList.size() + 2 : mTypeList.size();
    }

    private int getItemCount() {
        return mTypeList == null ? 0 : mTypeList.size();
    }

    private int getItemIndex(int position) {
        int count = getItemCount();
        // Below two items there are no ghost pages, so positions map straight to indexes.
        if (count < 2) {
            return position;
        } else if (position == 0) {  //It means viewPage scroll left
            return count - 1;
        } else if (position == getCount() - 1) {    //It means viewPage scroll right
            return 0;
        } else {
            return position - 1;
        }
    }
}
