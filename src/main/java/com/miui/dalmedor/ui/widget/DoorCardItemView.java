package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.DoorCardProduct;

/**
 * One door-card product row: its logo (the card art when it has none), its name and its subtitle;
 * an empty subtitle is hidden.
 */
public class DoorCardItemView extends FrameLayout {
    private ImageView logoView;
    private TextView titleView;
    private TextView subtitleView;

    public DoorCardItemView(@NonNull Context context) {
        this(context, null);
    }

    public DoorCardItemView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.door_card_item_view, this);
        logoView = findViewById(R.id.door_card_item_logo);
        titleView = findViewById(R.id.door_card_item_title);
        subtitleView = findViewById(R.id.door_card_item_subtitle);
    }

    public void setData(DoorCardProduct product) {
        String logo = !TextUtils.isEmpty(product.getLogo()) ? product.getLogo() : product.getCardArt();
        Glide.with(getContext()).load(logo).placeholder(R.drawable.mifare_card_face2).into(logoView);
        titleView.setText(!TextUtils.isEmpty(product.getName()) ? product.getName() : product.getProductName());
        String subtitle = product.getSubtitle();
        subtitleView.setText(subtitle);
        subtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
    }
}
