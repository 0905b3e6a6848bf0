/*
 * Screen that lists the channels available for automatic deduction, loads them through a view
 * model and opens the auto-recharge page for a tapped channel. The view model is observed from
 * onCreate, and each query started in onViewCreated or by the retry button shows progress first.
 * onChannelsLoaded then hides progress and picks one of three states: the list of channels, an
 * empty-list hint, or an error panel with a message. The hint, list and error views are shared
 * fields that each state toggles.
 */
package com.miui.dalmedor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import tracking.OneTrackHelper;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.DeductChannelInfo;
import com.miui.dalmedor.entity.DeductChannelResponseInfo;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.viewmodel.DeductViewModel;

import decoration.DividerDecoration;

public class AutoDeductChannelFragment extends ProgressFragment {
    private DeductViewModel viewModel;

    private DeductChannelAdapter adapter;

    private RecyclerView channelsView;

    private View errorLayout;

    private TextView errorDescriptionView;

    private TextView errorHintView;

    private TextView errorDescView;

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.deduct_channels_fragment, container, false);
    }

    @Override
    protected boolean needsNestedScroll() {
        return true;
    }

    @Override
    protected ViewGroup getInsetsTarget(View rootView) {
        return channelsView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The observer is tied to the fragment lifecycle, not the view lifecycle, so it is
        // registered once per fragment instance even if the view is recreated.
        viewModel = new ViewModelProvider(this).get(DeductViewModel.class);
        viewModel.getDeductChannelsLiveData().observe(this, this::onChannelsLoaded);
        // Records a tracking event each time the fragment is created.
        OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
        params.putParam("tsm_screenName", "autoRechargeMethod");
        OneTrackHelper.track("tsm_tapSetting", params);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        channelsView = view.findViewById(R.id.deduct_channels_recycler_view);
        adapter = new DeductChannelAdapter();
        adapter.setItemClickListener(this::openAutoRecharge);
        channelsView.setLayoutManager(new LinearLayoutManager(getActivity()));
        channelsView.setAdapter(adapter);
        channelsView.addItemDecoration(new DividerDecoration(mActivity));
        // Progress is shown before the query so that onChannelsLoaded, which always hides it,
        // balances each request.
        showProgress();
        viewModel.queryDeductChannels();
        errorHintView = view.findViewById(R.id.tv_error_hint);
        errorDescView = view.findViewById(R.id.tv_error_desc);
        // The empty-state text is fixed here; onChannelsLoaded only changes its visibility.
        errorDescView.setText(R.string.auto_deduct_channels_empty);
        errorLayout = view.findViewById(R.id.error_layout);
        errorDescriptionView = view.findViewById(R.id.error_description);
        view.findViewById(R.id.button_retry).setOnClickListener(this::onRetryClick);
    }

    private void onChannelsLoaded(DeductChannelResponseInfo deductChannelResponseInfo) {
        hideProgress();
        // On success the error panel is hidden and its text cleared; a null or empty channel list
        // then swaps the list for the hint views.
        if (deductChannelResponseInfo.isSuccess()) {
            showError(false, "");
            channelsView.setVisibility(View.VISIBLE);
            if (CollectionUtils.isListEmpty(deductChannelResponseInfo.getDeductChannels())) {
                errorHintView.setVisibility(View.VISIBLE);
                errorDescView.setVisibility(View.VISIBLE);
                channelsView.setVisibility(View.GONE);
            } else {
                adapter.setItems(deductChannelResponseInfo.getDeductChannels());
            }
        } else {
            // A blank server description falls back to a message looked up from the error code,
            // e.g. an empty errorDesc with some code shows that code's mapped text.
            showError(true, TextUtils.isEmpty(deductChannelResponseInfo.getErrorDesc())
                    ? ErrorMessages.getMessage(mAppContext, deductChannelResponseInfo.getErrorCode())
                    : deductChannelResponseInfo.getErrorDesc());
            channelsView.setVisibility(View.GONE);
        }
    }

    private void openAutoRecharge(DeductChannelInfo deductChannelInfo) {
        Intent intent = new Intent(mAppContext, AutoRechargeManagementActivity.class);
        // The channel name is passed to the next page under the key deductMerchantValue.
        intent.putExtra("deductMerchantValue", deductChannelInfo.getName());
        startActivityForResult(intent, 1);
    }

    /**
     * Retrying repeats the same query; its result arrives through the same observer.
     */
    private void onRetryClick(View view) {
        showProgress();
        viewModel.queryDeductChannels();
    }

    /**
     * Hiding the panel also sets the message, which is why the success path passes an empty
     * string.
     */
    private void showError(boolean visible, String message) {
        errorLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        errorDescriptionView.setText(message);
    }
}
