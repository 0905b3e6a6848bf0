/*
 * Runs the card return screen and collects where the refund should go. On first creation it asks
 * the view model for refund channels and fee notes. The channel it gets back decides between two
 * modes: the user either types a name, account and phone number, or authorizes through an external
 * app. Authorization goes through the presenter, which calls back into showRefundAuthorization; a
 * broadcast receiver then stores the returned value in authResult and asks the presenter to bind
 * it. Submitting sends either the typed fields or the channel name with authResult, and the view
 * model's result either closes the activity or shows a toast.
 */
package clean.se.card;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BaseBundle;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import tracking.OneTrackHelper;

import app.auth.RefundAuthManager;
import app.auth.RefundAuthType;

import mvp.BasePresenter;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.RefundAuthorizationInfo;
import com.miui.dalmedor.entity.RefundChannelInfo;
import com.miui.dalmedor.entity.ReturnCardPayAccountExtra;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.tsmclient.presenter.RefundAuthorizationPresenter;
import com.miui.tsmclient.presenter.RefundAuthorizationView;
import com.miui.dalmedor.ui.BaseCardFragment;
import com.miui.dalmedor.ui.widget.TransferProgressDialog;
import com.miui.tsmclient.util.AppUtils;
import com.miui.dalmedor.util.LogUtil;
import com.miui.dalmedor.util.ViewUtil;
import com.miui.dalmedor.util.DensityUtils;
import com.miui.dalmedor.viewmodel.RefundChannelViewModel;

import java.util.regex.Pattern;

public class ReturnCardFragment extends BaseCardFragment<CardInfo> implements RefundAuthorizationView {

    private TextView nextButton;
    private EditText nameEdit;
    private EditText accountEdit;
    private EditText phoneEdit;
    private TextView cardTypeText;
    private TextView feeNotesText;
    private View refundAccountFrame;
    private View cardAccountView;
    private Button authStatusButton;
    private TextView channelDescText;
    /**
     * Set by the text watchers below. Together they decide whether the submit button is enabled in
     * typed-field mode.
     */
    private boolean nameFilled;
    private boolean accountFilled;
    private boolean phoneFilled;
    private RefundAuthorizationPresenter presenter;
    private RefundChannelViewModel viewModel;
    /**
     * Holds the last value from the channel live data and may be null. startAuth, the receiver and
     * the authorized submit path all dereference it.
     */
    private RefundChannelInfo refundChannel;
    private BroadcastReceiver authReceiver;
    /**
     * Filled by the broadcast receiver and reset to null when binding fails. When it is non-empty,
     * the submit click sends the authorization extras instead of the typed fields.
     */
    private String authResult;
    private RefundAuthManager authManager;
    private TransferProgressDialog loadingDialog;

    @Override
    protected BasePresenter createPresenter() {
        // The presenter is kept in a field so the view callbacks can call getAuthInfo and
        // bindAuthorization on it; onDestroy releases it.
        presenter = new RefundAuthorizationPresenter();
        return presenter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.clean_se_return_card_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        viewModel = new ViewModelProvider(this).get(RefundChannelViewModel.class);
        viewModel.getChannelLiveData().observe(getViewLifecycleOwner(), this::onRefundChannelChanged);
        // The lambda captures savedInstanceState, so errors are shown as toasts only when the
        // fragment is created fresh.
        viewModel.getErrorLiveData()
                .observe(getViewLifecycleOwner(), message -> showErrorIfNoResult(savedInstanceState, message));
        viewModel.getFeeNotesLiveData().observe(getViewLifecycleOwner(), this::showAttentionNotes);
        // After recreation, ViewModelProvider returns the retained model and its live data replays
        // the last values, so the loads run only when there is no saved state.
        if (savedInstanceState == null) {
            viewModel.loadRefundChannels(mCardInfo);
            viewModel.fetchRefundFeeNotes(mCardInfo);
        }
        viewModel.getResultLiveData().observe(getViewLifecycleOwner(), this::handleReturnResult);
    }

