/*
 * Collects the refund destination for a card return and submits the return through a
 * RefundViewModel. The view model publishes progress steps, and onReturnCardProgress maps each one
 * onto the screen. updateStepViews then shows either an authorization panel or a manual-entry form
 * (name, account, phone), depending on the selected channel. The Next button opens a confirmation
 * dialog, and confirming calls returnCard. The published result opens ReturnCardResultActivity,
 * whose reply either closes this screen or resubmits. The loading dialog's progress is parked in
 * the view model's selected position across instance-state saves and read back when the dialog is
 * shown again.
 */
package com.miui.dalmedor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;

import tracking.OneTrackHelper;

import app.auth.RefundAuthManager;

import com.bumptech.glide.Glide;
import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.RefundChannelInfo;
import com.miui.dalmedor.entity.ReturnCardResultInfo;
import com.miui.dalmedor.ui.widget.AlertDialogFragment;
import com.miui.dalmedor.ui.widget.TransferProgressDialog;
import com.miui.dalmedor.util.DialogUtils;
import com.miui.dalmedor.util.LogUtil;
import com.miui.dalmedor.util.NetworkUtils;
import com.miui.dalmedor.util.ViewUtil;
import com.miui.dalmedor.viewmodel.RefundViewModel;

import java.util.regex.Pattern;

/**
 * Many views below are assigned only in initViews, so helpers that touch them must run after
 * onViewCreated.
 */
public class ReturnCardAccountFragment extends BaseCardFragment {
    private View errorLayout;
    private View containerView;
    private Button nextButton;
    private EditText nameEdit;
    private EditText accountEdit;
    private EditText phoneEdit;
    private View refundAccountFrame;
    private View returnCardAccountView;
    private ImageView channelLogoView;
    private TextView channelNameView;
    private TextView channelDesView;
    private TextView feeNotesView;
    private TextView authStatusView;

    /**
     * One flag per manual-entry field, each set by that field's TextWatcher; they decide the Next
     * button only while the authorization panel is hidden.
     */
    private boolean nameFilled;
    private boolean accountFilled;
    private boolean phoneFilled;

    /**
     * Created lazily on the first return-card start and then reused, so its progress can be read
     * in onSaveInstanceState.
     */
    private TransferProgressDialog loadingDialog;
    private AlertDialogFragment confirmDialog;

    private RefundViewModel viewModel;

    /**
     * Authorization mode needs a non-empty auth result from the view model, ignoring the three
     * fields; manual mode needs all three flags set.
     */
    private void updateNextButtonState() {
        if (returnCardAccountView.getVisibility() == View.VISIBLE) {
            nextButton.setEnabled(!TextUtils.isEmpty(viewModel.getAuthResult()));
        } else {
            nextButton.setEnabled(nameFilled && accountFilled && phoneFilled);
        }
    }

    private void launchReturnCardResult(ReturnCardResultInfo result) {
        // The result LiveData can deliver while the fragment is not active, so starting an
        // activity is skipped then.
        if (!isFragmentActive()) {
            return;
        }
        Intent intent = new Intent(getActivity(), ReturnCardResultActivity.class);
        intent.putExtra("card_info", this.mCardInfo);
        intent.putExtra("return_card_result", result);
        // Request code 10 is the value handleActivityResult routes to handleReturnCardResult.
        startActivityForResult(intent, 10);
    }

    /**
     * COMPLETE and RETURN close this screen with RESULT_OK. RETRY resubmits whatever
     * the three fields hold now.
     */
    private void handleReturnCardResult(Intent intent) {
        ReturnCardResultFragment.ReturnButtonStatus status =
                (ReturnCardResultFragment.ReturnButtonStatus) intent.getSerializableExtra("return_card_result_button_status");
        switch (status) {
            case COMPLETE:
            case RETURN:
                if (getActivity() != null) {
                    setResultCode(Activity.RESULT_OK);
                    finishActivity();
                }
                break;
            case RETRY:
                viewModel.returnCard(nameEdit.getText().toString(), accountEdit.getText().toString(), phoneEdit.getText().toString());
                break;
        }
    }

    private void hideKeyboard() {
        // Hides the soft keyboard only when a focused view is attached to a window; clearing focus
        // afterwards keeps the cursor from staying in a field behind the dialog.
        View currentFocus = mActivity.getCurrentFocus();
        if (currentFocus != null && currentFocus.getWindowToken() != null) {
            ((InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            currentFocus.clearFocus();
        }
    }

    /**
     * Mirror of showContentView: exactly one of the error layout and the form is visible, and Next
     * follows the form.
     */
    private void showErrorView() {
        errorLayout.setVisibility(View.VISIBLE);
        containerView.setVisibility(View.GONE);
        nextButton.setVisibility(View.GONE);
    }

    private void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismissDialog();
        }
        // Resets the stored position so the next loading dialog starts from zero rather than from
        // an earlier saved progress.
        viewModel.setSelectedPosition(0);
    }

