/*
 * Fills rows of a list of cloud transit cards. setData hands the list to the base adapter. newView
 * inflates each row, and bindData fills it with balance, card name, last-used device model and a
 * card image loaded through Glide. Each row's button reports its position to the listener given to
 * setOnClick.
 */
package com.miui.dalmedor.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardUIInfo;
import com.miui.dalmedor.entity.CloudTransitCardInfo;
import com.miui.dalmedor.ui.widget.OnValidClickListener;
import com.miui.dalmedor.util.ImageUrlUtils;

import java.util.List;

public class TransferInItemAdapter extends ArrayAdapter<CardInfo> {
    /**
     * Set through setOnClick. Every row button forwards its adapter position here.
     */
    private OnItemClickListener mListViewItemClickListener;

    public TransferInItemAdapter(Context context) {
        super(context);
    }

    public void setData(List<CardInfo> data) {
        updateData(data);
    }

    void setOnClick(OnItemClickListener onItemClickListener) {
        mListViewItemClickListener = onItemClickListener;
    }

    @Override
    public void bindData(View view, final int position, final CardInfo data) {
        TextView cardNameTextView = (TextView) view.findViewById(R.id.virtual_card_transfer_in_list_item_card_name);
        TextView deviceNameTextView = (TextView) view.findViewById(R.id.virtual_card_transfer_in_list_item_physical_device_name);
        TextView balanceTextView = (TextView) view.findViewById(R.id.virtual_card_transfer_in_list_item_balance);
        ImageView cardImageView = (ImageView) view.findViewById(R.id.virtual_card_transfer_in_list_item_card_image);
        Button button = (Button) view.findViewById(R.id.virtual_card_transfer_in_list_item_button);

        // Every item must be a CloudTransitCardInfo. Any other CardInfo subtype throws
        // ClassCastException here.
        CloudTransitCardInfo cloudTransitCardInfo = (CloudTransitCardInfo) data;
        // The balance text is cleared when the title is empty.
        if (!TextUtils.isEmpty(cloudTransitCardInfo.getCardBalanceTitle())) {
            balanceTextView.setText(cloudTransitCardInfo.getCardBalanceTitle());
        } else {
            balanceTextView.setText("");
        }
        cardNameTextView.setText(data.mCardName);
        // The format string receives the device model as its only argument.
        deviceNameTextView.setText(
                mContext.getResources().getString(R.string.virtual_transit_card_last_upload_device_model,
                        ((CloudTransitCardInfo) data).getCardLastUsedDeviceModel()));

        CardUIInfo cardUIInfo = data.mCardUIInfo;
        if (cardUIInfo != null) {
            // The HD GIF background is preferred. The plain background is used when that URL is
            // empty. The placeholder is shown when mCardUIInfo is null.
            String imagePath = cardUIInfo.mCardGifBgHdUrl;
            if (TextUtils.isEmpty(imagePath)) {
                imagePath = data.mCardUIInfo.getBackground();
            }
            Glide.with(mContext).load(ImageUrlUtils.getImageUrl(imagePath))
                    .placeholder(R.drawable.ic_card_default)
                    .into(cardImageView);
        } else {
            // Loading a null model still replaces any earlier request on this recycled ImageView,
            // so an old card image is not left showing.
            Glide.with(mContext).load((String) null)
                    .placeholder(R.drawable.ic_card_default)
                    .into(cardImageView);
        }
        // A new listener is set on every bind, so a recycled row reports the position it is bound
        // to now, not an earlier one.
        button.setOnClickListener(new OnValidClickListener() {
            @Override
            protected void onValidClick(View v) {
                mListViewItemClickListener.onItemClick(position);
            }
        });
    }

    @Override
    public View newView(Context context, CardInfo data, ViewGroup parent) {
        // attachToRoot is false because the list attaches the row itself.
        return LayoutInflater.from(parent.getContext())
                .inflate(R.layout.virtual_card_transfer_in_list_item, parent, false);
    }

    /**
     * Package-private. It is implemented by the caller of setOnClick, which receives the clicked
     * row's position.
     */
    interface OnItemClickListener {
        void onItemClick(int position);
    }

}
