/*
 * Shows a loading panel inflated from a layout that holds a progress bar, a summary line and a
 * retry button. showLoading, showError and hideLoading switch it between loading, error and idle.
 * An optional GIF, named by an attribute, is loaded from assets and becomes the bar's
 * indeterminate animation.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miui.dalmedor.R;

import gif.GifAnimationDrawable;

public class GifAnimationProgressLayout extends LinearLayout {
    private ProgressBar progressBar;
    private TextView summaryView;
    private Button retryButton;
    private boolean showRetryButton;
    private String loadingString;
    private String gifDrawablePath;

    public GifAnimationProgressLayout(Context context) {
        this(context, null);
    }

    public GifAnimationProgressLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GifAnimationProgressLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.GifAnimationProgressLayout, defStyleAttr, 0);
        // The retry button is allowed by default. The GIF path attribute may be absent, which
        // leaves the bar's stock drawable.
        showRetryButton = typedArray.getBoolean(R.styleable.GifAnimationProgressLayout_showRetry, true);
        gifDrawablePath = typedArray.getString(R.styleable.GifAnimationProgressLayout_gifProgressDrawable);
        typedArray.recycle();
        initViews(context);
    }

    private void setProgressDrawable(AnimationDrawable animationDrawable) {
        if (animationDrawable != null) {
            // The cast needs the bar's params to be LinearLayout.LayoutParams. The bar takes the
            // GIF's own intrinsic pixel size.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) progressBar.getLayoutParams();
            layoutParams.width = animationDrawable.getIntrinsicWidth();
            layoutParams.height = animationDrawable.getIntrinsicHeight();
            progressBar.setLayoutParams(layoutParams);
            progressBar.setIndeterminateDrawable(animationDrawable);
        }
    }

    protected void initViews(Context context) {
        ((LayoutInflater) context.getSystemService("layout_inflater")).inflate(R.layout.gif_animation_progress_layout_view, this);
        progressBar = findViewById(R.id.progress);
        summaryView = findViewById(R.id.summary);
        retryButton = findViewById(R.id.button_retry);
        if (!TextUtils.isEmpty(gifDrawablePath)) {
            GifAnimationDrawable gifDrawable = new GifAnimationDrawable();
            // If loading from assets fails, the bar keeps its default indeterminate drawable.
            if (gifDrawable.loadFromAssets(getContext(), getContext().getAssets(), gifDrawablePath)) {
                setProgressDrawable(gifDrawable);
            }
        }
    }

    /**
     * The retry button appears only when a listener is given and retry is enabled. This call also
     * makes the panel itself visible, while showLoading leaves the panel's own visibility
     * unchanged.
     */
    public void showError(int msgId, View.OnClickListener retryListener) {
        if (retryListener != null && showRetryButton) {
            retryButton.setVisibility(VISIBLE);
            retryButton.setOnClickListener(retryListener);
        } else {
            retryButton.setVisibility(GONE);
        }
        progressBar.setVisibility(GONE);
        summaryView.setText(msgId);
        setVisibility(VISIBLE);
    }

    public void showLoading() {
        progressBar.setVisibility(VISIBLE);
        summaryView.setVisibility(VISIBLE);
        // A null or empty custom string falls back to the generic loading text.
        summaryView.setText(TextUtils.isEmpty(loadingString) ? getResources().getString(R.string.data_loading) : loadingString);
        retryButton.setVisibility(GONE);
    }

    public void hideLoading() {
        progressBar.setVisibility(GONE);
        // Clears the text but leaves the visibility of the summary view and the retry button as it
        // was.
        summaryView.setText("");
    }

    public void setLoadingString(String loadingString) {
        this.loadingString = loadingString;
    }

    public void setShowRetryButton(boolean showRetryButton) {
        this.showRetryButton = showRetryButton;
    }
}
