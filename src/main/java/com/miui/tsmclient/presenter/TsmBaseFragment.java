/*
 * Base fragment that builds a subclass's content view, gives it an optional horizontal margin and
 * optional nested scrolling, and adjusts bottom padding and margin to the system bar insets. It
 * also ties a lazily created presenter to the lifecycle: init in onCreate, attach in onResume,
 * detach in onPause, and release in onDestroy, with saved state forwarded. A ConfigurationHelper
 * made during inflation receives configuration changes, and onScreenLayoutChanged reapplies the
 * margin.
 */
package com.miui.tsmclient.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.miui.tsmclient.R;
import com.miui.dalmedor.entity.ConfigurationHelper;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.ViewUtils;

import mvp.BasePresenter;
import mvp.BaseView;

import miuix.appcompat.app.AppCompatActivity;
import miuix.appcompat.app.Fragment;
import miuix.appcompat.app.ProgressDialog;
import miuix.core.widget.NestedScrollView;
import androidx.core.graphics.Insets;

public class TsmBaseFragment extends Fragment implements BaseView, ConfigurationHelper.ConfigurationChangeListener {
    /**
     * Per-subclass name put before each lifecycle log line.
     */
    protected final String mTag = getClass().getSimpleName();
    /**
     * Created in onCreate and dismissed without animation in onDestroyView if it is showing.
     */
    protected ProgressDialog mAlertDialog;

    /**
     * Created in doInflateView with this fragment as its listener and null before then, so
     * isFlipTinyScreen needs inflation to have happened; onConfigurationChanged checks for null.
     */
    private ConfigurationHelper mConfigHelper;
    public Context mAppContext;
    public AppCompatActivity mActivity;
    /**
     * Set by getPresenter; it stays null when createPresenter returns null, and every lifecycle
     * forward checks for that.
     */
    protected BasePresenter mPresenter;

