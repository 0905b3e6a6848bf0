/*
 * Shows a car key card header with a logo, a title and a subtitle, inflating its layout in every
 * constructor. The child views are looked up in onFinishInflate, so the setters rely on that call
 * having run first; before it, the fields are null.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.miui.dalmedor.R;

public class CarKeyCardDetailItemView extends FrameLayout {
    private ImageView iconView;
    private TextView subtitleView;
    private TextView titleView;

    public CarKeyCardDetailItemView(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public CarKeyCardDetailItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CarKeyCardDetailItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        // Inflates into this FrameLayout as root, so the layout's views become its children.
        LayoutInflater.from(context).inflate(R.layout.car_key_card_detail_head_item_view, this);
    }

    @Override // android.view.View
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override // android.view.View
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.iconView = (ImageView) findViewById(R.id.icon);
        this.titleView = (TextView) findViewById(R.id.title);
        this.subtitleView = (TextView) findViewById(R.id.sub_title);
    }

    public void setSubtitle(String subtitle) {
        this.subtitleView.setText(subtitle);
    }

    public void setTitle(String title) {
        this.titleView.setText(title);
    }

    /**
     * Loads the image at the URL into the icon with Glide, showing the placeholder card face while
     * it loads. The request is tied to the lifecycle that Glide derives from this view's context.
     */
    public void setLogo(String logoUrl) {
        ((RequestBuilder) Glide.with(getContext()).load(logoUrl).placeholder(R.drawable.mifare_card_face2)).into(this.iconView);
    }
}
