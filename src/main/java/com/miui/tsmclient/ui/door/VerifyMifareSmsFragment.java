/*
 * Implements a screen where the user enters a phone number, requests an SMS verification code, and
 * submits that code for verification. doCreate reads the community and business id from the
 * arguments and builds a 60-second countdown. onActivityCreated registers an SMS receiver that
 * auto-fills the code field. onViewCreated wires the two click listeners. Tapping "get code" runs
 * getCaptcha, which starts the countdown on success or failure; confirming runs validate, which
 * either returns RESULT_OK and finishes or shows an error dialog. Both requests share mMobile, set
 * by validatePhoneNumber, and a lazily created mFlowControlModel.
 */
package com.miui.tsmclient.ui.door;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Telephony;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.legacy.app.FragmentCompat;

import com.miui.tsmclient.R;
import com.miui.tsmclient.analytics.SensorsAnalyticManager;
import com.miui.tsmclient.common.data.CommonResponseInfo;
import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.dalmedor.entity.CommunityInfo;
import com.miui.tsmclient.model.FlowControlModel;
import com.miui.tsmclient.receiver.SmsCaptchaBroadcastReceiver;
import com.miui.tsmclient.ui.BaseFragment;
import com.miui.dalmedor.ui.widget.OnValidClickListener;
import com.miui.dalmedor.util.LogUtils;
import com.miui.dalmedor.util.UiUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import miui.app.AlertDialog;

/**
 * 短信验证fragment,用于短信验证码发送和输入;
 */
public class VerifyMifareSmsFragment extends BaseFragment {

    private static final String TAG = VerifyMifareSmsFragment.class.getSimpleName();
    /**
     * Must match the whole trimmed input: a 1 followed by exactly ten digits, so "12345678901"
     * passes while "1234567890" (ten digits) or any "+" prefix fails.
     */
    private static final String VALIDATE_PHONE_NUMBER = "1\\d{10}";
    public static final long INTERVAL = 1000;
    /**
     * 60 × 1000 ms, so the countdown lasts 60 seconds with one tick per second.
     */
    public static final long TOTAL_TIME = 60 * INTERVAL;

    private String mBusinessId;
    private CommunityInfo mCommunityInfo;
    private CountDownTimer mCountDownTimer;
    private EditText mEtInputCode;
    private EditText mEtInputPhone;
    private FlowControlModel mFlowControlModel;
    private Button mBtnConfirm;
    private TextView mTvGetCode;
    private SmsCaptchaBroadcastReceiver mSmsReceive;

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        super.doCreate(savedInstanceState);
        parseArguments();

