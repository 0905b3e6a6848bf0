/*
 * Builds a message row in code: a weighted TextView followed, when enabled, by an ImageView icon.
 * Both are styled from TSMMessageView attributes, which fall back to the miuix MessageView style.
 * The constructor reads the text, colour, icon drawable, icon visibility and description in
 * initAttributes, adds the text view, then calls setIconVisible, which creates the icon only when
 * it is needed. Folme adds touch and hover feedback to the row and touch feedback to the icon.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.dalmedor.R;

import miuix.animation.Folme;
import miuix.animation.IHoverStyle;

import androidx.appcompat.content.res.AppCompatResources;

public class TSMMessageView extends LinearLayout {
    private TextView messageText;
    /**
     * Kept as a field so addIconView can apply it when the icon is created later, after the
     * attributes were recycled.
     */
    private Drawable iconBackground;
    /**
     * When null or empty, the icon is marked not important for accessibility instead of getting a
     * description.
     */
    private String iconContent;

    public TSMMessageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * TSMMessageView is a special {@link LinearLayout}, which has a {@link TextView} text1
     * and a {@link ImageView} icon. Here is the layout like.
     *
     * <pre>{@code
     * <LinearLayout
     * ...>
     *
     *             <TextView
     *                 android:id="@android:id/text1"
     * ...>
     *
     *             <ImageView
     *                 android:id="@android:id/icon"
     * ...>
     *         </LinearLayout>
     * }</pre>
     */
    public TSMMessageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    /**
     * Gives the icon the id android.R.id.icon, which setIconVisible looks up, so later calls reuse
     * it instead of adding a second icon. Because it is added after the text, it sits at the end
     * of the row.
     */
    private void addIconView() {
        ImageView iconView = new ImageView(getContext());
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        iconParams.setMarginStart(getResources().getDimensionPixelSize(miuix.appcompat.R.dimen.miuix_appcompat_message_view_text_margin_right));
        iconView.setId(android.R.id.icon);
        iconView.setBackground(iconBackground);
        if (TextUtils.isEmpty(iconContent)) {
            iconView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        } else {
            iconView.setContentDescription(iconContent);
        }
        iconView.setOnClickListener(this::onIconClick);
        addView(iconView, iconParams);
        Folme.useAt(iconView).touch().handleTouchOf(iconView);
    }

    /**
     * Each attribute falls back either to the Widget_MessageView default style or to the resource
     * ids given here when the layout does not set it.
     */
    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TSMMessageView, defStyleAttr,
                miuix.appcompat.R.style.Widget_MessageView);

        String text = a.getString(R.styleable.TSMMessageView_android_text);

        ColorStateList textColor = AppCompatResources.getColorStateList(context, a.getResourceId(
                R.styleable.TSMMessageView_android_textColor, R.color.message_view_text_color_normal));

        iconBackground = AppCompatResources.getDrawable(context, a.getResourceId(
                R.styleable.TSMMessageView_iconBackground, R.drawable.ic_message_view_normal));
        // The icon defaults to visible, so setIconVisible below creates it unless the layout turns
        // it off.
        boolean iconVisible = a.getBoolean(R.styleable.TSMMessageView_iconVisible, true);

        iconContent = a.getString(R.styleable.TSMMessageView_iconContent);

        // Recycled only after all reads; the drawable and description are kept in fields for
        // addIconView.
        a.recycle();

        messageText = new TextView(getContext());

        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // MATCH_PARENT with weight 1 lets the text take all width the wrap-sized icon does not
        // use.
        textParams.weight = 1;

        messageText.setId(android.R.id.text1);
        messageText.setPaddingRelative(getResources().getDimensionPixelSize(miuix.appcompat.R.dimen.miuix_appcompat_message_view_text_padding_start), 0, 0, 0);
        messageText.setText(text);
        messageText.setTextColor(textColor);
        // The size comes in pixels, so COMPLEX_UNIT_PX stops a second scaling.
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(miuix.appcompat.R.dimen.miuix_appcompat_message_view_text_size));
        messageText.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        addView(messageText, textParams);

        // Runs after the text is added, so any icon created here follows the text.
        setIconVisible(iconVisible);

        setGravity(Gravity.CENTER_VERTICAL);
        Folme.useAt(this).touch().setTintMode(0).setScale(1f).handleTouchOf(this);
        Folme.useAt(this).hover().setEffect(IHoverStyle.HoverEffect.FLOATED).handleHoverOf(this);
    }

    private void onIconClick(View view) {
    }

    /**
     * Hiding uses GONE, so the icon takes no space, and showing reuses an existing icon instead of
     * adding another.
     */
    public void setIconVisible(boolean visible) {
        View iconView = findViewById(android.R.id.icon);
        if (visible) {
            if (iconView == null) {
                addIconView();
            } else {
                iconView.setVisibility(View.VISIBLE);
            }
        } else {
            if (iconView != null) {
                iconView.setVisibility(View.GONE);
            }
        }
    }

    public void setMessage(CharSequence text) {
        messageText.setText(text);
    }

    public void setOnMessageViewIconListener(MessageViewIconListener listener) {
    }

    public interface MessageViewIconListener {
    }
}
