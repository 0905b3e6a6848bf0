/*
 * Lists a card's recharge orders fetched from the server and opens an order's detail page on tap.
 * loadOrders is the single path for fetching: when offline it shows a network error and registers
 * a connectivity callback that calls loadOrders again once a network with internet capability
 * appears. A successful reply first flags the orders that still appear in the card's rechargeable
 * order list, then fills the adapter or shows the empty message. Returning from the detail page
 * with RESULT_OK reloads the list and passes the result on to the host activity. onDestroy cancels
 * the pending request and unregisters the callback.
 */
package app.ui.records;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.entity.RechargeOrderInfo;
import com.miui.dalmedor.entity.RechargeOrderResponseInfo;
import com.miui.dalmedor.pay.OrderInfo;
import com.miui.dalmedor.ui.BaseCardFragment;
import com.miui.dalmedor.ui.ItemClickTouchListener;
import com.miui.dalmedor.ui.records.CardOrderDetailActivity;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NetworkUtils;

import network.RequestManager;
import network.ResultCallback;

import java.util.List;

import decoration.DividerDecoration;
import tsm.request.RechargeOrderListRequest;

public class RechargeOrderListFragment extends BaseCardFragment {
    private RecyclerView mRecyclerView;

    private LinearLayout mEmptyLayout;
    private TextView mErrorMessageView;

    private RechargeOrderListRequest mRechargeOrderListRequest;
    private RechargeOrderAdapter mAdapter;

    private NetworkChangeCallback mNetworkChangeCallback;
    private ConnectivityManager mConnectivityManager;

    protected void setActionBarTitle() {
        ActionBar actionBar = mActivity.getAppCompatActionBar();
        if (null != actionBar) {
            actionBar.setTitle(R.string.nfc_read_card_record_title);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the one used in openOrderDetail; only a successful return reloads
        // the list and is forwarded to the activity.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            loadOrders();
            mActivity.setResult(resultCode);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setActionBarTitle();

        bindViews(view);

        loadOrders();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.card_recharge_order_list_fragment, container, false);
    }

    /**
     * Marks an order unfinished when its id equals the id of any entry in the card's rechargeable
     * order list. Example: fetched ids A, B, C and a rechargeable list holding B flag only B.
     * mCardInfo must be a PayableCardInfo for the cast to hold.
     */
    private void markUnfinishedOrders(List<RechargeOrderInfo> orderList) {
        if (mCardInfo == null || CollectionUtils.isListEmpty(orderList)) {
            return;
        }

        List<OrderInfo> unfinishedOrderList = ((PayableCardInfo) mCardInfo).getRechargeableOrderList();
        for (RechargeOrderInfo rechargeInfo : orderList) {
            for (OrderInfo orderInfo : unfinishedOrderList) {
                // Null entries on either side are skipped; after the first match the inner loop
                // stops, since one flag is enough.
                if (rechargeInfo == null || orderInfo == null) {
                    continue;
                }

                if (TextUtils.equals(orderInfo.mOrderId, rechargeInfo.getOrderId())) {
                    rechargeInfo.setUnfinished();
                    break;
                }
            }
        }
    }

    private void openOrderDetail(int position) {
        // Positions at or past the item count are ignored.
        if ((null != mAdapter) && (mAdapter.getItemCount() > position)) {
            RechargeOrderInfo rechargeOrderInfo = mAdapter.getItem(position);
            if (rechargeOrderInfo == null) {
                return;
            }

            // Reuses the fragment's arguments when present and adds the order id and the card, so
            // the detail activity gets the same extras plus these two.
            Bundle args = getArguments();
            if (null == args) {
                args = new Bundle();
            }
            Intent intent = new Intent(mAppContext, CardOrderDetailActivity.class);
            args.putString("order_id", rechargeOrderInfo.getOrderId());
            args.putParcelable("card_info", mCardInfo);
            intent.putExtras(args);
            startForResult(intent, 1);
        }
    }

    private void bindViews(View view) {
        mRecyclerView = view.findViewById(android.R.id.list);
        mEmptyLayout = view.findViewById(R.id.ll_empty);
        mErrorMessageView = view.findViewById(R.id.card_detail_tv_error_msg);

        // The subclass supplies the empty layout as the adapter's empty view.
        mAdapter = new RechargeOrderAdapter() {
            @Override
            protected View getEmptyView2() {
                return mEmptyLayout;
            }
        };

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        mRecyclerView.setAdapter(mAdapter);
        // Row taps come from a touch listener on the RecyclerView that reports the tapped
        // position.
        mRecyclerView.addOnItemTouchListener(new ItemClickTouchListener(mRecyclerView) {
            @Override
            public void onItemClick(RecyclerView.ViewHolder vh, int position) {
                openOrderDetail(position);
            }
        });
        mRecyclerView.addItemDecoration(new DividerDecoration(mActivity));
    }