    /**
     * Always closes the progress dialog that the submit click opened, whatever the outcome.
     */
    private void handleReturnResult(ServiceResult result) {
        dismissLoadingDialog();
        if (result.isSuccess()) {
            showSuccess(mAppContext.getString(R.string.nextpay_return_card_success_content));
        } else {
            // The server's message is used when present; otherwise the result code is mapped to a
            // local message.
            String message = !TextUtils.isEmpty(result.message) ? result.message :
                    ErrorMessages.getMessage(mAppContext, result.code);
            showRefundError(message);
        }
    }

    @Override
    public void showRefundError(String message) {
        Toast.makeText(mAppContext, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        ViewUtil.setMarginHorizontal(nextButton, R.dimen.common_btn_margin_top);
        ViewUtil.setMarginHorizontal(requireView().findViewById(R.id.container), R.dimen.clean_se_card_layout_margin);
        updateContainerHeight();
    }

    /**
     * Also makes the root visible again, since initViews hides it. Measuring with AT_MOST screen
     * bounds gives the content's natural height. For a 2000 px screen the cap is 1400: a measured
     * height of 1600 becomes 1400; a measured 900 against a current 1000 becomes 900; an unchanged
     * height skips requestLayout.
     */
    private void adjustContainerHeight(View containerView) {
        containerView.setVisibility(View.VISIBLE);
        containerView.measure(View.MeasureSpec.makeMeasureSpec(DensityUtils.getScreenWidth(mAppContext), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(DensityUtils.getScreenHeight(mAppContext), View.MeasureSpec.AT_MOST));
        int height = containerView.getHeight();
        int measuredHeight = containerView.getMeasuredHeight();
        // the container never takes more than 70% of the screen height
        int maxHeight = (int) (DensityUtils.getScreenHeight(mAppContext) * 0.7);
        if (measuredHeight > maxHeight) {
            containerView.getLayoutParams().height = maxHeight;
            containerView.requestLayout();
        } else if (measuredHeight != height) {
            containerView.getLayoutParams().height = measuredHeight;
            containerView.requestLayout();
        }
    }

    private void showSuccess(String message) {
        Toast.makeText(mAppContext, message, Toast.LENGTH_SHORT).show();
        Intent intent = new Intent();
        // Returns the card to the caller with RESULT_OK under the AFTER_SALE_SUCCESS key before
        // the activity finishes.
        intent.putExtra("AFTER_SALE_SUCCESS", mCardInfo);
        setResult2(Activity.RESULT_OK, intent);
        finishActivity();
    }

    /**
     * Shows the authorization view and hides the typed fields. From then on, refreshSubmitEnabled
     * checks authResult.
     */
    private void showAuthMode() {
        cardAccountView.setVisibility(View.VISIBLE);
        refundAccountFrame.setVisibility(View.GONE);
        cardTypeText.setText(getString(R.string.good_card_return_card_channel));
    }

    /**
     * A single dialog is reused. It cannot be cancelled, so the user cannot dismiss it while the
     * request runs, and its progress is reset to 0 on each show.
     */
    private void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new TransferProgressDialog(getActivity());
        }
        loadingDialog.setCancelable(false).setProgress(0).show();
    }

    private void updateContainerHeight() {
        final View view = getView();
        if (view == null) {
            LogUtil.w("update container view height canceled cuz it is null!");
            return;
        }
        // Posting defers the measurement until after pending layout, so it reflects content that
        // just changed.
        view.post(() -> adjustContainerHeight(view));
    }

    private void refreshSubmitEnabled() {
        // The mode is read from the visibility of cardAccountView, not from refundChannel.
        if (cardAccountView.getVisibility() == View.VISIBLE) {
            nextButton.setEnabled(!TextUtils.isEmpty(authResult));
        } else {
            nextButton.setEnabled(nameFilled && accountFilled && phoneFilled);
        }
    }

