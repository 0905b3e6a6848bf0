/*
 * Shows a list of coupons in a RecyclerView and reports taps on a row to one listener. The adapter
 * holds the list and the listener, and each new holder takes the listener when it is created. On
 * bind, the holder parses the coupon's extra string into a CouponDetail and fills four text fields
 * from it. It then picks one of three looks from the detail's highlight flag and the coupon's
 * validity.
 */
package com.miui.dalmedor.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CouponDetail;
import com.miui.dalmedor.entity.CouponInfo;

import java.util.Collections;
import java.util.List;

public class CouponListAdapter extends RecyclerView.Adapter<CouponListAdapter.CouponViewHolder> {
    private LayoutInflater mInflater;
    private OnItemClickListener mListener;
    /**
     * Starts null, and getItemCount and getItem read it without a null check, so setCouponList
     * must run before the RecyclerView asks for items.
     */
    private List<CouponInfo> mCouponList;

    public CouponListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public CouponViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.nextpay_coupon_item, parent, false);
        CouponViewHolder holder = new CouponViewHolder(view);
        // The listener is copied into the holder only here, so setListener must run before holders
        // are created; holders made earlier keep whatever listener was current then, possibly
        // null.
        holder.setItemClickListener(mListener);
        return holder;
    }

    @Override
    public void onBindViewHolder(CouponViewHolder holder, int position) {
        final CouponInfo couponInfo = getItem(position);
        // getItem returns null for a position outside the list, and the row is then left as it
        // was.
        if (couponInfo == null) {
            return;
        }

        holder.updateView(couponInfo);
    }

    @Override
    public int getItemCount() {
        return mCouponList.size();
    }

    /**
     * The list is stored by reference and no change notification is sent, so the caller must
     * notify the adapter after replacing it.
     */
    public void setCouponList(List<CouponInfo> couponList) {
        if (couponList == null) {
            mCouponList = Collections.emptyList();
            return;
        }
        mCouponList = couponList;
    }

    /**
     * Bounds-checked lookup: for a list of 3, positions 0 to 2 return entries and -1 or 3 return
     * null.
     */
    public CouponInfo getItem(int position) {
        if (position >= 0 && position < mCouponList.size()) {
            return mCouponList.get(position);
        }
        return null;
    }

    public void setListener(OnItemClickListener listener) {
        mListener = listener;
    }

    public static class CouponViewHolder extends RecyclerView.ViewHolder {
        private TextView mTvName;
        private TextView mTvTime;
        private TextView mTvAmount;
        private TextView mTvRule;
        private View mLayoutView;

        private OnItemClickListener mClickListener;

        public CouponViewHolder(View view) {
            super(view);
            mLayoutView = view.findViewById(R.id.layout_coupon);
            mTvName = (TextView) view.findViewById(R.id.tv_coupon_name_text);
            mTvTime = (TextView) view.findViewById(R.id.tv_coupon_time_text);
            mTvAmount = (TextView) view.findViewById(R.id.tv_coupon_amount_text);
            mTvRule = (TextView) view.findViewById(R.id.tv_coupon_rule_text);
        }

        public void setItemClickListener(OnItemClickListener listener) {
            mClickListener = listener;
        }

        public void updateView(final CouponInfo couponInfo) {
            // If the extra is empty or CouponDetail.get yields null, the method returns before
            // touching any view, so a recycled holder keeps the previous coupon's text and
            // colours.
            if (TextUtils.isEmpty(couponInfo.getExtra())) {
                return;
            }
            CouponDetail detail = CouponDetail.get(couponInfo.getExtra());
            if (detail == null) {
                return;
            }
            mTvName.setText(detail.getCouponTitle());
            mTvTime.setText(detail.getExpireToast());
            mTvAmount.setText(detail.getDiscountFee());
            mTvRule.setText(detail.getDiscountDesc());

            // The click reports the bound coupon, captured as final for the anonymous listener;
            // when there is no listener, nothing is attached.
            if (mClickListener != null) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mClickListener.onItemClick(couponInfo);
                    }
                });
            }

            // Highlighted and valid gets the selected background and highlight time colour, and
            // valid alone gets the normal background. Any invalid coupon, highlighted or not, gets
            // the not-optional background, not-valid colours and a non-clickable layout.
            if (detail.isHighLight() && couponInfo.isValid()) {
                mLayoutView.setClickable(true);
                mLayoutView.setBackgroundResource(R.drawable.coupon_bg_select);

                mTvName.setTextColor(ContextCompat.getColor(mTvName.getContext(), R.color.nextpay_coupon_item_name_text_color_valid));
                mTvAmount.setTextColor(ContextCompat.getColor(mTvAmount.getContext(), R.color.nextpay_coupon_item_amount_text_color_valid));
                mTvTime.setTextColor(ContextCompat.getColor(mTvTime.getContext(), R.color.nextpay_coupon_item_time_text_color_highlight));
            } else if (couponInfo.isValid()) {
                mLayoutView.setClickable(true);
                mLayoutView.setBackgroundResource(R.drawable.coupon_bg_nomal);
                mTvName.setTextColor(ContextCompat.getColor(mTvName.getContext(), R.color.nextpay_coupon_item_name_text_color_valid));
                mTvAmount.setTextColor(ContextCompat.getColor(mTvAmount.getContext(), R.color.nextpay_coupon_item_amount_text_color_valid));
                mTvTime.setTextColor(ContextCompat.getColor(mTvTime.getContext(), R.color.nextpay_coupon_item_time_text_color_not_highlight));
            } else {
                mLayoutView.setClickable(false);
                mLayoutView.setBackgroundResource(R.drawable.coupon_bg_not_optional);
                mTvName.setTextColor(ContextCompat.getColor(mTvName.getContext(), R.color.nextpay_coupon_item_name_text_color_not_valid));
                mTvAmount.setTextColor(ContextCompat.getColor(mTvAmount.getContext(), R.color.nextpay_coupon_item_amount_text_color_not_valid));
                mTvTime.setTextColor(ContextCompat.getColor(mTvTime.getContext(), R.color.nextpay_coupon_item_time_text_color_not_highlight));
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(CouponInfo couponInfo);
    }
}
