/*
 * Holds the views of one row in the account transit-card list, where the row can be a card entry
 * or a category heading. The constructor looks up only the views that belong to the row's view
 * type and leaves the other fields null, so callers must check the view type before touching a
 * field.
 */
package com.miui.dalmedor.ui.account;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miui.dalmedor.R;

public class AccountTransitCardsViewHolder extends RecyclerView.ViewHolder {
    public View mItemView;
    public TextView mCardName;
    public TextView mCardStatus;
    public ImageView mArrowRight;
    public TextView mCategory;
    public ImageView mExclamationBtn;

    public AccountTransitCardsViewHolder(View convertView, int viewType) {
        super(convertView);
        mItemView = convertView;
        // View types are compared with enum ordinals because BaseRecyclerViewAdapter returns
        // ordinals for its special rows, and any other type leaves every view field except
        // mItemView null.
        if (viewType == BaseRecyclerViewAdapter.ITEM_VIEW_TYPE.CARD_VALUE.ordinal()) {
            mCardName = (TextView)convertView.findViewById(R.id.title);
            mCardName.setVisibility(View.VISIBLE);
            mCardStatus = (TextView)convertView.findViewById(R.id.value_right);
            mCardStatus.setVisibility(View.VISIBLE);
            mArrowRight = (ImageView)convertView.findViewById(R.id.arrow_right);
            mArrowRight.setVisibility(View.VISIBLE);
            // The exclamation icon is looked up but its visibility is left as the layout defines
            // it, unlike the three views above.
            mExclamationBtn = (ImageView) convertView.findViewById(R.id.exclamation);
        } else if (viewType == BaseRecyclerViewAdapter.ITEM_VIEW_TYPE.CATEGORY.ordinal()) {
            mCategory = (TextView)convertView.findViewById(R.id.title);
        }
    }
}
