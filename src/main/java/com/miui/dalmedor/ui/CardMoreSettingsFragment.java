/*
 * Builds and drives a preference screen of extra settings and actions for one transit card passed
 * in through the fragment arguments. onCreate reads the arguments, binds each entry to the card's
 * data, and starts several asynchronous queries: version control, deduct service, transfer-out
 * availability, return-card actions and UWB service. Their callbacks and LiveData observers later
 * show, hide or remove entries. Clicks go through onPreferenceClick, which opens dialogs or starts
 * activities under request codes that onActivityResult handles on return. Turning UWB on passes
 * through several steps in order: the permission request, installing the applet if needed, a
 * one-time tip dialog, and NFC and Bluetooth checks, with the switch kept disabled until one of
 * these paths re-enables it.
 */
package com.miui.dalmedor.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;

import tracking.AnalyticsTracker;
import tracking.OneTrackHelper;

import com.google.gson.Gson;
import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoExtra;
import com.miui.dalmedor.entity.ConfigInfo;
import com.miui.dalmedor.entity.DeductInfo;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.entity.ProvinceEntity;
import com.miui.dalmedor.entity.ServiceAvailableInfo;
import com.miui.dalmedor.entity.VersionControlInfo;
import com.miui.dalmedor.model.DeductInfoModel;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.model.ServiceAvailableModel;
import com.miui.dalmedor.ui.settings.SwipingCardSettingsActivity;
import com.miui.dalmedor.ui.widget.BasePreferenceFragment;
import com.miui.dalmedor.ui.widget.CardAppPreference;
import com.miui.dalmedor.ui.widget.TSMValuePreference;
import com.miui.tsmclient.util.AppUtils;
import com.miui.dalmedor.util.CityConfigManager;
import com.miui.dalmedor.util.NetworkUtils;
import com.miui.dalmedor.util.PermissionHelper;
import com.miui.tsmclient.util.PhoneNumberUtils2;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.dalmedor.util.ViewUtils;
import com.miui.dalmedor.util.DeviceUtils;
import com.miui.dalmedor.util.DateUtils;
import com.miui.dalmedor.util.NextPayNavigator;
import com.miui.dalmedor.uwb.TsmUwbManager;
import com.miui.dalmedor.uwb.UwbViewModel;
import com.miui.dalmedor.viewmodel.VersionControlViewModel;
import com.miui.dalmedor.viewmodel.ReturnCardMoreViewModel;

import callback.BulletinCallback;

import network.ResultCallback;

import java.util.ArrayList;
import java.util.List;

import miuix.appcompat.app.AlertDialog;
import miuix.appcompat.app.ProgressDialog;
import miuix.preference.TextPreference;

import card.api.CardOperation;

import tsm.request.ReturnCardMoreActionRequest;

import response.BaseResponse;

public class CardMoreSettingsFragment extends BasePreferenceFragment implements Preference.OnPreferenceClickListener {
    /**
     * Prefix for the log lines written in checkTransferService and isUwbReady.
     */
    private static final String TAG = "y8";
    /**
     * Created lazily by showLoadingDialog and reused afterwards; dismissed by dismissLoading,
     * dismissLoadingDelayed and onDestroy.
     */
    protected ProgressDialog loadingDialog;
    /**
     * Read from the "card_info" argument; initPreferences dereferences it without a null check, so
     * the argument must be present.
     */
    private CardInfo cardInfo;
    private ConfigInfo.CardAppInfo cardAppInfo;
    private String customerServicePhone;
    private ServiceAvailableModel availabilityModel;
    /**
     * Written by both checkTransferService callbacks just before refreshPreferences reads it to
     * decide whether the transfer-out entry stays.
     */
    private boolean transferServiceAvailable;
    /**
     * Set by initCardAppPreference; when it is false, refreshPreferences removes the whole "other"
     * category.
     */
    private boolean cardAppShown;
    /**
     * Stays null until queryDeductInfo succeeds; onPreferenceClick treats null like a service that
     * is neither open nor closed.
     */
    private DeductInfo deductInfo;
    /**
     * Registered under the tag "miuix", which onCreate uses to find the restored instance after
     * recreation.
     */
    private BalanceInputDialog balanceRemindDialog;
    /**
     * Kept only when the version-control result and cardInfo are both non-null; getProtocolUrl
     * reads its content when it holds an http address.
     */
    private VersionControlInfo versionControlInfo;
    private AlertDialog returnCardDialog;
    private VersionControlViewModel cardViewModel;
    private TSMValuePreference cardNoPreference;
    private TextPreference setQuickCardPreference;
    private TextPreference cardValidationPreference;
    private TextPreference balanceTipsPreference;
    private TextPreference signedProtocolPreference;
    private TextPreference cardIssuersPreference;
    private TextPreference autoRechargePreference;
    private PreferenceScreen moreSettingScreen;
    private PreferenceCategory otherCategory;
    private PreferenceCategory cardInfoCategory;
    private PreferenceCategory inquiryCategory;
    private TextPreference transferOutPreference;
    private TextPreference swipeCardCityPreference;
    /**
     * Created in onCreate before any click can reach it, and released in onDestroy.
     */
    private CityConfigManager provinceLoader;
    private TextPreference returnCardPreference;
    private AlertDialog bluetoothOffDialog;
    private AlertDialog nfcOffDialog;
    private CardAppPreference cardAppPreference;
    private CheckBoxPreference uwbPreference;
    private AlertDialog uwbPreconditionDialog;
    private UwbViewModel uwbViewModel;
    /**
     * Bound to the looper of the thread that constructs the fragment; onDestroy clears all its
     * pending tasks, so posted switch resets and delayed dismissals never run after destruction.
     */
    private Handler handler = new Handler();
    /**
     * Null until ReturnCardMoreViewModel publishes; the return-card click path does nothing while
     * it is null.
     */
    private ReturnCardMoreActionRequest.ReturnCardInfo returnCardState;
    /**
     * Posted by dismissLoadingDelayed so the loading dialog closes 250 ms after a result arrives.
     */
    private Runnable dismissLoadingTask = () -> dismissLoading();
    /**
     * One listener object shared by a freshly built dialog and one restored after recreation.
     */
    private BalanceInputDialog.OnBalanceSetListener balanceListener = limit -> onBalanceLimitSet(limit);

