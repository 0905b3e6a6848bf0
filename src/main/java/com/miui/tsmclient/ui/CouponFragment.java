/*
 * Lists the coupons passed in the "coupon_list" argument and returns the user's choice to the
 * calling activity. Arguments are read before views are built, so the empty check in initView sees
 * the list. Choosing a coupon sets RESULT_OK with the coupon under "coupon". Both the error button
 * and the "not use coupon" button set RESULT_CANCELED, and each of these paths finishes.
 */
package com.miui.tsmclient.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.tsmclient.R;
import com.miui.dalmedor.entity.CouponInfo;
import com.miui.dalmedor.ui.CouponListAdapter;
import com.miui.tsmclient.ui.widget.SpacesItemDecoration;

import java.util.List;

public class CouponFragment extends BaseFragment {

    private RecyclerView mRecyclerViewCoupon;
    private Button mCouponErrorBtn;
    private View mContentLayout;
    private View mErrorLayout;
    private Button mNotUseCouponBtn;
    private CouponListAdapter mAdapter;
    private List<CouponInfo> mCouponInfoList;

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.nextpay_coupon_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        parseArguments();
        initView(view);
    }

    /**
     * A missing bundle or key calls finish, yet initView still runs afterward with a null list,
     * which isEmpty treats as empty, so the error layout shows.
     */
    private void parseArguments() {
        Bundle bundle = getArguments();
        if (bundle == null) {
            finish();
            return;
        }

        if (!bundle.containsKey("coupon_list")) {
            finish();
            return;
        }

        mCouponInfoList = bundle.getParcelableArrayList("coupon_list");
    }

    private void initView(View view) {
        mContentLayout = view.findViewById(R.id.nextpay_coupon_content);
        mErrorLayout = view.findViewById(R.id.nextpay_coupon_error);
        // Content and error layouts are mutually exclusive, chosen by isEmpty.
        mContentLayout.setVisibility(isEmpty() ? View.GONE : View.VISIBLE);
        mErrorLayout.setVisibility(isEmpty() ? View.VISIBLE : View.GONE);

        mCouponErrorBtn = view.findViewById(R.id.nextpay_btn_coupon_error);
        mCouponErrorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResultCanceled();
            }
        });

        mRecyclerViewCoupon = view.findViewById(R.id.recycler_coupon);
        mRecyclerViewCoupon.setLayoutManager(new LinearLayoutManager(mContext));
        mAdapter = new CouponListAdapter(mContext);
        mAdapter.setListener(mItemClickListener);
        // The item gap comes from a dimension resource and is applied through an item decoration.
        int spaceItem = mContext.getResources().getDimensionPixelSize(R.dimen.nextpay_coupon_item_space);
        mRecyclerViewCoupon.addItemDecoration(new SpacesItemDecoration(spaceItem));
        mRecyclerViewCoupon.setAdapter(mAdapter);

        mNotUseCouponBtn = view.findViewById(R.id.btn_unselect_coupon);
        mNotUseCouponBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResultCanceled();
            }
        });
        // The list is set last, after the listener and the decoration are in place.
        mAdapter.setCouponList(mCouponInfoList);
    }

    private CouponListAdapter.OnItemClickListener mItemClickListener = new CouponListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(CouponInfo couponInfo) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("coupon", couponInfo);
            // The result goes on the host activity, since the caller reads the activity's result.
            getActivity().setResult(Activity.RESULT_OK, resultIntent);
            finish();
        }
    };

    private void setResultCanceled() {
        getActivity().setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private boolean isEmpty() {
        // A null list counts as empty, which covers the case where arguments were missing.
        return mCouponInfoList == null || mCouponInfoList.isEmpty();
    }
}
