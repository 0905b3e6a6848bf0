package com.miui.dalmedor.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.miui.dalmedor.R;

import java.util.ArrayList;
import java.util.List;

import miuix.smooth.SmoothFrameLayout2;

/**
 * The view helpers under the name part of the callers use; they are {@link ViewUtil}, and the
 * card balance, image, check-group and link helpers below.
 */
public final class ViewUtils extends ViewUtil {
    private ViewUtils() {
    }

    public static ImageView createCustomerServiceIcon(ContextThemeWrapper view) {
        ImageView actionView = new ImageView(view);
        Resources res = view.getResources();
        int size = res.getDimensionPixelSize(R.dimen.action_bar_customer_service_size);
        actionView.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        actionView.setContentDescription(res.getString(R.string.action_customer_service_overflow_description));
        actionView.setImageResource(R.drawable.icon_customer_service);
        return actionView;
    }

    public static String getCardBalanceReminder(Context c, int cent) {
        return formatBalanceText(c, R.string.trans_card_balance_reminder_content, cent);
    }

    /**
     * The valid range is -10000 to 100000 cents. The value goes to the format string as a float in
     * currency units, so 1234 is passed as 12.34.
     */
    public static String formatBalanceText(Context c, int textId, int cent) {
        if (cent < -10000 || cent > 100000) {
            return c.getResources().getString(R.string.invalid_value);
        }
        return c.getResources().getString(textId, (float) cent / 100);
    }

