/*
 * Checks whether the entrance service is available and then reports success, opens a card intro
 * flow or shows an error. After account verification it tests the network and calls checkService
 * with the card type and product id read from the arguments in onPostCreate. Four LiveData streams
 * decide the outcome: checked status, or a product whose card type isn't 5, ends in
 * finishWithSuccess; card type 5 starts CardIntroActivity with request 1; both error streams show
 * the error layout. The intro's result is either forwarded to the host or turned into a failure
 * page.
 */
package com.miui.dalmedor.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import card.action.FinishOnlyActionHandler;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.DoorCardProductResponseInfo;
import com.miui.dalmedor.entity.MifareCardInfo;
import com.miui.dalmedor.entity.ProprietaryCarKeyCardInfo;
import com.miui.dalmedor.entity.ResultInfo;
import com.miui.tsmclient.model.DalmeDorServiceManager;
import com.miui.dalmedor.model.TsmErrorMessages;
import com.miui.dalmedor.ui.result.TransitResultActivity;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NetworkUtils;
import com.miui.dalmedor.viewmodel.EntranceViewModel;

public class EntranceServiceFragment
        extends BaseCardFragment {
    private DalmeDorServiceManager mModel;
    /**
     * Stays 0 when the arguments are absent or lack key_mifare_card_type.
     */
    private int mifareCardType = 0;
    private EntranceViewModel viewModel;
    /**
     * Empty until the arguments supply extra_door_card_product_id. launchCardIntro adds it to the
     * intent only when it is non-empty.
     */
    private String productId = "";
    private TextView errorDescription;
    private View retryButton;
    /**
     * Notified by finishWithSuccess and cleared in onDestroy.
     */
    private OnServiceAvailableListener mOnServiceAvailableListener;
    private View errorLayout;

    /**
     * Entry point for the retry button; it repeats the network check and load.
     */
    static void onRetryClick(EntranceServiceFragment entranceServiceFragment) {
        entranceServiceFragment.checkNetworkAndLoad();
    }

    /**
     * Without a network it shows the error layout with the no-network text and a visible retry
     * button. Otherwise it shows progress and starts the check, whose outcome arrives through the
     * observers registered in onPostCreate.
     */
    private void checkNetworkAndLoad() {
        if (!NetworkUtils.isNetworkAvailable(this.mAppContext)) {
            this.errorLayout.setVisibility(View.VISIBLE);
            this.errorDescription.setText(R.string.no_network_error);
            this.retryButton.setVisibility(View.VISIBLE);
            return;
        }
        this.showProgress();
        this.viewModel.checkService(this.mifareCardType, this.productId);
    }

    /**
     * Copies all fragment arguments into the intent, then sets the product id and issuer token
     * explicitly when they are non-empty. It passes a new ProprietaryCarKeyCardInfo named with the
     * car key title. Request code 1 is the only one handleActivityResult acts on, and
     * overridePendingTransition(0, 0) turns off the switch animation.
     */
    private void launchCardIntro() {
        Intent intent = new Intent(this.mAppContext, CardIntroActivity.class);
        ProprietaryCarKeyCardInfo proprietaryCarKeyCardInfo = new ProprietaryCarKeyCardInfo();
        proprietaryCarKeyCardInfo.mCardName = this.getString(R.string.car_key_action_bar_name);
        Bundle bundle = this.getArguments() != null ? this.getArguments() : new Bundle();
        Logger.log("arguments " + bundle.toString());
        intent.putExtras(bundle);
        if (!TextUtils.isEmpty(this.productId)) {
            intent.putExtra("extra_door_card_product_id", this.productId);
        }
        String string = bundle.getString("extra_mifare_door_card_issuer_token");
        if (!TextUtils.isEmpty(string)) {
            intent.putExtra("extra_mifare_door_card_issuer_token", string);
        }
        intent.putExtra("card_info", proprietaryCarKeyCardInfo);
        Logger.log("arguments " + intent.getExtras().toString());
        this.startActivityForResult(intent, 1);
        this.requireActivity().overridePendingTransition(0, 0);
    }

    /**
     * The Void value carries nothing; any emission on the checked status counts as success.
     */
    private void onCardIssued(Void void_) {
        this.finishWithSuccess();
    }

    private void onErrorMessage(String string) {
        this.showError(string);
    }

    private void onDoorCardProductLoaded(DoorCardProductResponseInfo doorCardProductResponseInfo) {
        // Card type 5 goes through the card intro screen first
        if (doorCardProductResponseInfo.getDoorCardProduct().getCardType() == 5) {
            this.launchCardIntro();
        } else {
            this.finishWithSuccess();
        }
    }

    /**
     * Hides progress and notifies the listener if one is set. It does not finish the activity.
     */
    private void finishWithSuccess() {
        this.hideProgress();
        if (this.mOnServiceAvailableListener != null) {
            this.mOnServiceAvailableListener.onServiceAvailable();
        }
    }

    /**
     * An empty or null message falls back to the generic unavailable text. Retry is hidden here,
     * unlike in the no-network case.
     */
    private void showError(String string) {
        this.hideProgress();
        this.errorLayout.setVisibility(View.VISIBLE);
        CharSequence charSequence = TextUtils.isEmpty(string) ? this.getString(R.string.entrance_service_unavailable) : string;
        this.errorDescription.setText(charSequence);
        this.retryButton.setVisibility(View.GONE);
    }

    /**
     * Makes sure card info exists and carries the product id, creating a ProprietaryCarKeyCardInfo
     * if none is set. It then opens the failure result page with the given detail text, sets
     * result 1 on the host activity and finishes it.
     */
    private void showIssueFailedResult(String string) {
        CardInfo cardInfo;
        if (this.mCardInfo == null) {
            this.mCardInfo = new ProprietaryCarKeyCardInfo();
        }
        if ((cardInfo = this.mCardInfo) instanceof ProprietaryCarKeyCardInfo) {
            ((ProprietaryCarKeyCardInfo)cardInfo).mProductId = this.productId;
        } else if (cardInfo instanceof MifareCardInfo) {
            ((MifareCardInfo)cardInfo).mProductId = this.productId;
        }
        Intent intent = new Intent(this.mAppContext, TransitResultActivity.class);
        ResultInfo.Builder builder = new ResultInfo.Builder(FinishOnlyActionHandler.class.getName()).setCardInfo(this.mCardInfo).setTitle(this.getString(R.string.car_key_action_bar_name)).setResultIconRes(R.drawable.paynext_result_icon_fail).setContentStrRes(R.string.nextpay_door_card_issued_failed).setContentColorRes(R.color.nextpay_transit_result_success_content_color).setContentDetail(string).setOpBtnTextStrRes(R.string.paynext_result_success_footer_op_btn_txt).setBtnResLayoutId(R.layout.paynext_result_button_warning).setNeedQueryBg();
        intent.putExtra("key_result_info", builder.build());
        intent.putExtra("card_info", this.mCardInfo);
        this.startActivity(intent);
        this.requireActivity().setResult(1);
        this.finishActivity();
    }

    @Override
    public void handleActivityResult(int n, int n2, Intent intent) {
        if (n != 1) {
            return;
        }
        // RESULT_OK and RESULT_CANCELED are forwarded to the host, which then finishes.
        // Result 1 with data opens the failure page, and result_code defaults to -1 when absent.
        // Any other code, or 1 without data, leaves this screen as it is.
        if (n2 != Activity.RESULT_OK && n2 != Activity.RESULT_CANCELED) {
            if (n2 == 1 && null != intent) {
                int n3 = intent.getIntExtra("result_code", -1);
                String string2 = intent.getStringExtra("result_msg");
                String string3 = TsmErrorMessages.getErrorMsgOrDefault(this.mAppContext, n3, string2);
                this.showIssueFailedResult(string3);
            }
        } else {
            this.setResult2(n2, intent);
            this.finishActivity();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        this.errorLayout = view.findViewById(R.id.error_layout);
        this.errorDescription = (TextView)view.findViewById(R.id.error_description);
        // Starts with the generic unavailable text until a check reports something more specific.
        this.errorDescription.setText(R.string.entrance_service_unavailable);
        this.retryButton = view.findViewById(R.id.button_retry);
        this.retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EntranceServiceFragment.onRetryClick(EntranceServiceFragment.this);
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        this.mModel = new DalmeDorServiceManager(this.mAppContext);
        // Arguments are read before the observers are registered, so the view model is created
        // with the type and product id already set.
        Bundle bundle2 = this.getArguments();
        if (bundle2 != null) {
            this.mifareCardType = bundle2.getInt("key_mifare_card_type", 0);
            this.productId = bundle2.getString("extra_door_card_product_id", "");
        }
        this.viewModel = new ViewModelProvider(this).get(EntranceViewModel.class);
        // Each observer follows this fragment's lifecycle. The two error streams both end in
        // showError.
        this.viewModel.getCheckedStatus().observe(this, void_ -> this.onCardIssued(void_));
        this.viewModel.getErrorMessage().observe(this, string -> this.showError(string));
        this.viewModel.getProductInfo().observe(this, doorCardProductResponseInfo -> this.onDoorCardProductLoaded(doorCardProductResponseInfo));
        this.viewModel.getProductError().observe(this, string -> this.onErrorMessage(string));
    }

    @Override
    public View createContentView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.common_error_layout, viewGroup, false);
    }

    @Override
    public void onDestroy() {
        // Drops the listener so the destroyed fragment keeps no reference to it.
        this.mOnServiceAvailableListener = null;
        super.onDestroy();
    }

    public void setOnServiceAvailableListener(OnServiceAvailableListener onServiceAvailableListener) {
        this.mOnServiceAvailableListener = onServiceAvailableListener;
    }

    @Override
    protected void onAccountVerified() {
        super.onAccountVerified();
        // The service check starts only after the account is verified.
        this.checkNetworkAndLoad();
    }

    public static interface OnServiceAvailableListener {
        public void onServiceAvailable();

    }

}