    @Override
    protected void onCreatePreferencesImpl(Bundle state, String rootKey) {
        // initPreferences looks entries up by the keys defined in this resource, so the screen has
        // to be inflated before it runs.
        setPreferencesFromResource(R.xml.nextpay_trans_card_more_settings, rootKey);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled; a cancelled activity leaves the screen unchanged,
        // and request codes 6 and 7 have no case here.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Code 2 comes from the auto-recharge activities; the deduct info is queried again
                // so the entry matches the new signing state.
                case 2:
                    queryDeductInfo();
                    break;
                // Codes 4 (transfer-out intro) and 5 (return-card account update) both mean the
                // card left the device, so the host activity closes and passes RESULT_OK up to its
                // caller.
                case 4:
                case 5:
                    if (getActivity() != null) {
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    }
                    break;
                // Code 100 returns from ChooseCityActivity; the city name is read again from the
                // same preference key that initPreferences uses.
                case 100:
                    swipeCardCityPreference.setText(
                            PreferenceUtils.getString(getActivity(), "key_switch_current_city_name", ""));
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before loadData, since queryIssueStatus calls into it.
        cardViewModel = new ViewModelProvider(this).get(VersionControlViewModel.class);
        // Order matters: readArguments fills cardInfo, initPreferences dereferences it, and only
        // then does loadData start queries whose callbacks touch the bound preferences.
        readArguments();
        initPreferences();
        loadData();

        // A dialog fragment restored by the FragmentManager is rebuilt through its no-argument
        // constructor, so its listener is lost; it is found again by tag and the listener is
        // reattached.
        if (savedInstanceState != null) {
            balanceRemindDialog = (BalanceInputDialog) ViewUtils.findFragmentByTag(getActivity(), "miuix");
            if (balanceRemindDialog != null) {
                balanceRemindDialog.setOnBalanceSetListener(balanceListener);
            }
        }

        // The return-card entry becomes visible only once this query answers with support, in
        // onReturnCardInfoLoaded.
        ReturnCardMoreViewModel returnListViewModel = new ViewModelProvider(this).get(ReturnCardMoreViewModel.class);
        returnListViewModel.getMoreActionLiveData().observe(this, info -> onReturnCardInfoLoaded(info));
        returnListViewModel.queryReturnCardMoreAction(cardInfo);

        // tsm_isRefund is "0" when the card supports returning on the phone and "1" otherwise,
        // which includes a null cardInfo.
        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
        eventParams
                .putParam("tsm_cardType", cardInfo == null ? "null" : cardInfo.mCardType)
                .putParam("tsm_cardName", cardInfo == null ? "null" : cardInfo.mCardName)
                .putParam("tsm_isRefund", cardInfo != null && cardInfo.mSupportPhoneReturnCard ? "0" : "1")
                .putParam("tsm_screenName", "moreOperation");
        OneTrackHelper.track("tsm_dalmeDorFragment", eventParams);

        provinceLoader = new CityConfigManager(requireContext());
        cardViewModel.getResultCodeLiveData().observe(this, resultCode -> onServiceProtocolFailed(resultCode));
        cardViewModel.getVersionControlLiveData().observe(this, info -> onVersionControlLoaded(info));

        uwbViewModel = new ViewModelProvider(this).get(UwbViewModel.class);
        // The check starts before the observers below are attached; LiveData hands its latest
        // value to an observer once it becomes active, so the result still reaches
        // onUwbStatusLoaded.
        uwbViewModel.checkServiceAvailable(getActivity());
        uwbViewModel.getServiceResult().observe(this, result -> onUwbStatusLoaded(result));
        uwbViewModel.getSwitchState().observe(this, state -> onUwbEnableResult(state));
        uwbViewModel.getCardResult().observe(this, info -> onUwbSwitchResult(info));
    }

