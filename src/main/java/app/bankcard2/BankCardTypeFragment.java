/*
 * Lets the user pick debit or credit for the bank passed in the arguments, then runs the binding
 * steps that follow. A tap on next queries the bank's authorization status, which leads to a web
 * authorization page (request 10), real-name verification, or an apply-token query through the
 * presenter. The presenter reports back through the ApplyTokenView methods. A token collection
 * either triggers real-name verification or opens the authorization activity (request 11), whose
 * OK result is passed up and ends the host activity. mCardInfo holds the chosen card type and
 * issuer id and is shared by all these steps, and bankInfo must be read in onPostCreate before
 * onViewCreated runs.
 */
package app.bankcard2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import tracking.OneTrackHelper;

import com.miui.tsmclient.R;
import com.miui.tsmclient.entity.ApplyTokenCollection;
import com.miui.tsmclient.entity.BankAuthorizationStatus;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.tsmclient.entity.BankInfo;
import com.miui.dalmedor.entity.ErrorInfo;
import com.miui.dalmedor.entity.QrBankCardInfo;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.tsmclient.presenter.ApplyTokenView;
import com.miui.tsmclient.presenter.ApplyTokenPresenterImpl;
import com.miui.tsmclient.seitsm.TsmRpcModels;
import com.miui.dalmedor.ui.bankcard.Token2BankCardAuthorizationActivity;
import com.miui.dalmedor.ui.widget.AlertDialogFragment;
import com.miui.dalmedor.ui.widget.DebouncedClickListener;
import com.miui.tsmclient.util.EnvironmentConfig;
import com.miui.dalmedor.util.AccessibilityHelper;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NetworkUtils;
import com.miui.dalmedor.util.NextPayNavigator;
import com.miui.dalmedor.util.ViewUtils;

