/*
 * Shows a horizontal row of dot ImageViews, each drawing imageRes, with the selected dot marked by
 * its selected state. setupIndicators rebuilds the row at itemSize with itemInterval margins.
 * setSelected then flips the selection and resizes every dot to selectedWidth by selectedHeight.
 * The size setters take dimension resource ids, not pixels, and only affect dots built or
 * reselected after the call.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.miui.dalmedor.R;

public class ViewPagerIndicatorBar extends LinearLayout{
    /**
     * The number of dots last built; setSelected ignores indexes outside 0 to indicatorNum - 1.
     */
    private int indicatorNum;
    private int itemSize;

    /**
     * Both start equal to itemSize in init, until setSelectedSize replaces them.
     */
    private int selectedWidth;
    private int selectedHeight;

    private int itemInterval;
    private int imageRes;
    private Context context;

    public ViewPagerIndicatorBar(Context context) {
        this(context, null);
    }

    public ViewPagerIndicatorBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context  = context;

        if (attrs != null) {
            // Falls back to the grey selector drawable when the indicatorResources attribute is
            // absent.
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ViewPagerIndicatorBar);
            imageRes = a.getResourceId(
                    R.styleable.ViewPagerIndicatorBar_indicatorResources, R.drawable.viewpager_indicator_item_bg_shape_selector_grey);
            a.recycle();
        } else {
            imageRes = R.drawable.viewpager_indicator_item_bg_shape_selector_grey;
        }

        init();
    }

    private void init() {
        itemSize = getResources().getDimensionPixelSize(R.dimen.viewpager_indicator_item_dimen);
        selectedWidth = itemSize;
        selectedHeight = itemSize;

        itemInterval = getResources().getDimensionPixelSize(R.dimen.viewpager_indicator_item_interval);
        setOrientation(LinearLayout.HORIZONTAL);
    }

    public void setupIndicators(int indicatorNumber, int selected) {
        // With zero or one page no dots are shown. indicatorNum keeps its earlier value, but with
        // no children setSelected has nothing to change.
        if (indicatorNumber <= 1) {
            removeAllViews();
            return;
        }
        indicatorNum = indicatorNumber;

        // The selected index is clamped into range: with 5 dots, 7 becomes 4 and -2 becomes 0.
        if (selected <= 0) {
            selected = 0;
        } else if (selected >= indicatorNumber) {
            selected = indicatorNumber - 1;
        }

        removeAllViews();

        LayoutParams params = new LayoutParams(itemSize, itemSize, 1);
        params.setMargins(itemInterval, 0, itemInterval, 0);

        for (int i = 0; i < indicatorNumber; i++) {
            ImageView imageView = new ImageView(context);
            imageView.setImageResource(imageRes);
            imageView.setSelected(i == selected);
            addView(imageView, params);
        }
    }

    /**
     * A zero id leaves that value unchanged; otherwise the resource is read as a pixel offset.
     */
    public void setItemSize(int dimenid, int intervalid) {
        Resources res = getResources();
        if (dimenid != 0) {
            itemSize = res.getDimensionPixelOffset(dimenid);
        }

        if (intervalid != 0) {
            itemInterval = res.getDimensionPixelOffset(intervalid);;
        }
    }

    public void setSelectedSize(int width, int height) {
        Resources res = getResources();
        if (width != 0) {
            selectedWidth = res.getDimensionPixelOffset(width);
        }

        if (height != 0) {
            selectedHeight = res.getDimensionPixelOffset(height);
        }
    }

    public void setImageResource(int resid) {
        if (resid != 0) {
            imageRes = resid;
        }
    }

    public void setIndicatorNum(int indicatorNumber) {
        setupIndicators(indicatorNumber, 0);
    }

    /**
     * Every dot, selected or not, gets new layout params at the selected size, so after the first
     * call all dots use selectedWidth and selectedHeight.
     */
    public void setSelected(int selected) {
        if (selected < 0 || selected >= indicatorNum) {
            return ;
        }
        int size = getChildCount();

        for (int i = 0; i < size; i++) {
            ImageView childImageView = (ImageView)getChildAt(i);
            LayoutParams params = new LayoutParams(selectedWidth, selectedHeight, 1);
            params.setMargins(itemInterval, 0, itemInterval, 0);
            childImageView.setLayoutParams(params);
            childImageView.setSelected(i == selected);
        }
    }
}