    @Override
    public void onDestroy() {
        // Dialogs still showing when the fragment goes away would keep a window tied to the
        // finished activity, so each one is dismissed here.
        ViewUtils.dismissDialog(loadingDialog);
        provinceLoader.release();
        // Cancels the pending delayed dismissals and posted UWB switch resets so none of them
        // touches preferences after destruction.
        handler.removeCallbacksAndMessages(null);
        if (availabilityModel != null) {
            availabilityModel.release();
            availabilityModel = null;
        }
        com.miui.dalmedor.util.CardUpdateManager.getInstance().release();
        if (returnCardDialog != null && returnCardDialog.isShowing()) {
            returnCardDialog.dismiss();
        }

        if (bluetoothOffDialog != null && bluetoothOffDialog.isShowing()) {
            bluetoothOffDialog.dismiss();
        }
        if (nfcOffDialog != null && nfcOffDialog.isShowing()) {
            nfcOffDialog.dismiss();
        }
        if (uwbPreconditionDialog != null && uwbPreconditionDialog.isShowing()) {
            uwbPreconditionDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Receives the limit from BalanceInputDialog and stores it per card name as 100 times the
     * entered value, which initPreferences divides by 100 again. For example, 7 is stored as 700,
     * the same value initPreferences uses as its default.
     */
    private void onBalanceLimitSet(int limit) {
        balanceTipsPreference.setText(getString(R.string.nextpay_more_settings_balance_limit, limit));
        PreferenceUtils.putInt(getContext(), "key_balance_tip_" + cardInfo.mCardName, limit * 100);
        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
        eventParams
                .putParam("tsm_clickId", "settingLowBalance")
                .putParam("tsm_lowBalance", limit)
                .putParam("tsm_screenName", "moreOperation");
        OneTrackHelper.track("tsm_pageClick", eventParams);
    }

    private void dismissLoading() {
        ViewUtils.dismissDialog(loadingDialog);
    }

    /**
     * The entry is only made visible here; when return is unsupported nothing changes, so the
     * visibility from the XML stands.
     */
    private void onReturnCardInfoLoaded(ReturnCardMoreActionRequest.ReturnCardInfo returnCardInfo) {
        returnCardState = returnCardInfo;
        if (returnCardInfo.isSupportReturn()) {
            returnCardPreference = (TextPreference) findPreference("set_return_card");
            returnCardPreference.setVisible(true);
            returnCardPreference.setOnPreferenceClickListener(CardMoreSettingsFragment.this);
        }
    }

    /**
     * A failed version-control query removes the signed-protocol entry, because there would be no
     * result to build its address from.
     */
    private void onServiceProtocolFailed(Integer resultCode) {
        Logger.d("queryAllServiceProtocol onFailure, errorCode:" + resultCode);
        if (!ViewUtils.isActivityAlive(this)) {
            return;
        }
        if (signedProtocolPreference != null) {
            inquiryCategory.removePreference(signedProtocolPreference);
        }
    }

    /**
     * Only stores the result; getProtocolUrl reads it later when the protocol entry is clicked.
     */
    private void onVersionControlLoaded(VersionControlInfo info) {
        Logger.d("queryAllServiceProtocol onSuccess");
        if (!ViewUtils.isActivityAlive(CardMoreSettingsFragment.this)) {
            return;
        }
        if (info != null && cardInfo != null) {
            versionControlInfo = info;
        }
    }

    /**
     * Applies only to PayableCardInfo cards that support UWB. A null response falls back to the
     * cached device support and stored status, and the switch is shown only when both are set. A
     * real response stores whether the service supports UWB. If the service or the FiRa applet is
     * missing, it forces the stored status off. It then shows the switch with that status, but
     * only if the service supports UWB.
     */
    private void onUwbStatusLoaded(BaseResponse response) {
        if (!(cardInfo instanceof PayableCardInfo)) {
            return;
        }
        if (!((PayableCardInfo) cardInfo).isSupportUwb()) {
            return;
        }
        boolean isDeviceSupportUwb = TsmUwbManager.isUwbSupported(getActivity());
        if (response == null) {
            if (isDeviceSupportUwb && TsmUwbManager.isUwbStatusSet(getActivity())) {
                boolean isUwbStatus = TsmUwbManager.isUwbStatus(getActivity());
                uwbPreference.setChecked(isUwbStatus);
                uwbPreference.setVisible(true);
            }
            return;
        }

        boolean isServiceSupport = response.isSuccess();
        TsmUwbManager.setUwbSupported(getActivity(), isServiceSupport);
        boolean isAppletSupport = cardInfo instanceof PayableCardInfo &&
                ((PayableCardInfo) cardInfo).isFiraAppletSuccess();
        // Keeps the stored status from claiming UWB is on when either the service or the applet
        // rules it out.
        if (!isServiceSupport || !isAppletSupport) {
            TsmUwbManager.setUwbStatus(getActivity(), false);
        }
        boolean isUwbStatus = TsmUwbManager.isUwbStatus(getActivity());
        uwbPreference.setChecked(isUwbStatus);
        uwbPreference.setVisible(isServiceSupport);
    }

    /**
     * Any non-null state, true or false, leaves the switch enabled and unchecked; null values are
     * ignored.
     */
    private void onUwbEnableResult(Boolean state) {
        if (state == null) {
            return;
        }
        uwbPreference.setEnabled(true);
        uwbPreference.setChecked(false);
        uwbViewModel.resetSwitchState();
    }

    /**
     * Handles the outcome of the applet install started in requestUwbPermission. On failure the
     * switch is reverted and an error toast shown; on success it continues into the same tip, NFC
     * and Bluetooth checks used when the applet is already installed.
     */
    private void onUwbSwitchResult(ServiceResult info) {
        dismissLoadingDelayed();
        if (!info.isSuccess()) {
            uwbPreference.setEnabled(true);
            uwbPreference.setChecked(false);
            ViewUtils.showToastFromResource(getActivity(), R.string.nextpay_more_settings_set_uwb_error);
            return;
        }

        enableUwbIfReady();
    }

    /**
     * When the card is returned inside the wallet, the account update activity opens under code 5,
     * which closes this screen on success. Otherwise the return goes through an outside app: a web
     * guide opens when a link exists and NextPay is recent enough, and OutAppReturnCardActivity
     * opens otherwise, both under code 6. A null OutAppInfo ends the flow silently.
     */
    private void onReturnCardConfirm(DialogInterface dialog, int which) {
        if (returnCardState.isReturnInWallet()) {
            Intent intent = new Intent(getActivity(), ReturnCardAccountUpdateActivity.class);
            intent.setPackage("com.miui.dalmedor");
            intent.putExtra("card_info", cardInfo);
            intent.putExtra("announcements", returnCardState.getCollectAccountNotice());
            startForResult(intent, 5);
        } else {
            ReturnCardMoreActionRequest.OutAppInfo outAppInfo = returnCardState.getOutAppInfo();
            if (outAppInfo == null) {
                return;
            }

            if (!TextUtils.isEmpty(outAppInfo.getAppGuideLink()) && isNextPayVersionSupported()) {
                Bundle bundle = new Bundle();
                bundle.putString("app_redirect", outAppInfo.getAppRedirect());
                bundle.putBoolean("need_show_button", true);
                NextPayNavigator.startOutAppWebView(this, outAppInfo.getAppGuideLink(),
                        outAppInfo.getAppName(), 6, bundle);
            } else {
                Intent intent = new Intent(getActivity(), OutAppReturnCardActivity.class);
                intent.setPackage("com.miui.dalmedor");
                // OutAppInfo is passed as a Gson JSON string rather than as a typed extra.
                intent.putExtra("out_app_info", new Gson().toJson(outAppInfo));
                startForResult(intent, 6);
            }
        }
    }

    /**
     * Opens the system Bluetooth settings under code 7; onActivityResult has no case for that
     * code, so coming back triggers no refresh.
     */
    private void openBluetoothSettings(DialogInterface dialog, int position) {
        dialog.dismiss();
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
        intent.setPackage("com.android.settings");
        startForResult(intent, 7);
    }

    private static void doNothing(DialogInterface dialog, int position) {}

    /**
     * Positive action of the NFC-off dialog; the opening itself is done by ViewUtils.
     */
    private void openNfcSettings(DialogInterface dialog, int position) {
        ViewUtils.openNfcSettings(getActivity());
    }

    /**
     * The persisted "uwb_tip" flag makes enableUwbIfReady skip this dialog from then on. The NFC
     * and Bluetooth checks then decide whether UWB is switched on or the switch is reverted.
     */
    private void onUwbTipConfirmed(DialogInterface dialog, int which) {
        PreferenceUtils.putBoolean(getContext(), "uwb_tip", true);
        boolean isUwbReady = isUwbReady();
        if (isUwbReady) {
            setUwbEnabled();
        } else {
            uwbPreference.setEnabled(true);
            uwbPreference.setChecked(false);
        }
    }

    /**
     * Ignored once the activity is no longer alive, because the launch needs a live context.
     */
    private void openUrl(String url) {
        if (!ViewUtils.isActivityAlive(this)) {
            return;
        }

        AppUtils.launchApp(getContext(), url);
    }

    /**
     * Missing arguments leave all three fields null; a null customerServicePhone only hides the
     * phone entry.
     */
    private void readArguments() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            cardInfo = arguments.getParcelable("card_info");
            cardAppInfo = arguments.getParcelable("card_app_info");
            customerServicePhone = arguments.getString("customer_service_phone");
        }
    }