    private void initViews(View contentView) {
        containerView = contentView.findViewById(R.id.container);

        nameEdit = (EditText) contentView.findViewById(R.id.edit_name);
        accountEdit = (EditText) contentView.findViewById(R.id.edit_account);
        phoneEdit = (EditText) contentView.findViewById(R.id.edit_phone_number);
        nextButton = (Button) contentView.findViewById(R.id.btn_next);
        ViewUtil.setForceDarkAllowed(nextButton, false);
        feeNotesView = (TextView) contentView.findViewById(R.id.return_fee_notes);

        refundAccountFrame = contentView.findViewById(R.id.refund_account_frame);
        returnCardAccountView = contentView.findViewById(R.id.return_card_account);
        channelLogoView = (ImageView) contentView.findViewById(R.id.return_card_channel_logo);
        channelNameView = (TextView) contentView.findViewById(R.id.return_card_channel_name);
        channelDesView = (TextView) contentView.findViewById(R.id.return_card_channel_des);
        authStatusView = (TextView) contentView.findViewById(R.id.refund_auth_status);
        // Tapping the auth status text starts the channel authorization; its outcome comes back as
        // STEP_AUTH_* steps.
        authStatusView.setOnClickListener(this::onAuthClick);

        errorLayout = contentView.findViewById(R.id.error_layout);
        contentView.findViewById(R.id.button_retry).setOnClickListener(this::onRetryClick);

        nextButton.setOnClickListener(this::onNextClick);

        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { /* do nothing */ }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { /* do nothing */ }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any non-empty name counts; no further validation happens here.
                nameFilled = editable.length() > 0;
                updateNextButtonState();
            }
        });

        accountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { /* do nothing */ }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { /* do nothing */ }

            @Override
            public void afterTextChanged(Editable editable) {
                accountFilled = editable.length() > 0;
                updateNextButtonState();
            }
        });

        // setFilters replaces the whole filter array, so this is the only InputFilter on the
        // account field.
        accountEdit.setFilters(new InputFilter[]{
                this::filterAccountInput
        });

        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { /* do nothing */ }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { /* do nothing */ }

            @Override
            public void afterTextChanged(Editable editable) {
                // the phone number counts as filled only with all 11 digits
                phoneFilled = editable.length() == 11;
                updateNextButtonState();
            }
        });
    }

    private void onAuthClick(View v) {
        viewModel.startAuth();
    }

    private void onRetryClick(View v) {
        // Offline taps do nothing, so the error view stays until a retry happens with the network
        // up.
        if (NetworkUtils.isNetworkAvailable(mAppContext)) {
            showProgress();
            viewModel.loadRefundChannels();
        }
    }

    /**
     * Positive button of the confirmation dialog; it submits the current field text and records
     * the click with tsm_isConfirmAlipay "0".
     */
    private void onConfirmAlipaySubmit(DialogInterface dialogInterface, int i) {
        viewModel.returnCard(nameEdit.getText().toString(), accountEdit.getText().toString(), phoneEdit.getText().toString());
        OneTrackHelper.track("tsm_pageClick",
                new OneTrackHelper.EventParams().putParam("tsm_clickId", "submitAlipay")
                        .putParam("tsm_isConfirmAlipay", "0")
                        .putParam("tsm_cardName", this.mCardInfo == null ? "null" : this.mCardInfo.mCardName)
                        .putParam("tsm_screenName", "alipayInfo")
        );

    }

    /**
     * Negative button: only records the click, with tsm_isConfirmAlipay "1", and sends no request,
     * so the user can keep editing.
     */
    private void onModifyAccount(DialogInterface dialogInterface, int i) {
        OneTrackHelper.track("tsm_pageClick",
                new OneTrackHelper.EventParams().putParam("tsm_clickId", "submitAlipay")
                        .putParam("tsm_isConfirmAlipay", "1")
                        .putParam("tsm_cardName", this.mCardInfo == null ? "null" : this.mCardInfo.mCardName)
                        .putParam("tsm_screenName", "alipayInfo")
        );
    }

    private void onNextClick(View v) {
        hideKeyboard();
        // Not cancelable, so the dialog can only be left through one of its two buttons.
        confirmDialog = new AlertDialogFragment.Builder(1)
                .setTitle(getContext().getString(R.string.good_card_return_card_account_confirm_title))
                .setMessage(getContext().getString(R.string.good_card_return_card_account_confirm_content))
                .setCancelable(false)
                .setRestorable(false)
                .build();
        confirmDialog.setPositiveButtonRes(R.string.good_card_return_card_confirm, this::onConfirmAlipaySubmit);
        confirmDialog.setNegativeButtonRes(R.string.good_card_return_card_to_modify, this::onModifyAccount);
        DialogUtils.showDialogAllowingStateLoss(confirmDialog, getFragmentManager(), "miuix");
    }

    /**
     * Runs for each insertion into the account field. Returning "" drops the whole inserted chunk
     * and shows a toast; returning null accepts it. Example: pasting "ab c" is rejected entirely
     * because the space is outside letters, digits and the listed symbols. Deletions pass an empty
     * source and are always accepted.
     */
    private CharSequence filterAccountInput(CharSequence charSequence, int start, int end, Spanned spanned, int dstart, int dend) {
        if (!TextUtils.isEmpty(charSequence) && !Pattern.matches("^[a-zA-Z0-9-_@.]+$", charSequence)) {
            ViewUtil.showToastFromResource(getContext(), R.string.alipay_account_name_input_error);
            return "";
        }

        return null;
    }

    private void onReturnCardProgress(Bundle savedInstanceState, Bundle progress) {
        // The step is sent as an enum ordinal, so this lookup and every ordinal comparison in
        // updateStepViews depend on RefundStep's declaration order.
        RefundViewModel.RefundStep step =
                RefundViewModel.RefundStep.values()[progress.getInt("step")];
        LogUtil.log("ReturnCard progress: " + step);
        switch (step) {
            case STEP_QUERY_REFUND_CHANNELS_START:
                showProgress();
                break;
            case STEP_QUERY_REFUND_CHANNELS_SUCCESS:
                // Channels are loaded, so the selected channel now decides which panel appears.
                updateStepViews(step.ordinal());
                hideProgress();
                break;
            case STEP_QUERY_REFUND_CHANNELS_FAILED:
                String reason = progress.getString("refundChannelInfo");
                hideProgress();
                // Shows the form even after a failed channel query, so the screen is not left
                // blank.
                showContentView();
                // savedInstanceState is the one captured in onViewCreated. After recreation the
                // LiveData hands its last value to the new observer, so the failure toast appears
                // only on a fresh start and is not repeated on rotation.
                if (savedInstanceState == null) {
                    Toast.makeText(mAppContext, reason, Toast.LENGTH_SHORT).show();
                }
                break;
            case STEP_AUTH_START:
                updateStepViews(step.ordinal());
                showMessageDialog(getString(R.string.loading));
                break;
            case STEP_AUTH_SUCCESS:
                updateStepViews(step.ordinal());
                hideProgress();
                break;
            case STEP_AUTH_PROGRESS:
                updateStepViews(step.ordinal());
                postHideProgress();
                showProgress();
                break;
            case STEP_AUTH_FAILED:
                updateStepViews(step.ordinal());
                String error = progress.getString("authInfo");
                showAuthError(error);
                hideProgress();
                // Re-evaluates Next because a failed authorization leaves the auth result in
                // whatever state the view model holds.
                updateNextButtonState();
                break;
            case STEP_RETURN_CARD_START:
                updateStepViews(step.ordinal());
                // Shows the non-cancelable loading dialog, seeded from any progress saved before a
                // recreation.
                startReturnCardLoading();
                break;
            case STEP_RETURN_CARD_FINISH:
                updateStepViews(step.ordinal());
                // Return finished: the dialog closes and the saved position goes back to 0; the
                // outcome itself comes through the result LiveData.
                dismissLoading();
                break;
        }
    }

    /**
     * Uses the "announcements" argument as HTML when present and non-empty, and the built-in notes
     * string otherwise; with no arguments bundle, the notes view is left as inflated.
     */
    private void showAnnouncements() {
        Bundle arguments = this.getArguments();
        if (arguments != null) {
            String announcements = arguments.getString("announcements");
            feeNotesView.setText(TextUtils.isEmpty(announcements) ?
                    this.getResources().getString(R.string.good_card_return_card_matters_need_attention_content) :
                    Html.fromHtml(announcements));
        }
    }

    private void updateStepViews(int step) {
        // Steps before the successful channel query change no panels. Every later step, by
        // ordinal, rebuilds the visible panel from the currently selected channel.
        if (step >= RefundViewModel.RefundStep.STEP_QUERY_REFUND_CHANNELS_SUCCESS.ordinal()) {
            // The visibility checks make repeated steps cheap: the panel is set up and the logo
            // loaded only on the first switch into that mode.
            if (containerView.getVisibility() == View.GONE) {
                showContentView();
            }
            RefundChannelInfo channel = viewModel.getSelectedChannelInfo();
            if (channel != null) {
                if (channel.isAuthMode()) {
                    if (returnCardAccountView.getVisibility() == View.GONE) {
                        showAccountInfo();
                        updateNextButtonState();
                    }
                    // Any step whose ordinal is at or past STEP_AUTH_SUCCESS also shows the
                    // authorized texts.
                    if (step >= RefundViewModel.RefundStep.STEP_AUTH_SUCCESS.ordinal()) {
                        showAuthSuccess();
                    }
                } else if (channel.isAccountMode()) {
                    if (refundAccountFrame.getVisibility() == View.GONE) {
                        // Account mode shows the manual-entry frame and hides the authorization
                        // panel, the reverse of showAccountInfo.
                        returnCardAccountView.setVisibility(View.GONE);
                        refundAccountFrame.setVisibility(View.VISIBLE);
                        updateNextButtonState();
                    }
                }
            }
        }
    }

    /**
     * Called only from updateStepViews after a non-null check, so channelInfo is assumed present.
     * The channel description fills both the name and description templates.
     */
    private void showAccountInfo() {
        returnCardAccountView.setVisibility(View.VISIBLE);
        refundAccountFrame.setVisibility(View.GONE);

        RefundChannelInfo channelInfo = viewModel.getSelectedChannelInfo();
        channelNameView.setText(getResources().getString(R.string.return_card_account_name_text, channelInfo.getDesc()));
        channelDesView.setText(getResources().getString(R.string.return_card_account_des_text, channelInfo.getDesc()));
        Glide.with(mAppContext)
                .load(channelInfo.getIcon())
                .placeholder(R.drawable.icon_refund_channel_alipay)
                .into(channelLogoView);
    }

    private void showContentView() {
        errorLayout.setVisibility(View.GONE);
        containerView.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.VISIBLE);
    }

    private void startReturnCardLoading() {
        // A new dialog is built only once per fragment instance; later starts reuse it and reset
        // cancelable and progress.
        if (loadingDialog == null) {
            loadingDialog = new TransferProgressDialog(getActivity());
        }
        loadingDialog.setCancelable(false)
                .setProgress(viewModel.getSelectedPosition())
                .show();
    }

    @Override
    protected void onAccountVerified() {
        super.onAccountVerified();
        // After the base verification, being offline switches straight to the error view; its
        // retry button reloads the channels.
        if (!NetworkUtils.isNetworkAvailable(mAppContext)) {
            showErrorView();
        }
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK replies are handled; a cancelled result screen leaves this form as it
        // was.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 10:
                    handleReturnCardResult(data);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onViewCreated(View contentView, Bundle savedInstanceState) {
        super.onViewCreated(contentView, savedInstanceState);
        // Scoped to this fragment, so the view model and its LiveData survive configuration
        // changes while the views are rebuilt.
        this.viewModel = new ViewModelProvider(this).get(RefundViewModel.class);
        initViews(contentView);

        showAnnouncements();
        // A new RefundAuthManager is attached for each view creation and released in
        // onDestroyView, matching the view lifecycle.
        viewModel.setChannelClient(new RefundAuthManager(mActivity));
        // Observers are tied to the view lifecycle owner, so they stop at onDestroyView and are
        // attached again with the new views.
        viewModel.getStepLiveData().observe(getViewLifecycleOwner(),
                progress -> this.onReturnCardProgress(savedInstanceState, progress)
        );

        viewModel.getResultLiveData().observe(getViewLifecycleOwner(),
                this::launchReturnCardResult
        );

        // Passed after both observers are attached, so any steps this triggers reach the screen.
        viewModel.setCardInfo(this.mCardInfo);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.return_card_account_update_fragment, container, false);
    }

    protected boolean needCheckNetwork() {
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        OneTrackHelper.track("tsm_dalmeDorFragment",
                new OneTrackHelper.EventParams().putParam("tsm_cardName", this.mCardInfo == null ? "null" : this.mCardInfo.mCardName)
                        .putParam("tsm_screenName", "alipayInfo")
        );
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the channel client set in onViewCreated; a new one is attached if the view is
        // created again.
        viewModel.releaseChannel();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the running dialog's progress so startReturnCardLoading can resume from it after
        // recreation.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            viewModel.setSelectedPosition(loadingDialog.getProgress());
        }
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        // Next and the form container get separate horizontal margins on top of the base class's
        // adjustment.
        ViewUtil.setMarginHorizontal(nextButton, R.dimen.button_common_horizontal_margin);
        ViewUtil.setMarginHorizontal(getView().findViewById(R.id.container), R.dimen.common_margin_horizontal);
    }

    public void showAuthError(String info) {
        // Clears any pending progress before showing the error text as a short toast.
        postHideProgress();
        Toast.makeText(mAppContext, info, Toast.LENGTH_SHORT).show();
    }

    public void showAuthSuccess() {
        // Replaces the auth prompt and channel description with the authorized texts, then
        // re-checks Next, which depends on the auth result in this mode.
        authStatusView.setText(getResources().getString(R.string.good_card_return_card_auth_des));
        channelDesView.setText(getResources().getString(R.string.good_card_return_card_auth_result));
        updateNextButtonState();
    }
}
