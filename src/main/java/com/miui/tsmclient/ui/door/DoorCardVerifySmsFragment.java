/*
 * Collects a phone number and an SMS code, asks the server to send the code, and submits both to
 * verify the user before returning RESULT_OK. onPostCreate reads the arguments and subscribes to
 * the view models. onActivityCreated then queries the privacy version control, which leads either
 * to an agreement dialog or to the RECEIVE_SMS permission request. If that permission is granted,
 * a receiver is registered that fills in incoming codes. The code link runs sendCaptcha →
 * saveCommunity → onSendCaptchaResult → countdown, and the next button runs validate →
 * updateCommunity → onValidateResult → finish or a failure dialog. versionControlViewModel is
 * created in onPostCreate and used in onActivityCreated, so the former must run first.
 */
package com.miui.tsmclient.ui.door;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import card.api.CardOperation;
import com.miui.tsmclient.R;
import com.miui.dalmedor.entity.CommunityInfo;
import com.miui.dalmedor.entity.VersionControlInfo;
import com.miui.tsmclient.receiver.SmsCaptchaBroadcastReceiver;
import com.miui.dalmedor.ui.ProgressFragment;
import com.miui.dalmedor.ui.widget.AgreementDialog;
import com.miui.dalmedor.ui.widget.DebouncedClickListener;
import com.miui.dalmedor.util.AccessibilityHelper;
import com.miui.dalmedor.util.CardUpdateManager;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NextPayNavigator;
import com.miui.dalmedor.util.PermissionUtils;
import com.miui.dalmedor.util.ViewUtils;
import com.miui.dalmedor.viewmodel.CommunityViewModel;
import com.miui.dalmedor.viewmodel.VersionControlViewModel;
import response.BaseResponse;
import tracking.OneTrackHelper;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Verifies the phone number by SMS captcha before a community door card is added.
 */

public class DoorCardVerifySmsFragment extends ProgressFragment {
    /**
     * Used as the log tag in debug calls and glued straight onto the message text in some info and
     * error calls.
     */
    private static final String TAG = "u0";

    /**
     * Comes from the arguments and is null when there are none. A null value stops both the send
     * and the validate request with a toast.
     */
    private CommunityInfo community;
    private String businessId;
    /**
     * Rewritten with the trimmed field text on every checkPhoneNumber call, and both requests send
     * this value rather than reading the field again.
     */
    private String phoneNumber;
    private EditText phoneEdit;
    private EditText codeEdit;
    private TextView getCodeView;
    private Button nextButton;
    private CountDownTimer countDownTimer;
    private miuix.appcompat.app.AlertDialog confirmDialog;
    private CommunityViewModel viewModel;
    /**
     * Stays null unless the SMS permission was granted, and onDestroy unregisters it only when it
     * is non-null.
     */
    private SmsCaptchaBroadcastReceiver smsReceiver;
    private AgreementDialog agreementDialog;
    private VersionControlViewModel versionControlViewModel;
    /**
     * Kept so onPrivacyAgreed can read the version id of the agreement the user accepted.
     */
    private VersionControlInfo versionControlInfo;

    private View.OnClickListener sendCodeListener = new DebouncedClickListener() {
        @Override
        protected void onSafeClick(View v) {
            sendCaptcha();
            // Posted so focus moves after the current click has been handled. It moves even when
            // sendCaptcha stopped early on a validation error.
            codeEdit.post(new Runnable() {
                @Override
                public void run() {
                    codeEdit.requestFocus();
                }
            });
        }
    };

