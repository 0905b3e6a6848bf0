/*
 * Shows a settings page for one bank card, read from the "card_info" fragment argument. The page
 * has the card's logo, its name with an optional debit or credit suffix, the masked number and the
 * device card number. It also has rows for the bank hotline, a guide, account authorization and a
 * web page, plus a remove button. onPostCreate wires a RendaFenViewModel whose live data drive the
 * loading dialog, the progress indicator, the guide row's visibility and the removal result. It
 * then asks the view model to load guide info. A tap on remove checks the network, shows a
 * confirmation dialog and calls viewModel.deleteCard2; a successful result posts MiPayRemoveEvent
 * and closes the activity.
 */
package com.miui.dalmedor.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.lifecycle.ViewModelProvider;

import tracking.OneTrackHelper;

import rendafen.RendaFenViewModel;

import com.bumptech.glide.Glide;
import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.ConfigInfo;
import com.miui.dalmedor.entity.eventbus.MiPayRemoveEvent;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.ui.widget.AlertDialogFragment;
import com.miui.dalmedor.ui.widget.SingleLineItemView;
import com.miui.dalmedor.util.BalanceFormatter;
import com.miui.dalmedor.util.DeviceUtils;
import com.miui.dalmedor.util.DialogUtils;
import com.miui.dalmedor.util.ImageUrls;
import com.miui.dalmedor.util.NetworkUtils;
import com.miui.dalmedor.util.NextPayNavigator;
import com.miui.dalmedor.util.ViewUtils;

import de.greenrobot.event.EventBus;

