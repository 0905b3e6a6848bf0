package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Banner pages that each show one image (its URL); a tap on a page goes to the
 * ImagePagerClickListener with the page's position.
 */
public class ImagePagerAdapter extends BannerPagerAdapter<String> {

    public interface ImagePagerClickListener {
        void onPagerItemClick(int position);
    }

    public ImagePagerAdapter(Context context, ImagePagerClickListener listener) {
        super(context);
        setItemClickListener(listener == null ? null : listener::onPagerItemClick);
    }

    @Override
    public View createItemView() {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return imageView;
    }

    @Override
    public void bindItemView(View convertView, String imageUrl, int pos) {
        Glide.with(context).load(imageUrl).into((ImageView) convertView);
    }
}
