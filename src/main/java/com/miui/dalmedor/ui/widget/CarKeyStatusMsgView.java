/*
 * Shows one car key's status as a banner with coloured text, a rounded background and a close
 * button. setStatus reads the status code from a CarKeyStatusHelper and builds the message from
 * strings loaded once in the constructor. It then passes the code and text to updateStatusView,
 * which sets the colours, the close-button visibility and the text. The child views exist only
 * after onFinishInflate, so setStatus must not run before the layout is inflated. Closing the
 * banner, and any code without a style, both fall back to the visibility set by
 * setDefaultVisibility. A click on the inactive tip calls the text-click listener with the status
 * code.
 */
package com.miui.dalmedor.ui.widget;

import carkey.CarKeyInfo;
import carkey.CarKeyStatusHelper;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import com.miui.dalmedor.R;

public class CarKeyStatusMsgView extends FrameLayout implements CarKeyInfo {
    private final String availableText;
    private final GradientDrawable background;
    private View closeView;
    /**
     * Visibility restored by the close button and by unhandled codes. Until setDefaultVisibility
     * is called it is 0, which is View.VISIBLE.
     */
    private int defaultVisibility;
    private final int disabledBgColor;
    private final ColorStateList disabledTextColor;
    private final String disableText;
    private final CharSequence inactiveText;
    private final String inactiveTip;
    private final String inactiveTipPart;
    private final String expiredText;
    private final String expireDayText;
    private final String expireHourText;
    private final String expireText;
    private final int normalBgColor;
    private final ColorStateList normalTextColor;
    private final String noSharingPasswordTip;
    private TextView statusMsg;
    /**
     * May stay null. notifyTextClick then drops the click.
     */
    private OnTextClickListener textClickListener;
    private String untrackedText;

    public interface OnTextClickListener {
        void onTextClick(int i);
    }

    public CarKeyStatusMsgView(@NonNull Context context) {
        this(context, null);
    }

    public CarKeyStatusMsgView(@NonNull Context context, @Nullable AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    /**
     * Colours and strings are resolved once here, so later status changes only pick among them.
     * The normal and disabled pairs read the same colour resources.
     */
    public CarKeyStatusMsgView(@NonNull Context context, @Nullable AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        Resources resources = context.getResources();
        this.normalTextColor = ColorStateList.valueOf(resources.getColor(R.color.car_key_detail_status_view_grey_fg));
        this.disabledTextColor = ColorStateList.valueOf(resources.getColor(R.color.car_key_detail_status_view_grey_fg));
        this.normalBgColor = resources.getColor(R.color.car_key_detail_status_view_grey_bg);
        this.disabledBgColor = resources.getColor(R.color.car_key_detail_status_view_grey_bg);
        this.availableText = resources.getString(R.string.car_key_detail_pre_available);
        this.expireText = resources.getString(R.string.car_key_detail_pre_expire);
        this.expireDayText = resources.getString(R.string.car_key_detail_pre_expire_day);
        this.expireHourText = resources.getString(R.string.car_key_detail_pre_expire_hour);
        this.expiredText = resources.getString(R.string.car_key_detail_expired);
        this.disableText = resources.getString(R.string.car_key_detail_disable);
        this.untrackedText = resources.getString(R.string.car_key_detail_untracked);
        this.inactiveText = resources.getString(R.string.car_key_detail_inactive);
        this.inactiveTipPart = resources.getString(R.string.car_key_sharing_add_sharing_result_success_inactive_tip_part);
        // The tip part is passed as a format argument. createStatusText assumes it ends up as the
        // last characters of the formatted string.
        this.inactiveTip = resources.getString(R.string.car_key_sharing_add_sharing_result_success_inactive_tip, this.inactiveTipPart);
        this.noSharingPasswordTip = resources.getString(R.string.car_key_sharing_add_sharing_result_success_inactive_tip_no_sharing_password, this.inactiveTipPart);
        GradientDrawable gradientDrawable = new GradientDrawable();
        this.background = gradientDrawable;
        gradientDrawable.setCornerRadius(resources.getDimension(R.dimen.car_key_detail_status_container_corner_radius));
        // This one drawable is recoloured on every status change and set again as the background.
        // It is never replaced.
        setBackground(gradientDrawable);
    }

    /**
     * Chooses the tip variant by whether sharing passwords are supported. It makes only the last
     * inactiveTipPart.length() characters clickable. With a 30-character tip and an 8-character
     * part, the span covers 22 to 30.
     */
    private SpannableString createStatusText(final CarKeyStatusHelper carKeyStatusHelper, final int i) {
        String str = carKeyStatusHelper.isSharingPasswordSupported() ? this.inactiveTip : this.noSharingPasswordTip;
        SpannableString spannableString = new SpannableString(str);
        // Only the trailing tip part of the text is clickable
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                // Reports the status code that built this text, so the listener can tell which
                // state was tapped.
                CarKeyStatusMsgView.this.notifyTextClick(i);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint textPaint) {
                super.updateDrawState(textPaint);
                // Keeps the link colour from the superclass but removes the underline.
                textPaint.setUnderlineText(false);
            }
        }, str.length() - this.inactiveTipPart.length(), str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    private void onCloseClick(View view) {
        // Returns to the default visibility chosen by the caller rather than to a fixed GONE.
        setVisibility(this.defaultVisibility);
    }

