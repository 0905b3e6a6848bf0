/*
 * Drives a screen where the user picks a community and then applies for a virtual door card for
 * it. A community comes from the presenter's recommendation, a tapped recommend tag, or the search
 * screen, and updateSelectedCommunity stores it and enables the issue button. Tapping issue hands
 * the community and its business id to the presenter; showApplyRecord turns each returned step
 * into an activity started with its own request code, and handleActivityResult sends the outcomes
 * back to the presenter or ends the host activity. Data gathered on the way (SMS token, read card
 * tag) is kept per community and forwarded to the final card screen.
 */
package com.miui.dalmedor.ui.door;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CommunityInfo;
import com.miui.dalmedor.entity.DoorCardSmsValidateInfo;
import com.miui.dalmedor.entity.MifareCardInfo;
import com.miui.dalmedor.entity.MifareTag;
import com.miui.dalmedor.entity.ResultInfo;
import com.miui.dalmedor.entity.doorcardv3.ApplyRecord;
import com.miui.tsmclient.presenter.doorcardv3.CommunityListPresenter;
import com.miui.tsmclient.presenter.doorcardv3.CommunityListView;
import com.miui.dalmedor.ui.CardIntroActivity;
import com.miui.dalmedor.ui.IdentityCheckActivity;
import com.miui.dalmedor.ui.NewMifareCardActivity;
import com.miui.dalmedor.ui.ProgressFragment;
import com.miui.dalmedor.ui.result.TransitResultActivity;
import com.miui.dalmedor.ui.widget.CommunityTagGroup;
import com.miui.dalmedor.ui.widget.DebouncedClickListener;
import com.miui.dalmedor.util.DummyCardUtils;
import com.miui.dalmedor.util.LogUtil;
import com.miui.dalmedor.util.PermissionUtils;
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.dalmedor.util.ViewUtil;
import com.miui.dalmedor.viewmodel.MifareBackupViewModel;

import app.evreza.response.CommunityListResponse;
import card.action.FinishOnlyActionHandler;
import miuix.appcompat.app.AlertDialog;
import mvp.BasePresenter;
import tracking.OneTrackHelper;

import java.util.List;
import java.util.Map;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.lifecycle.ViewModelProvider;

public class DoorCardCommunityFragment extends ProgressFragment implements CommunityListView {

    private static final String LOG_TAG = "q";

    /**
     * Layout views are looked up in onViewCreated; the listeners and presenter callbacks below
     * touch them without null checks, so they rely on the view having been created.
     */
    private View listLayout, moreTextView, positionLayout, recommendLayout, errorLayout;
    private TextView positionValueView;
    private CommunityTagGroup recommendTagGroup;
    private View emptyResultLayout, emptyIconView;
    private TextView emptyHintView;
    private Button openLocationButton, retryButton, issueButton;
    /**
     * locationFailDialog is built once and then reused; backupDialog is rebuilt unless one is
     * already on screen. onDestroy dismisses whichever is showing.
     */
    private AlertDialog locationFailDialog, backupDialog;

    private CommunityListPresenter presenter;
    /**
     * The current choice: it gates the issue button, is the input to buildBusinessId and is the
     * community sent with every presenter request in the apply flow.
     */
    private CommunityInfo selectedCommunity;
    /**
     * Results of the read-card step (request 3) and the SMS step (request 4);
     * updateSelectedCommunity clears both when a different community object is chosen, so they
     * never travel with another community.
     */
    private MifareTag mifareTag;
    private DoorCardSmsValidateInfo.ValidateInfo validateInfo;
    /**
     * Created in onPostCreate and used only when the backup dialog's positive button is pressed.
     */
    private MifareBackupViewModel viewModel;

    private View.OnClickListener searchClickListener = new DebouncedClickListener() {
        @Override
        protected void onSafeClick(View v) {
            // Request code 1; a RESULT_OK from search carries the picked community back through
            // handleActivityResult.
            Intent intent = new Intent(mAppContext, DoorCardCommunitySearchActivity.class);
            startActivityForResult(intent, 1);

            OneTrackHelper.EventParams trackParams = new OneTrackHelper.EventParams();
            trackParams.putParam("tsm_clickId", "choosePlace").putParam("tsm_screenName", "mifareAddVirtualCard");
            OneTrackHelper.track("tsm_pageClick", trackParams);
        }
    };

