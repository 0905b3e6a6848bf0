/*
 * Loads the card's recharge orders from the network into a list with an empty-state view, and
 * opens the order detail screen for a tapped row. Loading runs when the view is created and again
 * when the detail screen returns RESULT_OK. At most one list request is kept: each new load
 * cancels the previous one, and onDestroy cancels any request still pending.
 */
package com.miui.tsmclient.ui.records;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.miui.tsmclient.R;
import com.miui.tsmclient.common.net.HttpClient;
import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.dalmedor.entity.RechargeOrderInfo;
import com.miui.dalmedor.entity.RechargeOrderResponseInfo;
import tsm.request.RechargeOrderListRequest;
import com.miui.dalmedor.ui.BaseCardFragment;
import com.miui.dalmedor.util.LogUtils;

import java.util.List;

public class CardRechargeOrderListFragment extends BaseCardFragment {
    /**
     * Request code used to start the detail screen and matched again in onActivityResult.
     */
    public static final int REQUEST_ORDER_DETAIL = 1;
    private ListView mListView;
    private LinearLayout mEmptyView;
    private CardRechargeOrderListAdapter mAdapter;

    /**
     * The request in flight, kept only so it can be cancelled by a newer load or in onDestroy.
     */
    private RechargeOrderListRequest mRechargeOrderListRequest;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The detail screen sets RESULT_OK after refund, retry or issue actions, so the list
        // reloads to show the changed order.
        if (requestCode == REQUEST_ORDER_DETAIL && resultCode == Activity.RESULT_OK) {
            loadData();
        }
    }

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.card_recharge_order_list_fragment, parent, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        loadData();
    }

    private void initView(View view) {
        mListView = (ListView) view.findViewById(android.R.id.list);
        mEmptyView = (LinearLayout) view.findViewById(R.id.ll_empty);
        mAdapter = new CardRechargeOrderListAdapter(getActivity());
        mListView.setAdapter(mAdapter);
        // The ListView swaps in the empty layout whenever the adapter holds no items.
        mListView.setEmptyView(mEmptyView);
        mListView.setOnItemClickListener(mOrderItemClickListener);
    }

    private AdapterView.OnItemClickListener mOrderItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Ignores taps whose position is beyond the adapter's current items, for example after
            // the data shrinks.
            if (mAdapter == null || mAdapter.getCount() <= position) {
                return;
            }
            Intent intent = new Intent(mContext, CardOrderDetailActivity.class);
            RechargeOrderInfo info = (RechargeOrderInfo) mAdapter.getItem(position);
            // The fragment's own arguments are forwarded with the order id and card info added, so
            // the detail screen receives everything this list was opened with.
            Bundle bundle = getArguments();
            bundle.putString("order_id", info.getOrderId());
            bundle.putParcelable("card_info", mCardInfo);
            intent.putExtras(bundle);
            startActivityForResult(intent, REQUEST_ORDER_DETAIL);
        }
    };

    private void loadData() {
        // A progress dialog the user cannot cancel stays up until a success or failure callback
        // dismisses it.
        showDialog(R.string.loading);
        mProgressDialog.setCancelable(false);

        // Cancels the earlier request so its callback cannot overwrite the newer result.
        if (mRechargeOrderListRequest != null) {
            HttpClient.getInstance(mContext).cancel(mRechargeOrderListRequest);
        }
        mRechargeOrderListRequest = new RechargeOrderListRequest(mCardInfo, new ResponseListener<RechargeOrderResponseInfo>() {
            @Override
            public void onSuccess(RechargeOrderResponseInfo rechargeOrderListeResponseInfo) {
                // Callbacks that arrive after the fragment is no longer valid are ignored, leaving
                // the view untouched.
                if (isFragmentValid()) {
                    LogUtils.d("RechargeOrderListRequest onSuccess called!");
                    dismissDialog();
                    List<RechargeOrderInfo> rechargeOrderInfoList = rechargeOrderListeResponseInfo.getRechargeOrderInfoList();
                    mAdapter.updateData(rechargeOrderInfoList);
                }
            }

            @Override
            public void onFailed(int errorCode, String errorMsg, RechargeOrderResponseInfo rechargeOrderListeResponseInfo) {
                if (isFragmentValid()) {
                    // On failure the dialog is dismissed and the error is only logged, so the list
                    // keeps any data it already shows.
                    dismissDialog();
                    LogUtils.e("RechargeOrderListRequest onFail called! errorCode:" + errorCode + ", errorMsg:" + errorMsg);
                }
            }
        });
        HttpClient.getInstance(mContext).enqueue(mRechargeOrderListRequest);
    }

    @Override
    public void onDestroy() {
        // Cancels the pending request before teardown.
        if (mRechargeOrderListRequest != null) {
            HttpClient.getInstance(mContext).cancel(mRechargeOrderListRequest);
        }
        super.onDestroy();
    }
}
