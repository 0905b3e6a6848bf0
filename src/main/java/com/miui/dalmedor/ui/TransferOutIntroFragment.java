/*
 * Drives the card transfer-out flow on one screen. A TransferOutViewModel queries a config and
 * publishes numbered steps as bundles, and handleStep turns each step into screen changes. The
 * screen moves between the intro view (title, description, protocol link, agreement checkbox and
 * accept button) and a progress view fed by the model's progress LiveData. Pressing accept may
 * first pass through a tips dialog for non-owners and a hint dialog from the config before start
 * is called on the model. The finish step opens a result activity whose answer either closes this
 * screen with RESULT_OK or returns to the intro, possibly retrying at once. Return mode, chosen
 * from the hint dialog, swaps the texts and skips the agreement.
 */
package com.miui.dalmedor.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.entity.ResultInfo;
import com.miui.dalmedor.ui.result.TransitResultActivity;
import com.miui.dalmedor.ui.widget.AlertDialogFragment;
import com.miui.dalmedor.ui.widget.CountdownDialogBuilder;
import com.miui.dalmedor.ui.widget.DebouncedClickListener;
import com.miui.dalmedor.util.AccessibilityHelper;
import com.miui.dalmedor.util.NetworkUtils;
import com.miui.dalmedor.util.NextPayNavigator;
import com.miui.dalmedor.util.ViewUtils;
import com.miui.dalmedor.viewmodel.TransferOutViewModel;

import miuix.androidbasewidget.widget.ProgressBar;

public class TransferOutIntroFragment extends BaseCardFragment<PayableCardInfo> {
    protected TextView titleView;
    protected TextView descView;
    protected Button acceptButton;
    protected LinearLayout protocolsLayout;
    private TextView progressValueView;
    private RelativeLayout bottomBar;
    private LinearLayout progressLayout;
    private ProgressBar progressBar;
    private TextView protocolView;
    private CheckBox contractsCheckBox;
    private AlertDialogFragment transferOutDialog;
    private CountdownDialogBuilder tipsDialog;

    /**
     * Created once in the constructor so the same instance can be both added to and removed from
     * the progress LiveData.
     */
    private final Observer<Integer> stepObserver;
    private TransferOutViewModel viewModel;

    public TransferOutIntroFragment() {
        stepObserver = progress -> updateProgress(progress);
    }

    private View.OnClickListener protocolClickListener = new DebouncedClickListener() {
        @Override
        public void onSafeClick(View v) {
            // Opens the protocol page for the card type in a hybrid view, titled with the card
            // name.
            String protocol = NetworkUtils.getCardTypeUrl(mCardInfo.mCardType);
            NextPayNavigator.openHybrid(TransferOutIntroFragment.this, protocol, mCardInfo == null ? "" : mCardInfo.mCardName);
        }
    };

    private void updateProgress(int progress) {
        // Progress updates are dropped once the fragment is no longer active, or while the
        // progress layout is hidden, for example after showMainContent.
        if (!isFragmentActive()) return;
        if (progressLayout.getVisibility() != View.GONE) {
            progressBar.setProgress(progress);
            progressValueView.setText(getString(R.string.paynext_transfer_progress_value, progress));
        }
    }

    private void showResultPage(ResultInfo info) {
        if (!isFragmentActive() || getActivity() == null) return;
        Intent i = new Intent(getActivity(), TransitResultActivity.class);
        i.putExtra("key_result_info", info);
        i.putExtra("card_info", mCardInfo);
        // Request code 1 is the one handled in `handleActivityResult`.
        startActivityForResult(i, 1);
        // Restores the intro layout and stops listening for progress once the result page has been
        // launched.
        showMainContent();
    }

    private void showProgressLayout() {
        if (bottomBar != null && bottomBar.getVisibility() == View.VISIBLE) {
            bottomBar.setVisibility(View.GONE);
        }
        // Subscribes only when the layout goes from hidden to shown, so repeated calls do not
        // register the observer again; showMainContent removes it.
        if (progressLayout != null && progressLayout.getVisibility() != View.VISIBLE) {
            progressLayout.setVisibility(View.VISIBLE);
            viewModel.getProgressLiveData().observe(this, stepObserver);
        }
    }

