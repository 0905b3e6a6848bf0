/*
 * A preference row for a card app with a title, a summary, a logo and an Open or Install button.
 * Every setter stores its value in a field and writes it to the view only if that view is already
 * bound. onBindViewHolder looks up the views and replays the stored values, so setters may be
 * called before or after binding and the last value wins.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;

import com.bumptech.glide.Glide;
import com.miui.dalmedor.R;
import com.miui.dalmedor.util.SanitizedUrl;

import miuix.preference.TextPreference;

public class CardAppPreference extends TextPreference {
    private boolean installed;
    private String logoUrl;
    private ImageView logoView;
    private Button rightButton;
    private View.OnClickListener rightBtnClickListener;
    private String summaryText;
    private TextView summaryView;
    private String titleText;
    private TextView titleView;

    public CardAppPreference(Context context) {
        super(context);
    }

    public CardAppPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public CardAppPreference(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        // View references are refreshed on each bind, because the holder's item view can differ
        // from one bind to the next.
        super.onBindViewHolder(holder);
        View view = holder.itemView;
        this.titleView = (TextView) view.findViewById(R.id.title_tv);
        this.summaryView = (TextView) view.findViewById(R.id.summary);
        this.logoView = (ImageView) view.findViewById(R.id.iv_card_logo);
        this.rightButton = (Button) view.findViewById(R.id.btn_card_app);
        // Replays values that were set while no view was bound.
        setTitleText(this.titleText);
        setSummaryText(this.summaryText);
        setLogoUrl(this.logoUrl);
        setInstalled(this.installed);
        setOnRightBtnClickListener(this.rightBtnClickListener);
    }

    public void setLogoUrl(String str) {
        this.logoUrl = str;
        // A null URL leaves the image the view already shows; it does not clear it.
        if (str == null || this.logoView == null) {
            return;
        }
        // The URL goes through SanitizedUrl before Glide loads it. The placeholder shows until the
        // image arrives.
        Glide.with(getContext()).load(SanitizedUrl.create(str)).placeholder(R.drawable.ic_transport_default).into(this.logoView);
    }

    public void setInstalled(boolean z) {
        this.installed = z;
        Button button = this.rightButton;
        if (button != null) {
            // The button is made visible on every call. The flag only decides whether it says Open
            // or Install.
            button.setVisibility(View.VISIBLE);
            if (z) {
                this.rightButton.setText(R.string.open);
            } else {
                this.rightButton.setText(R.string.install);
            }
        }
    }

    public void setSummaryText(String str) {
        this.summaryText = str;
        TextView textView = this.summaryView;
        if (textView != null) {
            textView.setText(str);
        }
    }

    public void setTitleText(String str) {
        this.titleText = str;
        TextView textView = this.titleView;
        if (textView != null) {
            textView.setText(str);
        }
    }

    public void setOnRightBtnClickListener(View.OnClickListener onClickListener) {
        this.rightBtnClickListener = onClickListener;
        // A null listener leaves any earlier wrapper attached to the button.
        if (onClickListener == null || this.rightButton == null) {
            return;
        }
        this.rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the field at click time, so the wrapper calls whichever listener was
                // stored last.
                CardAppPreference.this.rightBtnClickListener.onClick(view);
            }
        });
    }
}
