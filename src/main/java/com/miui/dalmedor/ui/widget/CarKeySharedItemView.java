/*
 * Shows one shared car key row: an icon on a colored background, a title, a subtitle and a status
 * line, with the whole root as the click target. The layout is inflated in the constructor, but
 * the views are looked up in onFinishInflate, so the setters depend on that call having run.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

import com.miui.dalmedor.R;

public class CarKeySharedItemView extends FrameLayout {
    private ImageView iconView;
    private TextView subtitleView;
    private TextView titleView;
    private TextView deadlineView;
    private View rootView;

    public CarKeySharedItemView(@NonNull Context context) {
        // Passes null attributes to the two-argument constructor, which inflates the layout.
        this(context, null);
    }

    public CarKeySharedItemView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.shared_car_key_item, this);
    }

    /**
     * The icon's background must be a GradientDrawable, or the cast throws. Its fill color is
     * replaced by backgroundTint, while tint colors the image itself.
     */
    public void updateIcon(@DrawableRes int resid, ColorStateList tint, ColorStateList backgroundTint) {
        iconView.setImageResource(resid);
        iconView.setImageTintList(tint);
        ((GradientDrawable) iconView.getBackground()).setColor(backgroundTint);
    }

    @Override // android.view.View
    protected void onFinishInflate() {
        super.onFinishInflate();
        rootView = findViewById(R.id.cl_root);
        iconView = (ImageView) findViewById(R.id.icon);
        titleView = (TextView) findViewById(R.id.title);
        subtitleView = (TextView) findViewById(R.id.sub_title);
        deadlineView = (TextView) findViewById(R.id.deadline);
    }

    public void setItemClickListener(View.OnClickListener onClickListener) {
        // The listener goes on the root layout, so a tap anywhere on the row triggers it.
        rootView.setOnClickListener(onClickListener);
    }

    /**
     * The status text is shown in the deadline view.
     */
    public void setStatus(CharSequence status) {
        deadlineView.setText(status);
    }

    public void setSubtitle(String subtitle) {
        subtitleView.setText(subtitle);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
}