        mCountDownTimer = new CountDownTimer(TOTAL_TIME, INTERVAL) {
            public void onTick(long millisUntilFinished) {
                // Timer callbacks can arrive after the fragment has left the screen, so view
                // updates are skipped whenever isFragmentValid reports false.
                if (!isFragmentValid()) {
                    return;
                }

                // Integer division truncates to whole seconds, e.g. 59400 ms left shows 59.
                mTvGetCode.setText(getString(R.string.nextpay_door_card_verify_sms_retry_count_down_tips,
                        millisUntilFinished / INTERVAL));
                mTvGetCode.setTextColor(getResources().getColor(R.color.nextpay_door_card_verify_sms_count_down_tip_color,
                        null));
            }

            public void onFinish() {
                if (!isFragmentValid()) {
                    return;
                }

                // Only onFinish makes the get-code text clickable again, so a new request is
                // possible only after the full countdown or a fresh fragment.
                mTvGetCode.setText(R.string.nextpay_door_card_verify_sms_retry_get_code);
                mTvGetCode.setClickable(true);
                mTvGetCode.setTextColor(getResources().getColor(R.color.nextpay_door_card_verify_sms_retry_send_tip_color,
                        null));
            }
        };
    }

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.nextpay_door_card_verify_sms_fragment, container, false);
    }

    /**
     * Identifies this RECEIVE_SMS request when the permission result comes back.
     */
    static final int RECEIVE_SMS_REQUEST_CODE = 1;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ActionBar bar = getActivity().getActionBar();
        if (bar != null) {
            bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));
        }
        // Puts the code parsed from an incoming SMS into the code field and moves the cursor to
        // its end so further typing appends.
        mSmsReceive = new SmsCaptchaBroadcastReceiver(new SmsCaptchaBroadcastReceiver.SmsCodeCallback() {
            @Override
            public void onCodeReceived(String captcha) {
                mEtInputCode.setText(captcha);
                mEtInputCode.setSelection(mEtInputCode.getText().length());
            }
        });

        // The permission request is made only when no rationale is flagged for RECEIVE_SMS;
        // otherwise it is skipped.
        if (!FragmentCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECEIVE_SMS)) {
            FragmentCompat.requestPermissions(this, new String[]{Manifest.permission.RECEIVE_SMS}, RECEIVE_SMS_REQUEST_CODE);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        // Registered on the host activity, so onDestroy must unregister from that same activity or
        // the receiver leaks.
        getActivity().registerReceiver(mSmsReceive, filter);

        SensorsAnalyticManager.SensorsParamsBuilder paramsBuilder = new SensorsAnalyticManager.SensorsParamsBuilder();
        paramsBuilder.put("tsm_screenName", "mifareVirtualCheckPhone");
        SensorsAnalyticManager.recordEvent("tsm_dalmeDorFragment", paramsBuilder);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mEtInputPhone = view.findViewById(R.id.nextpay_verify_door_card_phone_number_et);
        mEtInputCode = view.findViewById(R.id.nextpay_verify_door_card_code_et);
        mTvGetCode = (TextView) view.findViewById(R.id.nextpay_verify_door_card_get_code_tv);
        mTvGetCode.setOnClickListener(mGetCodeClickListener);
        mBtnConfirm = (Button) view.findViewById(R.id.nextpay_verify_door_card_btn);
        mBtnConfirm.setOnClickListener(mConfirmClickListener);
    }

    @Override
    public void onDestroy() {
        // Cancelling stops further onTick/onFinish calls after destruction.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        // The receiver is non-null only if onActivityCreated ran, which guards against
        // unregistering one that was never registered.
        if (mSmsReceive != null) {
            getActivity().unregisterReceiver(mSmsReceive);
        }
        super.onDestroy();
    }

    /**
     * With no arguments both fields stay null; getCaptcha and validate then stop at their
     * null-community check with a failure toast.
     */
    private void parseArguments() {
        Bundle bundle = getArguments();
        if (bundle == null) {
            return;
        }
        mCommunityInfo = bundle.getParcelable("community_info");
        mBusinessId = bundle.getString("door_card_business_id");
    }

    /**
     * Written only by validatePhoneNumber, so both network calls read the trimmed number checked
     * just before them.
     */
    private String mMobile;

    /**
     * Returns false after a toast for empty or malformed input; " 12345678901 " passes because it
     * is trimmed first, and the trimmed value is stored in mMobile.
     */
    private boolean validatePhoneNumber() {
        mMobile = mEtInputPhone.getText().toString().trim();
        if (TextUtils.isEmpty(mMobile)) {
            UiUtils.showToast(mContext, R.string.phone_number_validate_alert_number_not_null);
            return false;
        }
        Matcher matcher = Pattern.compile(VALIDATE_PHONE_NUMBER).matcher(mMobile);
        if (!matcher.matches()) {
            UiUtils.showToast(mContext, R.string.phone_number_validate_alert_number_error);
            return false;
        }
        return true;
    }

    /**
     * Requests the code, then posts the focus change so it runs after the current click is
     * handled, moving the cursor to the code field.
     */
    private View.OnClickListener mGetCodeClickListener = new OnValidClickListener() {
        @Override
        protected void onValidClick(View v) {
            getCaptcha();
            mEtInputCode.post(new Runnable() {
                @Override
                public void run() {
                    mEtInputCode.requestFocus();
                }
            });
        }
    };

    /**
     * These checks use the untrimmed text, so whitespace-only input gets past them; validate
     * repeats the checks on trimmed values. The click event is recorded even when validate stops
     * early.
     */
    private View.OnClickListener mConfirmClickListener = new OnValidClickListener() {
        @Override
        protected void onValidClick(View v) {
            if (TextUtils.isEmpty(mEtInputPhone.getText().toString())) {
                Toast.makeText(mContext, R.string.nextpay_door_card_verify_sms_phone_number_empty, Toast.LENGTH_SHORT).show();
                return;
            }

            if (TextUtils.isEmpty(mEtInputCode.getText().toString())) {
                Toast.makeText(mContext, R.string.nextpay_door_card_verify_sms_capcha_empty, Toast.LENGTH_SHORT).show();
                return;
            }

            validate();

            SensorsAnalyticManager.SensorsParamsBuilder paramsBuilder = new SensorsAnalyticManager.SensorsParamsBuilder();
            paramsBuilder.put("tsm_clickId", "Finish");
            paramsBuilder.put("tsm_screenName", "mifareVirtualCheckPhone");
            SensorsAnalyticManager.recordEvent("tsm_pageClick", paramsBuilder);
        }
    };

    /**
     * Order matters: the phone number is validated first, which also sets mMobile, before the
     * community check and the request.
     */
    private void getCaptcha() {
        LogUtils.d(TAG, "sendCaptcha called.");
        if (!validatePhoneNumber()) {
            return;
        }

        if (mCommunityInfo == null) {
            Toast.makeText(mContext, R.string.nextpay_door_card_verify_sms_get_code_fail_tips, Toast.LENGTH_SHORT).show();
            LogUtils.d(TAG, "community is null.");
            return;
        }
        if (mFlowControlModel == null) {
            mFlowControlModel = FlowControlModel.create(mContext);
        }

        // Progress dialog is made non-cancelable, so the user must wait for a callback before
        // acting again.
        showDialog(R.string.loading);
        mProgressDialog.setCancelable(false);
        mFlowControlModel.sendCaptcha(mMobile, mBusinessId, mCommunityInfo, new ResponseListener<CommonResponseInfo>() {

            @Override
            public void onSuccess(CommonResponseInfo responseInfo) {
                LogUtils.d(TAG, "sendCaptcha onSuccess called.");
                if (!isFragmentValid()) {
                    return;
                }

                dismissDialog();
                startCountDown();
            }

            @Override
            public void onFailed(int errorCode, String message, CommonResponseInfo response) {
                // The toast is shown before the validity check; failure still starts the
                // countdown, so retrying always waits 60 seconds.
                LogUtils.d(TAG + "sendCaptcha onFailed called. errorCode:" + errorCode + ", errorMsg:" + message);
                UiUtils.showToast(mContext, R.string.nextpay_door_card_verify_sms_send_failed);

                if (!isFragmentValid()) {
                    return;
                }

                dismissDialog();
                startCountDown();
            }

        });

        // Recorded right after the request is sent, regardless of its outcome, but not when
        // validation returned earlier.
        SensorsAnalyticManager.SensorsParamsBuilder paramsBuilder = new SensorsAnalyticManager.SensorsParamsBuilder();
        paramsBuilder.put("tsm_clickId", "getCode");
        paramsBuilder.put("tsm_screenName", "mifareVirtualCheckPhone");
        SensorsAnalyticManager.recordEvent("tsm_pageClick", paramsBuilder);
    }

    /**
     * The literal 60 equals TOTAL_TIME / INTERVAL and should be kept in step with it. Disabling
     * clicks prevents repeated requests until onFinish.
     */
    private void startCountDown() {
        mCountDownTimer.start();
        mTvGetCode.setText(getString(R.string.nextpay_door_card_verify_sms_retry_count_down_tips, 60));
        mTvGetCode.setClickable(false);
        mTvGetCode.setTextColor(getResources().getColor(R.color.nextpay_door_card_verify_sms_count_down_tip_color, null));
    }

    /**
     * Reads the trimmed code, revalidates the phone number to refresh mMobile, checks the code and
     * community, then hides the keyboard before showing the blocking dialog.
     */
    private void validate() {
        LogUtils.d(TAG, "validate called.");
        String captcha = mEtInputCode.getText().toString().trim();
        if (!validatePhoneNumber()) {
            return;
        }

        if (TextUtils.isEmpty(captcha)) {
            Toast.makeText(mContext, R.string.nextpay_door_card_verify_sms_not_input_code_tips, Toast.LENGTH_SHORT).show();
            LogUtils.d(TAG, "mobile is empty or captcha is empty.");
            return;
        }

        if (mCommunityInfo == null) {
            Toast.makeText(mContext, R.string.nextpay_door_card_verify_sms_get_code_fail_tips, Toast.LENGTH_SHORT).show();
            LogUtils.d(TAG, "community is null.");
            return;
        }

        if (mFlowControlModel == null) {
            mFlowControlModel = FlowControlModel.create(mContext);
        }
        UiUtils.showSoftInputMethod(getContext(), getView(), false);
        showDialog(R.string.loading);
        mProgressDialog.setCancelable(false);
        // The argument order differs from sendCaptcha: the community comes first and the code
        // comes last.
        mFlowControlModel.validateCaptcha(mCommunityInfo, mMobile, mBusinessId, captcha, new ResponseListener<CommonResponseInfo>() {

            @Override
            public void onSuccess(CommonResponseInfo responseInfo) {
                LogUtils.d(TAG, "validate onSuccess called.");
                if (!isFragmentValid()) {
                    return;
                }

                dismissDialog();

                // Reports success to the caller with an empty Intent and RESULT_OK, then closes
                // the screen.
                Intent result = new Intent();
                setResult(Activity.RESULT_OK, result);
                finish();
            }

            @Override
            public void onFailed(int errorCode, String errorMsg, CommonResponseInfo response) {
                LogUtils.e(TAG + " validate onFailed called. errorCode:" + errorCode + ", errorMsg:" + errorMsg);
                if (!isFragmentValid()) {
                    return;
                }

                dismissDialog();
                // Shows the server's message, or a generic wrong-code string when it is empty; the
                // button's listener does nothing further, so the user stays on the screen to
                // retry.
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.nextpay_door_card_verify_sms_verity_fail_tips_title)
                        .setMessage(TextUtils.isEmpty(errorMsg) ? getString(R.string.sms_code_wrong) : errorMsg)
                        .setPositiveButton(R.string.nextpay_door_card_verify_sms_verity_fail_tips_positive_text,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                    }
                                })
                        .show();

                // The failure event is recorded only when the fragment is still valid, since the
                // early return skips it.
                SensorsAnalyticManager.SensorsParamsBuilder builder = new SensorsAnalyticManager.SensorsParamsBuilder();
                builder.put("tsm_screenName", "mifareVirtualCheckFail");
                SensorsAnalyticManager.recordEvent("tsm_dalmeDorFragment", builder);

            }
        });

    }
}
