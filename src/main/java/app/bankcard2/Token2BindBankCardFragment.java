/*
 * Runs the add-bank-card screen. The card number comes from typing, an NFC tag, the launch
 * arguments or a camera result, and the bind button asks the presenter for an authorization status
 * whose guide type leads to a bank web page, a real-name check or card verification. Most
 * presenter callbacks are posted onto mHandler, where they update the shared mCardInfo,
 * cardNumSource and applyTokenCollection. Token-v2 cards apply for a token, open the pay page and
 * enroll only once both that page and the bind report success, which two atomic flags track; other
 * cards open the bind page. A privacy agreement dialog and a recommended-bank list complete the
 * screen.
 */
package app.bankcard2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import tracking.AnalyticsTracker;
import tracking.OneTrackHelper;
import tracking.TrackingDispatcher;

import com.miui.tsmclient.R;
import com.miui.tsmclient.entity.ApplyTokenCollection;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.BankCardInputItemInfo;
import com.miui.tsmclient.entity.BankInfo;
import com.miui.dalmedor.entity.BindBankCardToken2;
import com.miui.dalmedor.entity.CardInfoFactory;
import com.miui.dalmedor.entity.ErrorInfo;
import com.miui.dalmedor.entity.QrBankCardInfo;
import com.miui.dalmedor.entity.VersionControlInfo;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.tsmclient.presenter.BindBankCardView2;
import com.miui.tsmclient.presenter.Token2BindBankCardPresenter;
import com.miui.tsmclient.seitsm.TsmRpcModels.CardNumSource;
import com.miui.dalmedor.ui.BankCardListAdapter;
import com.miui.dalmedor.ui.bankcard.BindBankCardActivity;
import com.miui.dalmedor.ui.bankcard.Token2OneClickCardBindingActivity;
import com.miui.dalmedor.ui.bankcard.Token2SelectBankCardTypeActivity;
import com.miui.dalmedor.ui.widget.AgreementDialog;
import com.miui.dalmedor.ui.widget.AlertDialogFragment;
import com.miui.dalmedor.ui.widget.BindBankCardInputItemView;
import com.miui.dalmedor.ui.widget.DebouncedClickListener;
import com.miui.dalmedor.ui.widget.SafeKeyboardHelper;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.tsmclient.util.AppUtils;
import com.miui.tsmclient.util.EnvironmentConfig;
import com.miui.dalmedor.util.BalanceFormatter;
import com.miui.tsmclient.util.CardFlowUtil;
import com.miui.dalmedor.util.CardResultParser;
import com.miui.dalmedor.util.CardUpdateManager;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NetworkUtils;
import com.miui.dalmedor.util.NextPayNavigator;
import com.miui.dalmedor.util.ViewUtils;
import com.miui.dalmedor.viewmodel.VersionControlViewModel;
import com.dalmedor.smartcard.handler.BankCardHandler;
import com.dalmedor.smartcard.handler.TagReader;

import card.api.CardOperation;
import mvp.BasePresenter;
import decoration.DividerDecoration;
import tsm.request.BankAuthorizationStatusRequest.BankAuthorizationStatusResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import miuix.appcompat.app.ActionBar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the presenter's view interface. Nearly every callback posts its handling to mHandler.
 * onBasicFunctionChecked shows its alert directly, and onCardListEmpty requests the token directly
 * on the thread that called it when realNameFlag is set.
 */
public class Token2BindBankCardFragment extends BaseBankCardFragment<BankCardInfo> implements BindBankCardView2 {

    /**
     * Created lazily by createPresenter and reused on later calls. The rest of the class calls it
     * without a null check.
     */
    private Token2BindBankCardPresenter presenter;
    /**
     * Model behind the card-number input. On bind, its unformatted content becomes
     * mCardInfo.mBankCardPan, and onResume shows the OCR icon only while its content is empty.
     */
    private BankCardInputItemInfo cardNumInfo;
    private BindBankCardInputItemView inputItemView;
    /**
     * Taken from the launch token in readArguments. While it stays empty, onResume on an NFC
     * device asks the presenter for the list again.
     */
    private List<BankInfo> recommendedBankList;
    private RecyclerView recyclerView;
    private TextView descTextView;
    private Button bindButton;
    private BankCardListAdapter bankCardListAdapter;
    /**
     * Latest token stored by handleTokenApplied. enrollCard and startVerification read its
     * encrypted data and use an empty string while it is null.
     */
    private ApplyTokenCollection applyTokenCollection;
    private View moreBankLayout;
    /**
     * The agreement dialog enables its confirm button only when opened from
     * onVersionControlChanged with a non-null value, and that value is what onConfirmProtocol
     * reads.
     */
    private VersionControlInfo versionControlInfo;
    private AlertDialogFragment bindExplainDialog;
    /**
     * Set from the arguments or by showBindToken. The tag layout's click handler and
     * onBankItemClick read it for the explanation text and the protocol switch.
     */
    private BindBankCardToken2 bindBankCardToken;
    private TagReader tagReader;
    /**
     * Records how the current number was entered. It is MANUAL by default, NFC after a tag read or
     * a number passed in the arguments, and CAMERA after an OCR result. Typing afterwards does not
     * change it. It travels with the token, enroll, SMS and bind-page requests and is tracked on
     * bind.
     */
    private CardNumSource cardNumSource = CardNumSource.MANUAL;
    private AlertDialogFragment errorDialog;
    private VersionControlViewModel issueCardViewModel;
    /**
     * Handshake between the pay-page result for request code 12 and the presenter's
     * onBindSucceeded. upPayReturned is set when the callback URL parses as success, and
     * tokenReady is set when onBindSucceeded arrives. Whichever side sets its flag second calls
     * enrollCard, so enrollment waits for both. handleQueryResult clears both flags before each
     * new token request.
     */
    private AtomicBoolean upPayReturned = new AtomicBoolean(false);
    /**
     * handleEnrollFailure also sets this flag. If the pay page has not returned yet, its later
     * success still calls enrollCard; if it already returned, the failure toast is shown instead.
     */
    private AtomicBoolean tokenReady = new AtomicBoolean(false);
    private ImageView ocrIcon;
    /**
     * Stored by the authorization callback. A later query result with guide type 2 and a
     * successful request-17 result reuse it for startRealNameCheck.
     */
    private String realNameUserId;
    /**
     * True only when startRealNameCheck was called for an enhance token. In that case
     * onCardListEmpty requests the token again instead of re-running card verification.
     */
    private boolean realNameFlag;

