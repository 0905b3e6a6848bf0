/*
 * Banner adapter for the blank-card write guide. Each page view is inflated from the
 * blank_card_guide_banner layout.
 */
package com.miui.dalmedor.ui.door;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.miui.dalmedor.R;
import com.miui.dalmedor.ui.widget.BannerAdapter;

public class BlankCardGuideBanner extends BannerAdapter {

    public BlankCardGuideBanner(Context context) {
        super(context);
    }

    @Override
    public View createItemView() {
        // Inflated with a null parent, so any layout params on the layout's root element are not
        // applied here.
        return LayoutInflater.from(context).inflate(R.layout.blank_card_guide_banner, null);
    }
}