public class MiPayMoreSettingsFragment extends BankCardBaseFragment<BankCardInfo> implements View.OnClickListener {
    /**
     * Reads removeButton and cardInfoLayout, which initViews assigns.
     */
    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        ViewUtils.setMarginHorizontal(this.removeButton, R.dimen.button_common_horizontal_margin);
        ViewUtils.setMarginHorizontal(this.cardInfoLayout, R.dimen.common_margin_horizontal);
    }

    private RendaFenViewModel viewModel;
    private ImageView logoImage;
    private TextView nameText;
    private TextView numberText;
    private SingleLineItemView deviceItem;
    private Button removeButton;
    private SingleLineItemView serviceItem;
    private SingleLineItemView guideItem;
    private View cardInfoLayout;
    private AlertDialogFragment loadingDialog;
    private AlertDialogFragment removeDialog;
    private SingleLineItemView accountItem;
    private SingleLineItemView unionPayItem;

    /**
     * Relies on loadingDialog, which is created in initViews.
     */
    private void showLoading(Boolean bool) {
        if (bool.booleanValue()) {
            DialogUtils.showDialogAllowingStateLoss(this.loadingDialog, getFragmentManager(), "miuix");
        } else {
            this.loadingDialog.dismissAllowingStateLoss();
        }
    }

    private void callBankHotline() {
        CardInfo cardInfo = this.mCardInfo;
        // Does nothing when there is no card or the hotline is empty. The same emptiness check
        // hides serviceItem in initViews.
        if (cardInfo != null && !TextUtils.isEmpty(((BankCardInfo) cardInfo).mServiceHotline)) {
            // ACTION_DIAL opens the dialer with the number filled in and leaves placing the call
            // to the user. NEW_TASK lets the dialer start in a task of its own.
            Intent intent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + this.mCardInfo.mServiceHotline));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    private void onRemoveResult(ServiceResult serviceResult) {
        if (serviceResult.isSuccess()) {
            Toast.makeText(getContext(), R.string.mipay_more_settings_remove_success, Toast.LENGTH_SHORT).show();
            // Subscribers on the default EventBus learn of the removal before this activity
            // finishes.
            EventBus.getDefault().post(new MiPayRemoveEvent());
            finishActivity();
            return;
        }
        // On failure, the code and message become a readable text, and the page stays open.
        Toast.makeText(getContext(), ErrorMessages.getErrorMessage(getContext(), serviceResult.code, serviceResult.message), Toast.LENGTH_SHORT).show();
    }

    /**
     * Driven by the view model's guide-loading state, as wired in onPostCreate: true shows the
     * base progress indicator and false hides it.
     */
    private void onDeleteStateChanged(Boolean bool) {
        if (bool.booleanValue()) {
            showProgress();
        } else {
            hideProgress();
        }
    }

    private void updateGuide(ConfigInfo.MiPayRendaFenInfo miPayRendaFenInfo) {
        // The guide row is visible only while guide info is non-null.
        this.guideItem.setVisibility(miPayRendaFenInfo == null ? View.GONE : View.VISIBLE);
    }

    private void showDeleteDialog() {
        // The confirmation dialog is built once and reused on later taps. Cancel only dismisses
        // it, and confirm hands the card to the view model.
        if (this.removeDialog == null) {
            AlertDialogFragment build = new AlertDialogFragment.Builder(1).setMessage(getString(R.string.mipay_more_settings_remove_mi_pay_alert)).build();
            this.removeDialog = build;
            build.setNegativeButtonRes(R.string.cancel, null);
            this.removeDialog.setPositiveButtonRes(R.string.confirm, (dialogInterface, i) -> onDeleteConfirmed(dialogInterface, i));
        }
        DialogUtils.showDialogAllowingStateLoss(this.removeDialog, getFragmentManager(), "miuix");
    }

    private void onDeleteConfirmed(DialogInterface dialogInterface, int i) {
        // The outcome does not come back from this call; it arrives through getDeleteResult and
        // onRemoveResult.
        this.viewModel.deleteCard2(this.mCardInfo);
    }

    @Override
    public void initData() {
        ActionBar actionBar = mActivity.getAppCompatActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.mipay_more_settings_title);
        }
    }

    @Override
    protected void initViews(View view) {
        this.logoImage = (ImageView) view.findViewById(R.id.mi_pay_more_settings_iv_logo);
        this.nameText = (TextView) view.findViewById(R.id.mi_pay_more_settings_tv_name);
        this.numberText = (TextView) view.findViewById(R.id.mi_pay_more_settings_tv_num);
        this.deviceItem = (SingleLineItemView) view.findViewById(R.id.mi_pay_more_settings_tv_device_container);
        this.removeButton = (Button) view.findViewById(R.id.mi_pay_more_settings_tv_remove);
        // Turns off force dark for the remove button so the system dark theme does not recolor it.
        ViewUtils.setForceDarkAllowed(this.removeButton, false);
        this.serviceItem = (SingleLineItemView) view.findViewById(R.id.mi_pay_more_settings_tv_service);
        this.guideItem = (SingleLineItemView) view.findViewById(R.id.mi_pay_more_settings_tv_guide);
        this.cardInfoLayout = view.findViewById(R.id.mi_pay_more_settings_layout_card_info);
        this.accountItem = (SingleLineItemView) view.findViewById(R.id.mi_pay_account_authorization_management);
        this.accountItem.setOnClickListener(this);
        // accountItem and unionPayItem are only ever made visible here, never hidden. Below
        // version codes 150 and 185 of the named package, they keep the visibility set by the
        // layout.
        if (DeviceUtils.getVersionCode(mAppContext, "com.miui.nextpay") >= 150) {
            this.accountItem.setVisibility(View.VISIBLE);
        }
        this.unionPayItem = (SingleLineItemView) view.findViewById(R.id.mi_pay_union_pay);
        this.unionPayItem.setOnClickListener(this);
        if (DeviceUtils.getVersionCode(mAppContext, "com.miui.nextpay") >= 185) {
            this.unionPayItem.setVisibility(View.VISIBLE);
        }
        this.guideItem.setOnClickListener(this);
        this.serviceItem.setOnClickListener(this);
        this.removeButton.setOnClickListener(this);
        // The user cannot cancel the loading dialog, so it stays up until the loading value turns
        // false.
        this.loadingDialog = new AlertDialogFragment.Builder(2).setCancelable(false).setMessage(getString(R.string.handle_loading)).build();
        CardInfo cardInfo = this.mCardInfo;
        if (cardInfo != null) {
            // Card fields are read only when a card was passed; without one, the header keeps the
            // layout's content.
            Glide.with(this).load(ImageUrls.buildImageUrl(this.mCardInfo.mBankLogoUrl, null)).into(this.logoImage);
            if (!TextUtils.isEmpty(this.mCardInfo.mBankName)) {
                CardInfo cardInfo2 = this.mCardInfo;
                // Example: type 1 with mShowBankNameSuffix gets the debit suffix, and type 2 gets
                // the credit suffix. Type 1 without the flag, or any other type, shows the bank
                // name alone. An empty bank name leaves nameText untouched.
                if (((BankCardInfo) cardInfo2).mBankCardType == 1 && ((BankCardInfo) cardInfo2).mShowBankNameSuffix) {
                    TextView textView = this.nameText;
                    textView.setText(this.mCardInfo.mBankName + getString(R.string.bank_card_type_debit));
                } else {
                    CardInfo cardInfo3 = this.mCardInfo;
                    if (((BankCardInfo) cardInfo3).mBankCardType == 2) {
                        TextView textView2 = this.nameText;
                        textView2.setText(this.mCardInfo.mBankName + getString(R.string.bank_card_type_credit));
                    } else {
                        this.nameText.setText(((BankCardInfo) cardInfo3).mBankName);
                    }
                }
            }
            if (!TextUtils.isEmpty(this.mCardInfo.mServiceHotline)) {
                this.serviceItem.setVisibility(View.VISIBLE);
            } else {
                this.serviceItem.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(this.mCardInfo.mPanLastDigits)) {
                TextView textView3 = this.numberText;
                // Shows a masked prefix string, a space, then the stored last digits.
                textView3.setText(getString(R.string.mipay_more_settings_num_star) + " " + this.mCardInfo.mPanLastDigits);
                // The pattern matches each character not at the end, and the replacement adds a
                // space after it. With regex replacement, "1234" becomes "1 2 3 4", so
                // accessibility services read the digits one by one.
                this.numberText.setContentDescription(BalanceFormatter.replaceAll(this.mCardInfo.mPanLastDigits, ".(?!$)", "$0 "));
            }
            if (!TextUtils.isEmpty(this.mCardInfo.mVCardNumber)) {
                // deviceItem is shown only when a device card number exists; otherwise it keeps
                // the layout's visibility.
                this.deviceItem.setVisibility(View.VISIBLE);
                this.deviceItem.setValue(this.mCardInfo.mVCardNumber);
                this.deviceItem.setContentDescription(BalanceFormatter.replaceAll(this.mCardInfo.mVCardNumber, ".(?!$)", "$0 "));
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        if (getArguments() != null) {
            // Without arguments, mCardInfo keeps whatever value it already had.
            this.mCardInfo = (BankCardInfo) getArguments().getParcelable("card_info");
        }
        // A provider scoped to this fragment returns the same view model across configuration
        // changes. Each observer below is tied to this fragment's lifecycle.
        RendaFenViewModel rendaFenViewModel = new ViewModelProvider(this).get(RendaFenViewModel.class);
        this.viewModel = rendaFenViewModel;
        rendaFenViewModel.getLoading().observe(this, bool -> showLoading(bool));
        this.viewModel.getDeleteResult().observe(this, serviceResult -> onRemoveResult(serviceResult));
        this.viewModel.getGuideLoading().observe(this, bool -> onDeleteStateChanged(bool));
        this.viewModel.getGuideInfoLive().observe(this, guideInfo -> updateGuide(guideInfo));
        // Guide info is requested after the observers are attached, so its result reaches
        // updateGuide.
        this.viewModel.loadGuideInfo(this.mCardInfo);
        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
        eventParams.putParam("tsm_screenName", "mipayMoreOperation");
        OneTrackHelper.track("tsm_dalmeDorFragment", eventParams);
    }

    @Override
    public View createContentView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.mipay_more_settings_fragment, viewGroup, false);
    }

    @Override
    public void onClick(View view) {
        // Stays "unKnow" for a view id not matched below, and that value is still tracked.
        String str = "unKnow";
        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
        int id = view.getId();
        if (id == R.id.mi_pay_more_settings_tv_guide) {
            ConfigInfo.MiPayRendaFenInfo guideInfo = this.viewModel.getGuideInfo();
            if (guideInfo != null) {
                NextPayNavigator.openHybrid(this, guideInfo.mGuideUrl, guideInfo.mGuideName);
            }
            // The tap is tracked as "Guidance" even when no guide info is loaded and nothing
            // opens.
            str = "Guidance";
        } else if (id == R.id.mi_pay_more_settings_tv_remove) {
            if (!NetworkUtils.isNetworkAvailable(mAppContext)) {
                ViewUtils.showToast(getContext(), getString(R.string.error_network));
                // Returning here skips the tracking event, so a removal blocked by no network is
                // not recorded.
                return;
            } else {
                showDeleteDialog();
                str = "deleteCard";
            }
        } else {
            if (id == R.id.mi_pay_more_settings_tv_service) {
                callBankHotline();
                str = "bankTel";
            } else if (id == R.id.mi_pay_account_authorization_management) {
                // Opens the page built by NetworkUtils.buildWebUrl from this path, with an empty
                // title.
                NextPayNavigator.openHybrid(this, NetworkUtils.buildWebUrl("views/bank/public/index.html#/unionpaystatus"), "");
                str = "upAccountStatus";
            } else if (id == R.id.mi_pay_union_pay) {
                StringBuilder sb = new StringBuilder();
                sb.append("https://mobilepay.95516.com/home/index?source_code=000006&in_times=");
                // Adding the current time in milliseconds to the query gives each launch a
                // different URL. The page is started for a result with request code 2.
                sb.append(System.currentTimeMillis());
                NextPayNavigator.startHybridForResult(this, sb.toString(), "", null, 2);
                str = "unionPay";
            }
        }
        eventParams.putParam("tsm_clickId", str);
        eventParams.putParam("tsm_screenName", "mipayMoreOperation");
        OneTrackHelper.track("tsm_pageClick", eventParams);
    }
}