    private void dismissKeyboard() {
        View view = mActivity.getCurrentFocus();
        // A focused view that is not attached to a window has no token to hide the keyboard from,
        // so nothing is done.
        if (view != null && view.getWindowToken() != null) {
            InputMethodManager inputManager = (InputMethodManager) mActivity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
            view.clearFocus();
        }
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismissDialog();
        }
    }

    private void initViews(View view) {
        // hide layout on first layout, and then show when height has adjusted to
        // avoid layout changed on the screen
        view.setVisibility(View.INVISIBLE);
        nameEdit = view.findViewById(R.id.edit_name);
        accountEdit = view.findViewById(R.id.edit_account);
        phoneEdit = view.findViewById(R.id.edit_phone_number);
        nextButton = view.findViewById(R.id.btn_next);
        ViewUtil.setForceDarkAllowed(nextButton, false);
        authManager = new RefundAuthManager(mActivity);
        ((TextView) view.findViewById(R.id.return_card_title)).setText(mCardInfo.mCardName);
        cardTypeText = view.findViewById(R.id.return_card_type_title);
        feeNotesText = view.findViewById(R.id.return_fee_notes);
        refundAccountFrame = view.findViewById(R.id.refund_account_frame);
        cardAccountView = view.findViewById(R.id.return_card_account);
        channelDescText = view.findViewById(R.id.return_card_channel_des);
        authStatusButton = view.findViewById(R.id.refund_auth_status);
        authStatusButton.setOnClickListener(this::onAuthClicked);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissKeyboard();
                if (getActivity() != null) {
                    // The extras are chosen by whether authResult is empty, not by the visible
                    // mode. A stored authorization therefore wins even if the typed fields are
                    // filled.
                    ReturnCardPayAccountExtra extra = TextUtils.isEmpty(authResult) ?
                            new ReturnCardPayAccountExtra(nameEdit.getText().toString(),
                                    accountEdit.getText().toString(),
                                    phoneEdit.getText().toString()) :
                            new ReturnCardPayAccountExtra(refundChannel.getChannelName(), authResult);
                    showLoadingDialog();
                    viewModel.loadRefundDetail(mCardInfo, extra.toBundle());
                }

                // The tracking event is sent on every click, even when the fragment has no
                // activity and nothing is submitted.
                OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
                params.putParam("tsm_clickId", "submitAlipay")
                        .putParam("tsm_isConfirmAlipay", "0")
                        .putParam("tsm_cardName",
                                mCardInfo == null ? "null" : mCardInfo.mCardName)
                        .putParam("tsm_screenName", "alipayInfo");
                OneTrackHelper.track("tsm_pageClick", params);
            }
        });

        nameEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                nameFilled = s.length() > 0;
                refreshSubmitEnabled();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        accountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                accountFilled = s.length() > 0;
                refreshSubmitEnabled();
            }
        });
        // This array replaces any filters the layout declared on the field, so the character
        // filter is the only one left.
        accountEdit.setFilters(new InputFilter[]{
                (source, start, end, dest, dstart, dend) -> filterAccountChars(source,
                        start, end, dest, dstart, dend)
        });

        phoneEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only exactly 11 characters count as filled; 10 or 12 characters keep the button
                // disabled.
                phoneFilled = s.length() == 11;
                refreshSubmitEnabled();
            }
        });
        updateContainerHeight();
    }

    private void onAuthClicked(View view) {
        startAuth();
    }

    /**
     * Returning null accepts the inserted text, and returning an empty string drops the whole
     * insertion. Deletions have an empty source and always pass. Pasting "ab c" is rejected in
     * full because of the space, and a toast explains why.
     */
    private CharSequence filterAccountChars(CharSequence source, int start, int end, Spanned dest,
                                            int dstart, int dend) {
        if (TextUtils.isEmpty(source) || Pattern
                .matches("^[a-zA-Z0-9-_@.]+$", source)) {
            return null;
        }
        ViewUtil.showToastFromResource(getContext(), R.string.alipay_account_name_input_error);
        return "";
    }

    private void onRefundChannelChanged(RefundChannelInfo channelInfo) {
        refundChannel = channelInfo;
        // A null channel, or one that is neither mode, leaves both frames as they are.
        if (channelInfo != null) {
            if (refundChannel.isAuthMode()) {
                showAuthMode();
            } else if (refundChannel.isAccountMode()) {
                cardAccountView.setVisibility(View.GONE);
                refundAccountFrame.setVisibility(View.VISIBLE);
            }
            updateContainerHeight();
        }
    }

    private void showErrorIfNoResult(Bundle savedInstanceState, String message) {
        if (savedInstanceState != null) {
            return;
        }
        Toast.makeText(mAppContext, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Empty notes fall back to the default resource text as plain text; otherwise the notes are
     * rendered as HTML.
     */
    private void showAttentionNotes(String notes) {
        if (TextUtils.isEmpty(notes)) {
            notes = getResources().getString(R.string.good_card_return_card_matters_need_attention_content);
            feeNotesText.setText(notes);
        } else {
            feeNotesText.setText(Html.fromHtml(notes));
        }
    }

    private void startAuth() {
        // Authorization info is only requested when the channel's app is installed. Otherwise a
        // toast names the channel's description.
        if (AppUtils.isPackageInstalled(mAppContext, refundChannel.getPackageAndroid())) {
            presenter.getAuthInfo(refundChannel, mCardInfo);
        } else {
            String appUnInstalled = String.format(
                    getResources().getString(R.string.app_is_not_installed_prompt),
                    refundChannel.getDesc());
            Toast.makeText(mAppContext, appUnInstalled, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showRefundLoading(boolean isSuccess) {
        // The flag reports whether binding succeeded. On success, authResult keeps the value the
        // receiver stored and the labels switch to the modify state. On failure it is cleared so
        // the button disables in authorization mode.
        if (isSuccess) {
            refreshSubmitEnabled();
            authStatusButton.setText(getString(R.string.good_card_return_card_to_modify));
            channelDescText.setText(getString(R.string.good_card_return_card_auth_result));
        } else {
            String authFail = getResources().getString(
                    R.string.good_card_return_card_auth_fail);
            Toast.makeText(mAppContext, authFail, Toast.LENGTH_SHORT).show();
            authResult = null;
            refreshSubmitEnabled();
        }
    }

    @Override
    public void showRefundAuthorization(RefundAuthorizationInfo info) {
        // The receiver is created and registered once per fragment on the first authorization.
        // Later calls reuse it and only restart authorization.
        if (authReceiver == null) {
            authReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    LogUtil.d("AuthReceiver result on receive");
                    if (intent == null) {
                        return;
                    }
                    // A null bundle from handleResult is treated as a failed authorization and
                    // shown as a toast.
                    BaseBundle results = authManager
                            .handleResult(context, intent.getExtras());
                    if (results != null) {
                        // The refundAuthResult extra holds a key, not the value; the authorization
                        // value is read from the results bundle under that key.
                        if (!TextUtils.isEmpty(intent.getStringExtra("refundAuthResult"))) {
                            String result = results
                                    .getString(intent.getStringExtra("refundAuthResult"));
                            authResult = result;
                            presenter.bindAuthorization(mCardInfo, result, refundChannel.getChannelName());
                        }
                    } else {
                        String authFail = getResources().getString(
                                R.string.good_card_return_card_auth_fail);
                        Toast.makeText(mAppContext, authFail, Toast.LENGTH_SHORT).show();
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.miui.dalmedor.ALIAUTH_RESULT");
            // Registering as not exported limits delivery to broadcasts from this app; the
            // receiver lives on the activity until onDestroy.
            ContextCompat
                    .registerReceiver(mActivity, authReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        // The provider is chosen from the current channel name on every call, then authorization
        // starts with the presenter's info.
        authManager.setProvider(RefundAuthType.getInstance(refundChannel.getChannelName()));
        authManager.startAuth(info.getAuthorizationInfo(), null);
    }

    @Override
    public void onRefundLoadStart() {
        // The progress indicator comes from the base fragment and is separate from the submit
        // dialog.
        showProgress();
    }

    @Override
    public void onRefundDone() {
        hideProgress();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Sends a page-view event tagged with the card name, or the string "null" when there is no
        // card.
        OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
        params.putParam("tsm_cardName", mCardInfo == null ? "null" : mCardInfo.mCardName)
                .putParam("tsm_screenName", "alipayInfo");
        OneTrackHelper.track("tsm_dalmeDorFragment", params);
    }

    @Override
    public void onDestroy() {
        // The receiver was registered on mActivity, so it is unregistered there.
        if (presenter != null) {
            presenter.release();
        }
        if (authReceiver != null) {
            mActivity.unregisterReceiver(authReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The manager is created in initViews, so it is released with the view rather than with
        // the fragment.
        if (authManager != null) {
            authManager.release();
        }
        super.onDestroyView();
    }
}
