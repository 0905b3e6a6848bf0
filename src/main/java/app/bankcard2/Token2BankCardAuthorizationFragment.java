/*
 * A fragment that shows the identity details returned by the bank authorization query and lets the
 * user accept the bank's protocol. It then opens the payment page under request code 41 and
 * enrolls the card through the presenter once that page's callback URL parses successfully.
 * Enrollment waits on two flags. enrollRequested is set by the parsed callback, and
 * personDataReady is set by onVerifyPassed, by onOtpFailed, or at once when NFC is unsupported.
 * Whichever flag arrives second starts enrollBankCard. Presenter results come back through the
 * EnrollBankCardView methods, and all of them except onVerifyPassed are posted to mHandler. They
 * lead to the SMS page, to pulling person data, or to the bind-finished page, which finishes the
 * activity.
 */
package app.bankcard2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import network.ResultCallback;
import mvp.BasePresenter;
import tracking.OneTrackHelper;

import com.bumptech.glide.Glide;
import com.miui.tsmclient.R;
import com.miui.tsmclient.entity.ApplyTokenCollection;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.tsmclient.entity.BankIdentifyInfo;
import com.miui.tsmclient.entity.BankInfo;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.tsmclient.presenter.EnrollBankCardView;
import com.miui.tsmclient.presenter.UpBankCardPresenter;
import com.miui.tsmclient.seitsm.TsmRpcModels.CardNumSource;
import com.miui.dalmedor.ui.widget.SingleLineItemView;
import com.miui.dalmedor.ui.widget.DebouncedClickListener;
import com.miui.tsmclient.util.CardFlowUtil;
import com.miui.tsmclient.util.EnvironmentConfig;
import com.miui.dalmedor.util.ImageUrls;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NetworkUtils;
import com.miui.dalmedor.util.NextPayNavigator;
import com.miui.dalmedor.util.ViewUtil;

import tsm.request.BankIdentifyInfoRequest.BankIdentifyInfoResponse;

import java.util.concurrent.atomic.AtomicBoolean;

public class Token2BankCardAuthorizationFragment extends BaseBankCardFragment<BankCardInfo> implements EnrollBankCardView {

    private View nestedScrollView;
    private ImageView bankCardLogo;
    private SingleLineItemView nameItem;
    private SingleLineItemView identityItem;
    private SingleLineItemView phoneItem;
    private TextView reminderText;
    private View bottomContent;
    private View agreementLayout;
    private CheckBox agreementCheckBox;
    private TextView agreementText;
    private View nextCheckInfoView;

    private View errorLayout;
    private TextView errorDescription;
    private Button retryButton;

    private ApplyTokenCollection applyTokenCollection;
    /**
     * Read from the "oneClickCardBinding" argument and dereferenced without a check when
     * submitting, filling the page and building the protocol text, so it must be present by then.
     */
    private BankInfo bankInfo;
    /**
     * When true, the agreement row is shown and Next is enabled only while the checkbox is
     * checked.
     */
    private boolean protocolSwitch;
    private CardNumSource cardNumSource = CardNumSource.MANUAL;
    // Enrollment starts only once both the authorization callback and the applet preparation have completed.
    private AtomicBoolean enrollRequested = new AtomicBoolean(false);
    /**
     * Also set to true after an OTP verify failure, so a later parsed callback would still start
     * enrollment.
     */
    private AtomicBoolean personDataReady = new AtomicBoolean(false);

