/*
 * Fills a VisualCheckGroup with one check box per DoorCardProduct, each showing the product's logo
 * and name. setList rebuilds the children in list order. Each box gets its index as its id and
 * each border gets it as its tag, so setCheckId and the border's checked listener both refer to
 * list positions. Item width splits the screen width, less a margin on each side, evenly across
 * the configured column count.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.DoorCardProduct;
import com.miui.dalmedor.util.DensityUtils;

import java.util.List;

import miuix.visual.check.VisualCheckBox;
import miuix.visual.check.VisualCheckGroup;

public class LocalProductVisualGroup extends VisualCheckGroup {
    private List<DoorCardProduct> products;
    /**
     * Handed to each border when its box is created, so it must be set before setList to reach
     * those boxes.
     */
    private LocalBorderLayout.OnCheckedListener tagCheckListener;

    public LocalProductVisualGroup(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    private void addProductView(int index, DoorCardProduct product) {
        VisualCheckBox productView = (VisualCheckBox) LayoutInflater.from(getContext())
                .inflate(R.layout.door_card_product_list_item_view, this, false);
        // Fixed width per column; height follows the content.
        productView.setLayoutParams(new ViewGroup.LayoutParams(getItemWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
        // The id equals the list position, which setCheckId looks up.
        productView.setId(index);
        LocalBorderLayout borderLayout = productView.findViewById(R.id.border);
        // The index as an Integer tag, which LocalBorderLayout passes to the listener.
        borderLayout.setTag(index);
        borderLayout.setOnCheckedListener(tagCheckListener);

        URLImageView logoImageView = productView.findViewById(R.id.iv_logo);
        logoImageView.loadUrl(product.getLogo(),
                R.drawable.door_card_product_list_item_default_image,
                R.drawable.door_card_product_list_item_default_image);

        TextView textView = productView.findViewById(R.id.tv_title);
        textView.setText(product.getProductName());
        addView(productView, index);
    }

    private int getItemWidth() {
        Integer horizontalCount = Integer.valueOf(getResources().getInteger(R.integer.door_card_product_column_num));
        // Usable width is screen width minus twice the base width. For example, a 1080 px screen,
        // 48 px base and 3 columns give floor((1080 - 96) / 3) = 328 px.
        double columnWidth = DensityUtils.getScreenWidth(getContext()) - ((double) DensityUtils.getBaseWidthPx(getContext()) * 2);
        return (int) Math.floor(columnWidth / ((double) horizontalCount));
    }

    public void updateItemSizes() {
        int count = getChildCount();
        // Nothing to resize before setList has added boxes.
        if (count < 1) {
            return;
        }

        for (int i = 0; i < count; i++) {
            VisualCheckBox productView = (VisualCheckBox) getChildAt(i);
            // Recomputes the column width and reloads both heights from resources for every box,
            // leaving data and check state alone.
            productView.setLayoutParams(new ViewGroup.LayoutParams(getItemWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
            LocalBorderLayout borderLayout = productView.findViewById(R.id.border);

            View container = borderLayout.findViewById(R.id.content_container);
            ViewGroup.LayoutParams lp = container.getLayoutParams();
            lp.height = getResources().getDimensionPixelOffset(R.dimen.nextpay_door_card_product_list_item_height);
            container.setLayoutParams(lp);

            View logoImageView = borderLayout.findViewById(R.id.iv_logo);
            ViewGroup.LayoutParams rp = logoImageView.getLayoutParams();
            rp.height = getResources().getDimensionPixelOffset(R.dimen.nextpay_door_card_product_list_item_log_height);
            logoImageView.setLayoutParams(rp);
        }
    }

    public void setCheckId(int checkId) {
        View view = findViewById(checkId);
        // An id with no matching box is ignored.
        if (view != null) {
            ((VisualCheckBox) view).setChecked(true);
        }
    }

    public void setList(List<DoorCardProduct> products) {
        // A null or empty list keeps the current boxes instead of clearing them.
        if (products == null || products.isEmpty()) {
            return;
        }
        this.products = products;
        // Old boxes are removed so ids and tags restart at 0 for the new list.
        removeAllViews();
        for (int i = 0; i < this.products.size(); i++) {
            addProductView(i, this.products.get(i));
        }
    }

    public void setOnTagCheckListener(LocalBorderLayout.OnCheckedListener tagCheckListener) {
        this.tagCheckListener = tagCheckListener;
    }
}
