/*
 * Shows a transit card that `mCardInfo` holds as a `CloudTransitCardInfo`: its balance title,
 * name, last-used device model and background image. It also fills in an intro title and
 * description. `onViewCreated` binds the views and draws the card, then sends a config query for
 * the card type. The reply's `TRANSFER_IN_CONFIRM_TIPS` entry supplies the intro texts, with
 * string resources as the fallback. Either of two clickable views converts the card info, passes
 * it to `CardIntroActivity`, records an analytics event and closes this screen.
 */
package com.miui.tsmclient.ui;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.miui.tsmclient.R;
import com.miui.dalmedor.analytics.AnalyticManager;
import com.miui.tsmclient.common.net.HttpClient;
import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardOperationConfigInfo;
import com.miui.dalmedor.entity.CloudTransitCardInfo;
import com.miui.dalmedor.entity.ConfigInfo;
import tsm.request.QueryConfigRequest;
import com.miui.dalmedor.ui.widget.OnValidClickListener;
import com.miui.dalmedor.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

import miui.app.ActionBar;

public class TransferInIntroFragment extends BaseTransCardFragment<CardInfo> {
    private static final String TRANSFER_IN_CONFIRM_TIPS = "TRANSFER_IN_CONFIRM_TIPS";
    /**
     * Stays null until a successful reply contains the tips entry; while it is null, `updateIntro`
     * uses the built-in title and description strings.
     */
    private CardOperationConfigInfo mCardOperationConfigInfo;
    /**
     * Held so a repeated `queryConfig` can cancel the request still in flight before sending a new
     * one.
     */
    private QueryConfigRequest mConfigRequest;
    protected Button mBtnAccept;
    protected TextView mTvIntroTitle;
    protected TextView mTvIntroDesc;
    private ImageView mCardBackgroundIv;
    private TextView mCardBalanceTv;
    private TextView mCardNameTv;
    private TextView mCardDeviceTv;

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        super.doCreate(savedInstanceState);
    }

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the root's layout attributes are not resolved against
        // `container`.
        return inflater.inflate(R.layout.paynext_transfer_in_intro_fragment, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActionBar();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views must be bound before the query starts, since the response callback writes to
        // `mTvIntroTitle` and `mTvIntroDesc`.
        initView(view);
        queryConfig();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initActionBar() {
        ActionBar actionBar = (ActionBar) getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.nextpay_transfer_in_intro_title);
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.nextpay_transfer_out_intro_bg_color)));
        }
    }

    private void initView(View view) {
        mBtnAccept = view.findViewById(R.id.nextpay_transfer_in_btn_accept);
        mBtnAccept.setOnClickListener(mOnConfirmClickListener);
        TextView textView = view.findViewById(R.id.nextpay_add_new_card);
        textView.setOnClickListener(mOnConfirmClickListener);
        mTvIntroDesc = view.findViewById(R.id.nextpay_transfer_in_desc_tv);
        mTvIntroTitle = view.findViewById(R.id.nextpay_transfer_in_title_tv);
        mCardBackgroundIv = view.findViewById(R.id.iv_card_background);
        mCardBalanceTv = view.findViewById(R.id.card_balance);
        mCardNameTv = view.findViewById(R.id.card_name);
        mCardDeviceTv = view.findViewById(R.id.card_device);
        refreshView();
    }

    private void refreshView() {
        // Every cast here requires `mCardInfo` to be a `CloudTransitCardInfo`, otherwise a
        // `ClassCastException` is thrown. An empty or null balance title leaves the layout's own
        // text in place.
        if (!TextUtils.isEmpty(((CloudTransitCardInfo) mCardInfo).getCardBalanceTitle())) {
            mCardBalanceTv.setText(((CloudTransitCardInfo) mCardInfo).getCardBalanceTitle());
        }
        mCardNameTv.setText(mCardInfo.mCardName);
        mCardDeviceTv.setText(mContext.getResources().getString(R.string.nextpay_card_device,
                ((CloudTransitCardInfo) mCardInfo).getCardLastUsedDeviceModel()));
        String cardBgHashUrl = mCardInfo.mCardUIInfo.mCardGifBgHdUrl;
        // Prefers the HD GIF background URL and falls back to `getBackground()` when that URL is
        // null or "". While loading, and if loading fails, the default transport drawable is
        // shown.
        String cardBgUrl = TextUtils.isEmpty(cardBgHashUrl) ? mCardInfo.mCardUIInfo.getBackground() : cardBgHashUrl;
        Glide.with(mContext).load(cardBgUrl)
                .placeholder(R.drawable.ic_transport_default)
                .into(mCardBackgroundIv);
    }

    private void updateIntro() {
        if (mCardOperationConfigInfo != null) {
            mTvIntroTitle.setText(mCardOperationConfigInfo.getTitle());
            mTvIntroDesc.setText(mCardOperationConfigInfo.getDesc());
        } else {
            mTvIntroTitle.setText(R.string.nextpay_transfer_in_title);
            mTvIntroDesc.setText(R.string.nextpay_transfer_in_desc);
        }
    }

    private void queryConfig() {
        if (mConfigRequest != null) {
            HttpClient.getInstance(mContext).cancel(mConfigRequest);
        }
        showDialog(R.string.loading);
        // Relies on `showDialog` having set `mProgressDialog`, so the order of these two calls
        // matters; the dialog cannot be dismissed by the user until a reply arrives.
        mProgressDialog.setCancelable(false);
        mConfigRequest = new QueryConfigRequest(mCardInfo.mCardType,
                new ResponseListener<ConfigInfo>() {
                    @Override
                    public void onSuccess(ConfigInfo result) {
                        // The callback can arrive after the fragment is gone, so all view work is
                        // skipped when `isFragmentValid()` is false.
                        if (!isFragmentValid()) {
                            return;
                        }
                        // The result can be null if the reply lacks the key; `updateIntro` then
                        // uses the default strings.
                        mCardOperationConfigInfo = result.getInfo(TRANSFER_IN_CONFIRM_TIPS,
                                CardOperationConfigInfo.class);
                        LogUtils.d("TransferInIntroFragment queryConfig onSuccess called! info:"
                                + (mCardOperationConfigInfo != null ? mCardOperationConfigInfo.toString() : "null"));
                        updateIntro();
                        dismissDialog();
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMsg, ConfigInfo data) {
                        LogUtils.d("TransferInIntroFragment queryConfig onFail called! errorMsg:"
                                + errorMsg);
                        if (!isFragmentValid()) {
                            return;
                        }
                        // On failure only the dialog is closed; `updateIntro` is not called.
                        dismissDialog();
                    }
                });

        HttpClient.getInstance(mContext).enqueue(mConfigRequest);
    }

    /**
     * Set during construction, so it is already non-null when `initView` attaches it to both
     * buttons.
     */
    private View.OnClickListener mOnConfirmClickListener = new OnValidClickListener() {

        @Override
        public void onValidClick(View v) {
            int id = v.getId();
            Intent intent = new Intent(mContext, CardIntroActivity.class);
            // With `CLEAR_TOP` plus `SINGLE_TOP`, if `CardIntroActivity` is already in the task,
            // the activities above it are removed and the existing instance receives the intent,
            // instead of a new one being created.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle bundle = new Bundle();
            // The listener is attached only to these two views, so exactly one branch runs. Each
            // branch replaces `mCardInfo` with a converted copy before it is sent.
            switch (id) {
                case R.id.nextpay_add_new_card:
                    mCardInfo = ((CloudTransitCardInfo) mCardInfo).removeUnfinishedOrder();
                    break;
                case R.id.nextpay_transfer_in_btn_accept:
                    mCardInfo = ((CloudTransitCardInfo) mCardInfo).parseToPayableCardInfo();
                    break;
            }
            bundle.putParcelable("card_info", mCardInfo);
            intent.putExtras(bundle);
            startActivity(intent);
            Map<String, String> keyValues = new HashMap<>();
            // Uses the card type after conversion, because `mCardInfo` was reassigned above.
            keyValues.put("card_type",
                    mCardInfo.mCardType);
            AnalyticManager.getInstance().recordEvent(
                    "transit",
                    "install_now_card_type", keyValues);
            // Closes this screen once the next activity is started, so going back does not return
            // to this intro.
            finish();
        }
    };
}