    /**
     * Builds the dialog only on the first call, so the message passed then stays for every later
     * call. The isAdded check keeps a visible dialog from being shown a second time.
     */
    private void showBindExplainDialog(String explainInfo) {
        if (bindExplainDialog == null) {
            bindExplainDialog = new AlertDialogFragment.Builder(1)
                    .setTitle(getString(R.string.token2_bind_bank_card_activity_explain))
                    .setMessage(explainInfo)
                    .build();
            bindExplainDialog.setPositiveButtonText(getString(R.string.confirm), null);
        }
        if (!bindExplainDialog.isAdded()) {
            bindExplainDialog.show(getFragmentManager(), "miuix");
        }
    }

    /**
     * An OK result for request 14 closes this activity with the same result. Any other result
     * reloads the recommended-bank list.
     */
    private void startOneClickBinding() {
        Intent intent = new Intent(mAppContext, Token2OneClickCardBindingActivity.class);
        startActivityForResult(intent, 14);
    }

    /**
     * Shows a non-cancelable progress dialog first. queryPan is sent only when both the
     * presenter's basic-function check and the connection check pass; its bundle flags token-v2
     * support.
     */
    private void verifyBankCard() {
        showMessageDialog(getString(R.string.verifying_bank_card_trans_element));
        setProgressCancelable(false);
        if (presenter.checkBasicFunction() && checkUnionPayConnected()) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("isSupportToken2", true);
            presenter.queryPan(bundle);
        }
    }

    /**
     * Returns early if the fragment has no activity, and shows a generic error toast for an empty
     * user id. The flag is recorded before the presenter starts the flow, so onCardListEmpty can
     * tell an enhance-token check (true, from handleTokenApplied) from a guide-type check (false).
     */
    private void startRealNameCheck(boolean isForEnhance, String userId) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (TextUtils.isEmpty(userId)) {
            ViewUtils.showToast(mAppContext, getString(R.string.error_common));
            return;
        }
        realNameFlag = isForEnhance;
        presenter.startRealName(activity, userId);
    }

    /**
     * Sets the title and subtitle, then adds a help icon as the action bar's end view.
     */
    private void initActionBar() {
        ActionBar actionBar = mActivity.getAppCompatActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.add_bankcard);
            actionBar.setSubtitle(R.string.bank_card_bind_tips_content);

            ImageView remindIcon = new ImageView(mAppContext);
            remindIcon.setContentDescription(getString(R.string.bank_card_webView_support_list));
            remindIcon.setImageResource(R.drawable.action_bar_reminder);
            // Opens the supported-issuer web page, using the staging address in preview mode, with
            // the protocol hidden and the default title locked. It then tracks a help click on
            // this screen.
            remindIcon.setOnClickListener(new DebouncedClickListener() {
                @Override
                protected void onSafeClick(View v) {
                    Bundle extras = new Bundle();
                    extras.putBoolean("show_protocol", false);
                    extras.putBoolean("lock_default_title", true);
                    NextPayNavigator.startWebView(
                            Token2BindBankCardFragment.this,
                            AppEnvironment.isPreviewMode() ? "https://staging.sf.pay.example/issuers/supportedlist" : "https://sf.pay.example/issuers/supportedlist",
                            getString(R.string.bank_card_webView_support_list),
                            0,
                            extras);
                    OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
                    eventParams
                            .putParam("tsm_clickId", "help")
                            .putParam("tsm_screenName", "mipayAddList");
                    OneTrackHelper.track("tsm_pageClick", eventParams);
                }
            });

            actionBar.setEndView(remindIcon);
        }
    }

    private CardUpdateManager.VersionControlCallback versionControlCallback = new CardUpdateManager.VersionControlCallback() {
        @Override
        public void onVersionControl(VersionControlInfo versionControlInfo) {
            onVersionControlChanged(versionControlInfo);
        }

        @Override
        public void onResultCode(Integer code) {
            onPrivacyQueryFailed(code);
        }
    };

    /**
     * Receives NFC read results from tagReader. A null bundle shows the unknown-read warning.
     */
    private TagReader.SmartCardReaderListener readerListener = new TagReader.SmartCardReaderListener() {
        @Override
        public void onStartHandleTag() {
        }

        @Override
        public void onCompleteHandle(Bundle resultBundle) {
            if (resultBundle == null) {
                ViewUtils.showToast(getActivity(), Token2BindBankCardFragment.this.getString(R.string.nfc_read_card_warning_toast_unknown));
                return;
            }
            // A success whose account number is empty or contains non-digits does not return here.
            // It falls through to the error-code handling below.
            if (resultBundle.getBoolean("success")) {
                String accountNum = resultBundle.getString("account_num");
                if (!TextUtils.isEmpty(accountNum) && TextUtils.isDigitsOnly(accountNum)) {
                    // Filling the input fires the text listener, so the bind button is enabled
                    // once the number has more than 11 digits. The source becomes NFC, which is
                    // tracked as capture method 2.
                    inputItemView.setContent(accountNum);
                    Token2BindBankCardFragment.this.cardNumSource = CardNumSource.NFC;
                    Map<String, String> trackParams = new HashMap<>();
                    trackParams.put("capture_method", Integer.toString(2));
                    AnalyticsTracker.getInstance().trackEvent(
                            "bank",
                            "input_bank_card_num",
                            trackParams
                    );
                    return;
                }
            }
            // getInt returns 0 when the bundle has no error key, so such results show no toast.
            // Codes 1 and 2 each get their own toast, and any other code is silent.
            int error = resultBundle.getInt("error");
            switch (error) {
                case 1:
                    ViewUtils.showToastFromResource(mAppContext, R.string.nfc_read_card_warning_toast_move);
                    break;
                case 2:
                    ViewUtils.showToastFromResource(mAppContext, R.string.bank_card_not_supported);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Configures the input as a card-number field with its error tip. It attaches a camera icon
     * that starts out GONE, and onResume later decides whether to show it.
     */
    private void initInputItem() {
        cardNumInfo = new BankCardInputItemInfo();
        cardNumInfo.setType(BankCardInputItemInfo.ItemType.CARD_NUM);
        cardNumInfo.setErrorTip(getString(R.string.bank_card_input_error_num));
        List<View> opView = new ArrayList<>();
        ocrIcon = new ImageView(mAppContext);
        ocrIcon.setContentDescription(getString(R.string.ocr_icon_desc));
        ocrIcon.setImageResource(R.drawable.icon_camera_vector);
        ocrIcon.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void onSafeClick(View v) {
                // The view intent is restricted to a single package, so the OCR screen opens only
                // in that app. Its answer comes back as request code 11 in handleActivityResult,
                // and the click is tracked as OCR.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setPackage("com.mipay.wallet");
                Uri.Builder builder = new Uri.Builder();
                builder.scheme("https").authority("app.wallet.example")
                        .appendQueryParameter("id", "mipay.ocr");
                intent.setData(builder.build());
                startActivityForResult(intent, 11);
                OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
                eventParams.putParam("tsm_clickId", "OCR")
                        .putParam("tsm_screenName", "mipayAddList");
                OneTrackHelper.track("tsm_pageClick", eventParams);
            }
        });
        opView.add(ocrIcon);
        ocrIcon.setVisibility(View.GONE);

        inputItemView.bindItemInfo(cardNumInfo);
        inputItemView.setOperationViews(opView);
    }

    /**
     * Sends mCardInfo with the token's encrypted data, or an empty string when no token is held,
     * plus the current number source. It is called by whichever of the request-12 success and
     * onBindSucceeded completes the handshake.
     */
    private void enrollCard(ApplyTokenCollection tokenCollection) {
        String encryptedData = tokenCollection == null ? "" : tokenCollection.getEncryptedData();
        presenter.enrollUPBankCard(mCardInfo, encryptedData, cardNumSource);
    }

    /**
     * Registers a bank-card handler and readerListener. onResume starts polling, onPause stops it
     * and onDestroy shuts the reader down, so this must run in onPostCreate before any of those.
     */
    private void initTagReader() {
        tagReader = new TagReader(getActivity());
        tagReader.addSmartCardHandler(new BankCardHandler());
        tagReader.setListener(readerListener);
    }

    /**
     * Shows the error agreement dialog only when no privacy version was ever confirmed on this
     * device, which the stored id of 0 indicates. Its confirm button is disabled, so the user can
     * only reject, which closes the activity. If a version was confirmed earlier, the failure is
     * only logged.
     */
    private void onPrivacyQueryFailed(Integer code) {
        Logger.logError("query privacy protocol fail.");
        if (CardUpdateManager.getConfirmedVersionId(mAppContext, "BANKCARD") == 0L) {
            // privacy version control has not been locally saved, show error info
            showAgreementDialog(mAppContext.getResources().getString(R.string.user_instructions_privacy_error), false);
        }
    }

    /**
     * A null result finishes the activity. A result that still needs confirmation opens the
     * agreement dialog with its rich text and the confirm button enabled.
     */
    private void onVersionControlChanged(VersionControlInfo info) {
        versionControlInfo = info;
        if (versionControlInfo == null) {
            finishActivity();
            return;
        }

        if (versionControlInfo.mNeedConfirm) {
            // board has not been confirm/reject, show dialog
            showAgreementDialog(versionControlInfo.mRichText, true);
        }
    }

    /**
     * Code 0 splits on token support. A card without token v2 hides the progress and opens the
     * bind page. A token-v2 card requests a token and leaves the progress visible. Code -1 shows a
     * generic error, and any other code shows the message mapped from its code.
     */
    private void handleBindResult(ServiceResult result) {
        switch (result.code) {
            case 0:
                if (!mCardInfo.isSupportedTokenV2()) {
                    postHideProgress();
                    // On success, data[0] must be a Bundle. Real name and ID number are forwarded
                    // only when both are non-empty, so a single value is dropped.
                    Bundle bundle = (Bundle) result.data[0];

                    String realName = bundle.getString("realname");
                    String idCardNo = bundle.getString("id_card_no");

                    Bundle extra = null;
                    if (!TextUtils.isEmpty(realName) && !TextUtils.isEmpty(idCardNo)) {
                        extra = new Bundle();
                        extra.putString("identity_id_card_name", realName);
                        extra.putString("identity_id_card_num", idCardNo);
                    }

                    openBindBankCardPage(extra);
                } else {
                    presenter.queryApplyToken(mCardInfo, cardNumSource);
                }
                break;
            case -1:
                postHideProgress();
                ViewUtils.showToast(mAppContext, getString(R.string.error_common));
                break;
            default:
                postHideProgress();
                ViewUtils.showToast(mAppContext, ErrorMessages.getErrorMessage(mAppContext, result.code, result.message));
                break;
        }
    }

    /**
     * onCardInfoLoaded routes every result here, so every code is shown as an error message.
     */
    private void showServiceError(ServiceResult result) {
        postHideProgress();
        ViewUtils.showToast(mAppContext, ErrorMessages.getErrorMessage(mAppContext, result.code, result.message));
    }

    /**
     * Hides the progress and calls the intro step with false before showing the mapped error
     * message.
     */
    private void handleQueryFailure(int code, String message) {
        postHideProgress();
        CardFlowUtil.openBindBankCardIntro(mActivity, false);
        ViewUtils.showToast(mAppContext, ErrorMessages.getErrorMessage(mAppContext, code, message));
    }

    /**
     * A card that needs OTP goes to SMS verification. Otherwise, NFC devices open the intro with
     * true and ask the presenter to pull personal data, while other devices go to the finished
     * page and close with RESULT_OK. A null bankInfo skips the OTP branch.
     */
    private void handleBankCardSet(BankCardInfo bankInfo) {
        postHideProgress();
        if (bankInfo != null && bankInfo.isNeedOtp()) {
            startVerification(bankInfo);
        } else if (EnvironmentConfig.isSupportNfc()) {
            CardFlowUtil.openBindBankCardIntro(mActivity, true);
            presenter.pullPersonData(mCardInfo, new Bundle());
        } else {
            CardFlowUtil.startBindFinishedPage(mActivity, mCardInfo);
            mActivity.setResult(Activity.RESULT_OK);
            mActivity.finish();
        }
    }

    /**
     * Marks the token side done. The error is shown only if the pay page already returned;
     * otherwise a later pay-page success still calls enrollCard.
     */
    private void handleEnrollFailure(int code, String message) {
        tokenReady.set(true);
        if (upPayReturned.get()) {
            postHideProgress();
            ViewUtils.showToast(mAppContext, ErrorMessages.getErrorMessage(mAppContext, code, message));
        }
    }

    private void handleBindFailure(int code, String message) {
        CardFlowUtil.openBindBankCardIntro(mActivity, false);
        ViewUtils.showToast(mAppContext, ErrorMessages.getErrorMessage(mAppContext, code, message));
    }

    /**
     * Runs when onBindStarted arrives. It shows the finished page and closes the activity with
     * RESULT_OK, ending this flow.
     */
    private void finishWithResult() {
        CardFlowUtil.openBindBankCardIntro(mActivity, false);
        CardFlowUtil.startBindFinishedPage(mActivity, mCardInfo);
        mActivity.setResult(Activity.RESULT_OK);
        mActivity.finish();
    }

    private void showErrorToast(int code, String message) {
        ViewUtils.showToast(mAppContext, ErrorMessages.getErrorMessage(mAppContext, code, message));
    }

    /**
     * Does nothing once the fragment is inactive. Otherwise it stores the returned dialog in
     * errorDialog so the next call can reuse it and onDestroyView can dismiss it, and it passes a
     * toast of the mapped message as the alternative action.
     */
    private void handleErrorInfo(ErrorInfo errorInfo, int code, String message) {
        if (!isFragmentActive()) {
            return;
        }
        postHideProgress();
        errorDialog = ViewUtils.showErrorTips(this, "", errorInfo, errorDialog, new ExpiryUrlOpener(), () -> showErrorToast(code, message));
    }

    /**
     * Keeps the token for enrollCard and startVerification. An enhance token first starts a
     * real-name check with the token's user id; because realNameFlag is then true, onCardListEmpty
     * requests the token again. Other tokens open the pay page with request code 12.
     */
    private void handleTokenApplied(ApplyTokenCollection tokenCollection) {
        postHideProgress();
        applyTokenCollection = tokenCollection;
        if (applyTokenCollection.isEnhance() ) {
            startRealNameCheck(true, tokenCollection.getUserId());
        } else {
            CardFlowUtil.startUpPayPage(this, mCardInfo, applyTokenCollection, 12);
        }
    }

    /**
     * Stores the token even when its recommended list is empty, so the protocol switch and
     * explanation read the newest token. In that case the description and list keep their earlier
     * content.
     */
    private void showBindToken(BindBankCardToken2 tokenV2) {
        bindBankCardToken = tokenV2;
        List<BankInfo> bankInfoList = tokenV2.getRecommendedBankCardList();
        if (CollectionUtils.isListEmpty(bankInfoList)) {
            return;
        }
        descTextView.setText(getString(R.string.free_bind_bank_card_text_desc, tokenV2.getFreeBankCardTotal()));
        bankCardListAdapter.setBankCards(bankInfoList);
    }

    private void showErrorResult(ServiceResult result) {
        ViewUtils.showToast(mAppContext, ErrorMessages.getErrorMessage(mAppContext, result.code, result.message));
    }

    /**
     * Ignored once the fragment is inactive. On code 0, mCardInfo is replaced by the returned
     * card. Errors other than -1 must carry an ErrorInfo in data[1].
     */
    private void handleQueryResult(ServiceResult result) {
        if (!isFragmentActive()) {
            return;
        }
        switch (result.code) {
            case 0:
                final BankCardInfo bankCardInfo = (BankCardInfo) result.data[0];
                mCardInfo = bankCardInfo;
                // Both handshake flags are cleared before the token request so that a previous
                // attempt's state cannot trigger enrollCard early. The progress stays visible
                // while the pay applet is prepared.
                if (bankCardInfo.isSupportedTokenV2()) {
                    upPayReturned.set(false);
                    tokenReady.set(false);
                    preparePayApplet();
                    presenter.queryApplyToken(mCardInfo, cardNumSource);
                    break;
                }
                postHideProgress();
                int guideType = mCardInfo.getGuideType();
                // Guide type 1 opens the bank web page (request 17), and 2 starts a real-name
                // check with the stored user id. Any other type opens the bind page on NFC devices
                // and asks the presenter for a real-name identity check elsewhere.
                switch (guideType) {
                    case 1:
                        openBankWebPage();
                        break;
                    case 2:
                        startRealNameCheck(false, realNameUserId);
                        break;
                    default:
                        if (EnvironmentConfig.isSupportNfc()) {
                            openBindBankCardPage(null);
                        } else {
                            presenter.checkRealNameIdentity();
                        }
                        break;
                }
                break;
            case -1:
                postHideProgress();
                ViewUtils.showToast(mAppContext, getString(R.string.error_common));
                break;
            default:
                postHideProgress();
                errorDialog = ViewUtils.showErrorTips(this, "", (ErrorInfo) result.data[1], errorDialog, new ExpiryUrlOpener(), ()->showErrorResult(result));
                break;
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.token2_bind_bank_card_fragment, container, false);
    }

    /**
     * Returns the same instance on repeated calls, so the field and the base class share one
     * presenter.
     */
    @Override
    protected BasePresenter createPresenter() {
        if (presenter == null) {
            presenter = new Token2BindBankCardPresenter();
        }
        return presenter;
    }

    private void dismissLoading() {
        postHideProgress();
    }

    /**
     * The posted handling runs on mHandler's thread, the same thread as the other posted callbacks
     * and the activity-result handling.
     */
    @Override
    public void onTokenApplied(ApplyTokenCollection tokenCollection) {
        mHandler.post(() -> handleTokenApplied(tokenCollection));
    }

    /**
     * Every result passed to this callback is treated as an error, whatever its code.
     */
    @Override
    public void onCardInfoLoaded(ServiceResult result) {
        mHandler.post(() -> showServiceError(result));
    }

    /**
     * The cardNoTrue click is tracked immediately for every result, failures included, before the
     * posted handling runs.
     */
    @Override
    public void onQueryResult(ServiceResult result) {
        mHandler.post(() -> handleQueryResult(result));
        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
        eventParams.putParam("tsm_clickId", "cardNoTrue")
                .putParam("tsm_screenName", "mipayAddList");
        OneTrackHelper.track("tsm_pageClick", eventParams);
    }

    @Override
    public void onErrorInfo(int code, String message, ErrorInfo errorInfo) {
        mHandler.post(() -> handleErrorInfo(errorInfo, code, message));
    }

    @Override
    public void onBankCardSet(BankCardInfo bankInfo) {
        mHandler.post(() -> handleBankCardSet(bankInfo));
    }

    @Override
    public void onBindTokenReceived(BindBankCardToken2 tokenV2) {
        mHandler.post(() -> showBindToken(tokenV2));
    }

    /**
     * Only hides the progress. No message is shown, and the handshake flags are left unchanged.
     */
    @Override
    public void onTokenFailed(int code, String message) {
        mHandler.post(() -> dismissLoading());
    }

    @Override
    public void onBindResult(ServiceResult result) {
        mHandler.post(() -> handleBindResult(result));
    }

    /**
     * Initializes the addon that onDestroyView releases, passes mCardInfo to the presenter and
     * looks up the views.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        presenter.initUpTsmAddon();
        presenter.setCardInfo(mCardInfo);
        recyclerView = view.findViewById(R.id.free_bind_bank_card_rv);
        bindButton = view.findViewById(R.id.check_card_number_bind_card_btn);
        descTextView = view.findViewById(R.id.bind_bank_card_text_desc);
        inputItemView = view.findViewById(R.id.bank_card_item);
        inputItemView.setInputViewOnTextChangeListener((view1, editText, text) ->
                onInputTextChanged(view1, editText, text));
        bindButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void onSafeClick(View v) {
                // validateInput gates the whole flow. The number is stored without formatting, and
                // the authorization status then decides the next step. Tracking records the name
                // of the current source.
                if (inputItemView.validateInput()) {
                    SafeKeyboardHelper.hideKeyboard(v);
                    mCardInfo.mBankCardPan = cardNumInfo.getClearFormatContent();
                    queryAuthorizationStatus();
                    OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
                    eventParams.putParam("tsm_clickId", "verifyCardNo")
                            .putParam("tsm_inputType", cardNumSource.name())
                            .putParam("tsm_screenName", "mipayAddList");
                    OneTrackHelper.track("tsm_pageClick", eventParams);
                }
            }
        });
        moreBankLayout = view.findViewById(R.id.check_more_bank_layout);
        moreBankLayout.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void onSafeClick(View v) {
                OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
                eventParams.putParam("tsm_clickId", "moreBank")
                        .putParam("tsm_screenName", "mipayAddList");
                OneTrackHelper.track("tsm_pageClick", eventParams);
                startOneClickBinding();
            }
        });

        // initInputItem runs before readArguments so that the input already has its item info when
        // an argument number fills it. readArguments also runs before the list setup and the
        // tag-label check because both read the values it sets.
        initInputItem();
        readArguments();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        bankCardListAdapter = new BankCardListAdapter(getActivity());
        recyclerView.setAdapter(bankCardListAdapter);
        recyclerView.addItemDecoration(new DividerDecoration(mActivity));
        // Shows the banks from the launch token, or nothing when the arguments carried none. Later
        // lists arrive through showBindToken.
        bankCardListAdapter.setBankCards(recommendedBankList);
        bankCardListAdapter.setOnItemClickListener((adapter, view1, position, bankCard) -> onBankItemClick(adapter, view1, position, bankCard));

        View tagLayout = view.findViewById(R.id.bind_bank_card_tag_layout);
        TextView tagTextView = view.findViewById(R.id.bind_bank_card_tag);
        // The label appears only when the launch token has one. The layout's click handler reads
        // bindBankCardToken when it runs.
        if (bindBankCardToken != null && !TextUtils.isEmpty(bindBankCardToken.getWholeActivityLabel())) {
            tagLayout.setVisibility(View.VISIBLE);
            tagTextView.setText(bindBankCardToken.getWholeActivityLabel());
        }

        tagLayout.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void onSafeClick(View v) {
                showBindExplainDialog(bindBankCardToken.getWholeActivityLabelExplain());
            }
        });
    }

    /**
     * Spaces are removed before counting, and the button enables above 11 characters. For example,
     * "1234 5678 9012" leaves 12 characters and enables it, while "1234 5678 901" leaves 11 and
     * disables it.
     */
    private void onInputTextChanged(BindBankCardInputItemView view, EditText editText, String text) {
        String content = text.replace(" ", "");
        bindButton.setEnabled(content.length() > 11);
    }

    /**
     * Tracks the bank name, or an empty string for a null entry. It passes the clicked list entry,
     * which must be Parcelable, and the token's protocol switch to the type-selection screen. An
     * OK result for request 13 closes this activity; any other result reloads the list.
     */
    private void onBankItemClick(List list, View view, int position, BankInfo bankInfo) {
        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
        eventParams.putParam("tsm_clickId", "chooseBank")
                .putParam("tsm_screenName", "mipayAddList")
                .putParam("tsm_bankName", bankInfo == null ? "" : bankInfo.getBankName());
        OneTrackHelper.track("tsm_pageClick", eventParams);
        Intent intent = new Intent(mAppContext, Token2SelectBankCardTypeActivity.class);
        intent.putExtra("oneClickCardBinding", (Parcelable) list.get(position));
        intent.putExtra("protocolSwitch", bindBankCardToken.isDisplayedProtocol());
        startActivityForResult(intent, 13);
    }

    /**
     * The id is saved locally before the presenter confirms it, so a later privacy query failure
     * finds a non-zero id and shows no dialog.
     */
    private void onConfirmProtocol(DialogInterface dialog, int which) {
        CardUpdateManager.saveConfirmedVersionId(mAppContext, "BANKCARD", versionControlInfo.mVersionControlId);
        presenter.confirmProtocolVersion(versionControlInfo.mVersionControlId);
    }

    private void onRejectProtocol(DialogInterface dialog, int which) {
        finishActivity();
    }

    private void onLinkClick(View view, String url) {
        NextPayNavigator.openHybrid(this, url, "");
    }

    /**
     * Stops early when offline, which skips both NFC polling and the OCR icon update. On NFC
     * devices it sets the NFC hint, starts polling and requests the list only while none is held.
     * The OCR icon is shown only when the wallet package is installed and the input is still
     * empty.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            Logger.logWarning("network unavailable");
            return;
        }
        if (EnvironmentConfig.isSupportNfc()) {
            inputItemView.setHint(getString(R.string.bind_bank_card_num_hint_nfc));
            tagReader.startPoll();
            if (CollectionUtils.isListEmpty(recommendedBankList)) {
                presenter.queryBindBankCardListV2();
            }
        }
        if (ocrIcon != null && cardNumInfo != null) {
            if (AppUtils.isPackageInstalled(mAppContext, "com.mipay.wallet") && TextUtils.isEmpty(cardNumInfo.getContent())) {
                ocrIcon.setVisibility(View.VISIBLE);
            } else {
                ocrIcon.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onRefreshFailed(int code, String message) {

    }

    /**
     * Only RESULT_OK results are dispatched by request code. For any other result code, only
     * requests 13 and 14 do something: they reload the bank list.
     */
    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Request 11 is the camera result. The parsed number fills the input, and the source
            // becomes CAMERA, tracked as capture method 3.
            if (requestCode == 11 && data != null) {
                Bundle resultBundle = data.getBundleExtra("result");
                if (resultBundle != null) {
                    String result = resultBundle.getString("result");
                    String cardNumber = CardResultParser.parseCardNumber(result);
                    inputItemView.setContent(cardNumber);
                    cardNumSource = CardNumSource.CAMERA;
                    Map<String, String> trackParams = new HashMap<>();
                    trackParams.put("capture_method", Integer.toString(3));
                    AnalyticsTracker.getInstance().trackEvent(
                            "bank",
                            "input_bank_card_num",
                            trackParams
                    );
                }
            } else if (requestCode == 1) {
                // Request 1: copies the aid, reference id and last digits from the returned card
                // into mCardInfo. It then takes the same NFC or non-NFC path as handleBankCardSet
                // without OTP, finishing with the returned result and data.
                if (data != null) {
                    BankCardInfo returnedCardInfo = data.getParcelableExtra("card_info");
                    if (returnedCardInfo != null) {
                        mCardInfo.mAid = returnedCardInfo.mAid;
                        mCardInfo.mVCReferenceId = returnedCardInfo.mVCReferenceId;
                        mCardInfo.mPanLastDigits = returnedCardInfo.mPanLastDigits;
                    }
                }
                if (EnvironmentConfig.isSupportNfc()) {
                    CardFlowUtil.openBindBankCardIntro(mActivity, true);
                    presenter.pullPersonData(mCardInfo, new Bundle());
                } else {
                    CardFlowUtil.startBindFinishedPage(mActivity, mCardInfo);
                    mActivity.setResult(resultCode, data);
                    mActivity.finish();
                }
            } else if (requestCode == 12 && data != null) {
                // Request 12 is the pay page's return. A success parsed from callBackUrl shows
                // progress, sets upPayReturned and enrolls only if tokenReady is already set. A
                // parse error is only logged.
                String url = data.getStringExtra("callBackUrl");
                CardFlowUtil.parseBindResult(mAppContext, url, new CardFlowUtil.UpPayResultCallback() {
                    @Override
                    public void onError(String errorMsg) {
                        Logger.logInfo("Token2BindBankCardFragment onParseUrlFailed errorMsg:" + errorMsg);
                    }

                    @Override
                    public void onSuccess() {
                        showMessageDialog(getString(R.string.verifying_bank_card_trans_element));
                        setProgressCancelable(false);
                        upPayReturned.set(true);
                        if (tokenReady.get()) {
                            enrollCard(applyTokenCollection);
                        }
                    }
                });
            } else if (requestCode == 13 || requestCode == 14
                    || requestCode == 16) {
                // These sub-flows complete the binding themselves, so this activity ends with
                // their result code and data.
                mActivity.setResult(resultCode, data);
                mActivity.finish();
            } else if (requestCode == 15 && data != null) {
                // Request 15: the status defaults to 1, which counts as failure, when the key is
                // missing. Any other status shows progress and requests the token again, and
                // malformed JSON also counts as failure.
                try {
                    String jsonData = data.getStringExtra("data");
                    JSONObject details = new JSONObject(jsonData);
                    int status = details.optInt("status", 1);
                    if (status == 1) {
                        ViewUtils.showToast(mAppContext, getString(R.string.token2_bind_bank_card_authorization_failure));
                    } else {
                        showMessageDialog(getString(R.string.verifying_bank_card_trans_element));
                        presenter.queryApplyToken(mCardInfo, cardNumSource);
                    }
                } catch (JSONException e) {
                    Logger.logError(mTag + " fails to parse params");
                    ViewUtils.showToast(mAppContext, getString(R.string.token2_bind_bank_card_authorization_failure));
                }
            } else if (requestCode == 17) {
                // Request 17 comes from the bank web page. It uses the same status rule as request
                // 15, but a success starts the real-name check with the stored user id instead of
                // requesting a token.
                try {
                    String jsonData = data.getStringExtra("data");
                    JSONObject details = new JSONObject(jsonData);
                    int status = details.optInt("status", 1);
                    Logger.logInfo(String.format("token1Auth: received status = %s from h5 auth page", status));
                    if (status == 1) {
                        ViewUtils.showToast(mAppContext, getString(R.string.token2_bind_bank_card_authorization_failure));
                    } else {
                        showMessageDialog(getString(R.string.verifying_bank_card_trans_element));
                        startRealNameCheck(false, realNameUserId);
                    }
                } catch (JSONException e) {
                    Logger.logError(mTag + " fails to parse params");
                    ViewUtils.showToast(mAppContext, getString(R.string.token2_bind_bank_card_authorization_failure));
                }
            }
        } else {
            if (requestCode == 13 || requestCode == 14) {
                presenter.queryBindBankCardListV2();
            }
        }
    }

    @Override
    public void onBindSucceeded() {
        // Posted to the handler so that it runs on the same thread as the request-12 path and the
        // two flag checks cannot interleave.
        mHandler.post(() -> {
            // Mirrors the request-12 success path: it sets its own flag and then enrolls only if
            // the other side is already done.
            tokenReady.set(true);
            if (upPayReturned.get()) {
                enrollCard(applyTokenCollection);
            }
        });
    }

    @Override
    public void onEnrollFailed(int code, String message) {
        mHandler.post(() -> handleEnrollFailure(code, message));
    }

    @Override
    public void onBindFailed(int code, String message) {
        mHandler.post(() -> handleBindFailure(code, message));
    }

    @Override
    public void onBindStarted() {
        // A started bind is treated as the end of this screen's flow: the finished page opens and
        // the activity closes.
        mHandler.post(() -> finishWithResult());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Reports tag 14 with "-1" on detach, pairing with the "0" reported in onPostCreate.
        TrackingDispatcher.getInstance().reportEventWithTag(14, "-1");
    }

    @Override
    public void onQueryFailed(int code, String message) {
        mHandler.post(() -> handleQueryFailure(code, message));
    }

    /**
     * Passes the tag from an NFC intent's extra to tagReader, and the results come back through
     * readerListener. An intent without a tag is ignored.
     */
    public void handleNfcIntent(Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag != null) {
            tagReader.handleTag(tag);
        }
    }

    @Override
    public void onCardListEmpty() {
        // True after an enhance-token real-name check, so the token is requested again directly.
        // Otherwise card verification is re-run on mHandler.
        if (realNameFlag) {
            presenter.queryApplyToken(mCardInfo, cardNumSource);
        } else {
            mHandler.post(() -> retryVerify());
        }
    }

    @Override
    public void onBasicFunctionChecked(int code, String title, String message) {
        // A negative code shows an alert. Code 0 retries verification after 500 ms, and codes of 1
        // or more do nothing here.
        if (code < 0) {
            showAlert(title, message);
        } else if (code < 1) {
            // verify again after a short delay
            mHandler.postDelayed(() -> verifyBankCard(), 500L);
        }
    }

    private void retryVerify() {
        verifyBankCard();
    }

    @Override
    public void onPause() {
        // Stops polling before the base pause so that no tag is read while the fragment is not
        // resumed.
        tagReader.stopPoll();
        super.onPause();
    }

    private void openBankWebPage() {
        // Opens the bank H5 page for a result under request code 17, which handleActivityResult
        // parses as an authorization status.
        NextPayNavigator.startHybridForResult(this, NetworkUtils.buildH5Url("views/bank/public/index.html#/index/1"), "", null, 17);
    }

    /**
     * Does nothing without arguments. A non-empty bank_card_no prefills the input and marks the
     * source as NFC. newBindBankCardList supplies the token, its recommended list and the
     * free-card count shown in the description.
     */
    private void readArguments() {
        if (getArguments() == null) {
            return;
        }
        Bundle bundle = getArguments();
        String cardNum = bundle.getString("bank_card_no");
        if (!TextUtils.isEmpty(cardNum)) {
            inputItemView.setContent(cardNum);
            cardNumSource = CardNumSource.NFC;
        }
        bindBankCardToken = bundle.getParcelable("newBindBankCardList");
        if (bindBankCardToken != null) {
            recommendedBankList = bindBankCardToken.getRecommendedBankCardList();
            descTextView.setText(getString(R.string.free_bind_bank_card_text_desc, bindBankCardToken.getFreeBankCardTotal()));
        }
    }

    @Override
    protected boolean isHorizontalMarginEnabled() {
        return true;
    }

    @Override
    protected void onPostCreate(Bundle args) {
        // When no card was passed in, it creates a default one: BANKCARD on NFC devices and
        // QRBANKCARD otherwise. It then observes the version view model, queries the privacy
        // version for issuing, creates the tag reader and reports entry tracking.
        super.onPostCreate(args);
        initActionBar();
        if (mCardInfo == null) {
            if (EnvironmentConfig.isSupportNfc()) {
                mCardInfo = (BankCardInfo) CardInfoFactory.makeCardInfo("BANKCARD", null);
            } else {
                mCardInfo = (QrBankCardInfo) CardInfoFactory.makeCardInfo("QRBANKCARD", null);
            }
        }
        ViewModelProvider viewModelProvider = new ViewModelProvider(this);
        issueCardViewModel = viewModelProvider.get(VersionControlViewModel.class);
        issueCardViewModel.getResultCodeLiveData().observe(this, it -> onPrivacyQueryFailed(it));
        issueCardViewModel.getVersionControlLiveData().observe(this, it -> onVersionControlChanged(it));
        issueCardViewModel.queryVersionControl("MIPAY_PRIVACY", CardOperation.ISSUE);

        initTagReader();
        AnalyticsTracker.getInstance().trackEvent("bank", String.format("key_enter_%s", "Token2BindBankCardFragment"));
        TrackingDispatcher.getInstance().reportEventWithTag(14, "0");
        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
        eventParams.putParam("tsm_screenName", "mipayAddList")
                .putParam("tsm_sourceChannel", sourceChannel);
        OneTrackHelper.track("tsm_dalmeDorFragment", eventParams);
    }

    private void preparePayApplet() {
        presenter.preparePayApplet();
    }

    private void queryAuthorizationStatus() {
        // On failure, hides the progress and shows the message mapped from the code alone. On
        // success, stores the user id and routes on guide type 1, 2 or 3; any other value does
        // nothing.
        presenter.queryBankAuthorizationStatus(new Token2BindBankCardPresenter.AuthorizationCallback() {
            @Override
            public void onFail(int code, String message, BankAuthorizationStatusResponse resp) {
                postHideProgress();
                ViewUtils.showToast(getActivity(), ErrorMessages.getErrorMessage(getActivity(), code, null));
            }

            @Override
            public void onSuccess(int guideType, String realNameUserId) {
                Token2BindBankCardFragment.this.realNameUserId = realNameUserId;
                switch (guideType) {
                    case 1:
                        openBankWebPage();
                        break;
                    case 2:
                        startRealNameCheck(false, realNameUserId);
                        break;
                    case 3:
                        verifyBankCard();
                        break;
                }
            }
        });
    }

    /**
     * When arguments exist, that same bundle is extended, so the identity extras and card data are
     * written into the fragment's arguments. The last four digits are recomputed from the stored
     * number before the card is attached. An OK result for request 16 closes this activity.
     */
    private void openBindBankCardPage(Bundle identityExtra) {
        Intent intent = new Intent(mAppContext, BindBankCardActivity.class);
        Bundle extras = getArguments();
        if(extras == null) {
            extras = new Bundle();
        }
        if(identityExtra != null) {
            extras.putAll(identityExtra);
        }
        mCardInfo.mPanLastDigits = BalanceFormatter.lastDigits(mCardInfo.mBankCardPan, 4);
        extras.putParcelable("card_info", mCardInfo);
        extras.putString("card_num_source", cardNumSource.name());
        extras.putBoolean("is_need_bank_card_check_info_fragment", true);
        intent.putExtras(extras);
        startActivityForResult(intent, 16);
    }

    /**
     * The phone digits always come from bankInfo. An existing reference id is kept; only an empty
     * one is filled from bankInfo, or set to "0" when bankInfo has none either. The SMS page also
     * receives the token's encrypted data, or an empty string, and the number source.
     */
    private void startVerification(BankCardInfo bankInfo) {
        mCardInfo.mPhoneLastDigits = bankInfo.getPhoneNo();
        if (TextUtils.isEmpty(mCardInfo.mVCReferenceId)) {
            String vcReferenceId = TextUtils.isEmpty(bankInfo.mVCReferenceId) ? "0" : bankInfo.mVCReferenceId;
            mCardInfo.mVCReferenceId = vcReferenceId;
        }
        String encryptedOpc = applyTokenCollection == null ? "" : applyTokenCollection.getEncryptedData();
        CardFlowUtil.routeToSmsPage(this, mCardInfo, "10", encryptedOpc, cardNumSource);
    }

    /**
     * With confirm false the positive button is disabled, leaving only reject, which finishes the
     * activity, and link clicks, which open a hybrid page.
     */
    private void showAgreementDialog(String message, boolean confirm) {
        new AgreementDialog.AgreementDialogBuilder(mActivity).setMessage(message)
                .setPositiveListener((dialog,which) -> onConfirmProtocol(dialog,which))
                .setNegativeListener((dialog,which) -> onRejectProtocol(dialog,which))
                .setLinkListener((view,url) -> onLinkClick(view,url))
                .setPositiveEnabled(confirm)
                .build().show2();
    }

    @Override
    public void onDestroy() {
        // Tracks whether the final card supported token v2, which is false when no card exists,
        // before shutting down the tag reader.
        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
        eventParams.putParam("tsm_screenName", "mipayAddList")
                .putParam("tsm_isMipayToken2", mCardInfo != null && mCardInfo.isSupportedTokenV2());
        OneTrackHelper.track("tsm_pageFinish", eventParams);
        tagReader.shutdown();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Releases the addon initialized in onViewCreated, clears the input's spans and detaches
        // the list from the gap worker. It then dismisses the error dialog and clears the
        // reference so the next view creates a new one.
        presenter.releaseUpTsmAddon();
        if (inputItemView != null && cardNumInfo != null) {
            inputItemView.clearSpans(cardNumInfo);
        }
        ViewUtils.removeFromGapWorker(recyclerView);
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
        super.onDestroyView();
    }

    @Override
    protected void updateHorizontalMargin() {
        // Refreshes the adapter so the list items pick up the new margins. This needs the adapter
        // that onViewCreated created.
        super.updateHorizontalMargin();
        bankCardListAdapter.refresh();
    }
}
