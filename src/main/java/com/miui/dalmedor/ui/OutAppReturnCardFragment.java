/*
 * Shows a screen that sends the user to another app to return a card. The fragment arguments carry
 * JSON under "out_app_info", which onPostCreate parses into outAppInfo. onViewCreated fills the
 * logo, title and description from it, sets the action bar title, and wires the return and retry
 * buttons. When outAppInfo is null, the views keep the layout's content and the title falls back
 * to a fixed string. After account verification with no network, an error layout replaces the
 * content, and retry restores the content only once the network is back.
 */
package com.miui.dalmedor.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.tsmclient.util.AppUtils;
import com.miui.dalmedor.util.NetworkUtils;
import com.miui.dalmedor.util.ViewUtil;

import tsm.request.ReturnCardMoreActionRequest;

public class OutAppReturnCardFragment extends BaseCardFragment<PayableCardInfo> {

    private ImageView logoView;
    private TextView titleView;
    private TextView desView;
    private Button returnButton;

    private View errorLayout;

    private ReturnCardMoreActionRequest.OutAppInfo outAppInfo;

    protected boolean isBackEnabled() {
        return true;
    }

    @Override
    protected void onPostCreate(@Nullable Bundle arguments) {
        super.onPostCreate(arguments);
        // A missing bundle or an empty string leaves outAppInfo null. Malformed JSON makes Gson
        // throw, and nothing here catches it.
        Bundle bundle = getArguments();
        if (bundle != null) {
            String infoJson = bundle.getString("out_app_info");
            if (!TextUtils.isEmpty(infoJson)) {
                outAppInfo = new Gson().fromJson(infoJson, ReturnCardMoreActionRequest.OutAppInfo.class);
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.out_app_return_card_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        logoView = view.findViewById(R.id.out_app_return_logo);
        titleView = view.findViewById(R.id.out_app_return_title);
        desView = view.findViewById(R.id.out_app_return_des);

        returnButton = view.findViewById(R.id.btn_return_card);
        ViewUtil.setForceDarkAllowed(returnButton, false);
        returnButton.setOnClickListener(this::onReturnClick);
        updateActionBarTitle();

        if (outAppInfo != null) {
            Glide.with(this).load(outAppInfo.getAppIcon()).into(logoView);
            // With an empty app name, the title and description keep the layout's text. Otherwise
            // the name fills both placeholders of the description format.
            if (!TextUtils.isEmpty(outAppInfo.getAppName())) {
                titleView.setText(outAppInfo.getAppName());
                desView.setText(getString(R.string.return_card_out_app_des_text, outAppInfo.getAppName(), outAppInfo
                        .getAppName()));
            }
        }

        // showErrorLayout and showContentLayout use these views and the ones above, so they rely
        // on onViewCreated having run.
        errorLayout = view.findViewById(R.id.error_layout);
        View retryButton = view.findViewById(R.id.button_retry);
        retryButton.setOnClickListener(this::onRetryClick);
    }

    protected void updateActionBarTitle() {
        ActionBar actionBar = mActivity.getAppCompatActionBar();
        if (actionBar != null) {
            // A present info with a null app name passes null as the title. Only a missing info
            // uses the fallback string.
            actionBar.setTitle(outAppInfo != null ? outAppInfo.getAppName() : getString(R.string.return_card_out_app));
        }
    }

    @Override
    protected void onAccountVerified() {
        super.onAccountVerified();
        // Only the offline case is handled here; when the network is up the content layout stays
        // as inflated.
        if (!NetworkUtils.isNetworkAvailable(mAppContext)) {
            showErrorLayout();
        }
    }

    private void onReturnClick(View view) {
        // With no info or an empty redirect, the tap does nothing.
        if (outAppInfo != null && !TextUtils.isEmpty(outAppInfo.getAppRedirect())) {
            AppUtils.launchApp(mActivity, outAppInfo.getAppRedirect());
        }
    }

    private void onRetryClick(View view) {
        // If the network is still down, the error layout stays in place.
        if (NetworkUtils.isNetworkAvailable(mAppContext)) {
            showContentLayout();
        }
    }

    private void showErrorLayout() {
        errorLayout.setVisibility(View.VISIBLE);
        logoView.setVisibility(View.GONE);
        titleView.setVisibility(View.GONE);
        desView.setVisibility(View.GONE);
        returnButton.setVisibility(View.GONE);
    }

    private void showContentLayout() {
        errorLayout.setVisibility(View.GONE);
        logoView.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.VISIBLE);
        desView.setVisibility(View.VISIBLE);
        returnButton.setVisibility(View.VISIBLE);
    }
}
