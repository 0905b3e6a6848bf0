/*
 * Shows the coupons passed in the "coupon_list" argument and reports the user's choice to the
 * hosting activity as its result. Tapping a coupon finishes with RESULT_OK and the coupon under
 * "coupon". The unselect button and the error view's retry button both finish with
 * RESULT_CANCELED. Arguments are read in onViewCreated before the views are built, because the
 * choice between content and error view depends on whether the list is null or empty.
 */
package com.miui.dalmedor.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CouponInfo;
import com.miui.dalmedor.ui.widget.SpacingItemDecoration;
import com.miui.dalmedor.util.ViewUtil;

import java.util.List;

public class CouponSelectFragment extends ProgressFragment {
    private CouponAdapter couponAdapter;
    private View contentView;
    private Button unselectButton;
    private RecyclerView couponRecyclerView;
    private View errorView;
    private Button errorRetryButton;
    /**
     * Filled from the arguments. It stays null when they are missing, which makes hasNoCoupons
     * true.
     */
    private List<CouponInfo> couponList;

    private CouponAdapter.CouponClickListener couponListener = new CouponAdapter.CouponClickListener() {
        @Override
        public void onCouponClicked(CouponInfo coupon) {
            // The chosen coupon goes into the result Intent under "coupon", and the activity
            // finishes right after.
            mActivity.setResult(Activity.RESULT_OK, new Intent().putExtra("coupon", coupon));
            finishActivity();
        }
    };

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanchState) {
        return inflater.inflate(R.layout.nextpay_coupon_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        readCouponArguments();
        initViews(view);
    }

    private void readCouponArguments() {
        Bundle bundle = getArguments();
        // Missing arguments or a missing "coupon_list" key finish the activity and leave
        // couponList null.
        if (bundle == null) {
            finishActivity();
            return;
        } else if (!bundle.containsKey("coupon_list")) {
            finishActivity();
            return;
        } else {
            couponList = bundle.getParcelableArrayList("coupon_list");
        }

    }

    private boolean hasNoCoupons() {
        return couponList == null || couponList.isEmpty();
    }

    private void initViews(View view) {
        contentView = view.findViewById(R.id.nextpay_coupon_content);
        errorView = view.findViewById(R.id.nextpay_coupon_error);

        // Only one of the content and error views is visible, and hasNoCoupons decides which.
        contentView.setVisibility(hasNoCoupons() ? View.GONE : View.VISIBLE);
        errorView.setVisibility(hasNoCoupons() ? View.VISIBLE : View.GONE);
        errorRetryButton = view.findViewById(R.id.nextpay_btn_coupon_error);
        errorRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onErrorRetryClicked(CouponSelectFragment.this);
            }
        });

        couponRecyclerView = view.findViewById(R.id.recycler_coupon);
        couponRecyclerView.setLayoutManager(new LinearLayoutManager(mAppContext));
        couponAdapter = new CouponAdapter(mAppContext);
        couponAdapter.setListener(couponListener);
        int recyclerViewSpace = mAppContext.getResources().getDimensionPixelSize(R.dimen.nextpay_coupon_item_space);
        couponRecyclerView.addItemDecoration(new SpacingItemDecoration(recyclerViewSpace));
        couponRecyclerView.setAdapter(couponAdapter);
        unselectButton = view.findViewById(R.id.btn_unselect_coupon);
        // Choosing no coupon is reported the same way as the retry button, as a cancelled result.
        unselectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onErrorRetryClicked(CouponSelectFragment.this);
            }
        });
        couponAdapter.setCoupons(couponList);
    }

    static void onErrorRetryClicked(CouponSelectFragment fragment) {
        fragment.cancelSelection();
    }

    private void cancelSelection() {
        // The cancelled result carries no data Intent.
        mActivity.setResult(Activity.RESULT_CANCELED);
        finishActivity();
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        // getView() is null before the view exists and after it is destroyed. The margin is
        // applied only when the view is present.
        if (getView() != null) {
            ViewUtil.setMarginHorizontal((RelativeLayout)getView().findViewById(R.id.dialog_container), R.dimen.nextpay_coupon_dialog_margin_horizontal);
        }
    }
}
