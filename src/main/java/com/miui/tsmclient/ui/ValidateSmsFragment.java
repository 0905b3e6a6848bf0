/*
 * Drives an SMS-code check screen for adding a card. It reads its arguments, asks the presenter to
 * send a code, and counts down sixty seconds before a resend is allowed. On Done it enrolls the
 * card, validates the code or encrypts a card summary, depending on the token2 flag and the card
 * type. The BankCardView callbacks never touch views directly: each posts a message to mHandler,
 * and handleFragmentMessage updates the UI or finishes the activity with a result. requestArgs is
 * shared state that collects the send and issue fields handed to the presenter.
 */
package com.miui.tsmclient.ui;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentActivity;

import tracking.OneTrackHelper;

import com.miui.tsmclient.R;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.BankCardInputItemInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.dalmedor.ui.BankCardView;
import com.miui.dalmedor.ui.BaseCardFragment;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.tsmclient.receiver.SmsCaptchaBroadcastReceiver;
import com.miui.tsmclient.seitsm.TsmRpcModels;
import com.miui.dalmedor.ui.widget.BindBankCardInputItemView;
import com.miui.dalmedor.ui.widget.SafeKeyboardHelper;
import com.miui.dalmedor.ui.BaseCardFragment;
import com.miui.dalmedor.ui.BankCardView;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NetworkUtils;
import com.miui.dalmedor.util.NfcUtils;
import com.miui.dalmedor.util.PermissionHelper;
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.dalmedor.util.ViewUtils;

