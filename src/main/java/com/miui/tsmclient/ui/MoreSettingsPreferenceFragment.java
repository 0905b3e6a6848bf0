/*
 * Shows a card's extra settings screen: card number with a copy action, expiry date, issuer,
 * low-balance alert, auto-recharge, signed protocol, quick-card setting, card return and a
 * companion transit app entry. onCreate reads the card from the arguments, builds the preferences
 * from XML and then starts three queries (protocol version, deduct/balance service, transfer-out
 * availability). Their callbacks later fill in or remove preferences. Rows that start another
 * activity for a result are handled in onActivityResult, which saves the new threshold, re-runs
 * the deduct query or finishes the host activity. Pending handler work, the progress dialog and
 * the ServiceModel are cleaned up in onDestroy.
 */
package com.miui.tsmclient.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.miui.tsmclient.R;
import com.miui.dalmedor.analytics.AnalyticManager;
import com.miui.tsmclient.analytics.SensorsAnalyticManager;
import com.miui.tsmclient.common.data.CommonResponseInfo;
import com.miui.tsmclient.common.net.HttpClient;
import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.ConfigInfo;
import com.miui.dalmedor.entity.DeductInfo;
import com.miui.dalmedor.entity.ServiceAvailableInfo;
import com.miui.dalmedor.entity.VersionControlInfo;
import com.miui.tsmclient.model.DeductModel;
import com.miui.tsmclient.model.ServiceModel;
import card.api.CardOperation;
import com.miui.tsmclient.net.request.SaveDeductRequest;
import com.miui.dalmedor.ui.settings.SwipingCardSettingsActivity;
import com.miui.dalmedor.ui.widget.CardAppPreference;
import com.miui.dalmedor.ui.widget.TSMValuePreference;
import com.miui.dalmedor.ui.widget.TypefaceValuePreference;
import com.miui.dalmedor.ui.AutoRechargeSettingActivity;
import com.miui.dalmedor.ui.BalanceTipActivity;
import com.miui.dalmedor.util.LogUtils;
import com.miui.dalmedor.util.StringUtils;
import com.miui.dalmedor.util.UiUtils;
import com.miui.dalmedor.util.CardUpdateManager;
import com.miui.dalmedor.util.WebViewHelper;
import com.miui.tsmclientsdk.MiTsmCallback;

import java.util.List;

import miui.app.ProgressDialog;
import miui.preference.PreferenceFragment;

/**
 * Acts as its own click listener for the preferences that open other screens, so each such click
 * goes through onPreferenceClick.
 */