    private View.OnClickListener issueClickListener = new DebouncedClickListener() {
        @Override
        protected void onSafeClick(View v) {
            // The dialog is made non-cancelable so it stays up for the whole request; later
            // callbacks take it down through postHideProgress.
            showErrorDialog(R.string.reading_none_connect_tips);
            setProgressCancelable(false);
            // The business id is derived from the same selected community, see buildBusinessId.
            presenter.requestFlowControl(getSelectedCommunity(), buildBusinessId());

            OneTrackHelper.EventParams trackParams = new OneTrackHelper.EventParams();
            trackParams.putParam("tsm_clickId", "issueNow").putParam("tsm_screenName", "mifareAddVirtualCard");
            OneTrackHelper.track("tsm_pageClick", trackParams);
        }
    };

    private CommunityTagGroup.OnTagClickListener recommendClickListener = new CommunityTagGroup.OnTagClickListener() {
        @Override
        public void onTagClick(CommunityInfo community) {
            // A null tag is ignored, so a tag click can never clear the current selection.
            if (community == null) {
                return;
            }
            updateSelectedCommunity(community);

            OneTrackHelper.EventParams trackParams = new OneTrackHelper.EventParams();
            trackParams.putParam("tsm_clickId", "chooseRecommend").putParam("tsm_screenName", "mifareAddVirtualCard");
            OneTrackHelper.track("tsm_pageClick", trackParams);
        }
    };