    /**
     * Callbacks may arrive after the fragment has gone away, so each checks that the activity is
     * alive first. The auto-recharge entry shows only for the card owner when the deduct service
     * is available; any failure hides it.
     */
    private void queryDeductInfo() {
        DeductInfoModel infoModel = DeductInfoModel.create2(getActivity().getApplicationContext());
        infoModel.queryDeductServiceAsync(cardInfo, new BulletinCallback() {
            @Override
            public void onSuccess(int webProxyError, Object... args) {
                if (!ViewUtils.isActivityAlive(CardMoreSettingsFragment.this)) {
                    return;
                }
                // The first callback argument is expected to hold the DeductInfo.
                deductInfo = (DeductInfo) args[0];
                if (cardInfo.isOwner() && deductInfo.isServiceAvailable()) {
                    autoRechargePreference.setVisible(true);
                    autoRechargePreference.setText(R.string.auto_recharge_desc);
                } else {
                    autoRechargePreference.setVisible(false);
                }
            }

            @Override
            public void onFailed(int reason, String msg, Object... args) {
                if (!ViewUtils.isActivityAlive(CardMoreSettingsFragment.this)) {
                    return;
                }
                autoRechargePreference.setVisible(false);
            }
        });
    }

    /**
     * Asks for version control of the ISSUE operation for this card type; the answer arrives
     * through the observers registered in onCreate.
     */
    private void queryIssueStatus() {
        cardViewModel.queryVersionControl(cardInfo.mCardType, CardOperation.ISSUE);
    }

    /**
     * Starts three independent queries; each answer is applied in its own callback, so they may
     * finish in any order.
     */
    private void loadData() {
        queryIssueStatus();
        queryDeductInfo();
        checkTransferService();
    }

