/*
 * Drives the add-card step where the user enters the card's owner, identity, phone and secret
 * fields, agrees to the terms and has the card checked and enrolled. The fragment implements
 * BindCardView, so the work runs as a relay: it calls the presenter, and the presenter calls back
 * with results that are handled on the main thread through mHandler. The next button asks for
 * phone permissions and validates the fields. Then, depending on whether identity was prefilled,
 * it starts identity binding or a phone check, then encryption, token and enrollment, and finally
 * the SMS screen. A secure keyboard owned by the fragment captures the PIN or CVN2. Its show and
 * hide state, together with the system keyboard's state, sets the content's bottom margin. In
 * fast-bind mode a privacy-protocol version query runs once on resume and gates when the secure
 * keyboard is shown.
 */
package app.bankcard2;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.lifecycle.ViewModelProvider;

import tracking.OneTrackHelper;
import tracking.TrackingDispatcher;

import com.miui.tsmclient.R;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.BankCardInputItemInfo;
import com.miui.dalmedor.entity.CredentialTypeInfo;
import com.miui.dalmedor.entity.QrBankCardInfo;
import com.miui.tsmclient.entity.RiskInfo;
import com.miui.dalmedor.entity.VersionControlInfo;
import com.miui.dalmedor.entity.eventbus.BindBankCardIntroEvent;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.tsmclient.presenter.BindCardPresenterImpl;
import com.miui.tsmclient.presenter.BindCardView;
import com.miui.tsmclient.seitsm.TsmRpcModels;
import com.miui.tsmclient.ui.ValidateSmsActivity;
import com.miui.dalmedor.ui.bankcard.BindBankCardFinishedActivity;
import com.miui.tsmclient.ui.bankcard.BindBankCardIntroActivity;
import com.miui.dalmedor.ui.widget.BindBankCardInputItemView;
import com.miui.dalmedor.ui.widget.CardInfoView;
import com.miui.dalmedor.ui.widget.DebouncedClickListener;
import com.miui.dalmedor.ui.widget.AgreementDialog;
import com.miui.tsmclient.ui.widget.ExpandTextView;
import com.miui.dalmedor.ui.widget.SafeKeyboardHelper;
import com.miui.dalmedor.ui.widget.SimCardView;
import com.miui.dalmedor.util.AccessibilityHelper;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.dalmedor.util.BalanceFormatter;
import com.miui.dalmedor.util.CardResultParser;
import com.miui.dalmedor.util.CardUpdateManager;
import com.miui.dalmedor.util.DeviceUtils;
import com.miui.dalmedor.util.ImageUrls;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NetworkUtils;
import com.miui.dalmedor.util.NextPayNavigator;
import com.miui.dalmedor.util.PermissionHelper;
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.dalmedor.util.ViewUtil;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.viewmodel.VersionControlViewModel;
import card.api.CardOperation;
import mvp.BasePresenter;
import com.dalmedor.smartcard.Coder;
import com.unionpay.tsmservice.mi.widget.UPSaftyKeyboard;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import miuix.appcompat.app.AlertDialog;
import miuix.core.widget.NestedScrollView;

/**
 * Screen controller for one BankCardInfo (mCardInfo from the base class). Its fields fall into
 * three groups: views found in onViewCreated, input-item models that are also registered with the
 * presenter's input list, and flags that carry state between the asynchronous presenter callbacks.
 */
