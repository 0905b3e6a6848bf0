/*
 * Shows a hint card with a Lottie icon, a notice message and an optional no-exit button, switching
 * between a finger hint and a swipe hint and rebuilding its constraints for each. onFinishInflate
 * looks up the child views and clones the inflated constraints. The show methods set animType,
 * start the icon animation and the text fade, and call refreshLayout. refreshLayout reads animType
 * and the host's tiny-screen flag to choose between the cloned layout and a tiny-screen chain.
 * setHost must come before refreshLayout, setMsg(int) or a show method, since each of them reads
 * host.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.res.ResourcesCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.miui.dalmedor.R;
import com.miui.dalmedor.ui.ProgressFragment;
import com.miui.dalmedor.util.DeviceUtils;
import com.miui.dalmedor.util.ViewAnimationHelper;
import com.miui.dalmedor.util.ViewUtil;

import miuix.animation.Folme;
import miuix.animation.FolmeEase;
import miuix.animation.base.AnimConfig;
import miuix.animation.property.ViewProperty;

public class FingerLayer extends ConstraintLayout {
    /**
     * Fragment that supplies strings and the tiny-screen flag; it stays null until setHost is
     * called.
     */
    private ProgressFragment host;
    private TextView noticeText;
    private TextView noExitButton;
    private LottieAnimationView lottieView;
    /**
     * Clone of the inflated constraints, taken once in onFinishInflate and then reused and added
     * to by every applyLayoutWithButton call rather than rebuilt.
     */
    private ConstraintSet constraintSet;
    /**
     * Most recently posted delayed announcement, kept so that a later post or
     * cancelDelayedAnnounce can remove it.
     */
    private Runnable hideRunnable;

    /**
     * Starts as the swipe type and is read by refreshLayout and setIconSize, so it must be set
     * before either of them runs.
     */
    private int animType = TYPE_SWIPE;
    private final static int TYPE_FINGER = 1;
    private final static int TYPE_SWIPE = 2;

    /**
     * These ids are the anchor and targets of every connect call below; the notice icon id is also
     * the id of the Lottie view.
     */
    private final int fingerLayerId = R.id.finger_layer;
    private final int noticeIconId = R.id.notice_icon;
    private final int noticeTextId = R.id.notice_text;
    private final int noExitButtonId = R.id.no_exit_button;

    public FingerLayer(@NonNull Context context) {
        this(context, null);
    }

    public FingerLayer(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public FingerLayer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Jumps the alpha to 0 and then animates it to 1 with a sine-out ease of 250, so a view that
     * is already shown still fades in again.
     */
    private void fadeIn(View view) {
        AnimConfig animConfig = new AnimConfig();
        animConfig.setEase(FolmeEase.sineOut(250));
        Folme.use(view).state().setTo(ViewProperty.ALPHA, 0f).to(ViewProperty.ALPHA, 1f, animConfig);
    }

    /**
     * Clears every child's constraints, then applies the stored clone with the icon sized for
     * animType. The button is placed below the notice text and centred horizontally only while it
     * is VISIBLE; otherwise whatever the clone holds for it from inflation or earlier calls is
     * applied.
     */
    private void applyLayoutWithButton() {
        resetConstraints();
        setIconSize(constraintSet);
        if (noExitButton.getVisibility() == VISIBLE) {
            Resources resources = getResources();
            constraintSet.constrainWidth(noExitButtonId, resources.getDimensionPixelSize(R.dimen.switch_card_no_exit_button_with));
            constraintSet.constrainHeight(noExitButtonId, resources.getDimensionPixelSize(R.dimen.switch_card_no_exit_button_height));
            constraintSet.setVisibilityMode(noExitButtonId, 1);
            constraintSet.connect(noExitButtonId, ConstraintSet.TOP, noticeTextId, ConstraintSet.BOTTOM);
            constraintSet.connect(noExitButtonId, ConstraintSet.LEFT, fingerLayerId, ConstraintSet.LEFT);
            constraintSet.connect(noExitButtonId, ConstraintSet.RIGHT, fingerLayerId, ConstraintSet.RIGHT);
            constraintSet.setMargin(noExitButtonId, ConstraintSet.TOP, resources.getDimensionPixelSize(R.dimen.switch_card_no_exit_button_margin_top));
        }
        constraintSet.applyTo(this);
    }

    /**
     * Applies only the constraints built by createTinyScreenConstraints after clearing the current
     * ones, so nothing from the inflated layout carries over.
     */
    private void applyTinyScreenLayout() {
        resetConstraints();
        createTinyScreenConstraints().applyTo(this);
    }

    /**
     * Clears all constraints of the child views.
     */
    private void resetConstraints() {
        // Cloning first keeps each child's layout params while clear drops its constraints, so the
        // applyTo below leaves no connections.
        ConstraintSet emptySet = new ConstraintSet();
        emptySet.clone(this);
        for (int i = 0; i < getChildCount(); i++) {
            emptySet.clear(getChildAt(i).getId());
        }
        emptySet.applyTo(this);
    }

    private ConstraintSet createTinyScreenConstraints() {
        Resources resources = getResources();
        // Built from an empty set rather than a clone, so any view left out here ends up
        // unconstrained.
        ConstraintSet tinyScreenSet = new ConstraintSet();
        tinyScreenSet.constrainWidth(noticeTextId, ViewGroup.LayoutParams.WRAP_CONTENT);
        tinyScreenSet.constrainHeight(noticeTextId, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The icon and the text are packed side by side in a horizontal chain across the layer
        // only while the Lottie view is visible; otherwise no chain is made and only the vertical
        // connections below apply.
        if (lottieView.getVisibility() == VISIBLE) {
            setIconSize(tinyScreenSet);
            tinyScreenSet.createHorizontalChain(fingerLayerId, ConstraintSet.LEFT, fingerLayerId, ConstraintSet.RIGHT, new int[]{noticeIconId, noticeTextId}, null, ConstraintSet.CHAIN_PACKED);
        }
        tinyScreenSet.connect(noticeIconId, ConstraintSet.TOP, fingerLayerId, ConstraintSet.TOP);
        // Pinning the text's top and bottom to the icon's top and bottom centres it vertically on
        // the icon row.
        tinyScreenSet.connect(noticeTextId, ConstraintSet.TOP, noticeIconId, ConstraintSet.TOP);
        tinyScreenSet.connect(noticeTextId, ConstraintSet.BOTTOM, noticeIconId, ConstraintSet.BOTTOM);

        tinyScreenSet.constrainWidth(noExitButtonId, resources.getDimensionPixelSize(R.dimen.switch_card_no_exit_button_with));
        tinyScreenSet.constrainHeight(noExitButtonId, resources.getDimensionPixelSize(R.dimen.switch_card_no_exit_button_height));
        // Copies the button's current visibility into the set, with anything other than VISIBLE
        // becoming GONE, so applying the set keeps the state chosen by setNoExitButtonVisible.
        tinyScreenSet.setVisibility(noExitButtonId, noExitButton.getVisibility() == VISIBLE ? VISIBLE : GONE);
        tinyScreenSet.setMargin(noExitButtonId, ConstraintSet.TOP, resources.getDimensionPixelSize(R.dimen.tiny_screen_no_exit_margin_top));
        tinyScreenSet.connect(noExitButtonId, ConstraintSet.LEFT, fingerLayerId, ConstraintSet.LEFT);
        tinyScreenSet.connect(noExitButtonId, ConstraintSet.RIGHT, fingerLayerId, ConstraintSet.RIGHT);
        tinyScreenSet.connect(noExitButtonId, ConstraintSet.TOP, noticeTextId, ConstraintSet.BOTTOM);
        tinyScreenSet.connect(noExitButtonId, ConstraintSet.BOTTOM, fingerLayerId, ConstraintSet.BOTTOM);
        return tinyScreenSet;
    }

    private void announceNotice() {
        noticeText.announceForAccessibility(noticeText.getText());
    }

    private void setIconSize(ConstraintSet constraintSet) {
        // The swipe type uses the swipe dimension, and any other type, TYPE_FINGER included, uses
        // the finger dimension; width and height are the same, so the icon is square.
        int iconSize = getResources().getDimensionPixelSize(animType == TYPE_SWIPE ? R.dimen.anim_icon_width_swipe : R.dimen.anim_icon_width_finger);
        constraintSet.constrainWidth(noticeIconId, iconSize);
        constraintSet.constrainHeight(noticeIconId,iconSize);
    }

    /**
     * A delay of 0 announces at once and leaves any pending announcement in place; any other value
     * first removes the pending one, so only the latest delayed announcement runs.
     */
    public void announceNoticeWithDelay(int delay) {
        if (delay == 0) {
            noticeText.announceForAccessibility(noticeText.getText());
        } else {
            removeCallbacks(hideRunnable);
            postDelayed(hideRunnable = () -> announceNotice(), delay);
        }
    }

    public void setHost(ProgressFragment host) {
        this.host = host;
    }

    public void setNoExitButtonVisible(boolean visible) {
        noExitButton.setVisibility(visible ? VISIBLE : GONE);
        refreshLayout();
    }

    public void refreshLayout() {
        // The tiny-screen layout is used only for the swipe hint on a flip tiny screen; for
        // example, a tiny screen with TYPE_FINGER still goes to applyLayoutWithButton.
        boolean isFlipTinyScreen = host.isFlipTinyScreen();
        Resources resources = getResources();
        // Zeroes the left and right padding while keeping the top and bottom padding.
        setPadding(0, getPaddingTop(), 0, getPaddingBottom());
        if (isFlipTinyScreen && animType == TYPE_SWIPE) {
            applyTinyScreenLayout();
        } else {
            applyLayoutWithButton();
        }

        // Width, text sizes and button background are set again from resources after the
        // constraints on every refresh.
        noticeText.setMaxWidth(resources.getDimensionPixelSize(R.dimen.tiny_screen_notice_text_width));
        noticeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.anim_text_size));
        noExitButton.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.no_exit_btn, null));
        noExitButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.switch_card_no_exit_button_text_size));
    }

    public void cancelDelayedAnnounce() {
        removeCallbacks(hideRunnable);
    }

    public void showFingerHint(String msg) {
        // Set before refreshLayout so that the layout branch and the icon size follow the finger
        // type.
        animType = TYPE_FINGER;
        if (DeviceUtils.hasUnderScreenFingerprint()) {
            // INVISIBLE rather than GONE hides the animation but keeps the icon's space in the
            // layout.
            lottieView.setVisibility(INVISIBLE);
        } else {
            lottieView.setVisibility(VISIBLE);
            int iconSize = getResources().getDimensionPixelSize(R.dimen.anim_icon_width_finger);
            ViewUtil.setSize(lottieView, iconSize, iconSize);
            // The animation name comes from a string resource resolved through host, so host must
            // already be set.
            ViewAnimationHelper.playLottie(lottieView, host.getString(R.string.lottie_finger_anim_json), null);
            fadeIn(lottieView);
        }
        refreshLayout();
        setMsg(msg);
        fadeIn(noticeText);
    }

    public void showSwipeHint(String msg) {
        // The swipe hint always shows the icon, and here refreshLayout runs last, after the
        // message is set.
        animType = TYPE_SWIPE;
        lottieView.setVisibility(VISIBLE);
        int iconSize = getResources().getDimensionPixelSize(R.dimen.anim_icon_width_swipe);
        ViewUtil.setSize(lottieView, iconSize, iconSize);
        ViewAnimationHelper.playLottie(lottieView, "swipe_lottie_anim.json", null);
        fadeIn(lottieView);
        setMsg(msg);
        fadeIn(noticeText);
        refreshLayout();
    }

    public void startNoticeAnimation(Animation animation) {
        noticeText.startAnimation(animation);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The Lottie view is looked up by the notice icon id, so the icon size and chain
        // constraints elsewhere apply to it.
        lottieView = findViewById(noticeIconId);
        noticeText = findViewById(noticeTextId);
        noExitButton = findViewById(R.id.no_exit_button);
        // Taken after super.onFinishInflate so that the clone holds the constraints of the
        // inflated children.
        constraintSet = new ConstraintSet();
        constraintSet.clone(this);
    }

    public void setMsg(String msg) {
        noticeText.setText(msg);
    }

    /**
     * Resolves the string through host, so setHost must be called first.
     */
    public void setMsg(@StringRes int msgID) {
        setMsg(host.getString(msgID));
    }

    public void setOnNoExitBtnClickListener(View.OnClickListener listener) {
        noExitButton.setOnClickListener(listener);
    }
}