    /**
     * The model is created once and kept for reuse, then released in onDestroy. Both success and
     * failure call refreshPreferences, which is where the transfer-out entry, the card-app entry
     * and the "other" category are finally settled.
     */
    private void checkTransferService() {
        if (availabilityModel == null) {
            availabilityModel = ServiceAvailableModel.create3(getContext());
        }

        ServiceAvailableInfo info = new ServiceAvailableInfo(cardInfo, ServiceAvailableInfo.ActionType.TRANSFER_OUT);
        availabilityModel.checkServiceAvailable(info, new ResultCallback<BaseResponse>() {
            @Override
            public void onSuccess(BaseResponse data) {
                Logger.d(TAG + " checkTransferServiceAvailable onSuccess called! commonResponseInfo:"
                        + data.toString());
                // The response's own success flag decides availability, not merely reaching
                // onSuccess.
                transferServiceAvailable = data.isSuccess();
                refreshPreferences();
            }

            @Override
            public void onFailed(int errCode, String errorMsg, BaseResponse errData) {
                Logger.e(TAG + " checkTransferServiceAvailable onFail called! errCode:"
                        + errCode + ", errorMsg:" + errorMsg);
                transferServiceAvailable = false;
                refreshPreferences();
            }
        });
    }

    /**
     * The switch was disabled in onUwbChanged, so every branch here must end by re-enabling it,
     * either directly, through the install result, or through the readiness checks. With the FiRa
     * applet already installed, the flow goes straight to the readiness checks. Otherwise it
     * installs the applet, which needs the network, or toasts and reverts the switch.
     */
    private void requestUwbPermission() {
        permissionHelper.requestPermission(Manifest.permission.UWB_RANGING, new PermissionHelper.SinglePermissionCallback() {
            @Override
            public void onGranted(String permission) {
                Logger.d("UWB_RANGING onPermissionGranted");

                if (cardInfo instanceof PayableCardInfo &&
                        ((PayableCardInfo) cardInfo).isFiraAppletSuccess()) {
                    enableUwbIfReady();
                } else if (NetworkUtils.isNetworkConnected(getActivity())) {
                    showLoadingDialog();
                    uwbViewModel.startInstall(cardInfo);
                } else {
                    ViewUtils.showToastFromResource(getActivity(), R.string.no_network_error);
                    // The revert is posted to handler, so onDestroy can cancel it if the fragment
                    // is destroyed first.
                    handler.post(() -> revertSwitchWithoutNetwork());
                }
            }

            @Override
            public void onDenied(String permission) {
                Logger.d("UWB_RANGING onPermissionDenied");
                handler.post(() -> revertSwitchOnDenied());
            }

            private void revertSwitchOnDenied() {
                uwbPreference.setEnabled(true);
                uwbPreference.setChecked(false);
            }

            private void revertSwitchWithoutNetwork() {
                uwbPreference.setEnabled(true);
                uwbPreference.setChecked(false);
            }
        });
    }