import mvp.BasePresenter;
import network.ResultCallback;
import tsm.request.BankAuthorizationStatusRequest.BankAuthorizationStatusResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class BankCardTypeFragment extends BaseBankCardFragment<BankCardInfo> implements ApplyTokenView {
    private View debitLayout;
    private ImageView debitImage;
    private TextView debitText;
    private View creditLayout;
    private ImageView creditImage;
    private TextView creditText;
    private Button nextButton;
    /**
     * Bank chosen on the previous screen, read from the oneClickCardBinding argument; only
     * onDestroy checks it for null, every other use dereferences it directly.
     */
    private BankInfo bankInfo;
    /**
     * Last value passed to showApplyTokenCollection, possibly null, forwarded as is to the
     * authorization activity.
     */
    private ApplyTokenCollection applyTokenCollection;
    private ApplyTokenPresenterImpl presenter;
    /**
     * Protocol flag from the arguments, passed through unchanged to the authorization activity.
     */
    private boolean protocolSwitch;
    /**
     * How the card number was entered; defaults to MANUAL and is sent with each apply-token query.
     */
    private TsmRpcModels.CardNumSource cardNumSource = TsmRpcModels.CardNumSource.MANUAL;
    /**
     * Set by a successful status query; its account id is reused when the web authorization page
     * returns status 2.
     */
    private BankAuthorizationStatus bankAuthorizationStatus;
    /**
     * Error dialog returned by ViewUtils.showErrorTips; kept so it can be handed back on the next
     * call and dismissed in onDestroyView.
     */
    private AlertDialogFragment loadingDialog;

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        return inflater.inflate(R.layout.bank_card_type_select, container, false);
    }

    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        // A missing argument bundle is replaced by an empty one, so the reads below fall back to
        // their defaults: bankInfo null, protocolSwitch false, card source MANUAL.
        Bundle bundle1 = getArguments();
        if (bundle1 == null) {
            bundle1 = new Bundle();
        }
        bankInfo = bundle1.getParcelable("oneClickCardBinding");
        protocolSwitch=bundle1.getBoolean("protocolSwitch");
        // valueOf needs an exact constant name, and any other string throws
        // IllegalArgumentException; the default is the string form of MANUAL.
        cardNumSource = TsmRpcModels.CardNumSource.valueOf(bundle1.getString("card_num_source", String.valueOf(TsmRpcModels.CardNumSource.MANUAL)));
        // Created only when mCardInfo is still null; devices with NFC get a BankCardInfo, others a
        // QrBankCardInfo.
        if (mCardInfo == null) {
            mCardInfo =
                    EnvironmentConfig.isSupportNfc() ? new BankCardInfo() : new QrBankCardInfo();
        }
        // Runs after bankInfo is read because the title comes from its bank name.
        initActionBar();
    }

    @Override
    public void onViewCreated(View rootView, @Nullable Bundle savedInstanceState) {
        debitLayout = rootView.findViewById(R.id.bank_card_type_select_debit_layout);
        debitImage = rootView.findViewById(R.id.bank_card_type_select_debit_image_view);
        debitText = rootView.findViewById(R.id.tv_bank_card_type_debit);
        creditLayout = rootView.findViewById(R.id.bank_card_type_select_credit_layout);
        creditImage = rootView.findViewById(R.id.bank_card_type_select_credit_image_view);
        creditText = rootView.findViewById(R.id.tv_bank_card_type_credit);
        nextButton = rootView.findViewById(R.id.tv_next_check_info);
        nextButton.setOnClickListener(v -> onNextClick(v));

        // Colors are read once here and captured by both selection handlers.
        final int NORMAL_TEXT_COLOR =
                getResources().getColor(R.color.bank_card_type_select_text_normal_color);
        final int SELECTED_TEXT_COLOR =
                getResources().getColor(R.color.bank_card_type_select_text_color);

        debitLayout.setOnClickListener(v -> onDebitSelected(SELECTED_TEXT_COLOR, NORMAL_TEXT_COLOR, v));
        creditLayout.setOnClickListener(v -> onCreditSelected(SELECTED_TEXT_COLOR, NORMAL_TEXT_COLOR, v));

        AccessibilityHelper accessibilityHelper = AccessibilityHelper.getInstance();
        accessibilityHelper.setSelectionAccessibility(debitLayout);
        accessibilityHelper.setSelectionAccessibility(creditLayout);
        // The credit block runs first and the debit block may overwrite mBankCardType, so with
        // both supported the type ends as 1 (debit) and the block below fixes the highlight; with
        // only credit it stays 2. With neither, both layouts are hidden and the type keeps
        // whatever mCardInfo already held.
        if (bankInfo.isCreditSupported()) {
            creditLayout.setVisibility(View.VISIBLE);
            this.mCardInfo.mBankCardType = 2;
            creditLayout.setSelected(true);
            creditImage.setVisibility(View.VISIBLE);
            creditText.setTextColor(SELECTED_TEXT_COLOR);
        } else {
            creditLayout.setVisibility(View.GONE);
        }

        if (bankInfo.isDebitSupported()) {
            debitLayout.setVisibility(View.VISIBLE);
            this.mCardInfo.mBankCardType = 1;
            debitLayout.setSelected(true);
            debitImage.setVisibility(View.VISIBLE);
            debitText.setTextColor(SELECTED_TEXT_COLOR);
        } else {
            debitLayout.setVisibility(View.GONE);
        }

        // Debit is preselected when both card types are supported
        if (bankInfo.isCreditSupported() && bankInfo.isDebitSupported()) {
            debitLayout.setSelected(true);
            debitImage.setVisibility(View.VISIBLE);
            debitText.setTextColor(SELECTED_TEXT_COLOR);
            // Clears the credit highlight set by the first block, matching what onDebitSelected
            // produces.
            creditLayout.setSelected(false);
            creditImage.setVisibility(View.INVISIBLE);
            creditText.setTextColor(NORMAL_TEXT_COLOR);
        }

        // Issuer id follows the type settled above, e.g. both supported gives type 1 and so the
        // debit issuer id.
        this.mCardInfo.mIssuerId = this.mCardInfo.isDebitCard() ?
                bankInfo.getDebitIssuerId() : bankInfo.getCreditIssuerId();
        this.mCardInfo.mIssuerChannel = 1;

        View debitCardTagLayout = rootView.findViewById(R.id.debit_bind_bank_card_tag_layout);
        TextView debitCardTag = rootView.findViewById(R.id.debit_bind_bank_card_tag);
        // With an empty label the tag keeps its layout visibility, but its click listener below is
        // set either way.
        if (!TextUtils.isEmpty(bankInfo.getDebitActivityLabel())) {
            debitCardTagLayout.setVisibility(View.VISIBLE);
            debitCardTag.setText(bankInfo.getDebitActivityLabel());
        }
        debitCardTagLayout.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void onSafeClick(View v) {
                showActivityExplainDialog(bankInfo.getDebitActivityExplain());
            }
        });

        View creditCardTagLayout = rootView.findViewById(R.id.credit_bind_bank_card_tag_layout);
        TextView creditCardTag = rootView.findViewById(R.id.credit_bind_bank_card_tag);
        if (!TextUtils.isEmpty(bankInfo.getCreditActivityLabel())) {
            creditCardTagLayout.setVisibility(View.VISIBLE);
            creditCardTag.setText(bankInfo.getCreditActivityLabel());
        }
        creditCardTagLayout.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void onSafeClick(View v) {
                showActivityExplainDialog(bankInfo.getCreditActivityExplain());
            }
        });
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        // The next button gets the shared horizontal margin on top of the base class margins.
        ViewUtils.setMarginHorizontal(nextButton, R.dimen.button_common_horizontal_margin);
    }

    /**
     * Reached from showApplyTokenCollection through the handler; hides the verifying dialog before
     * opening the authorization activity.
     */
    private void gotoRealNameOrAuthorize() {
        postHideProgress();
        startAuthorizationActivity();
    }

    @Override
    public void showApplyTokenCollection(ApplyTokenCollection applyTokenCollection) {
        this.applyTokenCollection = applyTokenCollection;

        // An enhanced collection goes to real-name verification with its user id first; otherwise,
        // including a null collection, the authorization activity opens directly.
        if (applyTokenCollection != null && applyTokenCollection.isEnhance()) {
            presenter.startRealName(mActivity, applyTokenCollection.getUserId());
        } else {
            mHandler.post(() -> gotoRealNameOrAuthorize());
        }
    }

    /**
     * Maps the code and message through ErrorMessages into a toast.
     */
    private void showErrorToast(int errorCode, String errorMessage) {
        ViewUtils.showToast(mAppContext, ErrorMessages.getErrorMessage(mAppContext, errorCode, errorMessage));
    }

    private void showErrorDialog(ErrorInfo errorInfo, int errorCode, String errorMessage) {
        // Returns without touching the UI once the fragment is no longer active, since this runs
        // later from a posted callback.
        if (!isFragmentActive()) {
            return;
        }
        postHideProgress();
        // The returned dialog replaces loadingDialog; links in the error info open through
        // ExpiryUrlOpener, and the last argument shows the mapped error as a toast.
        loadingDialog = ViewUtils.showErrorTips(this, "",
                errorInfo, loadingDialog, new ExpiryUrlOpener(),
                () -> showErrorToast(errorCode, errorMessage));
    }

    private void dismissProgress2() {
        postHideProgress();
    }

    @Override
    protected BasePresenter createPresenter() {
        // The presenter field is set only here, so every handler that calls presenter relies on
        // this having run first; later calls return the same instance.
        if (presenter == null) {
            presenter = new ApplyTokenPresenterImpl();
        }
        return presenter;
    }

    private void onNextClick(View v) {
        // Records the next tap for the card type screen before the status query starts.
        OneTrackHelper.EventParams ep = new OneTrackHelper.EventParams();
        ep.putParam("tsm_clickId", "next")
                .putParam("tsm_screenName", "mipayOneClickCardTypeChoose");
        OneTrackHelper.track("tsm_pageClick", ep);
        queryBankAuthorizationStatus();
    }

    private void queryBankAuthorizationStatus() {
        // The verifying dialog cannot be cancelled, so the user waits for one of the callback
        // outcomes below.
        showMessageDialog(getString(R.string.verifying_bank_card_trans_element));
        setProgressCancelable(false);
        presenter.queryBankAuthorizationStatus(new ResultCallback<BankAuthorizationStatusResponse>() {
            @Override
            public void onFailed(int errorCode, String errorMessage, BankAuthorizationStatusResponse rawResponse) {
                Logger.debug("queryBankAuthorizationStatus fails");
                postHideProgress();
                ViewUtils.showToast(mAppContext,
                        ErrorMessages.getErrorMessage(mAppContext, errorCode, errorMessage));
            }

            @Override
            public void onSuccess(BankAuthorizationStatusResponse rawResponse) {
                Logger.debug("queryBankAuthorizationStatus successes");
                // Stored for handleActivityResult, which reads the account id when the web page
                // returns status 2.
                bankAuthorizationStatus = rawResponse.getData();
                // Three outcomes: unauthorized opens the web authorization page as request 10,
                // authorized goes to real-name verification with the account id, anything else
                // asks for the apply token. The dialog is hidden only in the first branch; the
                // other two leave it showing.
                if (bankAuthorizationStatus.isUnauthorized()) {
                    postHideProgress();
                    NextPayNavigator.startHybridForResult(BankCardTypeFragment.this,
                            NetworkUtils.buildWebUrl("views/bank/public/index.html#/index/1"), "",
                            null, 10);
                } else if (bankAuthorizationStatus.isAuthorized()) {
                    presenter.startRealName(mActivity, bankAuthorizationStatus.getAccountId());
                } else {
                    requestApplyToken();
                }
            }
        });
    }

    /**
     * Sends mCardInfo, carrying the type and issuer chosen on this screen, together with the card
     * number source.
     */
    private void requestApplyToken() {
        presenter.queryApplyToken(mCardInfo, cardNumSource);
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // 10: bank authorization page, 11: authorization activity
        if (requestCode == 10) {
            if (data == null) {
                return;
            }

            try {
                String hybridResult = data.getStringExtra("data");
                // Status defaults to 1 when the key is missing, which falls into the failure
                // toast; e.g. a payload with status 3 shows the verifying dialog again and
                // requests the token.
                int status = new JSONObject(hybridResult).optInt("status", 1);
                if (status == 2) {
                    // Status 2 continues with real-name verification using the account id saved
                    // from the status query.
                    presenter.startRealName(mActivity, bankAuthorizationStatus.getAccountId());
                } else if (status == 3) {
                    showMessageDialog(getString(R.string.verifying_bank_card_trans_element));
                    setProgressCancelable(false);
                    requestApplyToken();
                } else {
                    ViewUtils.showToast(mAppContext, getString(R.string.token2_bind_bank_card_authorization_failure));
                }
            } catch (JSONException e) {
                Logger.error(mTag + " fails to parse params");
                ViewUtils.showToast(mAppContext, getString(R.string.token2_bind_bank_card_authorization_failure));
            }
        } else if (requestCode == 11) {
            // Passes the authorization activity's result up and closes the host activity.
            mActivity.setResult(resultCode, data);
            mActivity.finish();
        }
    }

    /**
     * Hands the bank, protocol flag, selected card info and token collection to the authorization
     * activity; its result comes back as request 11.
     */
    private void startAuthorizationActivity() {
        Intent intent = new Intent(mAppContext, Token2BankCardAuthorizationActivity.class);
        intent.putExtra("oneClickCardBinding", bankInfo);
        intent.putExtra("protocolSwitch", protocolSwitch);
        intent.putExtra("card_info", mCardInfo);
        intent.putExtra("batchApplyToken", applyTokenCollection);
        startActivityForResult(intent, 11);
    }

    @Override
    protected boolean isHorizontalMarginEnabled() {
        return true;
    }

    /**
     * Moves the highlight to debit, enables next and switches mCardInfo to type 1 with the debit
     * issuer id.
     */
    private void onDebitSelected(final int SELECTED_TEXT_COLOR, final int NORMAL_TEXT_COLOR, View view) {
        debitLayout.setSelected(true);
        debitImage.setVisibility(View.VISIBLE);
        debitText.setTextColor(SELECTED_TEXT_COLOR);
        creditLayout.setSelected(false);
        creditImage.setVisibility(View.INVISIBLE);
        creditText.setTextColor(NORMAL_TEXT_COLOR);

        nextButton.setEnabled(true);

        this.mCardInfo.mBankCardType = 1;
        this.mCardInfo.mIssuerId = bankInfo.getDebitIssuerId();
    }

    /**
     * Moves the highlight to credit, enables next and switches mCardInfo to type 2 with the credit
     * issuer id.
     */
    private void onCreditSelected(final int SELECTED_TEXT_COLOR, final int NORMAL_TEXT_COLOR, View view) {
        creditLayout.setSelected(true);
        creditImage.setVisibility(View.VISIBLE);
        creditText.setTextColor(SELECTED_TEXT_COLOR);
        debitLayout.setSelected(false);
        debitImage.setVisibility(View.INVISIBLE);
        debitText.setTextColor(NORMAL_TEXT_COLOR);

        nextButton.setEnabled(true);

        this.mCardInfo.mBankCardType = 2;
        this.mCardInfo.mIssuerId = bankInfo.getCreditIssuerId();
    }

    /**
     * Builds a new one-button dialog on each call with the given explanation as its message; the
     * confirm button has no listener.
     */
    private void showActivityExplainDialog(String explain) {
        AlertDialogFragment dialog = new AlertDialogFragment.Builder(1)
                .setTitle(getString(R.string.token2_bind_bank_card_activity_explain))
                .setMessage(explain)
                .build();

        dialog.setPositiveButtonText(getString(R.string.confirm), null);

        if (!dialog.isAdded()) {
            dialog.show(getFragmentManager(), "miuix");
        }

    }

    private void initActionBar() {
        // The title stays unchanged when there is no action bar or the bank name is empty.
        ActionBar actionBar = mActivity.getAppCompatActionBar();
        if (actionBar != null && !TextUtils.isEmpty(bankInfo.getBankName())) {
            actionBar.setTitle(bankInfo.getBankName());
        }
    }

    @Override
    public void onDestroy() {
        // Logs leaving the screen with the bank name, or an empty name when bankInfo was never
        // set.
        OneTrackHelper.EventParams op = new OneTrackHelper.EventParams();
        op.putParam("tsm_screenName", "mipayOneClickCardTypeChoose")
                .putParam("tsm_bankName", bankInfo == null ? "" : bankInfo.getBankName());
        OneTrackHelper.track("tsm_dalmeDorFragment", op);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Dismisses a still-showing error dialog before the view goes away and drops the
        // reference.
        if (this.loadingDialog != null && this.loadingDialog.isShowing()) {
            this.loadingDialog.dismiss();
            this.loadingDialog = null;
        }
        super.onDestroyView();
    }

    @Override
    public void showApplyFailure(int errorCode, String errorDesc, ErrorInfo errorInfo) {
        // Posted to the handler, after which showErrorDialog checks that the fragment is still
        // active.
        mHandler.post(() -> showErrorDialog(errorInfo, errorCode, errorDesc));
    }

    @Override
    public void showApplyError(int errorCode, String errorDesc) {
        // Only hides the progress dialog; the code and description are not shown to the user.
        mHandler.post(() -> dismissProgress2());
    }

    @Override
    public void dismissProgress() {
        // Sends the apply-token query again with the current card info and source.
        requestApplyToken();
    }
}