public class BindBankCardCheckInfoFragment extends BaseBankCardFragment<BankCardInfo>
        implements BindCardView {

    private ExpandTextView protocolText;
    private RelativeLayout checkInfoContent;
    private String identityName;
    private String identityCardNum;
    private BindCardPresenterImpl presenter;
    private VersionControlViewModel viewModel;
    private CardInfoView cardInfoView;
    private TextView passwordTips;
    private NestedScrollView scrollView;
    private BindBankCardInputItemView nameItem;
    private BindBankCardInputItemView idCardItem;
    private BindBankCardInputItemView phoneItem;
    private BindBankCardInputItemView changePhoneItem;
    private BindBankCardInputItemView cvv2Item;
    private BindBankCardInputItemView validDateItem;
    private BindBankCardInputItemView passwordItem;
    private BankCardInputItemInfo nameInfo;
    private BankCardInputItemInfo idCardInfo;
    private BankCardInputItemInfo phoneInfo;
    private BankCardInputItemInfo cvv2Info;
    private BankCardInputItemInfo validDateInfo;
    private BankCardInputItemInfo passwordInfo;
    /**
     * These validity flags keep the result of the last validateAndSubmit pass for each field; they
     * are overwritten on every submit and only fields that were validated in that pass are
     * updated.
     */
    private boolean idCardValid;
    private boolean nameValid;
    private boolean validDateValid;
    private boolean cvv2Valid;
    private boolean passwordValid;
    private boolean phoneValid;
    private SimCardView simCardView;
    private UnionPayKeyboardHelper secureKeyboard;
    private CheckBox agreementCheck;
    private Button nextButton;
    private List<CredentialTypeInfo> credentialTypes;
    /**
     * Set when the name or ID number arrived in the arguments, or after an enrollment failure with
     * code 0. When true, validateAndSubmit skips presenter.bindIdentityInfo and goes straight to
     * the phone check.
     */
    private boolean identityPrefilled = false;
    private CredentialTypeInfo selectedCredential;
    /**
     * Defaults to MANUAL when no arguments are given. Otherwise readArguments replaces it, and it
     * is passed into every RiskInfo built for the SMS and enrollment requests.
     */
    private TsmRpcModels.CardNumSource cardNumSource = TsmRpcModels.CardNumSource.MANUAL;
    /**
     * Phone number delivered by onPhoneNumberAndPanReceived. It is used in place of the typed
     * phone whenever the phone field's clear content is empty, for example when the masked number
     * is shown instead of the editable field.
     */
    private String cardPhone;
    private AlertDialog permissionDialog;
    private VersionControlInfo versionControlInfo;
    private AgreementDialog protocolDialog;
    /**
     * True while the secure keyboard is on screen, as reported by its show and hide listeners. It
     * is also read by updateHorizontalMargin to re-show a rebuilt keyboard.
     */
    private boolean keyboardShown = false;
    /**
     * True while the system soft keyboard is visible, as reported through SafeKeyboardHelper.
     */
    private boolean keyboardVisible = false;
    /**
     * Remembers whether the bottom margin currently reserves keyboard space. updateKeyboardLayout
     * relays out only when the need for space flips between true and false.
     */
    private boolean layoutAdjusted = false;
    /**
     * Makes the privacy query in onResume run at most once per fragment instance, even though
     * onResume fires on every return to the screen.
     */
    private boolean privacyShown = false;
    /**
     * Registered with SafeKeyboardHelper at the end of fillCardInfo and removed in onDestroyView.
     * The isFragmentActive check keeps layout work from running on a detached view.
     */
    private SafeKeyboardHelper.SoftKeyboardListener keyboardListener = new SafeKeyboardHelper.SoftKeyboardListener() {
        @Override
        public void onKeyboardVisibilityChanged(boolean visible) {
            keyboardVisible = visible;
            if (isFragmentActive()) {
                updateKeyboardLayout();
            }
        }
    };
    /**
     * Read from the arguments in readArguments. It switches the whole page between the fast-bind
     * flow (no name or ID fields, phone supplied by the server, password or expiry fields possibly
     * hidden) and the full flow.
     */
    private boolean fastBindCard;
    /**
     * Value delivered as the pan in onPhoneNumberAndPanReceived. In fast-bind mode it replaces
     * mCardInfo.mBankCardPan as the key for getInputByKey when the PIN is encrypted.
     */
    private String pinText;
    /**
     * Once set, every later onResume calls proceedToNext, so the secure keyboard reappears when
     * the user comes back from another screen.
     */
    private boolean privacyFailed = false;
    /**
     * True after a number is picked from the SIM selector. It is cleared when typed text matches
     * no SIM number, and it is reported as tsm_numInputType on the next-button click.
     */
    private boolean numInputFlag;
    /** The phone permissions asked before the card is checked; signed-out users also give the number. */
    private static final String[] LOGGED_IN_PERMISSIONS = {Manifest.permission.READ_PHONE_STATE};
    /**
     * Signed-out users also grant READ_PHONE_NUMBERS. onNextClicked pairs each array with a
     * description array of the same length.
     */
    private static final String[] DEFAULT_PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_PHONE_NUMBERS};

    @Override
    public void onResume() {
        super.onResume();
        // In fast-bind mode the first resume only starts the version-control query; its two
        // LiveData observers from onPostCreate continue the flow, and the early return skips the
        // privacyFailed check for this pass.
        if (fastBindCard && !privacyShown) {
            privacyShown = true;
            viewModel.queryVersionControl("MIPAY_PRIVACY", CardOperation.ISSUE);
            return;
        }
        if (privacyFailed) {
            proceedToNext();
        }
    }

    /**
     * Observer for the view model's result-code LiveData, which carries a failed query. If no
     * protocol version was ever confirmed for BANKCARD (stored id 0), the error text is shown in
     * the dialog with the agree button disabled, so the only way out is cancel. If a version was
     * already confirmed, the page simply continues.
     */
    private void onPrivacyQueryFailed(Integer failReason) {
        if (!isFragmentActive()) {
            return;
        }
        privacyFailed = true;
        Logger.w("query privacy protocol fail.");
        if (CardUpdateManager.getConfirmedVersionId(mAppContext, "BANKCARD") == 0L) {
            showProtocolDialog(mAppContext.getResources().getString(R.string.user_instructions_privacy_error), false);
        } else {
            proceedToNext();
        }
    }

    /**
     * Observer for the loaded version-control info. A null info closes the page as cancelled. When
     * mNeedConfirm is set, the rich text is shown with agree enabled; otherwise the page continues
     * at once. The info is kept in versionControlInfo because onProtocolConfirmed reads its id.
     */
    private void onVersionControlLoaded(VersionControlInfo versionControl) {
        if (!isFragmentActive()) {
            return;
        }
        privacyFailed = true;
        versionControlInfo = versionControl;
        if (versionControlInfo == null) {
            finishWithCancel();
            return;
        }
        if (versionControlInfo.mNeedConfirm) {
            showProtocolDialog(versionControlInfo.mRichText, true);
        } else {
            proceedToNext();
        }
    }

    /**
     * Dismisses any earlier dialog first, so at most one protocol dialog is held in
     * protocolDialog. Agree leads to onProtocolConfirmed, cancel closes the page, and links inside
     * the text open through openWebPage.
     */
    private void showProtocolDialog(String content, boolean canAgree) {
        if (isFragmentActive()) {
            dismissProtocolDialog();
            protocolDialog = new AgreementDialog.AgreementDialogBuilder(mActivity)
                    .setMessage(content)
                    .setPositiveListener(this::onProtocolConfirmed)
                    .setNegativeListener(this::onProtocolCancelled)
                    .setLinkListener(this::openWebPage)
                    .setPositiveEnabled(canAgree)
                    .build();
            protocolDialog.show2();
        }
    }

    /**
     * The reference is cleared only when the dialog was still showing; a dialog already dismissed
     * by its own buttons stays referenced until the next show replaces it.
     */
    private void dismissProtocolDialog() {
        if (protocolDialog != null && protocolDialog.isShowing()) {
            protocolDialog.dismiss();
            protocolDialog = null;
        }
    }

    /**
     * Continues the page first, then stores the accepted version id locally under BANKCARD and
     * reports it through the presenter. The stored id is what onPrivacyQueryFailed later checks
     * against 0.
     */
    private void onProtocolConfirmed(DialogInterface dialog, int which) {
        proceedToNext();
        CardUpdateManager.saveConfirmedVersionId(mAppContext, "BANKCARD", versionControlInfo.mVersionControlId);
        presenter.confirmProtocolVersion(versionControlInfo.mVersionControlId);
    }

    private void onProtocolCancelled(DialogInterface dialog, int which) {
        finishWithCancel();
    }


    private void openWebPage(View view, String link) {
        NextPayNavigator.openHybrid(this, link, "");
    }

    /**
     * Runs when horizontal margins are recomputed. The secure keyboard is rebuilt here, so the
     * field it fills is cleared too: the new keyboard starts with no input, and leaving the old
     * asterisks would show a length that no longer matches.
     */
    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        ViewUtil.setMarginHorizontal(getView().findViewById(R.id.agreement), R.dimen.button_common_horizontal_margin);
        ViewUtil.setMarginHorizontal(nextButton, R.dimen.button_common_horizontal_margin);
        // release the current keyboard
        if (secureKeyboard != null) {
            secureKeyboard.release();
        }
        // set keyboard again
        if (isDebitCard()) {
            passwordItem.setContent("");
            setupSecureKeyboard(passwordItem);
        } else {
            cvv2Item.setContent("");
            setupSecureKeyboard(cvv2Item);
        }

        // keyboardShown still holds the old keyboard's state, so a keyboard that was open before
        // the rebuild is reopened.
        if (keyboardShown) {
            secureKeyboard.show();
        }
    }

    private void initActionBar() {
        ActionBar actionBar = mActivity.getAppCompatActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.add_bankcard);
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bind_bank_card_check_info_fragment, container, false);
    }

    /**
     * Order matters here. readArguments must run before presenter.setFromFastBindCard so the
     * presenter gets the real mode. The observers are attached with this fragment as lifecycle
     * owner, so they deliver only while it is at least started.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        initActionBar();
        readArguments();
        presenter.setFromFastBindCard(fastBindCard);
        viewModel = new ViewModelProvider(this).get(VersionControlViewModel.class);
        viewModel.getResultCodeLiveData().observe(this, this::onPrivacyQueryFailed);
        viewModel.getVersionControlLiveData().observe(this, this::onVersionControlLoaded);
    }

    /**
     * All values stay at their field defaults when there are no arguments. When there are,
     * card_num_source must name a CardNumSource constant, because Enum.valueOf throws on any other
     * string, including null.
     */
    private void readArguments() {
        Bundle arguments = getArguments();
        if (arguments == null) {
            return;
        }
        identityName = arguments.getString("identity_id_card_name");
        identityCardNum = arguments.getString("identity_id_card_num");
        String cardNumSourceStr = arguments.getString("card_num_source");
        cardNumSource = TsmRpcModels.CardNumSource.valueOf(cardNumSourceStr);
        fastBindCard = arguments.getBoolean("extra_is_fast_bind_card", false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The presenter gets its add-on and card info before fillCardInfo, because the init
        // methods that fillCardInfo calls register input items with the presenter.
        presenter.initUpTsmAddon();
        presenter.setCardInfo(mCardInfo);
        checkInfoContent = (RelativeLayout) view.findViewById(R.id.check_info_content);
        scrollView = (NestedScrollView) view.findViewById(R.id.sv_check_info);
        cardInfoView = (CardInfoView) view.findViewById(R.id.civ_check_info);
        passwordTips = (TextView) view.findViewById(R.id.tv_password_tips);
        agreementCheck = (CheckBox) view.findViewById(R.id.cb_agreement);
        protocolText = (ExpandTextView) view.findViewById(R.id.expand_text_view);
        nextButton = (Button) view.findViewById(R.id.tv_next_check_info);
        ViewUtil.setForceDarkAllowed(nextButton, false);
        nameItem = (BindBankCardInputItemView) view.findViewById(R.id.identity_card_name_item);
        idCardItem = (BindBankCardInputItemView) view.findViewById(R.id.identity_card_num_item);
        phoneItem = (BindBankCardInputItemView) view.findViewById(R.id.phone_number_item);
        changePhoneItem = (BindBankCardInputItemView) view.findViewById(R.id.can_change_phone_number_item);
        cvv2Item = (BindBankCardInputItemView) view.findViewById(R.id.cvv2_item);
        validDateItem = (BindBankCardInputItemView) view.findViewById(R.id.valid_item);
        passwordItem = (BindBankCardInputItemView) view.findViewById(R.id.bank_card_password_item);
        simCardView = (SimCardView) view.findViewById(R.id.sim_card_selector);
        // fillCardInfo needs every view found above, including simCardView, before it wires
        // listeners and builds the input items.
        fillCardInfo();
        presenter.fetchLineNumber();
        // Fast bind hides the phone field because the server supplies the number (see
        // onPhoneNumberAndPanReceived). It also hides the password field for a debit card whose
        // card needs the PIN element, or else the expiry field when the expiry element is needed.
        // validateAndSubmit mirrors these cases.
        if (fastBindCard) {
            phoneItem.setVisibility(View.GONE);
            if (isDebitCard() && mCardInfo.isNeedPwdCardElement()) {
                passwordItem.setVisibility(View.GONE);
            } else if (mCardInfo.isNeedExpireCardElement()) {
                validDateItem.setVisibility(View.GONE);
            }
        } else {
            // With TalkBack on, focus is moved to the action bar's up view, so spoken navigation
            // starts at the top of the page instead of in a field.
            if (AccessibilityHelper.getInstance().isTalkBackEnabled(mAppContext)) {
                View div = view.getRootView().findViewById(miuix.appcompat.R.id.up);
                div.setFocusable(true);
                div.setFocusableInTouchMode(true);
                div.requestFocus();
            }
        }
    }

    @Override
    public boolean onHomeItemSelected(MenuItem item) {
        // The first home press only closes an open secure keyboard; the normal home handling runs
        // only when hideKeyboard reports that nothing was hidden.
        return (secureKeyboard != null && secureKeyboard.hideKeyboard()) || super.onHomeItemSelected(item);
    }

    @Override
    protected BasePresenter createPresenter() {
        // Keeps a typed reference to the presenter the base class asks for, so this fragment can
        // call BindCardPresenterImpl methods directly.
        presenter = new BindCardPresenterImpl();
        return presenter;
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleActivityResult(requestCode, resultCode, data);
        // Request 1 is the SMS screen started
        // by routeToSms. Request 13 (the intro) takes only the generic path.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                if (!fastBindCard) {
                    BankCardInfo resultCardInfo = (QrBankCardInfo) data.getParcelableExtra("card_info");
                    mCardInfo.mVCReferenceId = resultCardInfo.mVCReferenceId;
                    mCardInfo.mPanLastDigits = resultCardInfo.mPanLastDigits;
                }
                // The finished screen is started before this activity finishes, so the user lands
                // on it rather than on whatever screen was underneath.
                Intent finishedIntent = new Intent(mAppContext, BindBankCardFinishedActivity.class);
                finishedIntent.putExtra("card_info", mCardInfo);
                startActivity(finishedIntent);
            }
            mActivity.setResult(resultCode, data);
            mActivity.finish();
        } else if (resultCode == Activity.RESULT_CANCELED) {
            TrackingDispatcher.getInstance().reportEventWithTag(14, "-1");
        } else if (resultCode == 11) {
            TrackingDispatcher.getInstance().reportEventWithTag(14, "-1");
            mActivity.setResult(resultCode, data);
            mActivity.finish();
        } else if (resultCode == 12) {
            String errorMessage = ErrorMessages.getErrorMessage(getContext(), data.getIntExtra("errorCode", -1),
                    data.getStringExtra("errorDesc"));
            ViewUtil.showToast(mAppContext, errorMessage);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The same tracking tag 14 with "-1" that a cancelled result reports is also sent whenever
        // the fragment detaches.
        TrackingDispatcher.getInstance().reportEventWithTag(14, "-1");
    }

    /**
     * The system keyboard is hidden before validation, so field errors and the loading dialog are
     * not covered. Any denied permission, or an empty result, shows the settings dialog instead of
     * submitting.
     */
    private void onPermissionsResult(Map<String, PermissionHelper.PermissionResult> results) {
        if (isAllGranted(results)) {
            SafeKeyboardHelper.hideKeyboard(scrollView);
            validateAndSubmit();
        } else {
            showPhoneStatePermissionDialog();
        }
    }

    /**
     * The dialog is built once and reused; the isShowing check stops a second click from stacking
     * another show on the same dialog.
     */
    private void showPhoneStatePermissionDialog() {
        if (permissionDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            String title = getString(R.string.show_get_phone_state_dialog_title);
            String message = getString(R.string.show_get_phone_state_dialog_msg);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(getString(R.string.alert_dialog_positive_text),
                    (dialog, which) -> openPermissionSettings(dialog, which));
            builder.setNegativeButton(getString(R.string.cancel), null);
            permissionDialog = builder.create();
        }

        if (permissionDialog != null && !permissionDialog.isShowing()) {
            permissionDialog.show();
        }
    }

    /**
     * Opens the system permission editor for this package. A device without that activity only
     * logs a warning, and the user stays on the page.
     */
    private void openPermissionSettings(DialogInterface dialog, int which) {
        try {
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.putExtra("extra_pkgname", "com.miui.tsmclient");
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.w("activity not found: " + e.getMessage());
        }
    }

    /**
     * Requests permissions and sends the click tracking event in the same call. The tracking is
     * sent right away, whether or not permission is granted later, and the submit itself happens
     * in onPermissionsResult. The channel is read from the arguments and may be null.
     */
    private void onNextClicked(View v) {
        String[] permissions;
        String[] permissionDescription;
        if (AppEnvironment.isLoggedIn()) {
            permissions = LOGGED_IN_PERMISSIONS;
            permissionDescription = new String[]{getString(R.string.permission_phone_summary)};
        } else {
            permissions = DEFAULT_PERMISSIONS;
            permissionDescription = new String[]{getString(R.string.permission_phone_summary),
                    getString(R.string.permission_phone_summary)};
        }
        permissionManager.requestPermissions(permissions, permissionDescription, this::onPermissionsResult);
        Bundle arguments = getArguments();
        String channel = arguments != null ? arguments.getString("tsm_channel") : null;
        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
        eventParams.putParam("tsm_clickId", "next")
                .putParam("tsm_screenName", "mipayAddCardInfo")
                .putParam("tsm_channel", channel)
                .putParam("tsm_numInputType", numInputFlag);
        OneTrackHelper.track("tsm_pageClick", eventParams);
    }

    /**
     * Validation builds idIsValid step by step. Name and ID count only in the full flow. The phone
     * is validated always but counts only while its field is visible. A debit card's password is
     * validated only in fast bind when the card does not need the PIN element. A credit card needs
     * expiry and CVN2, with expiry forced valid when the expiry element is needed, matching the
     * hidden field in onViewCreated. Example: full-flow credit card with a bad CVN2 gives
     * cvv2Valid false, so idIsValid is false and nothing is sent.
     */
    private void validateAndSubmit() {
        boolean idIsValid = true;
        if (!fastBindCard) {
            idCardValid = idCardItem.validateInput();
            nameValid = nameItem.validateInput();
            idIsValid = idCardValid && nameValid;
        }
        phoneValid = phoneItem.validateInput();
        if (phoneItem.getVisibility() == View.VISIBLE) {
            idIsValid = idIsValid && phoneValid;
        }
        if (isDebitCard()) {
            if (fastBindCard && !mCardInfo.isNeedPwdCardElement()) {
                passwordValid = passwordItem.validateInput();
                idIsValid = idIsValid && passwordValid;
            } else if (!idIsValid) {
                return;
            }
        } else {
            validDateValid = validDateItem.validateInput();
            if (mCardInfo.isNeedExpireCardElement()) {
                validDateValid = true;
            }
            cvv2Valid = cvv2Item.validateInput();
            idIsValid = idIsValid && validDateValid && cvv2Valid;
        }
        if (!idIsValid) {
            return;
        }

        // The loading dialog comes only after the network check, so a missing network just shows a
        // toast and leaves the page usable.
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            Logger.e("network unavailable");
            ViewUtil.showToastFromResource(mAppContext, R.string.no_network_error);
            return;
        }

        showLoading(R.string.verifying_bank_card_trans_element);

        // Identity is bound through the presenter only in the full flow, when identity was not
        // prefilled and the chosen credential is the first type in the list. Otherwise the phone
        // check starts, but only when checkUnionPayConnected passes. onEnrollFailed with code 0
        // sets identityPrefilled and calls this method again, which then takes the phone-check
        // branch.
        if (!fastBindCard && !identityPrefilled
                && selectedCredential.getId() == credentialTypes.get(0).getId()) {
            presenter.bindIdentityInfo();
        } else {
            if (checkUnionPayConnected()) {
                presenter.checkUserPhoneNumber(phoneInfo.getClearFormatContent());
            }
        }
    }

    /**
     * Card type 1 is treated as debit throughout this page; any other value takes the credit path
     * with expiry and CVN2.
     */
    private boolean isDebitCard() {
        return mCardInfo.mBankCardType == 1;
    }

    /**
     * With no prefilled name the field is editable with no formatting. A prefilled name is shown
     * in TYPE_STAR format, locked, and also written into the model so presenter.getInputItems
     * holds it without user input.
     */
    private void initNameItem() {
        nameInfo = new BankCardInputItemInfo();
        if (TextUtils.isEmpty(identityName)) {
            nameInfo.setFormatTypeType(BankCardInputItemInfo.ItemType.ACCOUNT_OWNER_NAME, null);
            nameItem.bindItemInfo(nameInfo);
            nameItem.setVisibility(View.VISIBLE);
        } else {
            identityPrefilled = true;
            nameInfo.setFormatTypeType(BankCardInputItemInfo.ItemType.ACCOUNT_OWNER_NAME,
                    CardResultParser.PhoneNumberType.TYPE_STAR);
            nameItem.bindItemInfo(nameInfo);
            nameItem.setVisibility(View.VISIBLE);
            nameItem.setContent(identityName);
            nameItem.disableInput();
            nameInfo.setContent(identityName);
        }
        // The same model object is both bound to the view and added to the presenter's list, so
        // text the user enters reaches the presenter through the shared instance.
        presenter.getInputItems().add(nameInfo);
    }

    /**
     * An empty prefilled ID number makes the field editable, with a spinner for the credential
     * type. A prefilled number is shown starred and locked, with no spinner. identityPrefilled is
     * set in either prefilled branch, so one prefilled value is enough to skip identity binding.
     */
    private void initIdCardItem() {
        idCardInfo = new BankCardInputItemInfo();
        idCardInfo.setErrorTip(getString(R.string.bank_card_input_error_id_card));
        if (TextUtils.isEmpty(identityCardNum)) {
            idCardInfo.setFormatTypeType(BankCardInputItemInfo.ItemType.ID_CARD_NUM,
                    CardResultParser.PhoneNumberType.TYPE_ID_CARD);
            idCardItem.bindItemInfo(idCardInfo);
            idCardItem.setVisibility(View.VISIBLE);
            idCardItem.showSpinner();
            idCardItem.getSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The spinner position indexes credentialTypes directly, so the list order
                    // must match the spinner entries built from the same resource arrays.
                    selectedCredential = credentialTypes.get(position);
                    idCardItem.getTitleView().setText(selectedCredential.getCredentialName());
                    idCardItem.setHint(getString(R.string.bind_bank_card_owner_identity_card_num_hint, selectedCredential.getCredentialName()));
                    // clear id card item when selected item changed
                    idCardItem.setContent("");
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } else {
            identityPrefilled = true;
            idCardInfo.setFormatTypeType(BankCardInputItemInfo.ItemType.ID_CARD_NUM,
                    CardResultParser.PhoneNumberType.TYPE_STAR);
            idCardItem.bindItemInfo(idCardInfo);
            idCardItem.setVisibility(View.VISIBLE);
            idCardItem.setContent(identityCardNum);
            idCardItem.disableInput();
            idCardInfo.setContent(identityCardNum);
        }
        presenter.getInputItems().add(idCardInfo);
    }

    /**
     * CVN2 gets a help icon that opens FAQ entry 3, and it is wired to the secure keyboard instead
     * of the system keyboard. The keyboard itself is created later, so the edit listeners check
     * for null.
     */
    private void initCvv2Item() {
        cvv2Info = new BankCardInputItemInfo();
        cvv2Info.setType(BankCardInputItemInfo.ItemType.CVV2);
        cvv2Info.setErrorTip(getString(R.string.bank_card_input_error_cvn2));
        List<View> operationViews = new ArrayList<>();
        ImageView questionIcon = new ImageView(mAppContext);
        questionIcon.setContentDescription(getString(R.string.cvn2_faq_desc));
        questionIcon.setImageResource(R.drawable.question_icon);
        questionIcon.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void onSafeClick(View v) {
                String[] titles = getResources().getStringArray(R.array.bind_bank_card_faq_title);
                String[] msgs = getResources().getStringArray(R.array.bind_bank_card_faq_msg);
                showFaqDialog(titles[3], "", 0, msgs[3], false);
            }
        });
        operationViews.add(questionIcon);
        cvv2Item.bindItemInfo(cvv2Info);
        cvv2Item.setOperationViews(operationViews);
        cvv2Item.setVisibility(View.VISIBLE);
        setupSecureKeyboard2(cvv2Item);
        presenter.getInputItems().add(cvv2Info);
    }

    /**
     * Expiry uses TYPE_VALID_DATE formatting and a help icon for FAQ entry 2. Unlike CVN2 and
     * password it is typed with the system keyboard.
     */
    private void initValidDateItem() {
        validDateInfo = new BankCardInputItemInfo();
        validDateInfo.setErrorTip(getString(R.string.bank_card_input_error_valid_date));
        validDateInfo.setFormatTypeType(BankCardInputItemInfo.ItemType.VALID,
                CardResultParser.PhoneNumberType.TYPE_VALID_DATE);
        List<View> operationViews = new ArrayList<>();
        ImageView questionIcon = new ImageView(mAppContext);
        questionIcon.setContentDescription(getString(R.string.valid_faq_desc));
        questionIcon.setImageResource(R.drawable.question_icon);
        questionIcon.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void onSafeClick(View v) {
                String[] titles = getResources().getStringArray(R.array.bind_bank_card_faq_title);
                String[] msgs = getResources().getStringArray(R.array.bind_bank_card_faq_msg);
                showFaqDialog(titles[2], "", 0, msgs[2], false);
            }
        });
        operationViews.add(questionIcon);
        validDateItem.bindItemInfo(validDateInfo);
        validDateItem.setOperationViews(operationViews);
        validDateItem.setVisibility(View.VISIBLE);
        presenter.getInputItems().add(validDateInfo);
    }

    /**
     * Built only for debit cards in fast bind (see fillCardInfo). Its help entry 1 also shows the
     * faq_password image, and the field is fed by the secure keyboard.
     */
    private void initPasswordItem() {
        passwordInfo = new BankCardInputItemInfo();
        passwordInfo.setType(BankCardInputItemInfo.ItemType.PASSWORD);
        passwordInfo.setErrorTip(getString(R.string.bank_card_input_error_pin));
        List<View> operationViews = new ArrayList<>();
        ImageView questionIcon = new ImageView(mAppContext);
        questionIcon.setContentDescription(getString(R.string.password_faq_desc));
        questionIcon.setImageResource(R.drawable.question_icon);
        questionIcon.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void onSafeClick(View v) {
                String[] titles = getResources().getStringArray(R.array.bind_bank_card_faq_title);
                String[] msgs = getResources().getStringArray(R.array.bind_bank_card_faq_msg);
                showFaqDialog(titles[1], "", R.drawable.faq_password, msgs[1], false);
            }
        });
        operationViews.add(questionIcon);
        passwordItem.bindItemInfo(passwordInfo);
        passwordItem.setOperationViews(operationViews);
        passwordItem.setVisibility(View.VISIBLE);
        setupSecureKeyboard2(passwordItem);
        presenter.getInputItems().add(passwordInfo);
    }

    /**
     * The phone field opens the SIM number picker, filters it as the user types, and scrolls so
     * the picker or the field stays in view. The scrolls are posted through mHandler so they run
     * after the visibility change has been laid out.
     */
    private void initPhoneItem() {
        phoneInfo = new BankCardInputItemInfo();
        phoneInfo.setErrorTip(getString(R.string.bank_card_input_error_phone));
        phoneInfo.setFormatTypeType(BankCardInputItemInfo.ItemType.PHONE,
                CardResultParser.PhoneNumberType.TYPE_PHONE);
        List<View> operationViews = new ArrayList<>();
        ImageView questionIcon = new ImageView(mAppContext);
        questionIcon.setContentDescription(getString(R.string.phone_icon_desc));
        questionIcon.setImageResource(R.drawable.question_icon);
        questionIcon.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void onSafeClick(View v) {
                String[] titles = getResources().getStringArray(R.array.bind_bank_card_faq_title);
                String[] msgs = getResources().getStringArray(R.array.bind_bank_card_faq_msg);
                showFaqDialog(titles[4], "", 0, msgs[4], false);
            }
        });
        operationViews.add(questionIcon);
        phoneItem.setEditListeners(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The first tap reveals the picker and scrolls to its bottom; later taps,
                        // with the picker already visible, scroll to the phone field.
                        if (simCardView.getVisibility() != View.VISIBLE) {
                            setSimCardVisible(true);
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.smoothScrollTo(0, simCardView.getBottom());
                                }
                            });
                        } else {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.smoothScrollTo(0, phoneItem.getBottom());
                                }
                            });
                        }
                    }
                }, null);
        phoneItem.setInputViewOnTextChangeListener(new BindBankCardInputItemView.OnInputTextChangeListener() {
            @Override
            public void onTextChanged(BindBankCardInputItemView bindBankCardInputItemView, EditText editText, String s) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // applyKeyword filters the SIM numbers by the current text. When it
                        // reports a match the picker is scrolled into view; otherwise the number
                        // is treated as typed, not picked, and numInputFlag is cleared.
                        if (simCardView.applyKeyword(phoneInfo.getContent())) {
                            scrollView.scrollTo(0, simCardView.getBottom());
                        } else {
                            numInputFlag = false;
                        }
                    }
                });
            }
        });
        phoneItem.bindItemInfo(phoneInfo);
        phoneItem.setOperationViews(operationViews);
        phoneItem.setVisibility(View.VISIBLE);
        presenter.getInputItems().add(phoneInfo);
    }

    /**
     * INVISIBLE rather than GONE keeps the picker's space in the layout, so hiding it does not
     * shift the fields below.
     */
    private void setSimCardVisible(boolean visible) {
        this.simCardView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Pairs the id and name resource arrays by index, so both arrays must have the same length.
     * The spinner selection is the first type's id minus 1, which assumes ids start at 1 in
     * spinner order. Example: first id 1 selects position 0.
     */
    private void loadCredentialTypes() {
        credentialTypes = new ArrayList<>();
        int[] credentialTypeArray = getResources().getIntArray(R.array.identity_type_id);
        String[] credentialNameArray = getResources().getStringArray(R.array.identity_type_name);
        for (int i = 0; i < credentialTypeArray.length; i++) {
            CredentialTypeInfo credentialInfo = new CredentialTypeInfo();
            credentialInfo.setId(credentialTypeArray[i]);
            credentialInfo.setCredentialName(credentialNameArray[i]);
            credentialTypes.add(credentialInfo);
        }
        if (!CollectionUtils.isListEmpty(credentialTypes)) {
            selectedCredential = credentialTypes.get(0);
        }
        idCardItem.getSpinner().setSelection(selectedCredential.getId() - 1);
        idCardItem.setHint(getString(R.string.bind_bank_card_owner_identity_card_num_hint,
                selectedCredential.getCredentialName()));
    }

    /**
     * Creates a fresh secure keyboard for the card type and routes its events to the given field.
     * Each call replaces secureKeyboard without releasing the old one, so callers such as
     * updateHorizontalMargin release it first. The field shows only an asterisk mask; the real
     * input stays inside the keyboard and is read later with getInput or getInputByKey.
     */
    private void setupSecureKeyboard(BindBankCardInputItemView item) {
        secureKeyboard = new UnionPayKeyboardHelper(mActivity,
                mCardInfo.mBankCardType);
        secureKeyboard.setOnEditorListener(new UPSaftyKeyboard.OnEditorListener() {
            @Override
            public void onEditorChanged(int length) {
                // The field shows one asterisk per entered character. Example: length 3 sets
                // "***", and length 0 clears the field.
                StringBuilder stringBuilder = new StringBuilder(length);
                for (int i = 0; i < length; i++) {
                    stringBuilder.append('*');
                }
                item.setContent(stringBuilder.toString());
            }
        });
        secureKeyboard.setOnShowListener(new UPSaftyKeyboard.OnShowListener() {
            @Override
            public void onShow() {
                // After showing, the margin is recomputed and the view scrolls so the phone field,
                // or the masked phone row when that is visible, sits just above the keyboard.
                keyboardShown = true;
                if (isFragmentActive()) {
                    updateKeyboardLayout();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (changePhoneItem.getVisibility() == View.VISIBLE) {
                                scrollView.smoothScrollTo(0, changePhoneItem.getBottom());
                            } else {
                                scrollView.smoothScrollTo(0, phoneItem.getBottom());
                            }
                        }
                    });
                }
            }
        });
        secureKeyboard.setOnHideListener(new UPSaftyKeyboard.OnHideListener() {
            @Override
            public void onHide() {
                keyboardShown = false;
                if (isFragmentActive()) {
                    updateKeyboardLayout();
                }
            }
        });
        secureKeyboard.setOnConfirmClickListener(new UPSaftyKeyboard.OnConfirmClickListener() {
            @Override
            public void onConfirmClick() {
                secureKeyboard.hideKeyboard();
            }
        });
        // A touch outside the keyboard closes it, then replays a down and an up event at the same
        // coordinates to the activity. This makes the tap also land on whatever view was under it
        // instead of being spent closing the keyboard.
        secureKeyboard.setOnOutsideTouchListener(new UPSaftyKeyboard.OnOutsideTouchListener() {
            @Override
            public void onTouch(float x, float y) {
                secureKeyboard.hideKeyboard();
                if (isFragmentActive()) {
                    MotionEvent downEvent = MotionEvent.obtain(0, 0,
                            MotionEvent.ACTION_DOWN, x, y, 0);
                    getActivity().dispatchTouchEvent(downEvent);
                    MotionEvent upEvent = MotionEvent.obtain(0, 0,
                            MotionEvent.ACTION_UP, x, y, 0);
                    getActivity().dispatchTouchEvent(upEvent);
                }
            }
        });
    }

    /**
     * Reserves bottom space in checkInfoContent equal to the keyboard that is up, plus the panel
     * padding P. With height H and title height T, the secure keyboard gives H + T + P, the system
     * keyboard alone gives H + P, and no keyboard gives P. Example: H 260, T 40, P 24 gives 324,
     * 284 or 24. The early return means only a change between needing and not needing space
     * triggers a relayout.
     */
    private void updateKeyboardLayout() {
        boolean requireAdjust = keyboardVisible || keyboardShown;
        if (layoutAdjusted == requireAdjust) {
            return;
        }
        layoutAdjusted = requireAdjust;
        int bottomHeight = !requireAdjust
                ? (int) mAppContext.getResources().getDimension(
                R.dimen.miuix_appcompat_dialog_panel_vertical_padding)
                : (int) ((keyboardShown
                ? mAppContext.getResources().getDimension(R.dimen.up_keyboard_height) +
                checkInfoContent.getResources().getDimension(R.dimen.up_keyboard_title_height)
                : mAppContext.getResources().getDimension(R.dimen.up_keyboard_height))
                + mAppContext.getResources().getDimension(R.dimen.miuix_appcompat_dialog_panel_vertical_padding));
        ((FrameLayout.LayoutParams) checkInfoContent.getLayoutParams()).setMargins(
                0, 0, 0, bottomHeight);
        checkInfoContent.requestLayout();
    }

    /**
     * Connects a field to whatever secureKeyboard is current when the event fires, not when the
     * listener is attached. This is why it works before setupSecureKeyboard has run and after the
     * keyboard is rebuilt.
     */
    private void setupSecureKeyboard2(BindBankCardInputItemView item) {
        item.setEditListeners(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (secureKeyboard != null) {
                    secureKeyboard.show();
                }
            }
        }, new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (secureKeyboard == null) {
                    return;
                }
                if (hasFocus) {
                    // The system keyboard is hidden before the secure one opens, so the two never
                    // cover the page at the same time.
                    SafeKeyboardHelper.hideKeyboard(v);
                    secureKeyboard.show();
                } else {
                    secureKeyboard.hideKeyboard();
                }
            }
        });
    }

    /**
     * Fills the card header, wires every listener and builds the input items for the current mode.
     * loadCredentialTypes must run before initIdCardItem, since the spinner listener reads
     * credentialTypes. The full flow creates its secure keyboard here; fast bind waits for
     * onPhoneCheckResult.
     */
    private void fillCardInfo() {
        cardInfoView.setBankName(mCardInfo.mBankName);
        String logoUrl = ImageUrls.buildImageUrl(mCardInfo.mBankLogoUrl, null);
        cardInfoView.setIcon(logoUrl);
        cardInfoView.setBankCardNumber(mCardInfo.mPanLastDigits);
        simCardView.setOnSelectedListener(new SimCardView.OnNumberSelectedListener() {
            @Override
            public void onNumberSelected(String phoneNumber) {
                // Picking a SIM number marks the phone as chosen, not typed, fills the field, and
                // hides the picker.
                numInputFlag = true;
                phoneItem.setContent(phoneNumber);
                setSimCardVisible(false);
            }
        });
        protocolText.setText(buildAgreementText());
        protocolText.setOnExpandTextViewClickListener(expand -> onExpandToggled(expand));
        agreementCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The next button follows the agreement checkbox. The line after this listener
                // sets the initial state, because the listener fires only on later changes.
                nextButton.setEnabled(isChecked);
            }
        });
        nextButton.setEnabled(agreementCheck.isChecked());
        nextButton.setOnClickListener(v -> onNextClicked(v));
        changePhoneItem.setOnTextClickListener(new BindBankCardInputItemView.OnTextClickListener() {
            @Override
            public void onTextClick(View v) {
                // Tapping the masked phone row swaps it for the editable phone field and moves
                // focus there, so the user can replace the number the server supplied.
                phoneItem.setVisibility(View.VISIBLE);
                phoneItem.requestInputFocus();
                changePhoneItem.setContentDescVisible(View.GONE);
                changePhoneItem.setVisibility(View.GONE);
            }
        });

        if (!fastBindCard) {
            loadCredentialTypes();
            initNameItem();
            initIdCardItem();
        }
        if (isDebitCard()) {
            // The tip text names the secret the page asks for: the password for debit cards, CVN2
            // for credit cards.
            passwordTips.setText(getString(R.string.bank_card_password_input_tips, "密码"));
            cardInfoView.setCardType(getString(R.string.bank_card_type_debit));
            if (fastBindCard) {
                initPasswordItem();
            }
        } else {
            passwordTips.setText(getString(R.string.bank_card_password_input_tips, "CVN2"));
            cardInfoView.setCardType(getString(R.string.bank_card_type_credit));
            initValidDateItem();
            initCvv2Item();
        }
        initPhoneItem();
        if (!fastBindCard) {
            setupSecureKeyboard(isDebitCard() ? passwordItem : cvv2Item);
        }
        // Registered last, after all the views the listener touches exist; onDestroyView removes
        // it.
        SafeKeyboardHelper.addListener(keyboardListener);

    }

    /**
     * Builds the agreement line from four parts in sequence, each span covering exactly one part.
     * The title gets the agreement color. The bank terms part gets the link color and opens
     * mUserTerms in a web view. The second terms part gets the link color and opens a fixed page
     * through openHybrid. The closing text gets the agreement color again. Example: a 10-character
     * title and an 8-character bank part give spans 0–10 and 10–18, and the next part starts at
     * 18.
     */
    private SpannableStringBuilder buildAgreementText() {
        String title = getString(R.string.bank_card_check_bank_info_agree_protocol);
        final SpannableStringBuilder stringBuilder = new SpannableStringBuilder(title);
        stringBuilder.setSpan(
                new ForegroundColorSpan(mAppContext.getResources().getColor(
                        R.color.mi_pay_bind_card_checkbox_agreement_color)),
                0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        stringBuilder.append(
                String.format(getString(R.string.bank_card_check_bank_info_agree_protocol_one),
                        mCardInfo.mBankName));
        int len = stringBuilder.length();
        stringBuilder.setSpan(
                new ForegroundColorSpan(mAppContext.getResources().getColor(
                        R.color.bind_bank_card_link_color)),
                title.length(), len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        stringBuilder.setSpan(new ClickableSpan() {
                                  @Override
                                  public void updateDrawState(@NonNull TextPaint ds) {
                                      // Both clickable parts turn off the underline, so they are
                                      // marked only by the link color.
                                      ds.setUnderlineText(false);
                                  }

                                  @Override
                                  public void onClick(@NonNull View widget) {
                                      Bundle args = new Bundle();
                                      args.putBoolean("show_protocol", false);
                                      args.putBoolean("lock_default_title", true);
                                      NextPayNavigator.startWebView(BindBankCardCheckInfoFragment.this,
                                              mCardInfo == null ? "" : mCardInfo.mUserTerms,
                                              getString(R.string.bank_card_agree_protocol_user_content),
                                              0, args);
                                  }
                              },
                title.length(), len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        stringBuilder.append(getString(R.string.bank_card_check_bank_info_agree_protocol_two));
        String webUrl = "https://base.95516.com/s/wl/WebAPP/helpAgree/page/agreement/user.html?cntryCode=86";
        // st is copied from len before len moves to the new end, because the click span must cover
        // only the text appended for the second terms part.
        final int st = len;
        len = stringBuilder.length();
        stringBuilder.setSpan(
                new ForegroundColorSpan(mAppContext.getResources().getColor(
                        R.color.bind_bank_card_link_color)),
                st, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        stringBuilder.setSpan(new ClickableSpan() {
                                  @Override
                                  public void updateDrawState(@NonNull TextPaint ds) {
                                      ds.setUnderlineText(false);
                                  }

                                  @Override
                                  public void onClick(@NonNull View widget) {
                                      NextPayNavigator.openHybrid(BindBankCardCheckInfoFragment.this, webUrl,
                                              getString(R.string.bank_card_agree_protocol_user_content));
                                  }
                              },
                st, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        len = stringBuilder.length();
        stringBuilder.append(getString(R.string.bank_card_check_bank_info_agree_protocol_four));
        stringBuilder.setSpan(
                new ForegroundColorSpan(mAppContext.getResources().getColor(
                        R.color.mi_pay_bind_card_checkbox_agreement_color)),
                len, stringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return stringBuilder;
    }

    /**
     * Clears the spans the input views attached to their models and hides the secure keyboard
     * before the view goes away. The keyboard listener is removed from SafeKeyboardHelper and
     * dropped. Each view and model pair is null-checked because only the items for the current
     * mode were created.
     */
    @Override
    public void onDestroyView() {
        presenter.releaseUpTsmAddon();
        if (idCardItem != null && idCardInfo != null) {
            idCardItem.clearSpans(idCardInfo);
        }
        if (nameItem != null && nameInfo != null) {
            nameItem.clearSpans(nameInfo);
        }
        if (cvv2Item != null && cvv2Info != null) {
            cvv2Item.clearSpans(cvv2Info);
        }
        if (phoneItem != null && phoneInfo != null) {
            phoneItem.clearSpans(phoneInfo);
        }
        if (passwordItem != null && passwordInfo != null) {
            passwordItem.clearSpans(passwordInfo);
        }
        if (validDateItem != null && validDateInfo != null) {
            validDateItem.clearSpans(validDateInfo);
        }
        if (secureKeyboard != null) {
            secureKeyboard.hideKeyboard();
        }
        SafeKeyboardHelper.removeListener(keyboardListener);
        keyboardListener = null;
        super.onDestroyView();
    }

    /**
     * The secure keyboard is released only here, not in onDestroyView. The exit tracking event
     * includes mCardInfo.mBankCardType.
     */
    @Override
    public void onDestroy() {
        CardUpdateManager.getInstance().release();
        dismissProtocolDialog();
        if (secureKeyboard != null) {
            secureKeyboard.release();
        }
        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
        eventParams.putParam("tsm_screenName", "mipayAddCardInfo")
                .putParam("tsm_mipayCardType", mCardInfo.mBankCardType);
        OneTrackHelper.track("tsm_dalmeDorFragment", eventParams);
        super.onDestroy();
    }

    /**
     * The SIM picker gets the device's numbers but becomes visible only if the phone field already
     * has focus; otherwise it waits for a tap on the field.
     */
    @Override
    public void showLineNumbers(final List<String> numberList) {
        simCardView.setPhoneNumbers(numberList);
        if (phoneItem.hasFocus()) {
            setSimCardVisible(true);
        }
    }

    /**
     * Stores the last 4 digits of the phone, either typed or from the server, in preferences under
     * a key that ends with the card's reference id. It then posts the intro event and opens the
     * SMS screen.
     */
    private void submitPhoneDigest() {
        PreferenceUtils.putString(mAppContext,
                "key_bank_card_phone_last_digest_id_"
                        + mCardInfo.mVCReferenceId,
                BalanceFormatter.getLastDigits(TextUtils.isEmpty(phoneInfo.getClearFormatContent()) ? cardPhone : phoneInfo.getClearFormatContent(), 4));
        setIntroRouted(false);
        routeToSms();
    }

    @Override
    public void onPersonDataPulled(Bundle bundle) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                dismissLoading();
                setIntroRouted(false);
                ViewUtil.showToast(mAppContext, ErrorMessages.getErrorMessage(
                        mAppContext, bundle.getInt("model_result_code"),
                        bundle.getString("model_result_message")));
            }
        });
    }

    /**
     * true opens the intro screen for result 13. false posts a sticky BindBankCardIntroEvent, which
     * the screen takes even when it registers after the post.
     */
    private void setIntroRouted(boolean set) {
        if (set) {
            EventBus.getDefault().removeStickyEvent(BindBankCardIntroEvent.class);
            startActivityForResult(new Intent(mAppContext, BindBankCardIntroActivity.class), 13);
        } else {
            EventBus.getDefault().postSticky(new BindBankCardIntroEvent(true));
        }
    }

    @Override
    public void onEncryptDataReady(Bundle bundle) {
        presenter.pullPersonData(bundle);
        setIntroRouted(true);
    }

    /**
     * Records the phone's last 4 digits on mCardInfo and starts the SMS screen as request 1, which
     * handleActivityResult picks up. The full flow also sends the input contents for the chosen
     * credential, the risk info built from the card source and phone, and the encrypted two
     * elements. Fast bind sends only the card and the titles.
     */
    private void routeToSms() {
        Logger.d("routeToSmsPage");
        Intent intent = new Intent(mAppContext, ValidateSmsActivity.class);
        mCardInfo.mPhoneLastDigits = BalanceFormatter.getLastDigits(phoneInfo.getClearFormatContent(), 4);
        intent.putExtra("card_info", mCardInfo);
        intent.putExtra("validate_sms_title", getString(R.string.verify_sms_code));
        intent.putExtra("validate_sms_request_type", ValidateSmsActivity.TransferAction.BIND_BANK_CARD);
        if (!fastBindCard) {
            Bundle params = new Bundle();
            // selectedCredential must be set by now; in the full flow loadCredentialTypes assigned
            // it during fillCardInfo.
            List<String> cardTypes = presenter.getInputViewContent(selectedCredential.getId());
            if (!CollectionUtils.isListEmpty(cardTypes)) {
                params.putStringArrayList("card_info", (ArrayList<String>) cardTypes);
            }
            String selectPhone = TextUtils.isEmpty(phoneInfo.getClearFormatContent()) ? cardPhone : phoneInfo.getClearFormatContent();
            RiskInfo riskInfo = presenter.getRiskInfo(cardNumSource, selectPhone);
            params.putParcelable("risk_info", riskInfo);
            params.putStringArrayList("encrypt_data", (ArrayList<String>) presenter.getEncryptTwoElements());
            intent.putExtra("data", params);
        }
        startActivityForResult(intent, 1);
    }


    @Override
    public void onAccountIdReceived(String accountId) {
        startRealNameVerify(accountId);
    }

    private void startRealNameVerify(String accountId) {
        presenter.startRealName(mActivity, accountId);
    }

    @Override
    public void onRealNameSuccess() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                phoneItem.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onRealNameFailed() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                dismissLoading();
                submitPhoneDigest();
            }
        });
    }

    @Override
    public void onBindResult(Bundle bundle) {
        // Result and error callbacks are posted through mHandler, because the toast and the
        // loading dialog must be touched on the main thread.
        mHandler.post(() -> showModelError(bundle));
    }

    @Override
    public void onInitDone() {
        presenter.enrollUPCard(null);
    }

    @Override
    public void showError(int errorCode, String errorMessage) {
        mHandler.post(() -> showErrorCode(errorCode));
    }

    private void showModelError(Bundle bundle) {
        dismissLoading();
        ViewUtil.showToast(mAppContext, ErrorMessages.getErrorMessage(mAppContext,
                bundle.getInt("model_result_code"),
                bundle.getString("model_result_message")));
    }

    private void showErrorCode(int errorCode) {
        dismissLoading();
        ViewUtil.showToast(mAppContext, ErrorMessages.getErrorMessage(mAppContext, errorCode, null));
    }

    @Override
    public void onVerifyStatusChecked() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                encryptPinData();
            }
        });
    }

    private void encryptPinData() {
        if (fastBindCard) {
            presenter.encryptData();
        } else {
            presenter.encryptTwoElements(secureKeyboard.getInput());
        }
    }

    @Override
    public void onEncryptFailed(final ServiceResult serviceResult) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                dismissLoading();
                ViewUtil.showToast(mAppContext,
                        ErrorMessages.getErrorMessage(mAppContext, serviceResult.code,
                                serviceResult.message));
            }
        });
    }

    @Override
    public void onPhoneCheckResult(boolean available) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isFragmentActive()) {
                    return;
                }
                if (!available) {
                    showAlert(getContext().getString(R.string.alert_title_up_service_unavailable),
                            getContext().getString(R.string.alert_msg_up_service_unavailable));
                    return;
                }
                if (fastBindCard) {
                    presenter.getBindCardPhoneNumber();
                }
                setupSecureKeyboard(isDebitCard()
                        ? passwordItem
                        : cvv2Item);
            }
        });
    }

    @Override
    public void onEnrollSuccess() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                dismissLoading();
                routeToSms();
            }
        });
    }

    @Override
    public void onTokenReady() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                buildEnrollBundle();
            }
        });
    }

    @Override
    public void onEnrollFailed(ServiceResult serviceResult) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (serviceResult.code == 0) {
                    identityPrefilled = true;
                    validateAndSubmit();
                } else {
                    dismissLoading();
                    ViewUtil.showToastFromResource(mAppContext,
                            R.string.bank_card_input_error_id_card);
                }
            }
        });
    }

    @Override
    public void onPhoneNumberAndPanReceived(String phone, String pan) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                showPhoneMasked(phone);
                cardPhone = phone;
                pinText = pan;
            }
        });
    }

    /**
     * Turns the change-phone row into a read-only display: the description and shown value are
     * visible and the input area is hidden, until onTextClick swaps it back.
     */
    private void showPhoneMasked(String phoneText) {
        changePhoneItem.setVisibility(View.VISIBLE);
        changePhoneItem.setContentDescVisible(View.VISIBLE);
        changePhoneItem.setContentShowVisible(View.VISIBLE);
        changePhoneItem.setInputContentLLVisible(View.GONE);
        changePhoneItem.setShowViewContent(phoneText);
    }

    /**
     * Builds the enrollment request. A debit card sends the PIN encrypted with the card number as
     * key, which in fast bind is pinText when it is present and otherwise mCardInfo.mBankCardPan.
     * A credit card sends CVN2 from getInput. The keyboard output is a hex string that is
     * converted to bytes. The card type, risk info, source channel and hashed device id are added,
     * plus quickEnrollCardFlag 01 for fast bind.
     */
    private void buildEnrollBundle() {
        Bundle params = new Bundle();
        if (mCardInfo.mBankCardType == 1) {
            if (fastBindCard && !TextUtils.isEmpty(pinText)) {
                params.putByteArray("cipher_pin_info",
                        Coder.hexStringToBytes(secureKeyboard.getInputByKey(pinText)));
            } else
                params.putByteArray("cipher_pin_info",
                        Coder.hexStringToBytes(secureKeyboard.getInputByKey(mCardInfo.mBankCardPan)));
        } else {
            params.putByteArray("cipher_cvv2_info",
                    Coder.hexStringToBytes(secureKeyboard.getInput()));
        }
        params.putInt("bankcard_type", mCardInfo.mBankCardType);
        String phoneNumber = TextUtils.isEmpty(phoneInfo.getClearFormatContent()) ? cardPhone : phoneInfo.getClearFormatContent();
        RiskInfo riskInfo = presenter.getRiskInfo(cardNumSource, phoneNumber);
        params.putParcelable("risk_info", riskInfo);
        params.putParcelable("risk_info", RiskInfo.getRiskInfo(cardNumSource));
        params.putString("extra_source_channel",
                getArguments().getString("extra_source_channel"));
        params.putString("deviceId",
                DeviceUtils.getHashedDeviceId(mAppContext, mCardInfo));
        if (fastBindCard)
            params.putString("quickEnrollCardFlag", "01");

        // The request is marked with the session-not-finished flag before it goes to
        // presenter.enrollUPCard.
        params.putBoolean("extras_key_session_not_finish", true);
        presenter.enrollUPCard(params);
    }

    /**
     * Collapsing the agreement text closes both the secure and the system keyboard; expanding it
     * leaves them as they are.
     */
    private void onExpandToggled(boolean toggled) {
        if (!toggled) {
            if (secureKeyboard != null) {
                secureKeyboard.hideKeyboard();
            }
            SafeKeyboardHelper.hideKeyboard(scrollView);
        }
    }


    /** True when every permission asked for was granted; an empty answer (a request already running) is not. */
    private static boolean isAllGranted(Map<String, PermissionHelper.PermissionResult> results) {
        if (results == null || results.isEmpty()) {
            return false;
        }
        for (PermissionHelper.PermissionResult result : results.values()) {
            if (result == null || !result.isGranted()) {
                return false;
            }
        }
        return true;
    }

    /** The protocol is settled: the page goes on with the card's secure field. */
    private void proceedToNext() {
        if (isFragmentActive() && secureKeyboard != null) {
            secureKeyboard.show();
        }
    }

    /** The user refused the protocol: the page closes as cancelled. */
    private void finishWithCancel() {
        if (mActivity != null) {
            mActivity.setResult(Activity.RESULT_CANCELED);
        }
        finishActivity();
    }

    /**
     * Both loading helpers delegate to the base class: showLoading shows a message dialog with the
     * given string, and dismissLoading posts the progress hide.
     */
    private void showLoading(int messageResId) {
        showMessageDialog(getString(messageResId));
    }

    private void dismissLoading() {
        postHideProgress();
    }
}