    /**
     * Built once and reused; outside touches do not cancel it, and the isShowing check keeps
     * repeated calls from stacking it.
     */
    private void showBluetoothOffDialog() {
        if (bluetoothOffDialog == null) {
            bluetoothOffDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.nextpay_more_settings_bluetooth_state_off))
                    .setMessage(getString(R.string.nextpay_more_settings_bluetooth_state_off_msg))
                    .setPositiveButton(R.string.alert_dialog_positive_text,
                            (dialog, which) -> openBluetoothSettings(dialog, which)
                    )
                    .setNegativeButton(getString(R.string.cancel),
                            (dialog, which) -> doNothing(dialog, which))
                    .create();
        }

        bluetoothOffDialog.setCanceledOnTouchOutside(false);
        if (!bluetoothOffDialog.isShowing()) {
            bluetoothOffDialog.show();
        }
    }

    /**
     * Same reuse and single-show pattern as the Bluetooth dialog; the cancel button has no
     * listener beyond closing.
     */
    private void showNfcOffDialog() {
        if (nfcOffDialog == null) {
            nfcOffDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.nextpay_more_settings_nfc_off))
                    .setMessage(getString(R.string.nextpay_more_settings_nfc_off_msg))
                    .setPositiveButton(R.string.alert_dialog_positive_text,
                            (dialog, which) -> openNfcSettings(dialog, which)
                    )
                    .setNegativeButton(R.string.cancel, null)
                    .create();
        }

        nfcOffDialog.setCanceledOnTouchOutside(false);
        if (!nfcOffDialog.isShowing()) {
            nfcOffDialog.show();
        }
    }

    /**
     * Not cancelable, so the user cannot back out while a request is running; the result callbacks
     * close it through dismissLoadingDelayed.
     */
    private void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(getActivity());
        }
        ViewUtils.showDialogMessageFromResource(getActivity(), loadingDialog, R.string.loading);
        loadingDialog.setCancelable(false);
    }

    /**
     * Disables the switch until the outcome is known and returns true so the checkbox takes the
     * new value at once. The tracked tsm_uwb value is 0 when turning on and 1 when turning off.
     */
    private boolean onUwbChanged(Preference preference, Object newValue) {
        boolean checked = (boolean) newValue;
        uwbPreference.setEnabled(false);
        if (checked) {
            requestUwbPermission();
            OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
            eventParams.putParam("tsm_uwb", 0);
            OneTrackHelper.track("tsm_pageClick", eventParams);
        } else {
            uwbViewModel.disableUwb();
            OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
            eventParams.putParam("tsm_uwb", 1);
            OneTrackHelper.track("tsm_pageClick", eventParams);
        }
        return true;
    }

    /**
     * Shows the switch checked and enabled before asking the view model to enable UWB.
     */
    private void setUwbEnabled() {
        uwbPreference.setEnabled(true);
        uwbPreference.setChecked(true);
        uwbViewModel.enableUwb();

    }

    private void resetUwbSwitch() {
        uwbPreference.setEnabled(true);
        uwbPreference.setChecked(false);
    }

    /**
     * Each lookup casts by key to the type declared in the preference XML; a key missing from that
     * resource leaves a null that the following calls would dereference.
     */
    private void initPreferences() {
        moreSettingScreen = (PreferenceScreen) findPreference("more_setting_preference");
        otherCategory = (PreferenceCategory) findPreference("more_settings_other_category");
        cardInfoCategory = (PreferenceCategory) findPreference("more_settings_card_info");
        inquiryCategory = (PreferenceCategory) findPreference("more_settings_inquiry_category");
        cardNoPreference = (TSMValuePreference) findPreference("copy_card_no");
        cardNoPreference.setTitle(cardInfo.mCardName);
        cardNoPreference.setSummary(cardInfo.mCardNo);
        cardNoPreference.setText(R.string.nextpay_more_settings_copy_no);
        // The copy action works only when there is a card number to copy.
        cardNoPreference.setValueEnabled(!TextUtils.isEmpty(cardInfo.mCardNo));
        cardNoPreference.setOnRightValueClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cm = (ClipboardManager) getContext().getSystemService(
                        Context.CLIPBOARD_SERVICE);
                // The clip has no label, only the plain card number text.
                cm.setPrimaryClip(ClipData.newPlainText(null, cardInfo.mCardNo));
                Toast.makeText(getContext(), R.string.nextpay_more_settings_copy_no_success,
                        Toast.LENGTH_SHORT).show();

                OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
                eventParams
                        .putParam("tsm_clickId", "copyCardNo")
                        .putParam("tsm_cardName", cardInfo == null ? "null" : cardInfo.mCardName)
                        .putParam("tsm_screenName", "moreOperation");
                OneTrackHelper.track("tsm_pageClick", eventParams);
            }
        });
        
        setQuickCardPreference = (TextPreference) findPreference("set_quick_card");
        setQuickCardPreference.setOnPreferenceClickListener(this);
        cardValidationPreference = (TextPreference) findPreference("card_validation_data");
        cardValidationPreference.setText(DateUtils.formatDate(
                cardInfo.mEndDate, "yyyyMMdd", "yyyy-MM-dd"));
        cardIssuersPreference = (TextPreference) findPreference("card_issuers");
        // An issuer entry without a name is removed instead of being left blank.
        if (TextUtils.isEmpty(cardInfo.mIssuerName)) {
            cardInfoCategory.removePreference(cardIssuersPreference);
        } else {
            cardIssuersPreference.setText(cardInfo.mIssuerName);
        }

        // The phone entry appears only when the caller supplied a customer service number; tapping
        // the value dials it.
        if (!TextUtils.isEmpty(customerServicePhone)) {
            TSMValuePreference serverPhonePreference = (TSMValuePreference) findPreference("customer_service_phone");
            serverPhonePreference.setCopyEnabled(false);
            serverPhonePreference.setPaddingEnabled(false);
            serverPhonePreference.setVisible(true);
            serverPhonePreference.setText(customerServicePhone);
            serverPhonePreference.setOnRightValueClickListener(view -> dialServiceTel(view));
        }

        // The balance reminder needs both an extra on the card and the support flag inside it.
        // With nothing stored, the default 700 is shown as 7 after dividing by 100.
        if (cardInfo.getExtra() != null
                && CardInfoExtra.get(cardInfo.getExtra()).isSupportBalanceRemind()) {
            balanceTipsPreference = (TextPreference) findPreference("set_balance_tips");
            balanceTipsPreference.setVisible(true);
            balanceTipsPreference.setOnPreferenceClickListener(this);
            int balanceLimit = PreferenceUtils.getInt(getContext(), "key_balance_tip_" + cardInfo.mCardName, 700);
            balanceTipsPreference.setText(getString(R.string.nextpay_more_settings_balance_limit, balanceLimit / 100));
        }

        autoRechargePreference = (TextPreference) findPreference("set_auto_recharge");
        autoRechargePreference.setOnPreferenceClickListener(this);
        signedProtocolPreference = (TextPreference) findPreference("signed_protocol");
        signedProtocolPreference.setOnPreferenceClickListener(this);
        transferOutPreference = (TextPreference) findPreference("set_transfer_out_card");
        transferOutPreference.setOnPreferenceClickListener(this);

        swipeCardCityPreference = (TextPreference) findPreference("set_swipe_card_city");
        // Uses the same preference key that onActivityResult reads after a city is chosen, so both
        // show the same stored name.
        swipeCardCityPreference.setText(PreferenceUtils.getString(getActivity(), "key_switch_current_city_name", ""));
        swipeCardCityPreference.setOnPreferenceClickListener(this);

        uwbPreference = (CheckBoxPreference) findPreference("uwb");
        // The switch's visibility and checked state are set later by onUwbStatusLoaded; only the
        // change handler is attached here.
        uwbPreference.setOnPreferenceChangeListener(
                (preference, newValue) -> onUwbChanged(preference, newValue));
    }

    /**
     * Dials the number given in the arguments and records the click.
     */
    private void dialServiceTel(View view) {
        PhoneNumberUtils2.dialNumber(getContext(), customerServicePhone);

        OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
        params.putParam("tsm_clickId", "serviceTel")
                .putParam("tsm_screenName", "moreOperation");
        OneTrackHelper.track("tsm_pageClick", params);
    }

    /**
     * Dispatches on the preference key, records one tracking event per click and returns true to
     * consume it. clickId stays "unKnow" for transfer out and for return-card clicks that show no
     * dialog.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        String clickId = "unKnow";
        if (TextUtils.equals(key, "signed_protocol")) {
            NextPayNavigator.openHybrid(this, getProtocolUrl(),
                    cardInfo != null ? cardInfo.mCardName : "");
            clickId = "queryProtocol";
        } else if (TextUtils.equals(key, "set_auto_recharge")) {
            Intent intent = new Intent();
            // The && binds first, so the condition is: deductInfo null, or the service neither
            // open nor closed. Null or neither goes to AutoRechargeSettingActivity; open or closed
            // goes to AutoRechargeDeductSignedActivity.
            if (deductInfo == null || !deductInfo.isAutoRechargeServiceOpen()
                    && !deductInfo.isAutoRechargeClosed()) {
                intent.setClass(getActivity(), AutoRechargeSettingActivity.class);
            } else {
                intent.setClass(getActivity(), AutoRechargeDeductSignedActivity.class);
                intent.putExtra("deduct_info", deductInfo);
            }
            intent.putExtra("card_info", cardInfo);
            intent.putExtra("deduct_info", deductInfo);
            startForResult(intent, 2);
            clickId = "autoRecharge";
        } else if (TextUtils.equals(key, "set_balance_tips")) {
            // The dialog is reused, and the isAdded check keeps a quick second tap from adding the
            // same fragment twice.
            if (balanceRemindDialog == null) {
                balanceRemindDialog = new BalanceInputDialog();
                balanceRemindDialog.setOnBalanceSetListener(balanceListener);
            }
            if (!balanceRemindDialog.isAdded()) {
                balanceRemindDialog.show(getFragmentManager(), "miuix");
            }
            clickId = "settingLowBalance";
        } else if (TextUtils.equals(key, "set_quick_card")) {
            Intent intent = new Intent(getActivity(), SwipingCardSettingsActivity.class);
            intent.putExtra("extra_source_channel", "dalmedor");
            startActivity(intent);
            clickId = "setQuickCard";
        } else if (TextUtils.equals(key, "set_return_card")) {
            // With no return-card answer yet, the click does nothing visible.
            if (returnCardState != null) {
                if (!returnCardState.isReturnServiceAvailable()) {
                    Toast.makeText(getContext(), returnCardState.getNonreturnableHint(), Toast.LENGTH_SHORT).show();
                } else {
                    // The dialog is built once, so its message keeps the notice that existed when
                    // it was first built.
                    if (returnCardDialog == null) {
                        FragmentActivity activity = getActivity();
                        CharSequence message;
                        if (!TextUtils.isEmpty(returnCardState.getReturnNotice())) {
                            // The return notice may contain HTML markup, which Html.fromHtml
                            // renders into styled text.
                            message = Html.fromHtml(returnCardState.getReturnNotice());
                        } else {
                            message = "";
                        }
                        returnCardDialog = new AlertDialog.Builder(activity)
                                .setTitle(getString(R.string.return_card_card_information))
                                .setMessage(message)
                                .setPositiveButton(getString(R.string.return_card_confirm_back_card),
                                        (dialog, which) -> onReturnCardConfirm(dialog, which))
                                .setNegativeButton(getString(R.string.cancel), null)
                                .create();
                    }

                    if (returnCardDialog != null && !returnCardDialog.isShowing()) {
                        returnCardDialog.show();
                    }
                    clickId = "refund";
                }
            }
        } else if (TextUtils.equals(key, "set_transfer_out_card")) {
            openTransferOutIntro();
        } else if (TextUtils.equals(key, "set_swipe_card_city")) {
            // The province list has to load before ChooseCityActivity can open; its result comes
            // back under code 100. On failure the server message is shown, or a generic message
            // when that is empty.
            showLoadingDialog();
            provinceLoader.queryAllProvinces(new ResultCallback<List<ProvinceEntity>>() {
                @Override
                public void onSuccess(List<ProvinceEntity> data) {
                    dismissLoadingDelayed();
                    Intent intent = new Intent(getActivity(), ChooseCityActivity.class);
                    // The list is passed as a raw ArrayList extra, so the loaded data must
                    // actually be an ArrayList.
                    intent.putExtra("provinceList", (ArrayList) data);
                    startForResult(intent, 100);
                }

                @Override
                public void onFailed(int errCode, String errorMsg, List<ProvinceEntity> errData) {
                    dismissLoadingDelayed();
                    ViewUtils.showToast(getActivity(), TextUtils.isEmpty(errorMsg) ?
                            getString(R.string.nextpay_choose_city_get_failed) : errorMsg);
                }
            });
            clickId = "cityChoose";
        }

        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
        eventParams
                .putParam("tsm_clickId", clickId)
                .putParam("tsm_cardName", cardInfo == null ? "null" : cardInfo.mCardName)
                .putParam("tsm_screenName", "moreOperation");
        OneTrackHelper.track("tsm_pageClick", eventParams);

        return true;
    }

    /**
     * Reads the installed version code of com.miui.nextpay; only 255 or higher allows the guide
     * web view in onReturnCardConfirm.
     */
    private boolean isNextPayVersionSupported() {
        int nextPayCode = DeviceUtils.getVersionCode(getActivity(), "com.miui.nextpay");
        return nextPayCode >= 255;
    }

    /**
     * Started under code 4, which closes this screen on a successful transfer out.
     */
    private void openTransferOutIntro() {
        Intent intent = new Intent(getContext(), TransferOutIntroActivity.class);
        intent.putExtra("card_info", cardInfo);
        startForResult(intent, 4);
    }

    /**
     * Prefers an address from version control when it starts with "http", which also covers https.
     * Otherwise it builds a fallback from the lowercased card type; for example, type "ABC" gives
     * ".../protocols_abc.htm".
     */
    private String getProtocolUrl() {
        if (versionControlInfo != null && !TextUtils.isEmpty(versionControlInfo.mContent)
                && versionControlInfo.mContent.startsWith("http")) {
            return versionControlInfo.mContent;
        } else {
            return "https://cdn.wallet.example/pay/app/protocols_"
                    + cardInfo.mCardType.toLowerCase() + ".htm";
        }
    }

    /**
     * Called from refreshPreferences after the transfer check. Without card-app info, the entry is
     * removed and cardAppShown becomes false, which also drops the "other" category. Returning
     * early when the activity is gone leaves cardAppShown unchanged.
     */
    private void initCardAppPreference() {
        if (!ViewUtils.isActivityAlive(this)) {
            return;
        }
        cardAppPreference = (CardAppPreference) findPreference("set_bus_app");
        if (cardAppInfo != null) {
            cardAppPreference.setTitleText(cardAppInfo.mCardAppTitle);
            cardAppPreference.setSummaryText(cardAppInfo.mCardAppSubTitle);
            cardAppPreference.setOnRightBtnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The link is opened only when it is non-empty; otherwise the tap does
                    // nothing.
                    if (!TextUtils.isEmpty(cardAppInfo.mFooterLink)) {
                        openUrl(cardAppInfo.mFooterLink);
                        AnalyticsTracker.getInstance().trackEvent("transit", "card_detail_footer_link");
                    }
                }
            });
            cardAppPreference.setInstalled(AppUtils.isPackageInstalled(getActivity(), cardAppInfo.mFooterLink));
            // The logo is set through a posted task, and falls back to the card's own logo when
            // the app has none.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    cardAppPreference.setLogoUrl(cardAppInfo.mCardAppLogoUrl == null ?
                            cardInfo.mCardUIInfo.mCardLogoUrl :
                            cardAppInfo.mCardAppLogoUrl);
                }
            });
            cardAppShown = true;
        } else {
            cardAppShown = false;
            otherCategory.removePreference(cardAppPreference);
        }
    }

    /**
     * On the first attempt the tip dialog is shown, and onUwbTipConfirmed continues the flow.
     * After that, the NFC and Bluetooth checks either enable UWB or post a reset of the switch.
     */
    private void enableUwbIfReady() {
        boolean showedTip = PreferenceUtils.getBoolean(getContext(), "uwb_tip", false);
        if (showedTip) {
            boolean isUwbReady = isUwbReady();
            if (isUwbReady) {
                setUwbEnabled();
            } else {
                handler.post(() -> resetUwbSwitch());
            }
        } else {
            showUwbPreconditionDialog();
        }
    }

    /**
     * Has a single confirm button and cannot be dismissed by an outside touch, so continuing goes
     * through onUwbTipConfirmed.
     */
    private void showUwbPreconditionDialog() {
        if (uwbPreconditionDialog == null) {
            uwbPreconditionDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.alert_title_default))
                    .setMessage(getString(R.string.nextpay_more_settings_uwb_precondition_msg))
                    .setPositiveButton(R.string.alert_button_roger,
                            (dialog, which) -> onUwbTipConfirmed(dialog, which)
                    )
                    .create();
        }

        uwbPreconditionDialog.setCanceledOnTouchOutside(false);
        if (!uwbPreconditionDialog.isShowing()) {
            uwbPreconditionDialog.show();
        }
    }

    /**
     * Checks NFC before Bluetooth and shows the dialog for the first missing one only. With both
     * off, just the NFC dialog appears, and the Bluetooth dialog comes on a later attempt.
     */
    private boolean isUwbReady() {
        if (!AppUtils.isNfcAvailable(getContext())) {
            showNfcOffDialog();
            return false;
        }

        boolean isBLEEnabled = AppUtils.isBluetoothEnabled();
        Logger.i(TAG, "isBLEEnabled:" + isBLEEnabled);

        if (!isBLEEnabled) {
            showBluetoothOffDialog();
            return false;
        }

        return true;
    }

    /**
     * Transfer-out support sets cardAppShown, but initCardAppPreference then sets it again from
     * cardAppInfo when the activity is alive.
     */
    private void refreshPreferences() {
        if (transferServiceAvailable) {
            cardAppShown = true;
        } else {
            inquiryCategory.removePreference(transferOutPreference);
        }
        initCardAppPreference();

        // Drop the whole "other" category when no card app entry is shown
        if (!cardAppShown) {
            moreSettingScreen.removePreference(otherCategory);
        }
    }

    /**
     * Delays closing the loading dialog by 250 ms; the task runs on handler, so onDestroy cancels
     * it.
     */
    private void dismissLoadingDelayed() {
        handler.postDelayed(dismissLoadingTask, 250);
    }
}