    private View.OnClickListener submitListener = new DebouncedClickListener() {
        @Override
        protected void onSafeClick(View v) {
            // The raw text is checked here, so whitespace-only input passes this gate. The trimmed
            // checks in validate then reject it.
            if (TextUtils.isEmpty(phoneEdit.getText().toString())) {
                Toast.makeText(mAppContext, R.string.nextpay_door_card_verify_sms_phone_number_empty, Toast.LENGTH_SHORT).show();
                return;
            }
            if (TextUtils.isEmpty(codeEdit.getText().toString())) {
                Toast.makeText(mAppContext, R.string.nextpay_door_card_verify_sms_capcha_empty, Toast.LENGTH_SHORT).show();
                return;
            }
            // validate repeats the phone check with the format regex and also checks the trimmed
            // code and the community before sending anything.
            validate();

            // The tracking event is sent even when validate returned early without making a
            // request.
            OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
            params.putParam("tsm_clickId", "Finish");
            params.putParam("tsm_screenName", "mifareVirtualCheckPhone");
            OneTrackHelper.track("tsm_pageClick", params);
        }
    };

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        readArguments();
        ViewModelProvider provider = new ViewModelProvider(this);
        viewModel = provider.get(CommunityViewModel.class);
        viewModel.getSaveResult().observe(this, response -> onSendCaptchaResult(response));
        viewModel.getUpdateResult().observe(this, response -> onValidateResult(response));
        // Counts down 60 seconds in 1-second ticks, during which the resend link cannot be
        // clicked.
        countDownTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (isFragmentActive()) {
                    // Integer division rounds down the seconds shown, so 58400 ms remaining is
                    // displayed as 58.
                    getCodeView.setText(getString(R.string.nextpay_door_card_verify_sms_retry_count_down_tips, millisUntilFinished / 1000));
                    getCodeView.setTextColor(getResources().getColor(R.color.nextpay_door_card_verify_sms_count_down_tip_color, null));
                }
            }

            @Override
            public void onFinish() {
                if (isFragmentActive()) {
                    getCodeView.setText(R.string.nextpay_door_card_verify_sms_retry_get_code);
                    // Makes the link clickable again once the 60 seconds are up, so a new code can
                    // be requested.
                    getCodeView.setClickable(true);
                    getCodeView.setTextColor(getResources().getColor(R.color.nextpay_door_card_verify_sms_retry_send_tip_color, null));
                }
            }
        };

        //协议管控
        versionControlViewModel = provider.get(VersionControlViewModel.class);
        // This observer is the failure path of the privacy query, so onPrivacyResult logs an error
        // every time it fires.
        versionControlViewModel.getResultCodeLiveData().observe(this, requestCode -> onPrivacyResult(requestCode));

        versionControlViewModel.getVersionControlLiveData().observe(this, info -> onVersionControlResult(info));
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.nextpay_door_card_verify_sms_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        phoneEdit = view.findViewById(R.id.nextpay_verify_door_card_phone_number_et);
        codeEdit = view.findViewById(R.id.nextpay_verify_door_card_code_et);
        getCodeView = view.findViewById(R.id.nextpay_verify_door_card_get_code_tv);
        getCodeView.setOnClickListener(sendCodeListener);

        final CheckBox checkBox = view.findViewById(R.id.cb_agreement);
        // The agreement checkbox enables or disables the next button.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onAgreementChecked(buttonView, isChecked);
            }
        });

        nextButton = view.findViewById(R.id.nextpay_verify_door_card_btn);
        nextButton.setOnClickListener(submitListener);
        AccessibilityHelper.getInstance().setCheckBoxAccessibility((view.findViewById(R.id.agreement)),
                checkBox, (TextView) view.findViewById(R.id.tv_agreement));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts the chain of agreement dialog or direct SMS permission request, and closes the
        // screen if the result is null.
        versionControlViewModel.queryVersionControl("DOORCARD_PRIVACY", CardOperation.ISSUE);

        OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
        params.putParam("tsm_screenName", "mifareVirtualCheckPhone");
        OneTrackHelper.track("tsm_dalmeDorFragment", params);
    }

    @Override
    public void onDestroy() {
        CardUpdateManager.getInstance().release();
        if (countDownTimer != null) {
            // Cancelled so that no tick or finish callback arrives after destruction.
            countDownTimer.cancel();
        }
        if (confirmDialog != null) {
            confirmDialog.dismissWithoutAnimation();
        }
        if (agreementDialog != null) {
            agreementDialog.dismiss();
        }
        if (smsReceiver != null) {
            // Unregistered only when one was registered, which requires the permission to have
            // been granted earlier.
            getActivity().unregisterReceiver(smsReceiver);
        }
        super.onDestroy();
    }

    private boolean checkPhoneNumber() {
        phoneNumber = phoneEdit.getText().toString().trim();
        if (TextUtils.isEmpty(phoneNumber)) {
            ViewUtils.showToastFromResource(mAppContext, R.string.phone_number_validate_alert_number_not_null);
            return false;
        }
        // Accepts exactly 11 digits starting with 1 and then 3 to 9. "13812345678" matches, while
        // "12812345678" fails on the second digit and "1381234567" has only 10 digits.
        String regex = "^1[3-9]\\d{9}$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(phoneNumber);
        if (!matcher.matches()) {
            ViewUtils.showToastFromResource(mAppContext, R.string.phone_number_validate_alert_number_error);
            return false;
        }
        return true;
    }

    private void requestReceiveSmsPermission() {
        // The permission result is handled by onPermissionResult, which registers the SMS receiver
        // only if the permission is granted.
        permissionManager.requestPermissions(new String[]{Manifest.permission.RECEIVE_SMS},
                new String[]{getString(R.string.permission_receive_sms_summary)}, result -> onPermissionResult(result));
    }

    private void sendCaptcha() {
        Logger.debug(TAG, "sendCaptcha called.");
        // The phone check runs first and also stores the trimmed number that saveCommunity sends.
        if (!checkPhoneNumber()) {
            return;
        }
        if (community == null) {
            Toast.makeText(mAppContext, R.string.nextpay_door_card_verify_sms_get_code_fail_tips, Toast.LENGTH_SHORT).show();
            Logger.debug(TAG, "community is null.");
            return;
        }
        // The loading dialog is made non-cancelable, so it stays up until a result handler calls
        // postHideProgress.
        showErrorDialog(R.string.loading);
        mAlertDialog.setCancelable(false);
        // The result of this request arrives through getSaveResult and is handled as the send-code
        // result.
        viewModel.saveCommunity(phoneNumber, businessId, community);

        OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
        params.putParam("tsm_clickId", "getCode");
        params.putParam("tsm_screenName", "mifareVirtualCheckPhone");
        OneTrackHelper.track("tsm_pageClick", params);
    }

    private void readArguments() {
        Bundle args = getArguments();
        // Without arguments, community and businessId stay null, and the send and validate
        // requests are then refused.
        if (args == null) {
            return;
        }
        community = args.getParcelable("community_info");
        businessId = args.getString("door_card_business_id");
    }

    private void validate() {
        Logger.debug(TAG, "validate called.");
        String code = codeEdit.getText().toString().trim();
        // Refreshes phoneNumber as well, so the number sent matches the current field even if it
        // changed after the code was sent.
        if (!checkPhoneNumber()) {
            return;
        }

        if (TextUtils.isEmpty(code)) {
            Toast.makeText(mAppContext, R.string.nextpay_door_card_verify_sms_not_input_code_tips, Toast.LENGTH_SHORT).show();
            Logger.debug(TAG, "mobile is empty or captcha is empty.");
            return;
        }
        if (community == null) {
            Toast.makeText(mAppContext, R.string.nextpay_door_card_verify_sms_get_code_fail_tips, Toast.LENGTH_SHORT).show();
            Logger.debug(TAG, "community is null.");
            return;
        }
        // Hides the soft keyboard before the loading dialog covers the screen.
        ViewUtils.setSoftInputVisible(getContext(), getView(), false);
        showErrorDialog(R.string.loading);
        mAlertDialog.setCancelable(false);
        viewModel.updateCommunity(community, phoneNumber, businessId, code);
    }

    private void fillCaptcha(String captcha) {
        codeEdit.setText(captcha);
        // Puts the cursor after the filled-in code.
        codeEdit.setSelection(codeEdit.getText().length());
    }

    private void onPermissionResult(Map<String, ?> requestPermissions) {
        // The receiver is created only when every requested permission is granted. Otherwise the
        // code has to be typed by hand.
        if (PermissionUtils.isAllGranted(requestPermissions)) {
            smsReceiver = new SmsCaptchaBroadcastReceiver(captcha -> fillCaptcha(captcha));
            IntentFilter intentFilter = new IntentFilter();
            // Listens for the system broadcast of incoming SMS messages.
            intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
            getActivity().registerReceiver(smsReceiver, intentFilter);
        }
    }

    private void onSendCaptchaResult(BaseResponse response) {
        // A null response is ignored, and the loading dialog is not hidden in that case.
        if (response != null) {
            if (response.isSuccess()) {
                onSendCaptchaSuccess(response);
            } else {
                onSendCaptchaFailed(response.getErrorCode(), response.getErrorDesc());
            }
        }
    }

    private void onValidateResult(BaseResponse response) {
        if (response != null) {
            if (response.isSuccess()) {
                onValidateSuccess(response);
            } else {
                onValidateFailed(response.getErrorCode(), response.getErrorDesc());
            }
        }
    }

    private void onSendCaptchaFailed(int errorCode, String errorMsg) {
        Logger.info(TAG + "sendCaptcha onFailed called. errorCode:" + errorCode + ", errorMsg:" + errorMsg);
        // The toast comes before the active check, so it appears even when the fragment is no
        // longer active.
        ViewUtils.showToastFromResource(mAppContext, R.string.nextpay_door_card_verify_sms_send_failed);
        if (!isFragmentActive()) {
            return;
        }

        postHideProgress();
        // A failed send also starts the 60-second countdown, just like a successful one.
        startCountDown();
    }

    private void onSendCaptchaSuccess(BaseResponse response) {
        Logger.debug(TAG, "sendCaptcha onSuccess called.");
        if (!isFragmentActive()) {
            return;
        }
        postHideProgress();
        startCountDown();
    }

    private void startCountDown() {
        countDownTimer.start();
        // Shows 60 seconds at once and disables the link, so a second send cannot start while the
        // timer runs.
        getCodeView.setText(getString(R.string.nextpay_door_card_verify_sms_retry_count_down_tips, 60));
        getCodeView.setClickable(false);
        getCodeView.setTextColor(getResources().getColor(R.color.nextpay_door_card_verify_sms_count_down_tip_color, null));
    }

    private void onValidateFailed(int errorCode, String errorMsg) {
        Logger.error(TAG + " validate onFailed called. errorCode:" + errorCode + ", errorMsg:" + errorMsg);
        if (!isFragmentActive()) {
            return;
        }
        postHideProgress();
        // The server's error text is shown in a dialog and the screen stays open for another try.
        showVerifyFailDialog(errorMsg);

        OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
        params.putParam("tsm_screenName", "mifareVirtualCheckFail");
        OneTrackHelper.track("tsm_dalmeDorFragment", params);
    }

    private void onValidateSuccess(BaseResponse response) {
        Logger.debug(TAG, "validate onSuccess called.");
        if (!isFragmentActive()) {
            return;
        }
        postHideProgress();
        // An empty intent is returned, so the caller learns only that verification succeeded.
        setResult2(Activity.RESULT_OK, new Intent());
        finishActivity();
    }

    private void showVerifyFailDialog(String errorMsg) {
        // A new dialog is built only when none is showing, which prevents two failure dialogs from
        // stacking.
        if (confirmDialog == null || !confirmDialog.isShowing()) {
            confirmDialog = new miuix.appcompat.app.AlertDialog.Builder(mActivity)
                    .setTitle(R.string.nextpay_door_card_verify_sms_verity_fail_tips_title)
                    .setMessage(TextUtils.isEmpty(errorMsg) ? getString(R.string.sms_code_wrong) : errorMsg)
                    .setPositiveButton(R.string.nextpay_door_card_verify_sms_verity_fail_tips_positive_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create();
            confirmDialog.show();
        }
    }

    private void onVersionControlResult(VersionControlInfo versionControlInfo) {
        this.versionControlInfo = versionControlInfo;
        // A null version-control result closes the screen without asking for anything.
        if (versionControlInfo == null) {
            finishActivity();
            return;
        }
        // When confirmation is needed, the agreement text is shown with the agree button enabled.
        // Otherwise the flow goes straight to the SMS permission request.
        if (versionControlInfo.mNeedConfirm) {
            showAgreementDialog(versionControlInfo.mRichText, true);
        } else {
            requestReceiveSmsPermission();
        }
    }

    private void onAgreementChecked(CompoundButton v, boolean checked) {
        // Next stays disabled until the agreement box is ticked, and is disabled again when the
        // box is unticked.
        nextButton.setEnabled(checked);
    }

    private void onPrivacyAgreed(DialogInterface dialog, int which) {
        // Stores the confirmed id locally under "MIFARE_ENTRANCE", so a later failed privacy query
        // sees a non-zero id and skips the dialog. The same id is then confirmed through the
        // manager with no callback.
        CardUpdateManager.saveConfirmedVersionId(mAppContext, "MIFARE_ENTRANCE", versionControlInfo.mVersionControlId);
        CardUpdateManager.getInstance().confirmProtocolVersion(mAppContext, versionControlInfo.mVersionControlId, null);
        requestReceiveSmsPermission();
    }

    private void onPrivacyDeclined(DialogInterface dialog, int which) {
        finishActivity();
    }

    private void onAgreementLinkClick(View v, String url) {
        NextPayNavigator.openHybrid(this, url, "");
    }

    private void onPrivacyResult(Integer requestCode) {
        Logger.error("query privacy protocol fail.");
        // Zero means no version has been confirmed on this device. The dialog then shows an error
        // text with the agree button disabled, so declining, which closes the screen, is the only
        // way forward.
        if (CardUpdateManager.getConfirmedVersionId(mAppContext, "MIFARE_ENTRANCE") == 0) {
            String synchronizedInfo = mAppContext.getResources().getString(R.string.user_instructions_privacy_error);
            showAgreementDialog(synchronizedInfo, false);
        } else {
            requestReceiveSmsPermission();
        }
    }

    private void showAgreementDialog(String protocolContent, boolean positiveViewEnable) {
        // Shown only while the fragment is active and no agreement dialog is already showing.
        if (isFragmentActive() && (agreementDialog == null || !agreementDialog.isShowing())) {
            agreementDialog = new AgreementDialog.AgreementDialogBuilder(mActivity)
                    .setMessage(protocolContent)
                    .setPositiveListener((dialog, which) -> {
                        onPrivacyAgreed(dialog, which);
                    })
                    .setNegativeListener((dialog, which) -> {
                        onPrivacyDeclined(dialog, which);
                    })
                    .setLinkListener((v, url) -> {
                        onAgreementLinkClick(v, url);
                    })
                    .setPositiveEnabled(positiveViewEnable)
                    .build();
            agreementDialog.show2();
        }
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        // The button, the agreement row, the tips and both input rows get their own horizontal
        // margins on top of the base margins.
        ViewUtils.setMarginHorizontal(nextButton, R.dimen.button_common_horizontal_margin);
        final View parent = getView();
        ViewUtils.setMarginHorizontal(parent.findViewById(R.id.agreement), R.dimen.button_common_horizontal_margin);
        ViewUtils.setMarginHorizontal(parent.findViewById(R.id.nextpay_door_card_verify_sms_tips), R.dimen.nextpay_door_card_verify_sms_tips_margin_horizontal);
        ViewUtils.setMarginHorizontal(parent.findViewById(R.id.phone_num_layout), R.dimen.nextpay_door_card_verify_sms_layout_horizontal_margin);
        ViewUtils.setMarginHorizontal(parent.findViewById(R.id.verification_code_layout), R.dimen.nextpay_door_card_verify_sms_layout_horizontal_margin);
    }
}