    private void loadOrders() {
        // When offline the error is shown and the callback is registered at most once; it stays
        // registered until onDestroy, so each later network arrival reloads the list.
        if (false == NetworkUtils.isNetworkAvailable(mAppContext)) {
            showErrorMessage(R.string.error_network);
            if (mNetworkChangeCallback == null) {
                registerNetworkCallback(mAppContext);
            }
            return;
        }

        // A newer load cancels the older request, so only the latest reply fills the list.
        showProgress();
        if (null != mRechargeOrderListRequest) {
            RequestManager.getInstance(mAppContext).cancel(mRechargeOrderListRequest);
        }
        mRechargeOrderListRequest = new RechargeOrderListRequest(mCardInfo, new ResultCallback<RechargeOrderResponseInfo>() {
            @Override
            public void onFailed(int errorCode, String errorMsg, RechargeOrderResponseInfo RespInfo) {
                // A failed request hides the progress and shows the same empty-record text as an
                // empty reply.
                if (RechargeOrderListFragment.this.isFragmentActive()) {
                    hideProgress();
                    showEmptyMessage(RechargeOrderListFragment.this, R.string.card_detail_recharge_record_empty);
                    Logger.e("RechargeOrderListRequest onFail called! errorCode:" + errorCode + ", errorMsg:" + errorMsg);
                }
            }

            @Override
            public void onSuccess(RechargeOrderResponseInfo rechargeOrderResponseInfo) {
                if (RechargeOrderListFragment.this.isFragmentActive()) {
                    Logger.i("RechargeOrderListRequest onSuccess called!");
                    hideProgress();
                    List<RechargeOrderInfo> rechargeList = rechargeOrderResponseInfo.getRechargeOrderInfoList();

                    // Orders are flagged before setItems so rows bind with their unfinished state.
                    onOrdersLoaded(RechargeOrderListFragment.this, rechargeList);
                    if (CollectionUtils.isListEmpty(rechargeList)) {
                        showEmptyMessage(RechargeOrderListFragment.this, R.string.card_detail_recharge_record_empty);
                    } else {
                        // A non-empty reply hides the empty layout and shows the list again,
                        // undoing an earlier error state.
                        getEmptyLayout(RechargeOrderListFragment.this).setVisibility(View.GONE);
                        getRecyclerView(RechargeOrderListFragment.this).setVisibility(View.VISIBLE);
                        getAdapter(RechargeOrderListFragment.this).setItems(rechargeList);
                    }
                }
            }
        });
        RequestManager.getInstance(mAppContext).enqueue(mRechargeOrderListRequest);
    }

    /**
     * Serves both the network error and the empty message: it shows the empty layout with the text
     * and hides the list.
     */
    private void showErrorMessage(int textId) {
        mEmptyLayout.setVisibility(View.VISIBLE);
        mErrorMessageView.setText(textId);
        mRecyclerView.setVisibility(View.GONE);
    }

    private class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
        private void reload() {
            onNetworkAvailable(RechargeOrderListFragment.this);
        }

        @Override
        public void onAvailable(@NonNull Network network) {
            super.onAvailable(network);
            Logger.i("Network is available");
            NetworkChangeCallback callback = this;
            // ConnectivityManager delivers this callback on its own thread. The reload is posted
            // to mainHandler so views are touched only there.
            mainHandler.post(() -> callback.reload());
        }
    }

    /**
     * An existing callback object is reused; the request matches networks that have internet
     * capability.
     */
    private void registerNetworkCallback(Context context) {
        if (mNetworkChangeCallback == null) {
            mNetworkChangeCallback = new NetworkChangeCallback();
        }
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        mConnectivityManager.registerNetworkCallback(request, mNetworkChangeCallback);
    }

    @Override
    public void onDestroy() {
        if (null != mRechargeOrderListRequest) {
            RequestManager.getInstance(mAppContext).cancel(mRechargeOrderListRequest);
        }
        // Unregisters only when both were set, that is, only after registerNetworkCallback has
        // run.
        if (mConnectivityManager != null && mNetworkChangeCallback != null) {
            mConnectivityManager.unregisterNetworkCallback(mNetworkChangeCallback);
        }
        super.onDestroy();
    }

    /**
     * Accessors and forwarders that the request and network callbacks use to reach this fragment's
     * views, adapter and methods.
     */
    private RecyclerView getRecyclerView(RechargeOrderListFragment fragment) {
        return fragment.mRecyclerView;
    }

    private RechargeOrderAdapter getAdapter(RechargeOrderListFragment fragment) {
        return fragment.mAdapter;
    }

    private LinearLayout getEmptyLayout(RechargeOrderListFragment fragment) {
        return fragment.mEmptyLayout;
    }

    private void showEmptyMessage(RechargeOrderListFragment fragment, int textId) {
        fragment.showErrorMessage(textId);
    }

    private void onOrdersLoaded(RechargeOrderListFragment fragment, List<RechargeOrderInfo> orderList) {
        fragment.markUnfinishedOrders(orderList);
    }

    private void onNetworkAvailable(RechargeOrderListFragment fragment) {
        fragment.loadOrders();
    }
}