    private View.OnClickListener positionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Acts only while the field is empty; once a name fills it, taps do nothing and the
            // "more" text (searchClickListener) is the way to change the choice.
            if (TextUtils.isEmpty(positionValueView.getText())) {
                Intent intent = new Intent(mAppContext, DoorCardCommunitySearchActivity.class);
                startActivityForResult(intent, 1);
            }
        }
    };

    /**
     * The check is by reference: picking tag A and then A again keeps the stored tag and token,
     * while picking B, or a distinct object equal to A, drops both. A null community clears the
     * selection and those fields but leaves the button, name and visibilities as they were.
     */
    public void updateSelectedCommunity(CommunityInfo community) {
        if (selectedCommunity != community) {
            mifareTag = null;
            validateInfo = null;
        }
        selectedCommunity = community;
        if (selectedCommunity != null) {
            issueButton.setEnabled(true);
            positionValueView.setText(selectedCommunity.getCommunityName());
            positionValueView.setHint("");
            // Showing "more" lets the user switch to another community once one is chosen, and the
            // empty-result block goes away because there is now a selection.
            if (moreTextView.getVisibility() != View.VISIBLE) {
                moreTextView.setVisibility(View.VISIBLE);
            }
            if (emptyResultLayout.getVisibility() != View.GONE) {
                emptyResultLayout.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Placeholder shown while the location lookup runs (onAccountVerified calls this just before
     * requestLocation); the open-location button stays hidden until a cancelled location dialog
     * reveals it.
     */
    private void showLocationHint() {
        emptyIconView.setBackgroundResource(R.drawable.ic_location_icon);
        emptyHintView.setText(R.string.nextpay_door_card_community_location_text);
        openLocationButton.setVisibility(View.GONE);
    }


    @Override
    public void showError(int errorCode, String errorMessage) {
        // Callbacks can arrive after the user has left, so the work is skipped when
        // isFragmentActive is false.
        if (!isFragmentActive()) {
            return;
        }
        emptyIconView.setBackgroundResource(R.drawable.list_ic_empty);
        // A null or empty message falls back to the generic network error, for both the label and
        // the toast.
        emptyHintView.setText(TextUtils.isEmpty(errorMessage) ? getString(R.string.error_network) : errorMessage);
        openLocationButton.setVisibility(View.GONE);
        postHideProgress();
        ViewUtil.showToast(mAppContext, TextUtils.isEmpty(errorMessage) ? getString(R.string.error_network) : errorMessage);

        // The backup reminder is offered after a failed list load as well as after a successful
        // one.
        showBackupReminder();
    }

    @Override
    protected BasePresenter createPresenter() {
        // The typed reference lets the fragment call CommunityListPresenter methods directly; the
        // base class receives the same instance.
        presenter = new CommunityListPresenter();
        return presenter;
    }

    @Override
    public void showCommunities(CommunityListResponse response) {
        if (!isFragmentActive()) {
            return;
        }

        // All sections are set in one pass because onPermissionResult may earlier have hidden the
        // recommend section and shown the error layout.
        emptyResultLayout.setVisibility(View.GONE);
        postHideProgress();
        showBackupReminder();
        List<CommunityInfo> communityList = response.getCommunities();
        listLayout.setVisibility(View.VISIBLE);
        moreTextView.setVisibility(View.VISIBLE);
        positionLayout.setVisibility(View.VISIBLE);
        recommendLayout.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);

        recommendTagGroup.setCommunityList(communityList);
        // The recommended community becomes the selection at once; if the response has none, the
        // call only clears the selection and its stored step data.
        CommunityInfo recommendCommunity = response.getRecommendedCommunity();
        updateSelectedCommunity(recommendCommunity);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listLayout = view.findViewById(R.id.nextpay_door_card_community_list_rl);
        moreTextView = view.findViewById(R.id.nextpay_door_card_community_list_more_text);
        moreTextView.setOnClickListener(searchClickListener);
        positionLayout = view.findViewById(R.id.nextpay_door_card_community_list_position_rl);
        positionValueView = view.findViewById(R.id.nextpay_door_card_community_list_position_value_tv);
        positionValueView.setOnClickListener(positionClickListener);
        recommendLayout = view.findViewById(R.id.nextpay_door_card_community_list_recommend_rl);
        recommendTagGroup = view.findViewById(R.id.nextpay_door_card_community_tag_group);
        emptyResultLayout = view.findViewById(R.id.nextpay_door_card_community_result_empty_ll);
        emptyIconView = view.findViewById(R.id.nextpay_door_card_community_list_empty_icon);
        emptyHintView = view.findViewById(R.id.nextpay_door_card_community_empty_hint_text);
        openLocationButton = view.findViewById(R.id.open_location_btn);
        // Request code 2; returning from location settings with any result other than RESULT_OK
        // asks for the location permission again.
        openLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentLocation = new Intent(
                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intentLocation, 2);
            }
        });
        ViewUtil.setTouchEffectEnabled(recommendTagGroup, false);
        recommendTagGroup.setOnTagClickListener(recommendClickListener);

        errorLayout = view.findViewById(R.id.error_layout);
        retryButton = view.findViewById(R.id.button_retry);
        // The retry button lives in the error layout shown after a permission denial; it opens the
        // permission editor with request code 8.
        retryButton.setOnClickListener(v -> openAppPermissionSettings(v));
        issueButton = view.findViewById(R.id.nextpay_door_card_community_list_btn);
        ViewUtil.setTouchEffectEnabled(issueButton, false);
        // Enabled only if a community is already held; otherwise updateSelectedCommunity enables
        // it when one is chosen.
        issueButton.setEnabled(selectedCommunity != null);
        issueButton.setOnClickListener(issueClickListener);

        // Location permission is asked for only when no community is held, since location serves
        // only to find one.
        if (!hasSelectedCommunity()) {
            requestLocationPermission();
        }

        // Empty position field acts as a button for accessibility services
        ViewCompat.setAccessibilityDelegate(positionValueView, new AccessibilityDelegateCompat() {
            // The node is rebuilt on each query, so the click action follows the current text,
            // matching positionClickListener, which acts only on an empty field; the hint text is
            // cleared from the node.
            @Override
            public void onInitializeAccessibilityNodeInfo(@NonNull View host, @NonNull AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setHintText(null);
                if (TextUtils.isEmpty(((TextView) host).getText())) {
                    info.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK);
                    info.setClickable(true);
                } else {
                    info.removeAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK);
                    info.setClickable(false);
                }
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Scoped to this fragment, so the model lives as long as the fragment does.
        viewModel = new ViewModelProvider(this).get(MifareBackupViewModel.class);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.nextpay_door_card_community_list_fragment, container, false);
    }

    private void requestLocationPermission() {
        // The outcome is delivered to onPermissionResult.
        permissionManager.requestPermissions(PermissionUtils.LOCATION_PERMISSIONS,
                new String[]{getString(R.string.permission_location_summary), getString(R.string.permission_location_summary)},
                this::onPermissionResult);
    }

    /**
     * On denial the recommend section is swapped for the error layout with its retry button; when
     * all permissions are granted this method changes nothing.
     */
    private void onPermissionResult(Map map) {
        if (!PermissionUtils.isAllGranted(map)) {
            recommendLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
            openLocationButton.setVisibility(View.GONE);
        }
    }

    private void openAppPermissionSettings(View view) {
        // Opens the per-app permission editor for this package with request code 8;
        // overridePendingTransition(0, 0) removes the switch animation.
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.putExtra("extra_pkgname", "com.miui.dalmedor");
        startActivityForResult(intent, 8);
        getActivity().overridePendingTransition(0, 0);
    }

    // Reminder state: 0 = not shown yet, 1 = shown once, 2 = never remind again
    private void showBackupReminder() {
        // Trace: stored 0 shows the dialog with a cancel button that writes 1; next time, state 1
        // shows a not-reminding button that writes 2; state 2 matches neither branch, so no dialog
        // appears again. Only the negative button advances the state.
        final int reminderState = PreferenceUtils.getInt(
                mAppContext, "user_mifare_settings_tips", 0);
        if (reminderState == 0) {
            showBackupDialog(getString(R.string.cancel), 1);
        } else if (reminderState == 1) {
            showBackupDialog(getString(R.string.not_reminding), 2);
        }
    }

    /**
     * The first argument is the negative button's label text, the second the reminder state that
     * button stores.
     */
    private void showBackupDialog(String resId, int pref) {
        // A dialog already on screen is kept as it is, so a second call while it shows neither
        // rebuilds it nor changes its buttons.
        if (backupDialog == null || !backupDialog.isShowing()) {
            backupDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(
                            getString(R.string.cloud_card_backup_dialog_title))
                    .setMessage(getString(R.string.cloud_card_backup_dialog_msg))
                    .setPositiveButton(R.string.cloud_card_backup_dialog_positive_button_text, (dialog, which) -> onBackupConfirm(dialog, which))
                    .setNegativeButton(resId, (dialog, which) -> saveBackupPreference(
                            pref, dialog, which))
                    .create();
        }
        // Taps outside the dialog do not dismiss it, so the user is led to answer with a button.
        backupDialog.setCanceledOnTouchOutside(false);
        if (!backupDialog.isShowing()) {
            backupDialog.show();
        }
    }

    /**
     * Records the backup opt-in through the view model; the stored reminder state is left
     * unchanged here.
     */
    private void onBackupConfirm(DialogInterface dialog, int which) {
        dialog.dismiss();
        viewModel.saveBackupStatus(true);
    }

    private void saveBackupPreference(
            int value, DialogInterface dialog, int which) {
        // Writes 1 or 2 under the key read by showBackupReminder; the dialog and which arguments
        // are not used.
        PreferenceUtils.putInt(mAppContext, "user_mifare_settings_tips", value);
    }

    @Override
    public void showLoading() {
        // Same pattern as the issue click: the dialog is shown and then made non-cancelable so the
        // user cannot dismiss it mid-request.
        showErrorDialog(R.string.loading);
        mAlertDialog.setCancelable(false);

    }

    /**
     * Request code 5; a RESULT_OK from identity check asks the presenter for the next step.
     */
    public void openIdentityCheck() {
        if (!isFragmentActive()) {
            return;
        }
        Intent intent = new Intent(getActivity(), IdentityCheckActivity.class);
        intent.putExtra(
                "business", "mifare");
        intent.putExtra(
                "mifare_type", 3);
        startActivityForResult(intent, 5);
    }

    /**
     * Request code 4; on success the returned validation info is kept and its token later goes to
     * the card screen as the issuer token.
     */
    public void openSmsVerify() {
        if (!isFragmentActive()) {
            return;
        }
        Intent intent = new Intent(mAppContext, VerifyMifareSmsActivity.class);
        intent.putExtra(
                "community_info", selectedCommunity);
        intent.putExtra(
                "door_card_business_id", buildBusinessId());

        startActivityForResult(intent, 4);
    }

    /**
     * Request code 3; the returned tag is uploaded through presenter.uploadCardData and the answer
     * comes back in onUploadResult.
     */
    public void openReadCard() {
        if (!isFragmentActive()) {
            return;
        }
        Intent intent = new Intent(mAppContext, NewMifareCardActivity.class);
        intent.putExtra("from_community_validate_read_card", true);
        intent.putExtra("key_mifare_card_type", 3);
        startActivityForResult(intent, 3);
    }

    public void openH5Apply(String url) {
        if (!isFragmentActive()) {
            return;
        }
        // An empty url ends the flow here: progress is hidden, a fixed toast is shown and nothing
        // is started.
        if (TextUtils.isEmpty(url)) {
            postHideProgress();
            ViewUtil.showToast(mAppContext, "流程缺少必要参数，请联系示例科技");
            return;
        }
        // The action is bound to an explicit package; request code 6, whose success leads to
        // tempNotify and then onTempNotifyResult. The empty Bundle adds no extras.
        Intent intent = new Intent("com.miui.nextpay.intent.action.COMMUNITY_CARD_APPLY");
        intent.setPackage("com.miui.nextpay");
        Bundle args = new Bundle();
        intent.putExtras(args);
        intent.putExtra("com.miui.nextpay.webView.extra.URL", url);
        startActivityForResult(intent, 6);
    }

    /**
     * Final step: builds card info of type 6 from the selected community, the business id and the
     * server ticket, and starts the card screen with request code 7. The issuer token and tag are
     * added only if those steps ran for this community.
     */
    public void goToCardIntro(String ticket) {
        if (!isFragmentActive()) {
            return;
        }

        // Without a selection the method returns quietly and any progress dialog stays up.
        if(getSelectedCommunity()==null) {
            return;
        }
        Intent intent = new Intent(mAppContext, CardIntroActivity.class);
        MifareCardInfo mifareCardInfo = new MifareCardInfo();
        String busId = buildBusinessId();
        mifareCardInfo.mAid = getSelectedCommunity().getAid();
        mifareCardInfo.mMifareCardType = 6;
        mifareCardInfo.mCardName = getSelectedCommunity().getCommunityName();
        mifareCardInfo.setBusinessId(busId);
        mifareCardInfo.setTicket(ticket);
        mifareCardInfo.setCommunityCode(selectedCommunity.getCommunityCode());
        mifareCardInfo.setProductId(selectedCommunity.getProductId());
        intent.putExtra("extra_door_card_product_id", selectedCommunity.getProductId());
        if (validateInfo != null) {
            intent.putExtra("extra_mifare_door_card_issuer_token", validateInfo.getToken());
        }
        intent.putExtra(
                "card_info", mifareCardInfo);
        if (mifareTag != null) {
            intent.putExtra("extra_mifare_tag", mifareTag);
        }
        startActivityForResult(intent, 7);
    }


    @Override
    public void showApplyRecord(ApplyRecord record) {
        // A null record only hides progress. Steps that open another screen keep the dialog up;
        // steps that end the flow hide it.
        if (record == null) {
            postHideProgress();
            return;
        }
        String nextStep = record.getNextStep();
        // Example: "NONE" with status "ISSUED" shows the repeat-issue toast, "PENDING" the
        // repeat-apply toast, and any other status only hides progress. A step value with no
        // matching case does nothing at all.
        switch (nextStep) {
            case "VERIFY_ID":
                openIdentityCheck();
                break;
            case "VERIFY_PHONE":
                openSmsVerify();
                break;
            case "READ_CARD":
                openReadCard();
                break;
            case "VISIT_H5":
                openH5Apply(record.getUrl());
                break;
            case "ISSUE":
                goToCardIntro(record.getTicket());
                break;
            case "NONE":
                postHideProgress();
                if (record.getStatus().equals("ISSUED")) {
                    ViewUtil.showToastFromResource(mAppContext, R.string.nextpay_door_card_community_repeat_issue);
                } else if (record.getStatus().equals("PENDING")) {
                    ViewUtil.showToastFromResource(mAppContext, R.string.nextpay_door_card_community_repeat_apply);
                }
                break;
            case "DELETE":
                postHideProgress();
                ViewUtil.showToastFromResource(mAppContext, R.string.nextpay_door_card_community_delete);
                break;
            case "RE_ISSUE":
                postHideProgress();
                ViewUtil.showToastFromResource(mAppContext, R.string.nextpay_door_card_community_re_issue);
                break;
        }
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleActivityResult(requestCode, resultCode, data);
        // Steps 3, 4 and 5 feed back into the presenter rather than
        // finishing, so the flow keeps looping through showApplyRecord until a step ends it.
        if (resultCode == Activity.RESULT_OK) {
            // Request codes: 1 search, 2 location settings, 3 read card, 4 SMS, 5 identity, 6 web
            // apply, 7 card issue, 8 permission editor.
            switch (requestCode) {
                case 1:
                    // Made visible here because a manual pick can come before any list has loaded.
                    listLayout.setVisibility(View.VISIBLE);
                    positionLayout.setVisibility(View.VISIBLE);
                    CommunityInfo communityInfo = data.getParcelableExtra(
                            "community_info");
                    updateSelectedCommunity(communityInfo);
                    break;
                case 5:
                    presenter.requestFlowControl(getSelectedCommunity(), buildBusinessId());
                    break;
                case 4:
                    validateInfo = data.getParcelableExtra("community_validate_info");
                    presenter.requestFlowControl(getSelectedCommunity(), buildBusinessId());
                    break;
                case 3:
                    // Stored before the upload so goToCardIntro can still forward the tag once the
                    // flow reaches the issue step.
                    mifareTag = data.getParcelableExtra("mifareTag");
                    LogUtil.d(LOG_TAG, "MifareTag:" + mifareTag);
                    presenter.uploadCardData(getSelectedCommunity(), mifareTag, buildBusinessId());
                    break;
                case 6:
                    ViewUtil.showToastFromResource(mAppContext, R.string.nextpay_door_card_community_visit_h5_success);
                    // Reports the finished web step; onTempNotifyResult then closes the host with
                    // RESULT_OK.
                    presenter.tempNotify(selectedCommunity, buildBusinessId());
                    break;
                case 7:
                    // Issuance succeeded: the host finishes with RESULT_OK, skipped when the
                    // fragment is already detached.
                    postHideProgress();
                    if (getActivity() != null) {
                        setResultCode(Activity.RESULT_OK);
                        finishActivity();
                    }
                    break;
            }
        } else {
            // Any non-OK result hides progress first, so a cancelled step does not leave the
            // dialog on screen.
            postHideProgress();
            switch (requestCode) {
                // Coming back from location settings or the permission editor re-checks the
                // permission; other cancelled steps just stop.
                case 2:
                case 8:
                    requestLocationPermission();
                    break;
                case 7:
                    // A failed or cancelled issuance shows the failure screen and ends the host
                    // activity.
                    showIssueFailedResult(resultCode, data);
                    break;
            }
        }
    }

    @Override
    public void onLocationServiceDisabled() {
        // The "more" link is hidden; the dialog offers location settings (request 2) or manual
        // search (request 1) instead.
        moreTextView.setVisibility(View.GONE);
        if (locationFailDialog == null) {
            locationFailDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.nextpay_door_card_community_request_location_fail_title)
                    .setMessage(R.string.nextpay_door_card_community_request_location_fail_message)
                    .setPositiveButton(R.string.nextpay_door_card_community_request_location_fail_positive_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intentLocation = new Intent(
                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(intentLocation, 2);
                        }
                    })
                    .setNegativeButton(R.string.nextpay_door_card_community_request_location_fail_negative_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(mAppContext, DoorCardCommunitySearchActivity.class);
                            startActivityForResult(intent, 1);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // When the dialog is cancelled the screen explains that location is
                            // off and shows the button that opens location settings.
                            emptyHintView.setText(R.string.nextpay_door_card_community_unopen_location_text);
                            openLocationButton.setVisibility(View.VISIBLE);
                        }
                    }).create();
        }
        if (!locationFailDialog.isShowing()) {
            locationFailDialog.show();
        }
    }

    @Override
    public void onLocationTimeout() {
        // Falls back to the empty-list state with the location button hidden.
        emptyIconView.setBackgroundResource(R.drawable.list_ic_empty);
        emptyHintView.setText(R.string.nextpay_door_card_community_empty_text);
        openLocationButton.setVisibility(View.GONE);
    }

    @Override
    public void onUploadResult(boolean success) {
        if (!isFragmentActive()) {
            return;
        }
        // Progress is hidden either way; a successful upload asks the presenter for the next step,
        // a failed one ends with a toast.
        postHideProgress();
        if (success) {
            presenter.requestFlowControl(getSelectedCommunity(), buildBusinessId());
        } else {
            ViewUtil.showToastFromResource(mAppContext, R.string.nextpay_door_card_community_read_card_failed);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Sends a screen-view analytics event for this page.
        OneTrackHelper.EventParams trackParams = new OneTrackHelper.EventParams();
        trackParams.putParam("tsm_screenName", "mifareAddVirtualCard");
        OneTrackHelper.track("tsm_dalmeDorFragment", trackParams);
    }

    public CommunityInfo getSelectedCommunity() {
        return selectedCommunity;
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        // Re-applies horizontal margins to the issue button, empty-result block and recommend
        // title; getView() must be non-null when this runs.
        ViewUtil.setHorizontalMargin(issueButton, R.dimen.button_common_horizontal_margin);
        ViewUtil.setHorizontalMargin(emptyResultLayout, R.dimen.nextpay_door_card_community_search_result_empty_ll_margin_left);
        ViewUtil.setHorizontalMargin(getView().findViewById(R.id.nextpay_door_card_community_list_recommend_title_tv), R.dimen.common_content_margin_horizontal);
    }


    @Override
    public void onTempNotifyResult() {
        // Called after tempNotify for the web step; finishes the host with RESULT_OK just like a
        // successful request 7.
        postHideProgress();
        if (getActivity() != null) {
            setResultCode(Activity.RESULT_OK);
            finishActivity();
        }
    }

    @Override
    public void onDestroy() {
        // Dialogs are dismissed before super.onDestroy so no dialog window outlives the host
        // activity.
        if (locationFailDialog != null && locationFailDialog.isShowing()) {
            locationFailDialog.dismiss();
        }
        if (backupDialog != null && backupDialog.isShowing()) {
            backupDialog.dismiss();
        }
        super.onDestroy();
    }

    private String buildBusinessId() {
        // Null when nothing is selected; otherwise the id comes from DummyCardUtils keyed by the
        // community's product id and community code, and every flow request and the card info use
        // it.
        return selectedCommunity != null ? DummyCardUtils.getOrCreateDummyBusinessId(
                mAppContext,
                selectedCommunity.getProductId(),
                selectedCommunity.getCommunityCode())
                : null;
    }

    public boolean hasSelectedCommunity() {
        return selectedCommunity != null;
    }

    @Override
    protected void onAccountVerified() {
        super.onAccountVerified();
        // The location lookup starts only after account verification and only when no community is
        // chosen; its outcomes are handled by the location callbacks above.
        if (!hasSelectedCommunity()) {
            showLocationHint();
            presenter.requestLocation();
        }
    }

    private void showIssueFailedResult(int resultCode, Intent data) {
        MifareCardInfo mifareCard = new MifareCardInfo();
        // Only the product id is set on the card info, and only when a community is selected.
        if (selectedCommunity != null) {
            mifareCard.mProductId = selectedCommunity.getProductId();
        }
        // data may be null on a cancelled step; a missing or empty message falls back to the
        // generic issue-failed text.
        String resultMsg = data != null ? data.getStringExtra("result_msg") : null;
        if (TextUtils.isEmpty(resultMsg)) {
            resultMsg = getString(R.string.nextpay_door_card_community_issued_failed);
        }

        Intent intent = new Intent(mAppContext, TransitResultActivity.class);
        ResultInfo resultInfo = new ResultInfo.Builder(FinishOnlyActionHandler.class.getName())
                .setCardInfo(mifareCard)
                .setTitle(getString(R.string.entrance_card_emulation))
                .setResultIconRes(R.drawable.paynext_result_icon_fail)
                .setContentStrRes(R.string.nextpay_door_card_issued_failed)
                .setContentColorRes(R.color.nextpay_transit_result_success_content_color)
                .setContentDetail(resultMsg)
                .setOpBtnTextStrRes(R.string.paynext_result_success_footer_op_btn_txt)
                .setBtnResLayoutId(R.layout.paynext_result_button_warning)
                .setNeedQueryBg()
                .build();
        intent.putExtra("key_result_info", resultInfo);
        intent.putExtra(
                "card_info", mifareCard);
        startActivity(intent);

        // The host is given the same result code and data before finishing, so its caller sees the
        // failure as returned by the card screen.
        setResult2(resultCode, data);
        finishActivity();
    }
}