    /**
     * Created lazily in createPresenter and reused afterwards, so every call in this class goes to
     * the same instance.
     */
    private UpBankCardPresenter presenter;

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.token2_bank_card_authorize_fragment, container, false);
    }

    /**
     * Binds the views and their listeners. The retry button re-runs the authorization query, which
     * on success hides the error layout again.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        nestedScrollView = view.findViewById(R.id.nested_scroll_view);
        bankCardLogo = view.findViewById(R.id.bank_card_logo);
        nameItem = view.findViewById(R.id.tv_name);
        identityItem = view.findViewById(R.id.tv_identity_card);
        phoneItem = view.findViewById(R.id.tv_phone_num);
        reminderText = view.findViewById(R.id.tv_bank_card_reminder);

        bottomContent = view.findViewById(R.id.rl_bottom_content);
        agreementLayout = view.findViewById(R.id.agreement);
        agreementCheckBox = view.findViewById(R.id.cb_agreement);
        agreementText = view.findViewById(R.id.tv_agreement);
        nextCheckInfoView = view.findViewById(R.id.tv_next_check_info);
        agreementCheckBox.setOnCheckedChangeListener(this::onAgreementChecked);
        nextCheckInfoView.setOnClickListener(this::onNextClicked);

        errorLayout = view.findViewById(R.id.error_layout);
        errorDescription = view.findViewById(R.id.error_description);
        errorDescription.setText(getString(R.string.token2_bank_card_authorization_error_tips));
        retryButton = view.findViewById(R.id.button_retry);
        retryButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void onSafeClick(View clickedView) {
                queryBankAuthorization();
            }
        });
    }

    /**
     * The query runs each time the fragment starts. Without a network connection it is skipped
     * with only a log entry, and the user sees no error layout.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!NetworkUtils.isNetworkAvailable(mAppContext)) {
            Logger.warn("network unavailable");
            return;
        }
        queryBankAuthorization();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        initActionBar();
        Bundle args = this.getArguments();
        // A null argument bundle is replaced by an empty one so the getters below return their
        // defaults: null, false and MANUAL's name.
        if (args == null) {
            args = new Bundle();
        }
        this.bankInfo = args.getParcelable("oneClickCardBinding");
        this.protocolSwitch = args.getBoolean("protocolSwitch");
        // valueOf needs an exact enum constant name. A missing key falls back to "MANUAL", which
        // maps to CardNumSource.MANUAL, while an unknown string throws IllegalArgumentException.
        this.cardNumSource = CardNumSource.valueOf(
                args.getString("card_num_source", String.valueOf(CardNumSource.MANUAL)));
        this.applyTokenCollection = args.getParcelable("batchApplyToken");
        // With NFC, applet preparation starts here and readiness waits for onVerifyPassed. Without
        // it, readiness is marked at once so enrollment waits only for the payment-page callback.
        if (EnvironmentConfig.isSupportNfc()) {
            preparePayApplet();
        } else {
            personDataReady.set(true);
        }
    }

    @Override
    protected BasePresenter createPresenter() {
        if (presenter == null) {
            presenter = new UpBankCardPresenter();
        }
        return presenter;
    }

    private void initActionBar() {
        ActionBar actionBar = mActivity.getAppCompatActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.token2_bank_card_authorization_application);
        }
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        ViewUtil.setHorizontalMargin(nextCheckInfoView, R.dimen.button_common_horizontal_margin);
        ViewUtil.setHorizontalMargin(agreementLayout, R.dimen.button_common_horizontal_margin);
    }

    /**
     * Only RESULT_OK results are handled. Request code 41 is the payment page launched by
     * submitBankCardApply.
     */
    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Copies the AID, reference id and last PAN digits from the returned card_info into
            // mCardInfo, then follows the same NFC or finish branch as handleCardInfo.
            if (requestCode == 1) {
                if (data != null) {
                    BankCardInfo tempInfo = data.getParcelableExtra("card_info");
                    if (tempInfo != null) {
                        mCardInfo.mAid = tempInfo.mAid;
                        mCardInfo.mVCReferenceId = tempInfo.mVCReferenceId;
                        mCardInfo.mPanLastDigits = tempInfo.mPanLastDigits;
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
            } else if (requestCode == 41) {
                // data is read without a null check here, unlike the code-1 branch.
                String callbackUrl = data.getStringExtra("callBackUrl");
                CardFlowUtil.parseBindResult(mAppContext, callbackUrl, new CardFlowUtil.UpPayResultCallback() {
                    @Override
                    public void onSuccess() {
                        // The progress dialog is made non-cancelable before enrollment may start,
                        // so the user cannot leave it mid-enrollment.
                        showMessageDialog(getString(R.string.verifying_bank_card_trans_element));
                        setProgressCancelable(false);
                        enrollRequested.set(true);
                        // Trace: if onVerifyPassed ran first, personDataReady is true, the flag
                        // here flips from true to false and enrollment runs. If this callback
                        // comes first, readiness is false and nothing runs until onVerifyPassed's
                        // own compareAndSet succeeds. The compareAndSet means only one of the two
                        // paths calls enrollBankCard.
                        if (personDataReady.get() && enrollRequested.compareAndSet(true, false)) {
                            enrollBankCard();
                        }
                    }

                    @Override
                    public void onError(String error) {
                        Logger.error("Token2BankCardAuthorizationFragment onParseUrlFailed errorMsg:" + error);
                    }
                });
            }
        }
    }

    private void preparePayApplet() {
        presenter.preparePayApplet(mCardInfo);
    }

    /**
     * Picks the debit or credit web URL from isDebitCard. It overrides the bank name only when
     * bankInfo has a non-empty one, then launches with request code 41, which handleActivityResult
     * expects.
     */
    private void submitBankCardApply() {
        if (mCardInfo.isDebitCard()) {
            mCardInfo.setBankCardTypeWebUrl(bankInfo.getDebitWebUrl());
        } else {
            mCardInfo.setBankCardTypeWebUrl(bankInfo.getCreditWebUrl());
        }
        if (!TextUtils.isEmpty(bankInfo.getBankName())) {
            mCardInfo.mBankName = bankInfo.getBankName();
        }
        CardFlowUtil.startUpPayPage(this, mCardInfo, applyTokenCollection, 41);
    }

    private void enrollBankCard() {
        // An absent token collection sends an empty string rather than null.
        String tac = applyTokenCollection != null ? applyTokenCollection.getEncryptedData() : "";
        presenter.enrollUPBankCard(mCardInfo, tac, cardNumSource);
    }

    /**
     * Failure hides the content and bottom bar and shows the error layout. Success reverses the
     * three visibilities before filling in the data.
     */
    private void queryBankAuthorization() {
        presenter.queryBankAuthorizationStatus(new ResultCallback<BankIdentifyInfoResponse>() {
            @Override
            public void onFailed(int errorCode, String message, BankIdentifyInfoResponse response) {
                Logger.error("BankIdentifyInfoRequest fail errorCode:" + errorCode + " errorMsg:" + message);
                nestedScrollView.setVisibility(View.GONE);
                bottomContent.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(BankIdentifyInfoResponse response) {
                nestedScrollView.setVisibility(View.VISIBLE);
                bottomContent.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
                applyBankIdentifyInfo(response);
            }
        });
    }

    private void applyBankIdentifyInfo(BankIdentifyInfoResponse response) {
        // A null response or null data leaves the fields untouched, even though onSuccess has
        // already made the content visible.
        if (response == null || response.getData() == null) {
            return;
        }
        BankIdentifyInfo bankIdentifyInfo = response.getData();
        nameItem.setValue(bankIdentifyInfo.getFullName());
        identityItem.setValue(bankIdentifyInfo.getIdNo());
        phoneItem.setValue(bankIdentifyInfo.getPhone());

        // The placeholder logo stays shown until Glide loads the bank's logo or if it fails.
        Glide.with(mAppContext)
                .load(ImageUrls.buildImageUrl(bankInfo.getLogoURL(), null))
                .placeholder(R.drawable.icon_bank_logo_default)
                .into(bankCardLogo);

        if (protocolSwitch) {
            agreementLayout.setVisibility(View.VISIBLE);
            // Next starts from the checkbox's current state, so a re-query after the user has
            // checked the box keeps Next enabled.
            nextCheckInfoView.setEnabled(agreementCheckBox.isChecked());
            // LinkMovementMethod is required for the ClickableSpan in the protocol text to receive
            // taps.
            agreementText.setMovementMethod(LinkMovementMethod.getInstance());
            agreementText.setText(buildProtocolText());
        } else {
            agreementLayout.setVisibility(View.GONE);
            nextCheckInfoView.setEnabled(true);
        }
        reminderText.setText(getString(R.string.token2_bank_card_authorization_reminder,bankInfo.getBankName()));
    }

    private void onAgreementChecked(CompoundButton buttonView, boolean isChecked) {
        nextCheckInfoView.setEnabled(isChecked);
    }

    /**
     * Tracks the click, then clears enrollRequested before opening a new payment page. This stops
     * a flag left over from an earlier attempt from starting enrollment when onVerifyPassed
     * arrives before the new callback.
     */
    private void onNextClicked(View view) {
        OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
        params.putParam("tsm_clickId", "confirm").putParam("tsm_screenName", "mipayAuthorizationApplication");
        OneTrackHelper.track("tsm_pageClick", params);
        enrollRequested.set(false);
        submitBankCardApply();
    }

    /**
     * Builds three segments: a prefix, the bank-specific protocol name and a description. Spans
     * are set before the next append, and each is SPAN_EXCLUSIVE_EXCLUSIVE, so later text does not
     * inherit them. For example, with a 5-character prefix and a 10-character protocol segment,
     * the colour spans cover 0–5 and 5–15, the clickable span covers 5–15, and the description
     * starts unstyled at 15.
     */
    private SpannableStringBuilder buildProtocolText() {
        String agreeProtocolText = getString(R.string.bank_card_check_bank_info_agree_protocol);
        final SpannableStringBuilder protocolBuilder = new SpannableStringBuilder(agreeProtocolText);
        protocolBuilder.setSpan(new ForegroundColorSpan(mAppContext.getResources().getColor(R.color.mi_pay_bind_card_checkbox_agreement_color)),
                0, agreeProtocolText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        protocolBuilder.append(String.format(getString(R.string.token2_bank_card_authorization_protocol), bankInfo.getBankName()));
        int protocolTextLen = protocolBuilder.length();
        protocolBuilder.setSpan(new ForegroundColorSpan(mAppContext.getResources()
                        .getColor(R.color.bind_bank_card_link_color)), agreeProtocolText.length(), protocolTextLen,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        protocolBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View v) {
                Bundle options = new Bundle();
                options.putBoolean("show_protocol", false);
                options.putBoolean("lock_default_title", true);
                // A card type of 1 opens the debit protocol URL, and any other value opens the
                // credit one.
                NextPayNavigator.startWebView(Token2BankCardAuthorizationFragment.this,
                        mCardInfo.mBankCardType == 1 ? bankInfo.getDebitProtocolUrl() :
                                bankInfo.getCreditProtocolUrl(), getString(R.string.bank_card_agree_protocol_user_content),
                        0, options);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // Drops the default link underline and keeps only the colour span.
                ds.setUnderlineText(false);
            }
        }, agreeProtocolText.length(), protocolTextLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        protocolBuilder.append(getString(R.string.token2_bank_card_authorization_protocol_desc));
        return protocolBuilder;
    }

    /**
     * Posted to mHandler so the UI work in handleCardInfo runs on the handler's thread rather than
     * the presenter's calling thread.
     */
    @Override
    public void onBankCardEnrolled(BankCardInfo cardInfo) {
        mHandler.post(() -> handleCardInfo(cardInfo));
    }

    @Override
    public void onEnrollCompleted() {
        mHandler.post(this::onVerifySucceeded);
    }

    @Override
    public void onEnrollFailed(int errorCode, String errorMsg) {
        mHandler.post(() -> onEnrollFailed2(errorCode, errorMsg));
    }

    /**
     * Unlike the other callbacks, this runs directly. Its compareAndSet pairs with the one in the
     * parsed-callback path so that enrollment starts exactly once.
     */
    @Override
    public void onVerifyPassed() {
        personDataReady.set(true);
        if (enrollRequested.compareAndSet(true, false)) {
            enrollBankCard();
        }
    }

    @Override
    public void onVerifyFailed(int errorCode, String errorMsg) {
        mHandler.post(() -> onOtpFailed(errorCode, errorMsg));
    }

    @Override
    public void onRequestFailed(int errorCode, String errorMsg) {
        mHandler.post(() -> onBindFailed(errorCode, errorMsg));
    }

    /**
     * Hides progress, reopens the bind intro with false and shows the mapped error message.
     * onBindFailed does the same.
     */
    private void onEnrollFailed2(int errorCode, String faultString) {
        postHideProgress();
        CardFlowUtil.openBindBankCardIntro(mActivity, false);
        Context context = mAppContext;
        ViewUtil.showToast(context, ErrorMessages.getMessage(context, errorCode, faultString));
    }

    /**
     * Progress is hidden first. Then a card that needs OTP goes to the SMS page, NFC devices pull
     * person data, and other devices go straight to the finished page and close.
     */
    private void handleCardInfo(BankCardInfo cardInfo) {
        postHideProgress();
        if (cardInfo != null && cardInfo.isNeedOtp()) {
            saveOtpInfoAndSubmit(cardInfo);
        } else if (EnvironmentConfig.isSupportNfc()) {
            CardFlowUtil.openBindBankCardIntro(mActivity, true);
            presenter.pullPersonData(mCardInfo, new Bundle());
        } else {
            CardFlowUtil.startBindFinishedPage(mActivity, mCardInfo);
            mActivity.setResult(Activity.RESULT_OK);
            mActivity.finish();
        }
    }

    private void saveOtpInfoAndSubmit(BankCardInfo childInfo) {
        mCardInfo.mPhoneLastDigits = childInfo.getPhoneNo();
        // An existing reference id is kept. It is filled only when empty, falling back to "0" when
        // the child's id is also empty. For example, an empty mCardInfo value plus an empty child
        // value gives "0".
        if (TextUtils.isEmpty(mCardInfo.mVCReferenceId)) {
            mCardInfo.mVCReferenceId = TextUtils.isEmpty(childInfo.mVCReferenceId) ? "0" : childInfo
                    .mVCReferenceId;
        }
        mCardInfo.setOtpErrorMsg(childInfo.getOtpErrorMsg());
        mCardInfo.setSendOtpSuccess(childInfo.isSendOtpSuccess());
        String tac = applyTokenCollection == null ? "" : applyTokenCollection.getEncryptedData();
        CardFlowUtil.routeToSmsPage(this, mCardInfo, "09", tac, cardNumSource);
    }

    /**
     * Readiness is set even on failure. The toast is shown only while an enrollment request is
     * pending, that is, after the callback parsed but before enrollment started.
     */
    private void onOtpFailed(int errorCode, String faultString) {
        personDataReady.set(true);
        if (enrollRequested.get()) {
            postHideProgress();
            Context context = mAppContext;
            ViewUtil.showToast(context, ErrorMessages.getMessage(context, errorCode, faultString));
        }
    }

    private void onBindFailed(int errorCode, String faultString) {
        postHideProgress();
        CardFlowUtil.openBindBankCardIntro(mActivity, false);
        Context context = mAppContext;
        ViewUtil.showToast(context, ErrorMessages.getMessage(context, errorCode, faultString));
    }

    /**
     * Closes the flow: hides progress, reopens the intro with false, shows the finished page and
     * finishes the activity with RESULT_OK.
     */
    private void onVerifySucceeded() {
        postHideProgress();
        CardFlowUtil.openBindBankCardIntro(mActivity, false);
        CardFlowUtil.startBindFinishedPage(mActivity, mCardInfo);
        mActivity.setResult(Activity.RESULT_OK);
        mActivity.finish();
    }

    /**
     * Tracks the page exit before super.onDestroy. An empty bank name is sent if bankInfo never
     * arrived.
     */
    @Override
    public void onDestroy() {
        OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
        params.putParam("tsm_screenName", "mipayAuthorizationApplication")
                .putParam("tsm_bankName", bankInfo == null ? "" : bankInfo.getBankName());
        OneTrackHelper.track("tsm_dalmeDorFragment", params);
        super.onDestroy();
    }
}