    private static boolean isActivityAlive(Activity activity) {
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    public static boolean isViewAlive(View view) {
        Context context = view.getContext();
        if (context == null) {
            return false;
        }
        if (context instanceof Activity) {
            return isActivityAlive((Activity) context);
        }
        // Only one level of ContextThemeWrapper is unwrapped. An application context or other
        // non-Activity context counts as alive.
        if (context instanceof ContextThemeWrapper) {
            Context base = ((ContextThemeWrapper) context).getBaseContext();
            if (base instanceof Activity) {
                return isActivityAlive((Activity) base);
            }
        }
        return true;
    }

    private static void onGroupCheckedChanged(boolean singleChoice, List<CompoundButton> group,
                                              CompoundButton.OnCheckedChangeListener listener, CompoundButton changedButton, boolean isChecked) {
        // Unchecking the other buttons sends them back through this method with isChecked false.
        // That forwards to the listener without looping again.
        if (isChecked && singleChoice) {
            for (CompoundButton btn : group) {
                btn.setChecked(changedButton == btn);
            }
        }
        if (listener != null) {
            listener.onCheckedChanged(changedButton, isChecked);
        }
    }

    private static void copyStyle(View dest, View src) {
        // Children are matched by index, so the classes must match and each group must have the
        // same child count.
        if (dest == null || src == null || dest.getClass() != src.getClass()) return;
        dest.setPadding(src.getPaddingLeft(), src.getPaddingTop(), src.getPaddingRight(), src.getPaddingBottom());
        // lp1 belongs to src and lp2 to dest. The margins themselves are left alone, and the
        // difference is applied as translationY.
        ViewGroup.LayoutParams lp1 = src.getLayoutParams();
        ViewGroup.LayoutParams lp2 = dest.getLayoutParams();
        if (lp1 instanceof ViewGroup.MarginLayoutParams && lp2 instanceof ViewGroup.MarginLayoutParams) {
            if (lp1 instanceof RelativeLayout.LayoutParams && lp2 instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams oldRp = (RelativeLayout.LayoutParams) lp1, newRp = (RelativeLayout.LayoutParams) lp2;
                // bottom-aligned views follow the bottom margin, others the top margin
                if (newRp.getRule(RelativeLayout.ALIGN_BOTTOM) != 0 || newRp.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM) != 0) {
                    // The result replaces any earlier translation, so repeated calls do not
                    // accumulate. For example, a src bottom margin of 40 and a dest bottom margin
                    // of 30 give translationY -10.
                    int dy = oldRp.bottomMargin - newRp.bottomMargin + (int) dest.getTranslationY();
                    dest.setTranslationY(dest.getTranslationY() - dy);
                } else {
                    // This sets translationY to srcTop - destTop. A src top of 40 and a dest top
                    // of 30 give 10.
                    int dy = oldRp.topMargin - newRp.topMargin - (int) dest.getTranslationY();
                    dest.setTranslationY(dest.getTranslationY() + dy);
                }
            } else {
                ViewGroup.MarginLayoutParams oldLp = (ViewGroup.MarginLayoutParams) lp1, newLp = (ViewGroup.MarginLayoutParams) lp2;
                int dy = oldLp.topMargin - newLp.topMargin - (int) dest.getTranslationY();
                dest.setTranslationY(dest.getTranslationY() + dy);
            }
        }
        dest.setElevation(src.getElevation());
        if (dest instanceof TextView && src instanceof TextView) {
            TextView destTv = (TextView) dest;
            TextView srcTv = (TextView) src;
            // The size is copied in raw pixels so no second density scaling is applied.
            destTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, srcTv.getTextSize());
        } else if (dest instanceof ViewGroup && src instanceof ViewGroup) {
            ViewGroup destGp = (ViewGroup) dest;
            ViewGroup srcGp = (ViewGroup) src;
            // A count mismatch also skips the corner radius copy below.
            if (destGp.getChildCount() != srcGp.getChildCount()) return;
            for (int i = 0; i < destGp.getChildCount(); i++) {
                copyStyle(destGp.getChildAt(i), srcGp.getChildAt(i));
            }
            if (dest instanceof SmoothFrameLayout2 && src instanceof SmoothFrameLayout2) {
                ((SmoothFrameLayout2) dest).setCornerRadius(((SmoothFrameLayout2) src).getCornerRadius());
            }
        }
    }

    public static void reinflateWithDensity(int layoutId, View inflatedOldView) {
        if (inflatedOldView == null) {
            Logger.log("reloadDensityAttributesByReinflate aborted, cuz inflatedOldView is null");
            return;
        }
        ViewParent parent = inflatedOldView.getParent();
        if (parent == null) {
            Logger.log("reloadDensityAttributesByReinflate aborted, cuz inflatedOldView doesn't have a parent");
            return;
        }
        // Inflating against the parent gives LayoutParams of the parent's type, so margins exist.
        // attachToRoot is false, so the new view is only read and never added. The parent must be
        // a ViewGroup.
        View inflatedNewView = LayoutInflater.from(inflatedOldView.getContext()).inflate(layoutId, (ViewGroup) parent, false);
        copyStyle(inflatedOldView, inflatedNewView);
    }

    public static void loadImage(String url, ImageView view, int placeHolderId) {
        if (view == null || TextUtils.isEmpty(url)) return;
        Object tag = view.getTag();
        // The tag records the last requested URL, so the same URL is not loaded twice. A tag that
        // is not a String blocks loading entirely.
        if (tag == null || (tag instanceof String && !TextUtils.equals((String) tag, url))) {
            view.setTag(url);
            RequestBuilder<Drawable> drawable = Glide.with(view.getContext()).load(url).placeholder(placeHolderId);
            drawable.into(view);
        }
    }

    public static void setupCheckGroup(CompoundButton.OnCheckedChangeListener listener, boolean singleChoice, View parentView, int... btnIds) {
        List<CompoundButton> btnList = new ArrayList<>();
        for (int id : btnIds) {
            CompoundButton btn = parentView.findViewById(id);
            // Missing or non-visible buttons are left out of the group.
            if (btn != null && btn.getVisibility() == View.VISIBLE) {
                btnList.add(btn);
            }
        }
        bindCheckGroup(listener, singleChoice, btnList);
    }

    public static void bindCheckGroup(CompoundButton.OnCheckedChangeListener listener, boolean singleChoice, List<CompoundButton> group) {
        CompoundButton.OnCheckedChangeListener delegate =
                (button, isChecked) -> onGroupCheckedChanged(singleChoice, group, listener, button, isChecked);
        for (CompoundButton btn : group) {
            // Buttons that start checked are reported before the delegate is attached. The
            // listener must be non-null if any button starts checked.
            if (btn.isChecked()) listener.onCheckedChanged(btn, true);
            btn.setOnCheckedChangeListener(delegate);
        }
    }

    public static void setLinkableText(TextView view, String rawHtml, LinkClickListener listener) {
        Spanned parsed = Html.fromHtml(rawHtml);
        SpannableStringBuilder builder = new SpannableStringBuilder(parsed);
        URLSpan[] spans = builder.getSpans(0, parsed.length(), URLSpan.class);
        for (URLSpan urlSpan : spans) {
            int start = builder.getSpanStart(urlSpan);
            int end = builder.getSpanEnd(urlSpan);
            int flags = builder.getSpanFlags(urlSpan);
            String url = urlSpan.getURL();
            // Each URLSpan is replaced over the same range with the same flags. Clicks go to the
            // listener instead of opening the URL, and links keep the link color without an
            // underline.
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    listener.onLinkClick(widget, url);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    int color = ds.linkColor;
                    ds.setColor(color);
                    ds.setUnderlineText(false);
                }
            }, start, end, flags);
            builder.removeSpan(urlSpan);
        }
        view.setText(builder);
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public interface LinkClickListener {
        void onLinkClick(View view, String url);
    }
}
