/*
 * Draws a vertical switch tile built in code from a round coloured icon, a scrolling name line and
 * a one-line status text. changeState restyles all three as the status value moves between
 * disabled, opening, open, closing and closed. Colours and sizes come from styled attributes with
 * resource fallbacks and stay fixed after construction. The toggle flag picks one of two styling
 * tables, and only toggle mode shows the status text. Leaving a loading state is re-posted to the
 * view's handler, clicks reach the caller's listener only in settled states, and icons fetched
 * with Glide are tinted with the current foreground colour.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.miui.dalmedor.R;
import com.miui.dalmedor.util.ViewAnimationHelper;
import com.miui.dalmedor.util.Logger;

import miuix.animation.Folme;
import miuix.animation.ITouchStyle;

public class FunctionSwitch extends LinearLayout {
    /**
     * Status codes kept in status. changeState, isSteadyState and the click guard also handle the
     * value 1, which has no named constant. STATE_UNKNOWN is the value before the constructor's
     * first changeState, so that call never takes the equal-status early return.
     */
    private static final int STATE_UNKNOWN = -1;
    private static final int STATE_DISABLE = 0;
    private static final int STATE_UNLOCKING = 2;
    private static final int STATE_UNLOCK = 3;
    private static final int STATE_LOCKING = 4;
    private static final int STATE_LOCK = 5;

    private final ImageView iconView;
    private final int iconForegroundColor;
    private final int iconBackgroundColor;
    private final int iconBackgroundCheckedColor;
    private final ColorStateList iconForegroundTint;
    private final ColorStateList iconForegroundCheckedTint;
    private final int iconForegroundCheckedColor;
    private final TextView nameView;
    private final TextView statusView;
    private final int nameTextColorChecked;
    private final int statusTextColorChecked;
    private final int nameTextColorDisabled;
    private final ColorStateList iconForegroundDisabledTint;
    private final int statusTextColor;
    private final int nameTextColor;
    private final int statusTextColorDisabled;
    private final int iconBackgroundDisabledColor;
    private final int iconForegroundDisabledColor;
    private final GradientDrawable iconBackground;
    /**
     * Not a state code: it holds the icon foreground colour chosen by the last applied
     * changeState, and loadIconFromUrl uses it to tint a downloaded icon.
     */
    private int visualState;
    /**
     * Read only inside the toggle branches of changeState, so a new value takes effect at the next
     * state change.
     */
    private boolean statusViewVisible = true;
    private final int nameTextSize;
    private final int statusTextSize;
    private final int nameMarginTop;
    private final int statusMarginTop;
    private final int iconSize;
    private final int iconSmallSize;
    /**
     * The same object is attached to iconView; loadIconFromUrl changes its width and height to
     * resize the icon.
     */
    private LinearLayout.LayoutParams iconLayoutParams;
    /**
     * The image shown in non-loading states. A Glide-loaded icon replaces it, so later state
     * changes keep showing the downloaded image.
     */
    private Drawable iconDrawable;
    private Drawable loadingDrawable;
    /**
     * Time of the last entry into a loading state. It starts at 0, so the first move to open or
     * closed is never postponed.
     */
    private long lastStateChangeTime;
    /**
     * Selects between the two styling tables in changeState. Changing it does not restyle the tile
     * until the next changeState.
     */
    private boolean toggle;
    private int status = STATE_UNKNOWN;
    private int functionId;


    public FunctionSwitch(Context context) {
        this(context, null);
    }

    public FunctionSwitch(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FunctionSwitch(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // Attribute lookup falls back to the DefaultFunctionSwitch style. Each getter below falls
        // back again to a fixed resource when neither the XML nor the style sets the value.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FunctionSwitch, defStyleAttr, R.style.DefaultFunctionSwitch);
        iconBackgroundColor = typedArray.getColor(R.styleable.FunctionSwitch_icon_background_color, getResources().getColor(R.color.car_key_detail_rke_bg));
        iconForegroundColor = typedArray.getColor(R.styleable.FunctionSwitch_icon_foreground_color, getResources().getColor(R.color.car_key_detail_rke_icon_tint));
        iconForegroundTint = ColorStateList.valueOf(iconForegroundColor);
        nameTextColor = typedArray.getColor(R.styleable.FunctionSwitch_name_text_color, getResources().getColor(R.color.car_key_detail_rke_name));
        statusTextColor = typedArray.getColor(R.styleable.FunctionSwitch_status_text_color, getResources().getColor(R.color.car_key_detail_rke_status));

        iconBackgroundCheckedColor = typedArray.getColor(R.styleable.FunctionSwitch_icon_background_color_checked, getResources().getColor(R.color.car_key_detail_rke_bg_checked));
        iconForegroundCheckedColor = typedArray.getColor(R.styleable.FunctionSwitch_icon_foreground_color_checked, getResources().getColor(R.color.car_key_detail_rke_icon_tint_checked));
        iconForegroundCheckedTint = ColorStateList.valueOf(iconForegroundCheckedColor);
        nameTextColorChecked = typedArray.getColor(R.styleable.FunctionSwitch_name_text_color_checked, getResources().getColor(R.color.car_key_detail_rke_name));
        statusTextColorChecked = typedArray.getColor(R.styleable.FunctionSwitch_status_text_color_checked, getResources().getColor(R.color.car_key_detail_rke_bg_checked));

        iconBackgroundDisabledColor = typedArray.getColor(R.styleable.FunctionSwitch_icon_background_color_disable, getResources().getColor(R.color.car_key_detail_rke_bg));
        iconForegroundDisabledColor = typedArray.getColor(R.styleable.FunctionSwitch_icon_foreground_color_disable, getResources().getColor(R.color.car_key_detail_rke_icon_tint_disable));
        iconForegroundDisabledTint = ColorStateList.valueOf(iconForegroundDisabledColor);
        nameTextColorDisabled = typedArray.getColor(R.styleable.FunctionSwitch_name_text_color_disable, getResources().getColor(R.color.car_key_detail_rke_name_disable));
        statusTextColorDisabled = typedArray.getColor(R.styleable.FunctionSwitch_status_text_color_disable, getResources().getColor(R.color.car_key_detail_rke_status));

        nameTextSize = typedArray.getDimensionPixelSize(R.styleable.FunctionSwitch_name_text_size, getResources().getDimensionPixelSize(R.dimen.car_key_detail_rke_name_text_size));
        statusTextSize = typedArray.getDimensionPixelSize(R.styleable.FunctionSwitch_status_text_size, getResources().getDimensionPixelSize(R.dimen.car_key_detail_rke_status_text_size));
        nameMarginTop = typedArray.getDimensionPixelSize(R.styleable.FunctionSwitch_name_margin_top, getResources().getDimensionPixelSize(R.dimen.car_key_detail_rke_name_margin_t));
        statusMarginTop = typedArray.getDimensionPixelSize(R.styleable.FunctionSwitch_status_margin_top, getResources().getDimensionPixelSize(R.dimen.car_key_detail_rke_status_margin_t));
        iconSize = typedArray.getDimensionPixelSize(R.styleable.FunctionSwitch_icon_size, getResources().getDimensionPixelSize(R.dimen.car_key_detail_rke_icon_size));
        // The small icon size has no attribute and is used only by loadIconFromUrl when small is
        // true.
        iconSmallSize = getResources().getDimensionPixelSize(R.dimen.car_key_detail_rke_icon_small_size);

        iconDrawable = typedArray.getDrawable(R.styleable.FunctionSwitch_icon_resource);
        loadingDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.tsm_miuix_appcompat_loading, null);

        iconView = new ImageView(getContext());
        iconLayoutParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        // One GradientDrawable instance is kept, so changeState can recolour the oval background
        // in place instead of replacing it.
        iconBackground = new GradientDrawable();
        iconBackground.setShape(GradientDrawable.OVAL);
        iconBackground.setColor(iconBackgroundColor);
        iconView.setImageDrawable(iconDrawable);
        iconView.setBackground(iconBackground);
        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iconView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        iconView.setClickable(true);
        addView(iconView, iconLayoutParams);

        nameView = new TextView(getContext());
        LinearLayout.LayoutParams nameLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        nameLayoutParams.topMargin = nameMarginTop;
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameTextSize);
        // The view must be selected for MARQUEE ellipsizing to scroll, and a repeat limit of -1
        // keeps a long name scrolling without end.
        nameView.setSelected(true);
        nameView.setSingleLine(true);
        nameView.setMarqueeRepeatLimit(-1);
        nameView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        addView(nameView, nameLayoutParams);

        statusView = new TextView(getContext());
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_PX, statusTextSize);
        LinearLayout.LayoutParams statusLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        statusLayoutParams.topMargin = statusMarginTop;
        statusView.setSingleLine(true);
        statusView.setEllipsize(TextUtils.TruncateAt.END);
        addView(statusView, statusLayoutParams);

        // Focus stays on the tile itself, never on the icon or the text children.
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        typedArray.recycle();
        // status starts at STATE_UNKNOWN, so this call always applies. toggle is still false here,
        // so the non-toggle disabled look is used.
        changeState(STATE_DISABLE);

        // Touching the icon scales it to 0.9 while pressed, with a transparent tint overlay.
        Folme.useAt(iconView)
                .touch()
                .setScale(0.9f, ITouchStyle.TouchType.DOWN)
                .setTint(Color.TRANSPARENT)
                .handleTouchOf(iconView);
    }

    /**
     * The four delay helpers are the targets of changeState's postDelayed calls. Each one simply
     * re-enters changeState, which recomputes the elapsed time and applies the state once at least
     * 600 ms have gone by.
     */
    private void delayCloseState(int state) {
        changeState(state);
    }

    private void delayOpenState(int state) {
        changeState(state);
    }

    private void delayOpenStateNoToggle(int state) {
        changeState(state);
    }

    private void delayCloseStateNoToggle(int state) {
        changeState(state);
    }

    public int getFunctionId() {
        return functionId;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Maps status codes to labels for logging. The lock codes print as closing and closed, the
     * unlock codes as opening and open, and any other value, such as 1 or -1, prints as "unknown:
     * n".
     */
    public static String getStateName(int state) {
        switch (state) {
            case STATE_DISABLE:
                return "STATE_DISABLE";
            case STATE_LOCKING:
                return "STATE_CLOSING";
            case STATE_UNLOCKING:
                return "STATE_OPENING";
            case STATE_UNLOCK:
                return "STATE_OPEN";
            case STATE_LOCK:
                return "STATE_CLOSE";
            default:
                return "unknown: " + state;
        }
    }

    /**
     * Logs the request and ignores a repeat of the current status. It then restyles the icon,
     * background, name and status text from the table chosen by toggle, and stores the status
     * last. The open and closed cases may return early after posting a deferred retry, which
     * leaves status unchanged until that retry runs.
     */
    public void changeState(int state) {
        Logger.log(String.format("function ID:(%s), current status:(%s), change state:(%s)", functionId, status, getStateName(state)));
        // The check is against the stored status. A request still waiting in a deferred post has
        // not been stored yet.
        if (status == state) {
            return;
        }
        // Leaving a loading state is postponed until it has been shown for at least 600 ms.
        long timeSinceLastChange = System.currentTimeMillis() - lastStateChangeTime;
        // Toggle mode shows the status text, honouring statusViewVisible, and uses the checked
        // colours for the open look.
        if (toggle) {
            switch (state) {
                case STATE_DISABLE:
                    visualState = iconForegroundDisabledColor;
                    iconView.setImageDrawable(iconDrawable);
                    iconView.setImageTintList(iconForegroundDisabledTint);
                    iconBackground.setColor(iconBackgroundDisabledColor);
                    nameView.setTextColor(nameTextColorDisabled);
                    statusView.setTextColor(statusTextColorDisabled);
                    statusView.setVisibility(View.GONE);
                    break;
                // State 1 exists only in toggle mode. It uses the default colours with the lock
                // text and does not replace the icon image.
                case 1:
                    visualState = iconForegroundColor;
                    iconView.setImageTintList(iconForegroundTint);
                    iconBackground.setColor(iconBackgroundColor);
                    nameView.setTextColor(nameTextColor);
                    statusView.setVisibility(statusViewVisible ? VISIBLE : GONE);
                    statusView.setTextColor(statusTextColor);
                    statusView.setText(R.string.car_key_detail_rke_state_lock);
                    break;
                // Closing starts the 600 ms clock and shows the loading drawable on the checked
                // tint and background, the same look as the open state it leaves.
                case STATE_LOCKING:
                    lastStateChangeTime = System.currentTimeMillis();
                    visualState = iconForegroundColor;
                    iconView.setImageDrawable(loadingDrawable);
                    iconView.setImageTintList(iconForegroundCheckedTint);
                    iconBackground.setColor(iconBackgroundCheckedColor);
                    nameView.setTextColor(nameTextColor);
                    statusView.setVisibility(statusViewVisible ? VISIBLE : GONE);
                    statusView.setTextColor(statusTextColor);
                    statusView.setText(R.string.car_key_detail_rke_state_closing);
                    break;
                // Opening mirrors closing: the loading drawable sits on the unchecked colours of
                // the closed state it leaves, while visualState is set to the checked colour it
                // heads for.
                case STATE_UNLOCKING:
                    lastStateChangeTime = System.currentTimeMillis();
                    visualState = iconForegroundCheckedColor;
                    iconView.setImageDrawable(loadingDrawable);
                    iconView.setImageTintList(iconForegroundTint);
                    iconBackground.setColor(iconBackgroundColor);
                    nameView.setTextColor(nameTextColor);
                    statusView.setVisibility(statusViewVisible ? VISIBLE : GONE);
                    statusView.setTextColor(statusTextColor);
                    statusView.setText(R.string.car_key_detail_rke_state_opening);
                    break;
                case STATE_LOCK:
                    // Example: if closing started 250 ms ago, the call is re-posted after 350 ms
                    // and returns before status is stored. At 600 ms or more the state applies at
                    // once.
                    if (timeSinceLastChange < 600) {
                        postDelayed(() -> delayCloseState(state), 600 - timeSinceLastChange);
                        return;
                    }
                    visualState = iconForegroundColor;
                    iconView.setImageDrawable(iconDrawable);
                    iconView.setImageTintList(iconForegroundTint);
                    iconBackground.setColor(iconBackgroundColor);
                    nameView.setTextColor(nameTextColor);
                    statusView.setTextColor(statusTextColor);
                    statusView.setVisibility(statusViewVisible ? VISIBLE : GONE);
                    statusView.setText(R.string.car_key_detail_rke_state_close);
                    // status still holds the previous value here, so the alpha animation on the
                    // icon and name runs only on a direct move from disabled to closed.
                    if (status == STATE_DISABLE) {
                        ViewAnimationHelper.animateObject(iconView, "alpha", 30, 0, null, 0.3f, 1.0f);
                        ViewAnimationHelper.animateObject(nameView, "alpha", 30, 0, null, 0.3f, 1.0f);
                    }
                    break;
                case STATE_UNLOCK:
                    if (timeSinceLastChange < 600) {
                        postDelayed(() -> delayOpenState(state), 600 - timeSinceLastChange);
                        return;
                    }
                    visualState = iconForegroundCheckedColor;
                    iconView.setImageDrawable(iconDrawable);
                    iconView.setImageTintList(iconForegroundCheckedTint);
                    iconBackground.setColor(iconBackgroundCheckedColor);
                    nameView.setTextColor(nameTextColorChecked);
                    statusView.setTextColor(statusTextColorChecked);
                    statusView.setVisibility(statusViewVisible ? VISIBLE : GONE);
                    statusView.setText(R.string.car_key_detail_rke_state_open);
                    break;
                default:
                    break;
            }
        } else {
            // Non-toggle loading keeps the current tint and background and only swaps in the
            // loading drawable and the checked name colour.
            switch (state) {
                case STATE_LOCKING:
                case STATE_UNLOCKING:
                    lastStateChangeTime = System.currentTimeMillis();
                    visualState = iconForegroundColor;
                    iconView.setImageDrawable(loadingDrawable);
                    nameView.setTextColor(nameTextColorChecked);
                    statusView.setVisibility(View.GONE);
                    break;
                case STATE_DISABLE:
                    visualState = iconForegroundDisabledColor;
                    iconView.setImageTintList(iconForegroundDisabledTint);
                    iconView.setImageDrawable(iconDrawable);
                    iconBackground.setColor(iconBackgroundDisabledColor);
                    nameView.setTextColor(nameTextColorDisabled);
                    statusView.setVisibility(View.GONE);
                    break;
                case STATE_UNLOCK:
                    // In non-toggle mode, open and closed look the same: unchecked tint and
                    // background, checked name colour, and the status text hidden.
                    if (timeSinceLastChange < 600) {
                        postDelayed(() -> delayOpenStateNoToggle(state), 600 - timeSinceLastChange);
                        return;
                    }
                    visualState = iconForegroundColor;
                    iconView.setImageTintList(iconForegroundTint);
                    iconBackground.setColor(iconBackgroundColor);
                    iconView.setImageDrawable(iconDrawable);
                    nameView.setTextColor(nameTextColorChecked);
                    statusView.setVisibility(View.GONE);
                    break;
                case STATE_LOCK:
                    if (timeSinceLastChange < 600) {
                        postDelayed(() -> delayCloseStateNoToggle(state), 600 - timeSinceLastChange);
                        return;
                    }
                    visualState = iconForegroundColor;
                    iconView.setImageTintList(iconForegroundTint);
                    iconBackground.setColor(iconBackgroundColor);
                    iconView.setImageDrawable(iconDrawable);
                    nameView.setTextColor(nameTextColorChecked);
                    statusView.setVisibility(View.GONE);
                    if (status == STATE_DISABLE) {
                        ViewAnimationHelper.animateObject(iconView, "alpha", 30, 0, null, 0.3f, 1.0f);
                        ViewAnimationHelper.animateObject(nameView, "alpha", 30, 0, null, 0.3f, 1.0f);
                    }
                    break;
                // Unhandled codes, including 1 in this mode, change no visuals but are still
                // stored below.
                default:
                    break;
            }
        }
        // Stored only after the styling, so every check above compares against the previous
        // status.
        status = state;
    }

    public boolean isClosed() {
        return status == STATE_LOCK;
    }

    public boolean isOpen() {
        return status == STATE_UNLOCK;
    }

    public boolean isToggle() {
        return toggle;
    }

    /**
     * True for any status other than disabled, 1, closing and opening, which includes
     * STATE_UNKNOWN.
     */
    public boolean isSteadyState() {
        return status != STATE_DISABLE && status != STATE_LOCKING && status != STATE_UNLOCKING && status != 1;
    }

    /**
     * An empty or null url leaves the current icon in place. Otherwise the icon view is resized at
     * once to the small or normal square, and Glide decodes the image at an override size taken
     * from dimens.
     */
    public void loadIconFromUrl(boolean small, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        iconLayoutParams.width = small ? iconSmallSize : iconSize;
        iconLayoutParams.height = small ? iconSmallSize : iconSize;
        iconView.setLayoutParams(iconLayoutParams);
        Glide.with(getContext()).load(url).override(getResources().getDimensionPixelSize(small ? R.dimen.swipe_card_rke_view_iv_content_small_size : R.dimen.swipe_card_rke_view_iv_content_size)).addListener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                // Returning false leaves the failure to Glide's normal handling.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                // Tints the image with the foreground colour of the look that is current when it
                // arrives. It also stores the drawable as iconDrawable, so later changeState calls
                // that restore the normal icon show it instead of the XML icon.
                DrawableCompat.setTint(resource, getVisualState(FunctionSwitch.this));
                setIconDrawable(FunctionSwitch.this, resource);
                // Returning false lets Glide still place the drawable into iconView.
                return false;
            }
        }).into(this.iconView);
    }

    /**
     * Starts a transition only from a settled state: closed goes to opening and open goes to
     * closing. Any other status is ignored, and the final state must come from a later changeState
     * call.
     */
    public void switchState() {
        switch (status) {
            case FunctionSwitch.STATE_LOCK:
                changeState(FunctionSwitch.STATE_UNLOCKING);
                break;
            case FunctionSwitch.STATE_UNLOCK:
                changeState(FunctionSwitch.STATE_LOCKING);
                break;
        }
    }

    public void setFunctionId(int functionId) {
        this.functionId = functionId;
    }

    public void setFunctionName(CharSequence name) {
        nameView.setText(name);
    }

    @Override
    public void setOnClickListener(@Nullable final View.OnClickListener onClickListener) {
        // Every listener is wrapped, null included, so the click guard runs on each click of the
        // tile.
        super.setOnClickListener(new GuardedClickListener(onClickListener));
    }

    public void setOnStateChangeListener(OnStateChangeListener onStateChangeListener) {
    }

    public void setStatusViewVisibility(boolean visibility) {
        this.statusViewVisible = visibility;
    }

    public void setToggle(boolean toggle) {
        this.toggle = toggle;
    }

    /**
     * Swallows clicks while the tile is disabled, in state 1, or loading, so the caller only sees
     * clicks made from a settled state. A null delegate turns clicks into no-ops.
     */
    private class GuardedClickListener implements View.OnClickListener {
        private final OnClickListener delegate;

        public GuardedClickListener(OnClickListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onClick(View v) {
            if (status == STATE_UNLOCKING || status == STATE_DISABLE || status == STATE_LOCKING || status == 1) {
                return;
            }
            if (delegate != null) {
                delegate.onClick(v);
            }
        }
    }

    public interface OnStateChangeListener {
    }

    /**
     * Package-private static accessors. The Glide listener in loadIconFromUrl uses getVisualState
     * and setIconDrawable.
     */
    static int getVisualState(FunctionSwitch functionSwitch) {
        return functionSwitch.visualState;
    }

    static int statusOf(FunctionSwitch functionSwitch) {
        return functionSwitch.status;
    }

    static void setIconDrawable(FunctionSwitch functionSwitch, Drawable iconDrawable) {
        functionSwitch.iconDrawable = iconDrawable;
    }
}