    private void notifyTextClick(int i) {
        OnTextClickListener onTextClickListener = this.textClickListener;
        if (onTextClickListener != null) {
            onTextClickListener.onTextClick(i);
        }
    }

    /**
     * Styles the banner by code. Codes 1, 4 and 5 use disabled colours with a close button. Codes
     * 3, 6 and 7 use normal colours with a close button. Code 9 uses normal colours and hides the
     * close button. Any other code only restores the default visibility and keeps the old text.
     */
    private void updateStatusView(final int i, final CharSequence charSequence) {
        if (i != 1) {
            if (i == 9) {
                setColorStateList(this.normalTextColor);
                this.background.setColor(this.normalBgColor);
                this.closeView.setVisibility(GONE);
                // Only code 9 carries a ClickableSpan, so only this branch installs
                // LinkMovementMethod. Without it, taps on the span do nothing.
                this.statusMsg.setMovementMethod(LinkMovementMethod.getInstance());
                setVisibility(VISIBLE);
                this.statusMsg.setText(charSequence);
                setBackground(this.background);
                return;
            }
            if (i != 3) {
                if (i == 4 || i == 5) {
                    setColorStateList(this.disabledTextColor);
                    this.background.setColor(this.disabledBgColor);
                    this.closeView.setVisibility(VISIBLE);
                    setVisibility(VISIBLE);
                    this.statusMsg.setText(charSequence);
                    setBackground(this.background);
                    return;
                }
                if (i != 6 && i != 7) {
                    // Unhandled codes leave the previous text and colours in place.
                    setVisibility(this.defaultVisibility);
                    return;
                }
            }
            // Reached by codes 3, 6 and 7, which fall through the nested ifs above.
            setColorStateList(this.normalTextColor);
            this.background.setColor(this.normalBgColor);
            this.closeView.setVisibility(VISIBLE);
            setVisibility(VISIBLE);
            this.statusMsg.setText(charSequence);
            setBackground(this.background);
            return;
        }
        setColorStateList(this.disabledTextColor);
        this.background.setColor(this.disabledBgColor);
        this.closeView.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
        this.statusMsg.setText(charSequence);
        setBackground(this.background);
    }

    /**
     * The close icon is tinted with the same list as the text, so the two always match.
     */
    private void setColorStateList(ColorStateList colorStateList) {
        this.statusMsg.setTextColor(colorStateList);
        ViewCompat.setBackgroundTintList(this.closeView, colorStateList);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // onFinishInflate runs only when the view is inflated from XML. A view built in code never
        // gets statusMsg or closeView.
        LayoutInflater.from(getContext()).inflate(R.layout.car_key_status_msg_view, this);
        this.statusMsg = (TextView) findViewById(R.id.status_msg);
        View findViewById = findViewById(R.id.status_close);
        this.closeView = findViewById;
        findViewById.setOnClickListener(view -> onCloseClick(view));
    }

    public void setDefaultVisibility(int i) {
        this.defaultVisibility = i;
        // Applies the new default at once, not just on the next close.
        setVisibility(i);
    }

    public void setOnTextClickListener(OnTextClickListener onTextClickListener) {
        this.textClickListener = onTextClickListener;
    }

    /**
     * A null helper or a null status is ignored, and whatever was shown before stays.
     */
    public void setStatus(CarKeyStatusHelper carKeyStatusHelper) {
        if (carKeyStatusHelper == null) {
            return;
        }
        CarKeyStatusHelper.KeyStatus keyStatus = carKeyStatusHelper.getKeyStatus();
        if (keyStatus == null) {
            return;
        }
        int code = keyStatus.getCode();
        // Code 1 formats the available text with getValidFrom, 9 builds the clickable tip, 3 shows
        // the time left, 4 expired, 5 disabled, 6 untracked and 7 inactive. Any other code gets an
        // empty string. For code 3: 2 days and 5 hours gives the day-and-hour text; 3 days and 0
        // hours gives the day text; 0 days and 4 hours gives the hour text; 0 and 0 gives the
        // less-than-an-hour string.
        CharSequence statusText = code != 1
                ? code != 9
                ? code != 3 ? code != 4 ? code != 5 ? code != 6 ? code != 7 ? "" : this.inactiveText : this.untrackedText : this.disableText : this.expiredText
                : keyStatus.getRemainingDays() != 0 && keyStatus.getRemainingHours() != 0
                ? String.format(this.expireText, Long.valueOf(keyStatus.getRemainingDays()), Long.valueOf(keyStatus.getRemainingHours()))
                : keyStatus.getRemainingDays() != 0 ? String.format(this.expireDayText, Long.valueOf(keyStatus.getRemainingDays()))
                : keyStatus.getRemainingHours() > 0 ? String.format(this.expireHourText, Long.valueOf(keyStatus.getRemainingHours()))
                : getContext().getResources().getString(R.string.car_key_detail_pre_expire_less_than_an_hour)
                : createStatusText(carKeyStatusHelper, code) : String.format(this.availableText, carKeyStatusHelper.getValidFrom());
        updateStatusView(code, statusText);
    }
}