    /**
     * Final so every subclass gets the same treatment. It uses mActivity and mAppContext, which
     * onCreate sets. Null content is returned as it is, with no listener.
     */
    @Override
    public final View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.i(mTag + " doInflateView");
        mConfigHelper = new ConfigurationHelper(mActivity, this);
        View content = createContentView(inflater, container, savedInstanceState);
        if (content != null) {
            // The tag goes on before any wrapping so updateHorizontalMargin can still find the
            // inner content.
            content.setTag("tsm_content_container");
            content = wrapContentWithMargin(content);
            // pad the content above the system bars
            content.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                @NonNull
                public WindowInsets onApplyWindowInsets(@NonNull View v, @NonNull WindowInsets insets) {
                    WindowInsetsCompat barsCompat = ViewCompat.getRootWindowInsets(v);
                    if (barsCompat == null) return insets;
                    // Only the bottom of the system bars and display cutout is used. For example,
                    // a 48 px bottom inset with getExtraBottomMargin at 16 gives the bottom view a
                    // 64 px margin, and the target view gets 48 px bottom padding with its other
                    // padding kept.
                    Insets navBars = barsCompat.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                    ViewGroup targetView = getInsetsTarget(v);
                    if (targetView != null) {
                        // With clipping to padding off, content can still draw inside the padded
                        // area while scrolling.
                        targetView.setClipToPadding(false);
                        targetView.setPadding(targetView.getPaddingLeft(), targetView.getPaddingTop(), targetView.getPaddingRight(), navBars.bottom);
                    }
                    View bottomView = getBottomAdjustView();
                    if (bottomView != null) {
                        ViewGroup.LayoutParams params = bottomView.getLayoutParams();
                        // The margin is applied only when the view's layout params support
                        // margins.
                        if (params instanceof ViewGroup.MarginLayoutParams) {
                            ((ViewGroup.MarginLayoutParams) params).bottomMargin = getExtraBottomMargin() + navBars.bottom;
                            bottomView.setLayoutParams(params);
                        }
                    }
                    // The insets are returned unconsumed so child views still receive them.
                    return insets;
                }
            });
            if (needsNestedScroll()) {
                NestedScrollView nsv = new NestedScrollView(mAppContext);
                // fillViewport stretches short content to the height of the scroll view.
                nsv.setFillViewport(true);
                nsv.addView(content);
                return nsv;
            }
        }
        return content;
    }

    protected boolean isHorizontalMarginEnabled() {
        return false;
    }

    private View wrapContentWithMargin(View content) {
        // a view whose margin cannot be set directly is wrapped in a frame first
        if (isHorizontalMarginEnabled() && !ViewUtils.setMarginHorizontal(content, R.dimen.common_margin_horizontal)) {
            FrameLayout container = wrapWithFrame(content);
            ViewUtils.setMarginHorizontal(content, R.dimen.common_margin_horizontal);
            // Adding the content to the frame gives it FrameLayout params, which take margins, and
            // the frame is what doInflateView uses from here on.
            return container;
        }
        return content;
    }

    private FrameLayout wrapWithFrame(View content) {
        FrameLayout container = new FrameLayout(mActivity);
        container.addView(content);
        return container;
    }

    protected BasePresenter getPresenter() {
        if (mPresenter == null) {
            mPresenter = createPresenter();
        }
        return mPresenter;
    }

    protected BasePresenter createPresenter() {
        return null;
    }

    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    protected boolean needsNestedScroll() {
        return false;
    }

    protected View getBottomAdjustView() {
        return null;
    }

    /**
     * The default cast requires the view passed in, which may be the margin frame, to be a
     * ViewGroup.
     */
    protected ViewGroup getInsetsTarget(View content) {
        return (ViewGroup) content;
    }

    protected int getExtraBottomMargin() {
        return 0;
    }

    /**
     * By default a back press finishes the host activity and is reported as handled.
     */
    public boolean onBackPressed() {
        finishActivity();
        return true;
    }

    public boolean onHomeItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            return onBackPressed();
        }
        return false;
    }

    public final boolean isFlipTinyScreen() {
        return mConfigHelper.isFlipDeviceTinyScreen();
    }

    @Override
    public void onScreenLayoutChanged() {
        updateHorizontalMargin();
    }

    /**
     * Reapplies the margin to the tagged content view under the fragment's root after a screen
     * layout change.
     */
    protected void updateHorizontalMargin() {
        if (isHorizontalMarginEnabled()) {
            View contentView = getView();
            if (contentView != null) {
                ViewUtils.setMarginHorizontal(contentView.findViewWithTag("tsm_content_container"), R.dimen.common_margin_horizontal);
            }
        }
    }

    protected void onPostCreate(Bundle savedInstanceState) {

    }

    @Override
    public void onAttach(Context context) {
        Logger.i(mTag + " onAttach");
        super.onAttach(context);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        Logger.i(mTag + " onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        if (mConfigHelper != null) {
            mConfigHelper.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.i(mTag + " onCreate");
        super.onCreate(savedInstanceState);
        // doInflateView uses both fields, so they are set before anything else here.
        mAppContext = getActivity().getApplication();
        mActivity = (AppCompatActivity) getActivity();
        mAlertDialog = new ProgressDialog(getActivity());
        // The presenter gets the host activity, fragment arguments and saved state, and
        // onPostCreate then runs as a subclass hook.
        BasePresenter presenter = getPresenter();
        if (presenter != null) {
            presenter.init(getActivity(), getArguments(), savedInstanceState);
        }
        onPostCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        Logger.i(mTag + " onDestroy");
        if (mPresenter != null) {
            // The presenter is released before the base teardown; clearing mActivity afterwards
            // makes setResult2 do nothing.
            mPresenter.release();
        }
        if (mActivity != null) {
            mActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Logger.i(mTag + " onDestroyView");
        if (mAlertDialog.isShowing()) {
            mAlertDialog.dismissWithoutAnimation();
        }
        super.onDestroyView();
    }

    @Override
    public final boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Final, so every menu item goes through onHomeItemSelected: only the home item is handled
        // and all others return false.
        return onHomeItemSelected(item);
    }

    @Override
    public void onPause() {
        Logger.i(mTag + " onPause");
        if (mPresenter != null) {
            // Detach comes before the base pause and attach after the base resume, so the
            // presenter holds this view only while the fragment is resumed.
            mPresenter.detach();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        Logger.i(mTag + " onResume");
        super.onResume();
        if (mPresenter != null) {
            mPresenter.attach(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mPresenter != null) {
            mPresenter.onSaveInstanceState(outState);
        }

    }

    @Override
    public void onStart() {
        Logger.i(mTag + " onStart");
        super.onStart();
    }

    @Override
    public void onStop() {
        Logger.i(mTag + " onStop");
        super.onStop();
    }

    public void finishActivity() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Sets the activity result with no data intent; this does nothing after onDestroy has cleared
     * mActivity.
     */
    public void setResultCode(int code) {
        setResult2(code, null);
    }

    public final void setResult2(int code, Intent data) {
        if (mActivity != null) {
            mActivity.setResult(code, data);
        }
    }
}
