/*
 * A loading view that shows either a large or a small spinner with an optional caption. Each show
 * call goes through updateLoadingState, which picks the spinner, paints the background in large
 * mode only, sets the caption and makes the view visible. hideLoading and dismissLoading both just
 * set it to GONE. The three setters only store resource ids, so they take effect on the next show
 * call. applyLayoutDimens re-reads the spinner heights and the caption's size and margins from
 * resources.
 */
package com.miui.dalmedor.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;
import androidx.annotation.DrawableRes;
import androidx.core.content.res.ResourcesCompat;

import com.miui.dalmedor.R;
import com.miui.dalmedor.util.ViewUtil;

public class ProgressBarView extends LinearLayout {
    // 0 represent default spinner.
    @DrawableRes
    private int largeIndeterminateRes;

    // 0 represent not change default text color.
    @ColorRes
    private int contentDescColorRes;

    /**
     * Background used in large mode only; small mode always uses transparent.
     */
    @ColorRes
    private int parentBgColorRes = R.color.progress_bar_view_parent_bg_color;

    private ProgressBar largeProgressBar;
    private ProgressBar smallProgressBar;
    private TextView contentDescView;

    public ProgressBarView(Context context) {
        this(context, null);
    }

    public ProgressBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ProgressBarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private void hideProgress() {
        setVisibility(GONE);
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_loading, this, true);
        largeProgressBar = findViewById(R.id.large_progressbar);
        ViewUtil.setForceDarkAllowed(largeProgressBar, false);
        smallProgressBar = findViewById(R.id.small_progressbar);
        ViewUtil.setForceDarkAllowed(smallProgressBar, false);
        contentDescView = findViewById(R.id.content_desc);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
    }

    private void setViewHeight(View view, @DimenRes int dimenResId) {
        // Relies on the view already having layout params, which the children inflated into this
        // layout have.
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = getResources().getDimensionPixelSize(dimenResId);
        view.setLayoutParams(layoutParams);
    }

    private void updateLoadingState(boolean large, String contentDesc) {
        // Large mode covers the area with parentBgColorRes, while small mode leaves whatever is
        // behind visible.
        setBackgroundColor(getResources().getColor(large ? parentBgColorRes : R.color.transparent));
        // While the id is non-zero, the drawable is set again on every show call; with 0 the
        // spinner keeps the drawable it already has.
        if (largeIndeterminateRes != 0) {
            largeProgressBar.setIndeterminateDrawable(ResourcesCompat.getDrawable(getResources(), largeIndeterminateRes,
                    null));
            largeProgressBar.setIndeterminate(true);
        }
        largeProgressBar.setVisibility(large ? VISIBLE : GONE);
        smallProgressBar.setVisibility(!large ? VISIBLE : GONE);
        setLoadingContentDesc(contentDesc);
        setVisibility(View.VISIBLE);
    }

    private void setLoadingContentDesc(String contentDesc) {
        if (contentDescView != null) {
            // A null or empty caption hides the caption view instead of leaving an empty line.
            contentDescView.setVisibility(TextUtils.isEmpty(contentDesc) ? View.GONE : View.VISIBLE);
            contentDescView.setText(contentDesc);
            // With 0 the caption keeps its current color.
            if (contentDescColorRes != 0) {
                contentDescView.setTextColor(ResourcesCompat.getColor(getResources(), contentDescColorRes, null));
            }
        }
    }

    public void hideLoading() {
        hideProgress();
    }

    /**
     * Same as hideLoading; both only hide the view.
     */
    public void dismissLoading() {
        hideProgress();
    }

    public void applyLayoutDimens() {
        setViewHeight(largeProgressBar, R.dimen.view_large_progressbar_height);
        setViewHeight(smallProgressBar, R.dimen.view_small_progressbar_height);
        ViewUtil.setTextSizeFromDimen(contentDescView, R.dimen.view_loading_text_size);
        ViewUtil.setTopMargin(contentDescView, R.dimen.view_loading_text_margin_top);
        ViewUtil.setMarginHorizontal(contentDescView, R.dimen.view_loading_text_margin_horizontal);
    }

    public void showDefaultLargeLoading() {
        // The caption is the loading string resource.
        showLargeLoading(getResources().getString(R.string.loading));
    }

    public void showLargeLoading(String contentDesc) {
        updateLoadingState(true, contentDesc);
    }

    public void showDefaultSmallLoading() {
        showSmallLoading(getResources().getString(R.string.loading));
    }

    public void showSmallLoading(String contentDesc) {
        updateLoadingState(false, contentDesc);
    }

    public void setContentDescTextColor(@ColorRes int colorRes) {
        contentDescColorRes = colorRes;
    }

    public void setLargeProgressBarIndeterminateRes(@DrawableRes int indeterminateRes) {
        largeIndeterminateRes = indeterminateRes;
    }

    public void setParentBgColorResId(@ColorRes int colorRes) {
        parentBgColorRes = colorRes;
    }
}