import mvp.BasePresenter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ValidateSmsFragment extends BaseCardFragment<CardInfo> implements BankCardView {
    private String title;
    private String businessType;
    private String phoneNumber;

    private TextView sendCodeView;
    private Button doneButton;
    /**
     * Built by buildCardInfoSummary and passed to encryptData, both on the Done click and when
     * MSG_ENCRYPT_DATA retries the encryption.
     */
    private String cardInfoSummary;
    private String encryptedData;
    /**
     * When the fragment has arguments this is the very bundle getArguments returns, so every put
     * on it also changes the fragment's arguments.
     */
    private Bundle requestArgs;
    private boolean supportToken2;

    /**
     * The what values handled by handleFragmentMessage; each must stay distinct from the others.
     */
    private final int MSG_RESET_CODE = 0;
    private final int MSG_SEND_SUCCESS = 2;
    private final int MSG_VALIDATE_SUCCESS = 3;
    private final int MSG_ISSUE_CARD = 5;
    private final int MSG_ENCRYPT_DATA = 6;
    private final int MSG_EXIT_SUCCESS = 7;
    private final int MSG_ISSUE_FAILED = 8;
    private final int MSG_CHECK_OTP = 9;
    private String applyChannel;
    private BankCardInputItemInfo cardInputInfo;
    private BindBankCardInputItemView verifyCodeView;
    private CountDownTimer countDownTimer;
    private SmsCaptchaBroadcastReceiver smsReceiver;
    /**
     * Replaced in readArguments by the enum name stored under "card_num_source"; valueOf throws
     * IllegalArgumentException for a name that is not a constant.
     */
    private TsmRpcModels.CardNumSource cardNumSource = TsmRpcModels.CardNumSource.MANUAL;
    /**
     * Set in onViewCreated; only BIND_BANK_CARD changes behaviour, turning Android Beam off on a
     * successful check.
     */
    private ValidateSmsActivity.TransferAction requestType;
    /** Runs the page's messages through handleFragmentMessage while the page is alive. */
    private final Handler mHandler = new FragmentHandler();

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        initActionBar();
        readArguments(savedInstanceState);
    }

    /**
     * Builds the resend link in code and attaches it as the only operation view beside the code
     * input. verifyCodeView must already be found, which is why bindSmsViews looks it up before
     * calling this.
     */
    private void initVerifyCodeInput() {
        cardInputInfo = new BankCardInputItemInfo();
        sendCodeView = new TextView(mAppContext);
        sendCodeView.setText(R.string.phone_number_validate_code_get_again);
        sendCodeView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.dialog_content_validate_sms_send_text_size));
        sendCodeView.setTextColor(getResources().getColor(R.color.bind_bank_card_send_view_text_color));
        sendCodeView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        sendCodeView.setGravity(Gravity.CENTER_VERTICAL);
        sendCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty reference id is replaced by "0" before each resend, so the request
                // always carries a value.
                if (TextUtils.isEmpty(((BankCardInfo) mCardInfo).mVCReferenceId)) { //VC referenceId
                    ((BankCardInfo) mCardInfo).mVCReferenceId = "0";
                }
                requestArgs.putBoolean("isSupportToken2", supportToken2);
                requestArgs.putString("encryptedData", encryptedData);
                // tokenType is "00" for a logged-in user and "01" otherwise, written into
                // requestArgs on every click.
                if (AppEnvironment.isLoggedIn()) {
                    requestArgs.putString("tokenType", "00");
                } else {
                    requestArgs.putString("tokenType", "01");
                }
                getSmsPresenter().sendValidateCode(businessType, phoneNumber, requestArgs);
            }
        });

        List<View> operationViews = new ArrayList<>();
        operationViews.add(sendCodeView);
        verifyCodeView.hideTitleLayout();
        verifyCodeView.bindItemInfo(cardInputInfo);
        verifyCodeView.setOperationViews(operationViews);
        // Each edit re-enables or disables Done by whether the field holds any text.
        verifyCodeView.setInputViewOnTextChangeListener(this::onVerifyCodeChanged);
    }

    /**
     * token2  绑卡
     */
    private void enrollBankCard() {
        // The typed code goes in as the last argument; the card, channel, encrypted data and
        // number source all come from readArguments.
        getSmsPresenter().enrollUPBankCard((BankCardInfo) mCardInfo, applyChannel, encryptedData, cardNumSource, cardInputInfo.getContent());
    }

    private ValidateSmsPresenter getSmsPresenter() {
        // createPresenter supplies a ValidateSmsPresenter, which this cast relies on.
        return (ValidateSmsPresenter) super.getPresenter();
    }


    /**
     * Shows the error and lets the user request a new code.
     */
    private void onSmsSendFailed(String errorMsg) {
        // With an empty message no toast appears, but the reset below still runs.
        if (!TextUtils.isEmpty(errorMsg)) {
            ViewUtils.showToast(mAppContext, errorMsg);
        }
        // Cancelling the countdown makes the resend link usable at once instead of after the
        // remaining seconds.
        countDownTimer.cancel();
        updateSendCodeButton(true, getString(R.string.phone_number_validate_code_get_again));
        doneButton.setEnabled(true);
    }

    /**
     * Wires the message text, code input, Done button and FAQ link. The phone tail comes first
     * from a preference keyed by the card's reference id and falls back to mPhoneLastDigits; when
     * both are empty the message view keeps its layout visibility.
     */
    private void bindSmsViews(View view) {
        TextView messageView = view.findViewById(R.id.tv_sms_message);
        BankCardInfo cardInfo = (BankCardInfo) mCardInfo;
        String lastDigest = PreferenceUtils.getString(mAppContext,
                "key_bank_card_phone_last_digest_id_" + cardInfo.mVCReferenceId, "");
        if (TextUtils.isEmpty(lastDigest)) {
            lastDigest = cardInfo.mPhoneLastDigits;
        }

        if (!TextUtils.isEmpty(lastDigest)) {
            // The mask drops the alpha byte so the colour fits an HTML font colour: 0xFF3482FF &
            // 0x00ffffff is 0x3482FF, formatted as "#3482ff".
            int phoneColorValue = getResources().getColor(R.color.mi_pay_sms_code_phone_num_color) & 0x00ffffff;
            String phoneNumberColor = String.format("#%06x", phoneColorValue);
            messageView.setText(Html.fromHtml(getString(R.string.phone_number_validate_sms_code_desc, phoneNumberColor, lastDigest)));
            messageView.setVisibility(View.VISIBLE);
        }

        verifyCodeView = view.findViewById(R.id.verify_code_item);
        initVerifyCodeInput();

        doneButton = view.findViewById(R.id.btn_done_check_sms);
        ViewUtils.setForceDarkAllowed(doneButton, false);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Network and a non-empty code are checked before anything is sent; either failure
                // only shows a toast and leaves the button enabled.
                if (!NetworkUtils.isNetworkAvailable(mAppContext)) {
                    ViewUtils.showToast(getActivity(), getString(R.string.error_network));
                    return;
                }
                String content = cardInputInfo.getContent();
                if (TextUtils.isEmpty(content)) {
                    ViewUtils.showToastFromResource(mAppContext, R.string.phone_number_validate_alert_code_not_null);
                    return;
                }

                // The progress dialog is made non-cancelable and Done is disabled, so the code
                // cannot be submitted twice while a request is running.
                showErrorDialog(R.string.verifying);
                setProgressCancelable(false);
                SafeKeyboardHelper.hideKeyboard(verifyCodeView);
                doneButton.setEnabled(false);
                // Three paths follow: token2 enrolls with the typed code; a "BANKCARD" card
                // validates the code against the phone number; any other card type builds and
                // encrypts a summary.
                if (supportToken2) {
                    enrollBankCard();
                } else {
                    if ("BANKCARD".equals(mCardInfo.mCardType)) {
                        getSmsPresenter().validateSms(phoneNumber, content);
                    } else {
                        buildCardInfoSummary(content);
                        getSmsPresenter().encryptData(cardInfoSummary);
                    }
                }
            }
        });

        // The FAQ link swaps this page for the hint page; the keyboard is hidden first so it does
        // not stay over the new page.
        view.findViewById(R.id.faq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SafeKeyboardHelper.hideKeyboard(verifyCodeView);
                ViewUtils.addFragment(getActivity(), new ValidateSmsHintFragment(), true, false, false, ValidateSmsHintFragment.class.getName());
                ViewUtils.removeFragmentByClass(getActivity(), ValidateSmsFragment.class, false);
            }
        });
    }

    private boolean isSmsErrorCode(int errorCode) {
        // These three result codes keep the user on this page to retry the code; every other
        // failure code finishes the activity.
        return errorCode == 4021 || errorCode == 4022 || errorCode == 9001;
    }

    private void onVerifyCodeChanged(BindBankCardInputItemView view, EditText editText, String content) {
        // Done is enabled exactly when the input holds at least one character.
        doneButton.setEnabled(content.length() > 0);
    }

    /**
     * Callback for the permission request made in onActivityCreated. The receiver is created and
     * registered only when every requested permission was granted, so smsReceiver stays null
     * otherwise.
     */
    private void registerSmsReceiver(Map<String, PermissionHelper.PermissionResult> permissionMap) {
        if (isAllGranted(permissionMap)) {
            smsReceiver = new SmsCaptchaBroadcastReceiver(new SmsCaptchaBroadcastReceiver.SmsCodeCallback() {
                @Override
                public void onCodeReceived(String code) {
                    // A received code is written straight into the input field.
                    verifyCodeView.setContent(code);
                }
            });
            IntentFilter filter = new IntentFilter();
            // The raw SMS-received action string is used in place of a constant.
            filter.addAction("android.provider.Telephony.SMS_RECEIVED");
            getActivity().registerReceiver(smsReceiver, filter);
        }
    }

    /**
     * Joins the first card_info entry, the typed code and an optional second entry with "|". For
     * ["A","B"] and code "123" the result is "A|123|B"; for ["A"] it is "A|123"; a missing or
     * empty list gives "".
     */
    private void buildCardInfoSummary(String extra) {
        ArrayList<String> encryptData = requestArgs.getStringArrayList("card_info");
        StringBuilder summary = new StringBuilder();
        if (!CollectionUtils.isListEmpty(encryptData)) {
            // first|extra[|second]
            summary.append(encryptData.get(0)).append("|").append(extra);
            if (encryptData.size() > 1) {
                summary.append("|").append(encryptData.get(1));
            }
        }
        cardInfoSummary = summary.toString();
    }

    /**
     * Sets both the enabled state and the label, so the countdown text and the resend text share
     * one path.
     */
    private void updateSendCodeButton(boolean enable, String text) {
        sendCodeView.setEnabled(enable);
        sendCodeView.setText(text);
    }

    @Override
    public void showProgress() {
        // Clears the stored phone tail for this card's reference id, then takes the same route as
        // a successful validation, finishing with RESULT_OK.
        BankCardInfo cardInfo = (BankCardInfo) mCardInfo;
        PreferenceUtils.remove(mAppContext,
                "key_bank_card_phone_last_digest_id_" + cardInfo.mVCReferenceId);
        mHandler.obtainMessage(MSG_VALIDATE_SUCCESS).sendToTarget();
    }

    @Override
    protected void handleFragmentMessage(Message msg, FragmentActivity activity) {
        super.handleFragmentMessage(msg, activity);
        Intent data;
        switch (msg.what) {
            case MSG_RESET_CODE:
                // Unlike the other cases, this runs without an isFragmentActive check. obj is
                // optional toast text. The "verifying" dialog goes with the progress.
                hideProgress();
                postHideProgress();
                if (msg.obj != null) {
                    ViewUtils.showToast(mAppContext, (String) msg.obj);
                }
                // reset the countdown and the send button
                countDownTimer.cancel();
                updateSendCodeButton(true, getString(R.string.phone_number_validate_code_get_again));
                doneButton.setEnabled(true);
                break;
            case MSG_SEND_SUCCESS:
                if (!isFragmentActive()) {
                    break;
                }
                doneButton.setEnabled(true);
                ViewUtils.showToastFromResource(mAppContext, R.string.send_sms_success);
                // The countdown starts only after the presenter confirms the send, so a failed
                // send leaves the resend link usable.
                countDownTimer.start();
                break;
            case MSG_VALIDATE_SUCCESS:
                if (!isFragmentActive()) {
                    break;
                }
                hideProgress();
                // Android Beam is turned off only for the card-binding request type.
                if (requestType == ValidateSmsActivity.TransferAction.BIND_BANK_CARD) {
                    NfcUtils.disableAndroidBeam(mAppContext);
                }
                // The result carries the phone number and the card info back to the caller.
                data = new Intent();
                data.putExtra("phone_number", phoneNumber);
                data.putExtra("card_info", mCardInfo);
                mActivity.setResult(Activity.RESULT_OK, data);
                finishActivity();

                // The click is tracked after the activity has been asked to finish.
                OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
                eventParams
                        .putParam("tsm_clickId", "finishActivity")
                        .putParam("tsm_screenName", "mipayActivity");
                OneTrackHelper.track("tsm_pageClick", eventParams);
                break;
            case MSG_ISSUE_CARD:
                if (!isFragmentActive()) {
                    break;
                }
                // Issuing uses the current card and the whole requestArgs bundle gathered so far.
                getSmsPresenter().issue(mCardInfo, requestArgs);
                break;

            case MSG_ENCRYPT_DATA:
                if (!isFragmentActive()) {
                    break;
                }
                getSmsPresenter().encryptData(cardInfoSummary);
                break;
            case MSG_EXIT_SUCCESS:
                if (!isFragmentActive()) {
                    break;
                }
                data = new Intent();
                data.putExtra("card_info", mCardInfo);
                mActivity.setResult(Activity.RESULT_OK, data);
                finishActivity();
                break;
            case MSG_ISSUE_FAILED:
                if (!isFragmentActive()) {
                    break;
                }
                hideProgress();
                postHideProgress();

                // obj is the ServiceResult posted by onBindResult.
                ServiceResult result = (ServiceResult) msg.obj;
                Logger.info("qr bank card issue fail: " + result.code + " " + result.message);
                // SMS code errors keep the page open with the resend reset. Other codes finish
                // with result code 12 and pass the code and message as "errorCode" and
                // "errorDesc".
                if (isSmsErrorCode(result.code)) {
                    onSmsSendFailed(result.message);
                } else {
                    data = new Intent();
                    data.putExtra("errorCode", result.code);
                    data.putExtra("errorDesc", result.message);
                    mActivity.setResult(12, data);
                    finishActivity();
                }
                break;
            case MSG_CHECK_OTP:
                if (!isFragmentActive()) {
                    break;
                }
                // On the token2 path no code is sent from this page; the card reports whether an
                // OTP was already sent. Success behaves like MSG_SEND_SUCCESS, and failure only
                // shows the card's OTP error message.
                BankCardInfo cardInfo = (BankCardInfo) mCardInfo;
                if (cardInfo.isSendOtpSuccess()) {
                    doneButton.setEnabled(true);
                    ViewUtils.showToastFromResource(mAppContext, R.string.send_sms_success);
                    countDownTimer.start();
                } else {
                    ViewUtils.showToast(mAppContext, cardInfo.getOtpErrorMsg());
                }
                break;
        }
    }

    private void initActionBar() {
        ActionBar actionBar = mActivity.getSupportActionBar();
        if (actionBar != null) {
            // An empty or null title falls back to the default SMS-code title.
            actionBar.setTitle(TextUtils.isEmpty(title) ? getString(R.string.verify_sms_code) : title);
        }
    }

    protected void exitOnBack() {
        // Delegates to onBackPressed, so leaving through this path shows the same confirmation and
        // tracking.
        onBackPressed();
    }

    @Override
    public void onExitSuccess() {
        mHandler.obtainMessage(MSG_EXIT_SUCCESS).sendToTarget();
    }

    @Override
    public void showError(int errorCode, String errorDesc) {
        // An empty description is replaced by the message ErrorMessages maps for the code. It is
        // then logged and shown through the reset path.
        if (TextUtils.isEmpty(errorDesc)) {
            errorDesc = ErrorMessages.getMessage(mAppContext, errorCode);
        }
        Logger.error(errorDesc + ":" + errorCode);
        mHandler.obtainMessage(MSG_RESET_CODE, errorDesc).sendToTarget();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are bound before the card-type check so doneButton and verifyCodeView exist when
        // later calls use them. QR bank cards also bind the add-on service.
        bindSmsViews(view);
        if (mCardInfo.isQrBankCard()) {
            getSmsPresenter().bindUpTsmAddon();
        }

        Bundle args = getArguments();
        if (args != null) {
            // A missing key leaves requestType null, so Android Beam is never turned off on
            // success.
            requestType = (ValidateSmsActivity.TransferAction) args.getSerializable("validate_sms_request_type");
        }
    }

    @Override
    public boolean onBackPressed() {
        // Tracks the exit click, then either finishes at once or asks for confirmation. It always
        // returns true, so the back press is consumed even when the user stays.
        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
        eventParams
                .putParam("tsm_clickId", "exitActivity")
                .putParam("tsm_screenName", "mipayActivity");
        OneTrackHelper.track("tsm_pageClick", eventParams);

        Bundle args = getArguments();
        // When the arguments carry the token2 flag, the page finishes straight away with result
        // code 11 and no dialog.
        if (args != null && args.getBoolean("isSupportToken2", false)) {
            setResultCode(11);
            finishActivity();
            return true;
        }

        // A logged-in user sees a cancel-binding dialog where only the negative button leaves. Any
        // other user sees a cancel-opening dialog where the confirm button leaves. Both leave with
        // result code 11.
        if (AppEnvironment.isLoggedIn()) {
            new miuix.appcompat.app.AlertDialog.Builder(mActivity).setTitle(R.string.bind_bank_card_sms_cancel_title)
                    .setMessage(Html.fromHtml(getString(R.string.bind_bank_card_sms_cancel_msg)))
                    .setPositiveButton(R.string.bind_bank_card_sms_cancel_positive, null)
                    .setNegativeButton(R.string.bind_bank_card_sms_cancel_negative, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setResultCode(11);
                            finishActivity();
                        }
                    })
                    .create()
                    .show();
        } else {
            new miuix.appcompat.app.AlertDialog.Builder(mActivity).setMessage(R.string.bank_card_open_cancel)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setResultCode(11);
                            finishActivity();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null).create()
                    .show();
        }
        return true;
    }


    /** Reads the page's arguments; args is the saved state when the page is being restored. */
    private void readArguments(Bundle args) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            requestArgs = bundle;
            title = bundle.getString("validate_sms_title");
            businessType = bundle.getString("validate_sms_business_type");
            phoneNumber = bundle.getString("validate_sms_phone_number");
            supportToken2 = bundle.getBoolean("isSupportToken2", false);
            // The stored name must match a CardNumSource constant; MANUAL is the default when the
            // key is absent.
            cardNumSource = TsmRpcModels.CardNumSource.valueOf(bundle.getString("card_num_source", String.valueOf(TsmRpcModels.CardNumSource.MANUAL)));
            // encryptedData defaults to "" instead of null when the key is absent.
            encryptedData = bundle.getString("encryptedData", "");
            applyChannel = bundle.getString("extra_apply_channel");
            Bundle data = bundle.getBundle("data");
            // the extra data is not copied again when restoring
            if (args == null && data != null) {
                requestArgs.putAll(data);
                // The "encrypt_data" list maps its first entry to "cipher_two_element" and a
                // second entry to "cvn2". ["X","Y"] sets both keys; ["X"] sets only
                // "cipher_two_element".
                List<String> encryptData = requestArgs.getStringArrayList("encrypt_data");
                if (!CollectionUtils.isListEmpty(encryptData)) {
                    if (encryptData.size() > 1) {
                        requestArgs.putString("cvn2", encryptData.get(1));
                    }
                    requestArgs.putString("cipher_two_element", encryptData.get(0));
                }
            }
        }

        // Without arguments an empty bundle is used, so later puts and presenter calls get a
        // non-null bundle.
        if (requestArgs == null) {
            requestArgs = new Bundle();
        }

        // Counts down sixty seconds with one-second ticks. For millisUntilFinished 42500 the label
        // shows 42. Both callbacks do nothing once the fragment is inactive.
        countDownTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (!isFragmentActive()) {
                    return;
                }
                updateSendCodeButton(false,
                        getString(R.string.phone_number_validate_alert_count_down_format, millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                if (!isFragmentActive()) {
                    return;
                }
                updateSendCodeButton(true, getString(R.string.phone_number_validate_code_get_again));
            }
        };

        // token2 checks the OTP status already on the card. Otherwise a code is sent here only
        // when the presenter's model type is BIND_BANK_CARD, with null business type and phone
        // number, so requestArgs supplies the details.
        if (supportToken2) {
            mHandler.obtainMessage(MSG_CHECK_OTP).sendToTarget();
        } else {
            if (getSmsPresenter().getModelType() == ValidateSmsPresenter.ModelType.BIND_BANK_CARD) {
                getSmsPresenter().sendValidateCode(null, null, requestArgs);
            }
        }
    }

    @Override
    public void onCardLoaded(BankCardInfo cardInfo) {
        // Only the reference id is copied from the loaded card; a null card still leads to the
        // success path.
        if (cardInfo != null) {
            ((BankCardInfo) mCardInfo).mVCReferenceId = cardInfo.mVCReferenceId;//VC referenceId
        }
        // Success finishes the activity with RESULT_OK, carrying the phone number and card.
        mHandler.obtainMessage(MSG_VALIDATE_SUCCESS).sendToTarget();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.validate_sms_fragment, container, false);
    }

    @Override
    public void showToast(int type, String message) {
        // The type is ignored; the message goes through the reset path, which clears progress and
        // re-enables resend and Done.
        mHandler.obtainMessage(MSG_RESET_CODE, message).sendToTarget();
    }

    @Override
    public void onBindResult(ServiceResult result) {
        // Every bind result goes to MSG_ISSUE_FAILED, where the result code decides whether the
        // page retries or finishes.
        mHandler.obtainMessage(MSG_ISSUE_FAILED, result).sendToTarget();
    }

    @Override
    public void showErrorDialog(int errorCode, String errorDetail, String errorDesc) {
        // A negative code only shows a toast. A code of exactly 0 retries encryption of the stored
        // summary after 500 ms. Positive codes do nothing.
        if (errorCode < 0) {
            ViewUtils.showToast(mAppContext, errorDesc);
        } else if (errorCode < 1) {
            mHandler.sendEmptyMessageDelayed(MSG_ENCRYPT_DATA, 500);
        }
    }

    @Override
    protected boolean needsNestedScroll() {
        return true;
    }

    @Override
    public void onBindSuccess() {
        // A confirmed send enables Done, shows a toast and starts the resend countdown.
        mHandler.obtainMessage(MSG_SEND_SUCCESS).sendToTarget();
    }

    @Override
    protected BasePresenter createPresenter() {
        return new ValidateSmsPresenter();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The answer arrives in registerSmsReceiver, which registers the SMS receiver only when
        // the permission is granted.
        permissionManager.requestPermissions(new String[]{Manifest.permission.RECEIVE_SMS},
                new String[]{getString(R.string.permission_receive_sms_summary)},
                this::registerSmsReceiver);
    }

    @Override
    public void onDestroy() {
        // Cancelling stops ticks that would otherwise keep updating the label after destroy; the
        // null check covers a page whose arguments were never read.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        // Unregistering happens only when the receiver was registered, that is, when the
        // permission was granted.
        if (smsReceiver != null) {
            getActivity().unregisterReceiver(smsReceiver);
        }
        super.onDestroy();

        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
        eventParams
                .putParam("tsm_screenName", "mipayActivity");
        OneTrackHelper.track("tsm_dalmeDorFragment", eventParams);
    }

    @Override
    public void onDestroyView() {
        if (verifyCodeView != null && cardInputInfo != null) {
            // Spans on the input are cleared while both the view and its info object still exist.
            verifyCodeView.clearSpans(cardInputInfo);
        }
        super.onDestroyView();
    }

    @Override
    public void onFinished() {
        // Issuing is posted through the handler so it runs on the main thread and only while the
        // fragment is active.
        mHandler.obtainMessage(MSG_ISSUE_CARD).sendToTarget();
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        // The message text and the FAQ link take the start and end margins in opposite order.
        ViewUtils.setMarginHorizontal(doneButton, R.dimen.button_common_horizontal_margin);
        View root = getView();
        ViewUtils.setMarginHorizontalRange(root.findViewById(R.id.tv_sms_message),
                R.dimen.mi_pay_bind_sms_margin_start, R.dimen.mi_pay_bind_sms_margin_end);
        ViewUtils.setMarginHorizontalRange(root.findViewById(R.id.faq),
                R.dimen.mi_pay_bind_sms_margin_end, R.dimen.mi_pay_bind_sms_margin_start);
    }

    /** True when every permission asked for was granted; an empty answer (a request already running) is not. */
    private static boolean isAllGranted(Map<String, PermissionHelper.PermissionResult> results) {
        if (results == null || results.isEmpty()) {
            return false;
        }
        for (PermissionHelper.PermissionResult result : results.values()) {
            // A null entry counts as not granted, so one missing result blocks registration.
            if (result == null || !result.isGranted()) {
                return false;
            }
        }
        return true;
    }
}
