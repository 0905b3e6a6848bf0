/*
 * Binds one product tile in the door card grid. It loads the logo with Glide, sets the title, and
 * shows selection through the view's activated state. Taps are forwarded, together with the bound
 * position, to an IProductItemClickListener.
 */
package com.miui.tsmclient.ui.door;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.miui.tsmclient.R;
import com.miui.dalmedor.ui.widget.OnValidClickListener;

public class DoorCardProductViewHolder extends RecyclerView.ViewHolder {
    private View mItemView;
    private TextView mTitle;
    private ImageView mIvLogo;
    public DoorCardProductViewHolder(View itemView, int layoutId) {
        super(itemView);
        mItemView = itemView;
        mIvLogo = mItemView.findViewById(R.id.iv_logo);
        mTitle = mItemView.findViewById(R.id.tv_title);
    }

    public void updateData(String url, String title, boolean selected) {
        // If the logo fails to load, Glide shows the default door card image.
        Glide.with(mItemView.getContext()).load(url).error(R.drawable.door_card_product_list_item_default_image).into(mIvLogo);
        mTitle.setText(title);
        // Selection is shown only through the activated state, with no separate widget.
        mItemView.setActivated(selected);
    }

    public void setItemViewOnClickListener(final IProductItemClickListener listener, final int position) {
        // A null listener adds nothing, so any click listener set earlier stays on the view.
        if(listener!=null){
            mItemView.setOnClickListener(new OnValidClickListener() {
                @Override
                protected void onValidClick(View v) {
                    listener.setOnClickListener(v,position);
                }
            });
        }
    }

    public interface IProductItemClickListener {
        void setOnClickListener(View view, int position);
    }
}