public class MoreSettingsPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

    private static final String TAG = MoreSettingsPreferenceFragment.class.getSimpleName();

    /**
     * Key used both to read the card from the fragment arguments and to pass it to the child
     * activities.
     */
    private static final String EXTRA_CARD_INFO = "card_info";

    private static final String EXTRA_DEDUCT_INFO = "deduct_info";

    /**
     * Request codes are matched in onActivityResult; each one picks what happens after the child
     * activity returns RESULT_OK.
     */
    private static final int REQUEST_CODE_BALANCE_TIP = 1;

    private static final int REQUEST_CODE_AUTO_RECHARGE = 2;

    private static final int REQUEST_CODE_TRANSFER_OUT = 4;

    private static final int REQUEST_CODE_RETURN_CARD = 5;

    /**
     * Preference keys must match the keys declared in the nextpay_trans_card_more_settings XML
     * resource, or findPreference returns null.
     */
    private static final String PREF_KEY_COPY_CARD_NO = "copy_card_no";

    private static final String PREF_KEY_SET_QUICK_CARD = "set_quick_card";

    private static final String PREF_KEY_VALIDATION_DATA = "card_validation_data";

    private static final String PREF_KEY_CARD_ISSUERS = "card_issuers";

    private static final String PREF_KEY_SET_BALANCE_TIPS = "set_balance_tips";

    private static final String PREF_KEY_SET_AUTO_RECHARGE = "set_auto_recharge";

    private static final String PREF_KEY_SIGNED_PROTOCOL = "signed_protocol";

    private static final String PREF_KEY_SET_BUS_APP = "set_bus_app";

    private static final String PREF_KEY_SET_RETURN_CARD = "set_return_card";

    private static final String PREF_KEY_MORE_SETTINGS_OTHER_CATEGORY = "more_settings_other_category";

    private static final String PREF_KEY_MORE_SETTINGS_PREFERENCE = "more_setting_preference";

    private static final String PREF_KEY_MORE_SETTINGS_CARD_INFO = "more_settings_card_info";

    private static final String PREF_KEY_MORE_SETTINGS_INQUIRY_CATEGORY = "more_settings_inquiry_category";

    /**
     * Created in queryBalanceService and reused by checkTransferServiceAvailable and
     * saveBalanceSetting, so queryBalanceService must run before those two.
     */
    protected ProgressDialog mProgressDialog;

    private PreferenceCategory mOtherCategory;

    private PreferenceCategory mPrefCardInfo;

    private CardAppPreference mCardAppPreference;

    private TypefaceValuePreference mCardIssuersPreference;

    private TypefaceValuePreference mBalanceTransCardPreference;

    private TypefaceValuePreference mAutoRechargePreference;

    private PreferenceCategory mInquiryCategory;

    private TypefaceValuePreference mValidationDataPreference;

    /**
     * Card read from the arguments; most preference setup and every query reads it.
     */
    private CardInfo mCardInfo;

    private ConfigInfo.CardAppInfo mCardAppInfo;

    /**
     * Snapshot of installed packages taken in checkCardAppInfo; isInstalledApp looks only at this
     * snapshot, so installs made later are not seen until it is taken again.
     */
    private List<PackageInfo> mPackageInfoList;

    private PackageManager mPackageManager;

    private PreferenceScreen mMoreSettingsScreen;

    // Low-balance threshold in cents
    private int mBalanceThreshold = 700;

    /**
     * Once set to true it stays true; the "other" category is removed only if neither transfer-out
     * support nor card app info set it.
     */
    private boolean isNeedDisplayOtherPreference;

    /**
     * Holds the deferred logo update; onDestroy clears its queue so that update cannot run after
     * the fragment is gone.
     */
    private Handler mHandler = new Handler();

    private TSMValuePreference mCopyCardNoPreference;

    private Preference mQucikCardPreference;

    private Preference mReturnCardPreference;

    /**
     * Result of the transfer-out availability check, passed to the host through FragmentListener.
     */
    private boolean mSupportTransferCard;

    private VersionControlInfo mVersionControlInfo;

    /**
     * Filled only by a successful deduct query; saveBalanceSetting does nothing while it is null.
     */
    private DeductInfo mDeductInfo;

    private Preference mSignedProtocolPreference;

    private ServiceModel mServiceModel;
    /**
     * Callback the host activity may implement; if it does, it is told whether transfer-out is
     * supported so it can show or hide its removal text.
     */
    public interface FragmentListener {
        void isShowRemovingTv(boolean isShowRemoving);
    }

    private FragmentListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the listener is captured first, parseArguments must set mCardInfo before
        // initPreference reads it, and the queries start last because their callbacks change the
        // preferences built there.
        super.onCreate(savedInstanceState);
        if (getActivity() instanceof FragmentListener) {
            mListener = (FragmentListener) getActivity();
        }
        parseArguments();
        initPreference();
        queryService();
        SensorsAnalyticManager.SensorsParamsBuilder builder = new SensorsAnalyticManager.SensorsParamsBuilder();
        // tsm_isRefund is "1" when there is no card or the card does not support return by phone,
        // and "0" otherwise.
        builder.put("tsm_cardType", mCardInfo == null ? "null" : mCardInfo.mCardType)
                .put("tsm_cardName", mCardInfo == null ? "null": mCardInfo.mCardName)
                .put("tsm_isRefund", mCardInfo == null || !mCardInfo.mSupportPhoneReturnCard ? "1" : "0")
                .put("tsm_screenName", "moreOperation");
        SensorsAnalyticManager.recordEvent("tsm_dalmeDorFragment", builder);
    }

    private void queryService() {
        // queryBalanceService creates mProgressDialog, so it must run before
        // checkTransferServiceAvailable, which shows that same dialog.
        queryProtocol();
        queryBalanceService();
        checkTransferServiceAvailable();

    }

    private void initPreference() {
        // The theme is set before the XML is inflated so the preferences are built with it.
        setThemeRes(R.style.Theme_Light_NoTitle);
        addPreferencesFromResource(R.xml.nextpay_trans_card_more_settings);
        mMoreSettingsScreen = (PreferenceScreen)findPreference(PREF_KEY_MORE_SETTINGS_PREFERENCE);
        mOtherCategory = (PreferenceCategory) findPreference(PREF_KEY_MORE_SETTINGS_OTHER_CATEGORY);
        mPrefCardInfo = (PreferenceCategory) findPreference(PREF_KEY_MORE_SETTINGS_CARD_INFO);
        mInquiryCategory = (PreferenceCategory) findPreference(PREF_KEY_MORE_SETTINGS_INQUIRY_CATEGORY);

        mCopyCardNoPreference = (TSMValuePreference) findPreference(PREF_KEY_COPY_CARD_NO);
        mCopyCardNoPreference.setTitle(mCardInfo.mCardName);
        mCopyCardNoPreference.setSummary(mCardInfo.mCardNo);
        mCopyCardNoPreference.setValue(getString(R.string.nextpay_more_settings_copy_no));
        // The copy action is enabled only when the card number is non-empty.
        mCopyCardNoPreference.setRightValueEnabled(!TextUtils.isEmpty(mCardInfo.mCardNo));
        mCopyCardNoPreference.setOnRightValueClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the card number as plain text with a null label, then shows a toast and
                // records a copyCardNo click.
                clipboardManager.setPrimaryClip(ClipData.newPlainText(null, mCardInfo.mCardNo));
                Toast.makeText(getContext(), R.string.nextpay_more_settings_copy_no_success, Toast.LENGTH_SHORT).show();

                SensorsAnalyticManager.SensorsParamsBuilder builder = new SensorsAnalyticManager.SensorsParamsBuilder();
                builder.put("tsm_clickId", "copyCardNo")
                        .put("tsm_cardName", mCardInfo == null ? "null" : mCardInfo.mCardName)
                        .put("tsm_screenName", "moreOperation");
                SensorsAnalyticManager.recordEvent("tsm_pageClick", builder);
            }
        });

        mQucikCardPreference = findPreference(PREF_KEY_SET_QUICK_CARD);
        mQucikCardPreference.setOnPreferenceClickListener(this);

        mValidationDataPreference = (TypefaceValuePreference) findPreference(PREF_KEY_VALIDATION_DATA);
        // Turns the card end date from yyyyMMdd into yyyy-MM-dd for display.
        mValidationDataPreference.setValue(StringUtils.formatDateFromString(mCardInfo.mEndDate, "yyyyMMdd",
                "yyyy-MM-dd"));
        mValidationDataPreference.setShowRightArrow(false);

        mCardIssuersPreference = (TypefaceValuePreference) findPreference(PREF_KEY_CARD_ISSUERS);
        mCardIssuersPreference.setShowRightArrow(false);
        // The issuer row is removed from the card info category when no issuer name is present.
        if (TextUtils.isEmpty(mCardInfo.mIssuerName)) {
            mPrefCardInfo.removePreference(mCardIssuersPreference);
        } else {
            mCardIssuersPreference.setValue(mCardInfo.mIssuerName);
        }

        mBalanceTransCardPreference = (TypefaceValuePreference) findPreference(PREF_KEY_SET_BALANCE_TIPS);
        mBalanceTransCardPreference.setShowRightArrow(true);
        mBalanceTransCardPreference.setOnPreferenceClickListener(this);

        mAutoRechargePreference = (TypefaceValuePreference) findPreference(PREF_KEY_SET_AUTO_RECHARGE);
        mAutoRechargePreference.setOnPreferenceClickListener(this);

        mSignedProtocolPreference = findPreference(PREF_KEY_SIGNED_PROTOCOL);
        mSignedProtocolPreference.setOnPreferenceClickListener(this);

        mReturnCardPreference = findPreference(PREF_KEY_SET_RETURN_CARD);
        mReturnCardPreference.setOnPreferenceClickListener(this);
        // The return-card row is kept when the card supports return by phone and is removed
        // otherwise.
        if (mCardInfo != null && !mCardInfo.mSupportPhoneReturnCard) {
            mInquiryCategory.removePreference(mReturnCardPreference);
        }
    }

    private void parseArguments() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            mCardInfo = arguments.getParcelable(EXTRA_CARD_INFO);
            mCardAppInfo = arguments.getParcelable("card_app_info");
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Each branch starts a screen and sets click_id; a key that matches no branch is still
        // recorded, with "unKnow".
        String key = preference.getKey();
        String click_id = "unKnow";
        if (TextUtils.equals(key, PREF_KEY_SET_BALANCE_TIPS)) {
            Intent intent = new Intent(getActivity(), BalanceTipActivity.class);
            startActivityForResult(intent, REQUEST_CODE_BALANCE_TIP);
            click_id = "settingLowBalance";
        } else if (TextUtils.equals(key, PREF_KEY_SET_AUTO_RECHARGE)) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), AutoRechargeSettingActivity.class);
            intent.putExtra(EXTRA_CARD_INFO, mCardInfo);
            // mDeductInfo may still be null if the deduct query has not yet succeeded.
            intent.putExtra(EXTRA_DEDUCT_INFO, mDeductInfo);
            startActivityForResult(intent, REQUEST_CODE_AUTO_RECHARGE);
            click_id = "autoRecharge";
        } else if (TextUtils.equals(key, PREF_KEY_SIGNED_PROTOCOL)) {
            String protocolUrl = getProtocolUrl();
            // Opens the protocol page in the hybrid web view, titled with the card name, or with
            // an empty title if there is no card.
            WebViewHelper.startNextPayHybrid(this,protocolUrl, mCardInfo == null ? "" : mCardInfo.mCardName);
            click_id = "queryProtocol";
        } else if (TextUtils.equals(key, PREF_KEY_SET_QUICK_CARD)) {
            Intent intent = new Intent(getActivity(), SwipingCardSettingsActivity.class);
            // Started without a result code, so returning from this screen triggers nothing here.
            intent.putExtra("extra_source_channel", "dalmedor");
            startActivity(intent);
            click_id = "setQuickCard";
        } else if (TextUtils.equals(key, PREF_KEY_SET_RETURN_CARD)) {
            Intent intent = new Intent(getActivity(), ReturnCardActivity.class);
            intent.putExtra(EXTRA_CARD_INFO, mCardInfo);
            startActivityForResult(intent, REQUEST_CODE_RETURN_CARD);
            click_id = "refund";
        }

        SensorsAnalyticManager.SensorsParamsBuilder builder = new SensorsAnalyticManager.SensorsParamsBuilder();
        builder.put("tsm_clickId", click_id)
                .put("tsm_cardName", mCardInfo == null ? "null" : mCardInfo.mCardName)
                .put("tsm_screenName", "moreOperation");
        SensorsAnalyticManager.recordEvent("tsm_pageClick", builder);
        // Returns true to mark every click as handled.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are acted on; canceled child screens leave the settings
        // unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_BALANCE_TIP:
                    // The returned balance is in whole units and defaults to 0 when the extra is
                    // absent; saveBalanceSetting scales it to cents.
                    saveBalanceSetting(data.getIntExtra("balance", 0));
                    break;
                case REQUEST_CODE_AUTO_RECHARGE:
                    // Queries the deduct service again so the auto-recharge row shows the state
                    // the child screen saved.
                    queryBalanceService();
                    break;
                case REQUEST_CODE_RETURN_CARD:
                case REQUEST_CODE_TRANSFER_OUT:
                    if (getActivity() != null) {
                        // After a card return or transfer-out the card is no longer here, so the
                        // host is finished with RESULT_OK instead of keeping this screen open.
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        UiUtils.dismissProgressDialog(mProgressDialog);
        // Removes the pending logo update.
        mHandler.removeCallbacksAndMessages(null);
        if (mServiceModel != null) {
            // The ServiceModel is released and set to null; checkTransferServiceAvailable would
            // create a new one if it ran again.
            mServiceModel.release();
            mServiceModel = null;
        }
        super.onDestroy();
    }

    /**
     * Starts the transfer-out flow; its RESULT_OK finishes the host activity through the
     * REQUEST_CODE_TRANSFER_OUT branch.
     */
    public void deleteCard() {
        Intent intent = new Intent(getContext(), TransferOutIntroActivity.class);
        intent.putExtra(EXTRA_CARD_INFO, mCardInfo);
        startActivityForResult(intent, REQUEST_CODE_TRANSFER_OUT);
    }

    private void queryBalanceService() {
        // Creates a new non-cancelable dialog on each call, replacing the one in mProgressDialog.
        mProgressDialog = new ProgressDialog(getActivity());
        UiUtils.showProgressDialog(getActivity(), mProgressDialog, R.string.loading);
        mProgressDialog.setCancelable(false);
        DeductModel.create(getActivity().getApplicationContext()).queryDeductServiceByAsync(mCardInfo, new MiTsmCallback() {

            @Override
            public void onSuccess(int code, Object... result) {
                // Skips all work if the fragment is no longer valid by the time the asynchronous
                // result arrives.
                if (!UiUtils.isFragmentValid(MoreSettingsPreferenceFragment.this)) {
                    return;
                }
                UiUtils.dismissProgressDialog(mProgressDialog);
                mDeductInfo = (DeductInfo) result[0];
                // If the balance data is invalid, the previous threshold is kept (700 at first).
                if (mDeductInfo.isBalanceValid()) {
                    mBalanceThreshold = mDeductInfo.getBalanceThreshold();
                }
                // The threshold is in cents and is shown divided by 100; for example 700 becomes
                // 7.0 in the balance-limit text.
                mBalanceTransCardPreference.setValue(getString(R.string.nextpay_more_settings_balance_limit, 1f * mBalanceThreshold / 100));

                if (mDeductInfo.isServiceAvailable()) {
                    mAutoRechargePreference.setShowRightArrow(true);
                    // When auto-recharge is open the row shows the bank short name and card tail
                    // number; otherwise it shows the tips text.
                    mAutoRechargePreference.setValue(mDeductInfo.isAutoRechargeServiceOpen() ? getString(R.string.auto_recharge_bank, mDeductInfo.getBankShortName(), mDeductInfo.getCardTailNum()) :
                            getString(R.string.nextpay_more_settings_auto_recharge_tips));
                } else {
                    // When the service is unavailable, or the query fails, the auto-recharge row
                    // is removed rather than shown disabled.
                    mInquiryCategory.removePreference(mAutoRechargePreference);
                }
            }

            @Override
            public void onFail(int code, String msg, Object... result) {
                if (!UiUtils.isFragmentValid(MoreSettingsPreferenceFragment.this)) {
                    return;
                }
                UiUtils.dismissProgressDialog(mProgressDialog);
                mInquiryCategory.removePreference(mAutoRechargePreference);
            }
        });
    }

    private void saveBalanceSetting(final int balance) {
        // mDeductInfo is set only by a successful deduct query, which also created
        // mProgressDialog, so this guard also means the dialog exists.
        if (mDeductInfo == null) {
            return;
        }

        UiUtils.showProgressDialog(getActivity(), mProgressDialog, R.string.loading);
        mProgressDialog.setCancelable(false);
        // Sends the threshold in cents (balance 10 becomes 1000) and passes the current fee id and
        // auto-recharge flag unchanged.
        SaveDeductRequest request = new SaveDeductRequest(mCardInfo, balance * 100, mDeductInfo.getFeeId(),
                mDeductInfo.isAutoRechargeValid(), new ResponseListener<CommonResponseInfo>() {

            @Override
            public void onSuccess(CommonResponseInfo result) {
                if (!UiUtils.isFragmentValid(MoreSettingsPreferenceFragment.this)) {
                    return;
                }
                UiUtils.dismissProgressDialog(mProgressDialog);
                // The local copy is updated only after the server accepts the value; the row shows
                // the whole-unit amount, so 10 is shown as 10.0, the same as 1000 cents divided by
                // 100.
                mDeductInfo.setBalanceThreshold(balance * 100);
                mBalanceTransCardPreference.setValue(
                        getString(R.string.nextpay_more_settings_balance_limit, 1f * balance / 1));
            }

            @Override
            public void onFailed(int errCode, String errMsg, CommonResponseInfo result) {
                if (!UiUtils.isFragmentValid(MoreSettingsPreferenceFragment.this)) {
                    return;
                }
                // On failure the server message is shown as a toast and the threshold is left
                // unchanged.
                UiUtils.showToast( getActivity(), errMsg);
                UiUtils.dismissProgressDialog(mProgressDialog);
            }

        });
        HttpClient.getInstance(getActivity().getApplicationContext()).enqueue(request);
    }

    private void checkTransferServiceAvailable() {
        // The ServiceModel is created lazily and released in onDestroy.
        if (mServiceModel == null) {
            mServiceModel = ServiceModel.create(getContext());
        }
        UiUtils.showProgressDialog(getActivity(), mProgressDialog, R.string.loading);
        mServiceModel.checkServiceAvailable(new ServiceAvailableInfo(mCardInfo,
                ServiceAvailableInfo.ActionType.TRANSFER_OUT), new ResponseListener<CommonResponseInfo>() {
            @Override
            public void onSuccess(final CommonResponseInfo commonResponseInfo) {
                LogUtils.d(TAG + " checkTransferServiceAvailable onSuccess called! commonResponseInfo:" + commonResponseInfo.toString());
                // Transfer-out counts as supported only when the response reports success; a
                // failed request sets it to false. Both paths then rebuild the "other" category.
                mSupportTransferCard = commonResponseInfo.isSuccess();
                updateOtherPreference();
                UiUtils.dismissProgressDialog(mProgressDialog);
            }

            @Override
            public void onFailed(int errCode,String errMsg,CommonResponseInfo commonResponseInfo) {
                LogUtils.e(TAG + " checkTransferServiceAvailable onFail called! errCode:" + errCode + ", errorMsg:" + errMsg);
                mSupportTransferCard = false;
                updateOtherPreference();
                UiUtils.dismissProgressDialog(mProgressDialog);
            }
        });
    }

    /**
     * Must run after mSupportTransferCard is set; checkCardAppInfo may also set the display flag,
     * so the category is removed only after both checks.
     */
    private void updateOtherPreference(){
        mListener.isShowRemovingTv(mSupportTransferCard);
        if (mSupportTransferCard) {
            isNeedDisplayOtherPreference = true;
        }
        checkCardAppInfo();

        if (!isNeedDisplayOtherPreference) {
            mMoreSettingsScreen.removePreference(mOtherCategory);
        }
    }

    private void checkCardAppInfo(){
        if (!UiUtils.isFragmentValid(this)) {
            return;
        }
        // Takes the installed package snapshot that isInstalledApp and launchOrInstallApp use
        // later.
        mPackageManager = getActivity().getPackageManager();
        mPackageInfoList = mPackageManager.getInstalledPackages(0);
        mCardAppPreference = (CardAppPreference) findPreference(PREF_KEY_SET_BUS_APP);
        if (mCardAppInfo != null) {
            mCardAppPreference.setTitle(mCardAppInfo.mCardAppTitle);
            mCardAppPreference.setSummary(mCardAppInfo.mCardAppSubTitle);
            // mFooterLink is used as a package name; the right button state shows whether that
            // package is installed.
            mCardAppPreference.setRightBtnStatus(isInstalledApp(mCardAppInfo.mFooterLink));
            mCardAppPreference.setOnRightBtnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(mCardAppInfo.mFooterLink)) {
                        // Opens the app if it is installed, otherwise sends the user to the app
                        // store page for that package.
                        launchOrInstallApp(mCardAppInfo.mFooterLink);
                        AnalyticManager.getInstance().recordEvent("transit", "card_detail_footer_link");
                    }
                }
            });

            // The logo is set through the handler queue rather than right away; the card's own
            // logo URL is used when the app info has no logo URL.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCardAppPreference.setLogo(mCardAppInfo.mCardAppLogoUrl == null ? mCardInfo.mCardUIInfo.mCardLogoUrl :
                            mCardAppInfo.mCardAppLogoUrl);
                }
            });
            isNeedDisplayOtherPreference = true;
        } else {
            // With no card app info, only the app row is removed; the category itself depends on
            // the display flag.
            mOtherCategory.removePreference(mCardAppPreference);
        }
    }

    private void launchOrInstallApp(String packageName) {
        if (!UiUtils.isFragmentValid(this)) {
            return;
        }
        if (isInstalledApp(packageName)) {
            // Both the package list and the package manager were set by checkCardAppInfo, which
            // ran before this button existed.
            startActivity(mPackageManager.getLaunchIntentForPackage(packageName));
        } else {
            UiUtils.startXiaomiMarket(getActivity(), packageName);
        }
    }

    /**
     * Matches package names case-insensitively against the snapshot; returns false when no
     * snapshot has been taken.
     */
    private boolean isInstalledApp(String packageName) {
        if (mPackageInfoList == null) {
            return false;
        }

        for (PackageInfo packageInfo : mPackageInfoList) {
            if (packageInfo.packageName.equalsIgnoreCase(packageName)) {
                return true;
            }
        }
        return false;
    }

    private void queryProtocol() {
        // Asynchronous query of version control for the card's ISSUE operation; the result arrives
        // in mActionCallBackListener.
        CardUpdateManager.getInstance().queryVersionControl(getContext(), mCardInfo.mCardType, CardOperation.ISSUE, mActionCallBackListener);
    }

    private String getProtocolUrl() {
        // The server content is used only when it starts with "http" (which also covers https);
        // otherwise a fixed address is built from the lowercased card type, for example a type
        // "ABC" gives a page ending in protocols_abc.htm.
        if (mVersionControlInfo != null && !TextUtils.isEmpty(mVersionControlInfo.mContent) && mVersionControlInfo.mContent.startsWith("http")) {
            return mVersionControlInfo.mContent;
        }
        return "https://cdn.tsm.example/pay/app/protocols_" + mCardInfo.mCardType.toLowerCase() + ".htm";
    }


    /**
     * Field initializer, so the callback exists before onCreate calls queryProtocol.
     */
    private CardUpdateManager.VersionControlCallback mActionCallBackListener = new CardUpdateManager.VersionControlCallback() {
        @Override
        public void onSuccess(VersionControlInfo info) {
            LogUtils.d("queryAllServiceProtocol onSuccess");
            if (!UiUtils.isFragmentValid(MoreSettingsPreferenceFragment.this)) {
                return;
            }
            // A null result, or no card, leaves mVersionControlInfo unset, so getProtocolUrl falls
            // back to the built address.
            if (info == null || mCardInfo == null) {
                return;
            }
            mVersionControlInfo = info;
        }

        @Override
        public void onFailure(Integer errCode) {
            LogUtils.d("queryAllServiceProtocol onFailure, errorCode:" + errCode);
            if (!UiUtils.isFragmentValid(MoreSettingsPreferenceFragment.this) || mSignedProtocolPreference == null) {
                return;
            }
            // When the protocol query fails, the signed-protocol row is removed rather than left
            // pointing at a page that may not exist.
            mInquiryCategory.removePreference(mSignedProtocolPreference);
        }
    };

}
