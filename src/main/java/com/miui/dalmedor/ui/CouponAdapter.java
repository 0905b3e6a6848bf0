/*
 * Lists coupons in a RecyclerView. setCoupons stores the list, and each row is inflated from the
 * coupon item layout. Each holder reads the coupon's extra string, turns it into a CouponDetail,
 * and draws the amount, the description and one of three visual states. Highlighted valid coupons
 * show the selected icon and highlight colors, other valid coupons stay clickable without the
 * icon, and invalid ones are disabled with the not-valid colors. Clicks go to a single
 * CouponClickListener, which the adapter hands to each holder when that holder is created.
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

public class CouponAdapter extends RecyclerView.Adapter<CouponAdapter.CouponViewHolder>{

    private LayoutInflater inflater;
    /**
     * Stays null until setCoupons is called; getItem and getItemCount both read it, so setCoupons
     * must come before the list is attached.
     */
    private List<CouponInfo> coupons;
    private CouponClickListener listener;

    public CouponAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public CouponInfo getItem(int position) {
        // Out-of-range positions give null instead of throwing, and onBindViewHolder treats null
        // as nothing to bind.
        if (position >= 0 && position < coupons.size()) {
            return coupons.get(position);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(CouponViewHolder holder, int position) {
        CouponInfo info = getItem(position);
        if (null == info) {
            return;
        }

        holder.bind(info);
    }

    @Override
    public CouponViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = inflater.inflate(R.layout.nextpay_coupon_item, parent, false);
        CouponViewHolder viewHolder = new CouponViewHolder(view);
        // The listener is copied into the holder only here, so setListener has to be called before
        // holders are created; later calls do not reach existing holders.
        viewHolder.setItemClickListener(listener);
        return viewHolder;
    }

    public void setCoupons(List<CouponInfo> coupons) {
        // A null list is replaced by an empty one so getItemCount returns 0; a non-null list is
        // kept by reference, and no change notification is sent here.
        if (null == coupons) {
            this.coupons = Collections.emptyList();
            return;
        }

        this.coupons = coupons;
    }

    @Override
    public int getItemCount() {
        return coupons.size();
    }

    public void setListener(CouponClickListener clickListener) {
        this.listener = clickListener;
    }

    public interface CouponClickListener {
        void onCouponClicked(CouponInfo coupon);
    }

    public static class CouponViewHolder extends RecyclerView.ViewHolder {
        private View layoutView;
        private TextView amountText;
        private TextView descText;
        private View selectedIcon;
        private CouponClickListener listener;

        public CouponViewHolder(final View itemView) {
            super(itemView);
            layoutView = itemView.findViewById(R.id.layout_coupon);
            amountText = (TextView) itemView.findViewById(R.id.tv_coupon_amount_text);
            descText = (TextView) itemView.findViewById(R.id.tv_coupon_desc);
            selectedIcon = itemView.findViewById(R.id.iv_selected);
        }

        public void bind(final CouponInfo info) {
            // Rows whose coupon has no extra text, or whose extra text yields no detail, return
            // early and keep whatever the recycled view showed before.
            if (TextUtils.isEmpty(info.getExtra())) {
                return;
            }

            final CouponDetail detail = CouponDetail.get(info.getExtra());
            if (null == detail) {
                return;
            }

            amountText.setText(detail.getDiscountFee());
            if (TextUtils.isEmpty(detail.getDiscountDesc())) {
                // Without a discount description, the title and expiry text share one line joined
                // by " | "; with one, the title, expiry and description go on three lines
                // separated by CRLF.
                descText.setText(new StringBuilder(detail.getCouponTitle()).append(" | ").append(detail.getExpireToast()));
            } else {
                descText.setText(new StringBuilder(detail.getCouponTitle()).append("\r\n").append(detail.getExpireToast())
                        .append("\r\n").append(detail.getDiscountDesc()));
            }

            // The click handler is attached only when a listener exists; it captures this coupon,
            // so each rebind replaces it with a handler for the new row's coupon.
            if (null != listener)
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onCouponClicked(info);
                    }
                });

            // Branch order matters: the highlight state applies only to valid coupons, so an
            // invalid highlighted coupon falls through to the disabled branch. Every branch sets
            // the same seven properties, so a recycled row never keeps the previous row's state.
            if (detail.isHighLight() && info.isValid()) {
                layoutView.setClickable(true);
                layoutView.setBackgroundResource(R.drawable.coupon_bg_select);
                layoutView.setSelected(true);
                layoutView.setEnabled(true);
                selectedIcon.setVisibility(View.VISIBLE);
                amountText.setTextColor(ContextCompat.getColor(amountText.getContext(), R.color.nextpay_coupon_item_time_text_color_highlight));
                descText.setTextColor(ContextCompat.getColor(descText.getContext(), R.color.nextpay_coupon_item_time_text_color_highlight));
            } else if (info.isValid()) {
                layoutView.setClickable(true);
                layoutView.setSelected(false);
                layoutView.setEnabled(true);
                selectedIcon.setVisibility(View.INVISIBLE);
                layoutView.setBackgroundResource(R.drawable.coupon_bg_select);
                amountText.setTextColor(ContextCompat.getColor(amountText.getContext(), R.color.nextpay_coupon_item_amount_text_color_valid));
                descText.setTextColor(ContextCompat.getColor(descText.getContext(), R.color.nextpay_coupon_item_time_text_color_not_highlight));
            } else {
                layoutView.setClickable(false);
                layoutView.setSelected(false);
                layoutView.setEnabled(false);
                selectedIcon.setVisibility(View.INVISIBLE);
                layoutView.setBackgroundResource(R.drawable.coupon_bg_select);
                amountText.setTextColor(ContextCompat.getColor(amountText.getContext(), R.color.nextpay_coupon_item_amount_text_color_not_valid));
                descText.setTextColor(ContextCompat.getColor(descText.getContext(), R.color.nextpay_coupon_item_name_text_color_not_valid));
            }
        }

        public void setItemClickListener(CouponClickListener listener) {
            this.listener = listener;
        }
    }
}