    private void showMainContent() {
        if (progressLayout != null && progressLayout.getVisibility() == View.VISIBLE) {
            progressLayout.setVisibility(View.GONE);
        }
        if (bottomBar != null && bottomBar.getVisibility() != View.VISIBLE) {
            bottomBar.setVisibility(View.VISIBLE);
        }
        // Removed unconditionally; removing an observer that is not registered does nothing.
        viewModel.getProgressLiveData().removeObserver(stepObserver);
    }

    private void showTipsDialog() {
        // Built once and reused; its positive button dismisses it and continues down the same path
        // an owner takes.
        if (tipsDialog == null) {
            tipsDialog = new CountdownDialogBuilder(getActivity());
            tipsDialog.setTitle(getString(R.string.card_recharge_tips_title))
                    .setMessage(getString(R.string.card_transfer_tips_message))
                    .setCancelable(false)
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setPositiveButton(getString(R.string.card_transfer_tips_positive_button),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    tipsDialog.dismiss();
                                    onTransferOutClicked();
                                }
                            }, 5);
        }
        if (!tipsDialog.isShowing()) {
            tipsDialog.show();
        }
    }

    private DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Accept starts the transfer. The neutral return button, added only when the card
            // supports return, switches to return mode and redraws the intro instead of starting.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    viewModel.start();
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    viewModel.setReturnMode(true);
                    showIntroContent();
                    break;
                default:
                    break;
            }
        }
    };

    private void onTransferOutClicked() {
        // In return mode the hint dialog is skipped and the transfer starts at once; this is the
        // path taken after choosing return and pressing the button again.
        if (viewModel.isReturnMode()) {
            viewModel.start();
            return;
        }

        // The hint dialog is shown only when a config with a non-empty hint exists; otherwise the
        // transfer starts without confirmation.
        if (mCardInfo != null && viewModel.getTransferOutConfig() != null &&
                !TextUtils.isEmpty(viewModel.getTransferOutConfig().getTransferOutHint())) {
            // The dialog is built once, so its buttons reflect mCardInfo at first use; a later
            // change to mSupportMoveCardReturnCard does not add or remove the return button.
            if (transferOutDialog == null) {
                transferOutDialog = new AlertDialogFragment.Builder(1)
                        .setTitle(getString(R.string.nextpay_transfer_out_dialog_hint))
                        .setMessage(viewModel.getTransferOutConfig().getTransferOutHint())
                        .build();
                transferOutDialog.setPositiveButtonRes(R.string.nextpay_transfer_out_dialog_accept, dialogClickListener);
                if (mCardInfo.mSupportMoveCardReturnCard) {
                    transferOutDialog.setNeutralButtonRes(R.string.nextpay_transfer_out_dialog_return, dialogClickListener);
                }
                transferOutDialog.setNegativeButtonRes(R.string.cancel, null);
            }
            // The isAdded check keeps a quick second tap from adding the same dialog fragment
            // again.
            if (!transferOutDialog.isAdded()) {
                transferOutDialog.show(getFragmentManager(), null);
            }
        } else {
            viewModel.start();
        }
    }

    private CompoundButton.OnCheckedChangeListener contractCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
            if (buttonView == contractsCheckBox) {
                acceptButton.setEnabled(checked);
            }
        }
    };

    private void handleStep(Bundle bundle) {
        // The bundle's step value is an ordinal of the step enum; a value outside its range makes
        // the values() lookup throw ArrayIndexOutOfBoundsException.
        TransferOutViewModel.BaseTokenFragment step = TransferOutViewModel.BaseTokenFragment.values()[bundle.getInt("step")];
        switch (step) {
            case STEP_QUERY_CONFIG_START:
                showProgress();
                break;
            case STEP_QUERY_CONFIG_SUCCESS:
                // On config success the intro is redrawn from the config before the progress
                // indicator is hidden.
                showIntroContent();
                hideProgress();
                break;
            case STEP_QUERY_CONFIG_FAILED:
                String errorMsg = bundle.getString("errorMsg");
                hideProgress();
                // A failed query with no message hides the progress indicator without a toast.
                if (errorMsg != null) {
                    ViewUtils.showToast(getActivity(), errorMsg);
                }
                break;
            case STEP_START:
                // Once the transfer starts, the button is enabled and the screen switches to the
                // progress titles and the progress bar.
                acceptButton.setEnabled(true);
                showProgressState();
                break;
            case STEP_FINISH:
                // The finish step carries its result under resultInfo and hands it to the result
                // page.
                ResultInfo info = bundle.getParcelable("resultInfo");
                showResultPage(info);
                break;

            default:
                break;
        }
    }

    private void showProgressState() {
        showProgressContent();
        showProgressLayout();
    }

    private View.OnClickListener actionClickListener = new DebouncedClickListener() {
        @Override
        public void onSafeClick(View v) {
            // Non-owners must confirm a tips dialog first; owners go straight to the transfer
            // checks.
            if (!mCardInfo.isOwner()) {
                showTipsDialog();
            } else {
                onTransferOutClicked();
            }
        }
    };

    private void showIntroContent() {
        // The checkbox is made visible first and hidden again only in the return-mode branch.
        contractsCheckBox.setVisibility(View.VISIBLE);
        if (viewModel.getTransferOutConfig() != null) {
            titleView.setText(viewModel.getTransferOutConfig().getTitle(viewModel.isReturnMode()));
            descView.setText(viewModel.getTransferOutConfig().getDesc(viewModel.isReturnMode()));
            if (viewModel.isReturnMode()) {
                descView.setGravity(Gravity.START);
                protocolView.setVisibility(View.INVISIBLE);
                contractsCheckBox.setVisibility(View.INVISIBLE);
            } else {
                String protocolStr = String.format(getString(R.string.nextpay_transfer_out_protocol),
                        viewModel.getTransferOutConfig().getProtocolName());
                SpannableString contractsSp = new SpannableString(protocolStr);
                // agreementSpan splits the protocol text: characters before it are grey plain
                // text, and characters from it to the end are blue and clickable. With a value of
                // 6 and a 20-character text, 0-5 are grey and 6-19 form the link. The value must
                // not exceed the text length, or setSpan throws.
                int agreementSpan = getResources().getInteger(R.integer.agreement_span);
                int greyColor = mAppContext.getResources().getColor(R.color.nextpay_transfer_out_intro_check_box_text_value);
                ForegroundColorSpan grey = new ForegroundColorSpan(greyColor);
                contractsSp.setSpan(grey, 0, agreementSpan, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                int blueColor = mAppContext.getResources().getColor(R.color.blue);
                ForegroundColorSpan blue = new ForegroundColorSpan(blueColor);
                contractsSp.setSpan(blue, agreementSpan, contractsSp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                contractsSp.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        protocolClickListener.onClick(protocolView);
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        // Draws the clickable part in the paint's link color and removes the
                        // underline that ClickableSpan adds by default.
                        ds.setColor(ds.linkColor);
                        ds.setUnderlineText(false);
                    }
                }, agreementSpan, contractsSp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                protocolView.setText(contractsSp);
                // A link movement method is needed for the ClickableSpan to receive taps.
                protocolView.setMovementMethod(miuix.androidbasewidget.widget.LinkMovementMethod.getInstance());
            }
            acceptButton.setText(viewModel.isReturnMode() ? R.string.nextpay_return_btn_accept : R.string.nextpay_transfer_out_btn_accept);
            updateTitle();
        } else {
            // Without a config, fixed fallback texts are used, and the whole protocol line becomes
            // one link built from the card name, or from an empty string when the name is null.
            titleView.setText(R.string.nextpay_transfer_out_title);
            descView.setText(R.string.nextpay_transfer_out_desc);
            String protocolStr = String.format(getString(R.string.phone_number_validate_protocol),
                    mCardInfo.mCardName == null ? "" : mCardInfo.mCardName);
            SpannableString ss = new SpannableString(protocolStr);
            ss.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    protocolClickListener.onClick(protocolView);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    ds.setColor(ds.linkColor);
                    ds.setUnderlineText(false);
                }
            }, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            protocolView.setText(ss);
            protocolView.setMovementMethod(miuix.androidbasewidget.widget.LinkMovementMethod.getInstance());
        }
    }

    private void showProgressContent() {
        // Progress texts come from the config for the current mode, or from fixed strings when
        // there is no config.
        if (viewModel.getTransferOutConfig() != null) {
            titleView.setText(viewModel.getTransferOutConfig().getProgressTitle(viewModel.isReturnMode()));
            descView.setText(viewModel.getTransferOutConfig().getProgressDesc(viewModel.isReturnMode()));
        } else {
            titleView.setText(R.string.nextpay_transfer_out_progress_title);
            descView.setText(R.string.nextpay_transfer_out_progress_desc);
        }
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Only request code 1, from showResultPage, is handled; any other request code, and
            // any result code other than OK or CANCELED, is ignored after the base class call.
            case 1:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        setResultCode(Activity.RESULT_OK);
                        finishActivity();
                        break;
                    case Activity.RESULT_CANCELED:
                        Intent returnIntent = data == null ? new Intent() : data;
                        // With key_auto_retry set, the progress texts are shown and the accept
                        // button is clicked in code, which goes through the same owner check and
                        // dialogs as a user tap; otherwise the intro is redrawn.
                        if (returnIntent.getBooleanExtra("key_auto_retry", false)) {
                            showProgressContent();
                            acceptButton.performClick();
                        } else {
                            showIntroContent();
                        }
                        // In either case the host gets RESULT_CANCELED with need_refresh set,
                        // reusing the returned intent when one came back.
                        returnIntent.putExtra("need_refresh", true);
                        setResult2(Activity.RESULT_CANCELED, returnIntent);
                        break;
                }
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view model must exist before initViews, which reads its return mode. The step
        // observer is attached last, so handleStep can only run once all views are bound.
        viewModel = new ViewModelProvider(this).get(TransferOutViewModel.class);
        viewModel.setCardInfo(mCardInfo);
        viewModel.queryConfig();
        initViews(view);
        viewModel.getStepData().observe(this, bundle -> handleStep(bundle));
    }

    protected void finishIfNotReady() {
        // Finishes only if the transfer has not started; once it has started, the screen stays
        // open.
        if (!viewModel.isStarted()) {
            finishActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.paynext_transfer_out_intro_fragment, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        updateTitle();
    }

    private void updateTitle() {
        ActionBar actionBar = mActivity.getAppCompatActionBar();
        if (actionBar != null) {
            // Shows the return label in return mode and the intro title otherwise;
            // showIntroContent calls this again after a mode change.
            actionBar.setTitle(viewModel.isReturnMode() ? R.string.nextpay_transfer_out_dialog_return : R.string.nextpay_transfer_out_intro_title);
        }
    }

    @Override
    public void onDestroy() {
        // Dismisses and drops the tips dialog so it does not outlive the fragment.
        if (tipsDialog != null) {
            tipsDialog.dismiss();
            tipsDialog = null;
        }
        super.onDestroy();
    }

    private void initViews(View container) {
        acceptButton = container.findViewById(R.id.nextpay_transfer_out_btn_accept);
        ViewUtils.setForceDarkAllowed(acceptButton, false);
        acceptButton.setOnClickListener(actionClickListener);
        contractsCheckBox = container.findViewById(R.id.nextpay_transfer_out_chk_contracts);
        contractsCheckBox.setOnCheckedChangeListener(contractCheckListener);
        // Starts as the box gives it; in return mode the box is hidden and the button stays on.
        acceptButton.setEnabled(viewModel.isReturnMode() || contractsCheckBox.isChecked());
        descView = container.findViewById(R.id.nextpay_transfer_out_desc_tv);
        titleView = container.findViewById(R.id.nextpay_transfer_out_title_tv);
        bottomBar = container.findViewById(R.id.nextpay_transfer_out_bottom_bar);
        protocolsLayout = container.findViewById(R.id.nextpay_transfer_out_ll_protocols);

        protocolView = container.findViewById(R.id.transfer_out_intro_tv_protocols);
        progressLayout = container.findViewById(R.id.card_intro_ll_progress);
        progressBar = container.findViewById(R.id.card_intro_progress);
        progressValueView = container.findViewById(R.id.card_intro_progress_value);
        AccessibilityHelper.getInstance().setCheckBoxAccessibility(protocolsLayout, contractsCheckBox, protocolView);
    }

    protected boolean isAcceptable(PayableCardInfo cardInfo) {
        // A card is accepted only when its status is set.
        return cardInfo.mStatus != null;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        // The side margins of the protocol row and the accept button follow the common button
        // margin.
        ViewUtils.setMarginHorizontal(protocolsLayout, R.dimen.button_common_horizontal_margin);
        ViewUtils.setMarginHorizontal(acceptButton, R.dimen.button_common_horizontal_margin);
    }
}
