/*
 * Lists the signed auto-recharge contracts for the merchant value taken from the fragment
 * arguments, and lets the user open each one in a detail screen. onCreate creates the
 * DeductViewModel and subscribes to its signed-contract LiveData, so the view model must exist
 * before onViewCreated starts querySignedContract. Each query shows progress, and
 * onSignedContractResult hides it and then either fills the adapter or swaps the list for the
 * error views. Opening a contract starts the detail activity with request code 1. An OK result for
 * that code repeats the same query, so the list shows any changes made there.
 */
package com.miui.dalmedor.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import decoration.DividerDecoration;

import tracking.OneTrackHelper;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.SignedContractInfo;
import com.miui.dalmedor.entity.SignedContractResponseInfo;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.viewmodel.DeductViewModel;

public class AutoRechargeManagementFragment extends BaseCardFragment<CardInfo> {
    private DeductViewModel viewModel;
    private RecyclerView recyclerView;
    private SignedContractAdapter adapter;
    /**
     * Read from the "deductMerchantValue" argument. It stays null when the fragment has no
     * arguments, and it is passed unchanged to every contract query.
     */
    private String deductMerchantValue;
    private TextView errorHintView;
    private TextView errorDescView;

    @Nullable
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.auto_recharge_manager_fragment, container, false);
    }

    @Override
    protected boolean needsNestedScroll() {
        return true;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = this.getArguments();
        if (args != null) {
            deductMerchantValue = args.getString("deductMerchantValue");
        }

        recyclerView = view.findViewById(R.id.auto_recharge_manager_recycler_view);
        adapter = new SignedContractAdapter(mAppContext);
        // A tapped row hands its SignedContractInfo to openSignedContract.
        adapter.setItemClickListener(info -> {
            openSignedContract(info);
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerDecoration(mActivity));
        // Progress stays visible until onSignedContractResult handles the response.
        showProgress();
        viewModel.querySignedContract(deductMerchantValue);
        errorHintView = view.findViewById(R.id.tv_error_hint);
        errorDescView = view.findViewById(R.id.tv_error_desc);
        // The empty-list text is set up front. A failed response overwrites it with the response's
        // error description.
        errorDescView.setText(R.string.auto_recharge_manager_empty);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to this fragment, so the instance survives configuration changes and is ready
        // before onViewCreated queries through it.
        viewModel = new ViewModelProvider(this).get(DeductViewModel.class);

        // With the fragment as lifecycle owner, results are delivered only while it is at least
        // started, and the observer is removed when it is destroyed.
        viewModel.getSignedContractLiveData().observe(this, info -> {
            onSignedContractResult(info);
        });

        OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
        params.putParam("tsm_screenName", "autoRechargeManagement");
        OneTrackHelper.track("tsm_tapSetting", params);
    }

    private void onSignedContractResult(SignedContractResponseInfo responseInfo) {
        hideProgress();
        // A success with an empty contract list, as judged by CollectionUtils.isEmpty, hides the
        // list and keeps the empty-list text. A failure hides the list and shows getErrorDesc
        // instead.
        if (responseInfo.isSuccess()) {
            if (CollectionUtils.isEmpty(responseInfo.getSignedContractInfo())) {
                recyclerView.setVisibility(View.GONE);
                errorHintView.setVisibility(View.VISIBLE);
                errorDescView.setVisibility(View.VISIBLE);
            } else {
                adapter.setContracts(responseInfo.getSignedContractInfo());
            }
        } else {
            recyclerView.setVisibility(View.GONE);
            errorHintView.setVisibility(View.VISIBLE);
            errorDescView.setVisibility(View.VISIBLE);
            errorDescView.setText(responseInfo.getErrorDesc());
        }
    }

    private void openSignedContract(SignedContractInfo contractInfo) {
        Intent intent = new Intent(mAppContext, AutoRechargeManagementDetailActivity.class);
        // The contract travels as a JSON string under "signedContractInfo", so the detail screen
        // has to parse it back.
        intent.putExtra("signedContractInfo", contractInfo.toJsonString());
        startForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for request code 1 reloads the contracts. Every result still goes on
        // to the superclass.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            showProgress();
            viewModel.querySignedContract(deductMerchantValue);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
