/*
 * Drives the screen that reads a MIFARE door card over NFC and then either issues it as a new
 * emulated card, re-verifies an existing card's keys, or returns the tag to the caller. Lifecycle
 * callbacks read the arguments, show the cloud-backup prompt and start preparation. NFC tags
 * arrive through onNewIntent and go to DoorCardPresenterImpl. The presenter answers through the
 * MifareTagView callbacks, which choose the next step: product lookup, card intro, data
 * collection, card reading, key update or rename. Those screens report back through
 * handleActivityResult. The shared fields mifareTag, productId, issuerToken and the mode flags
 * carry state between these steps.
 */
package com.miui.dalmedor.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;

import tracking.OneTrackHelper;
import tracking.OneTrackHelper.EventParams;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CheckMifareIssuedResponse;
import com.miui.dalmedor.entity.ConfigInfo;
import com.miui.dalmedor.entity.DoorCardProducts;
import com.miui.dalmedor.entity.MifareCardInfo;
import com.miui.dalmedor.entity.MifareTag;
import com.miui.dalmedor.entity.ResultInfo;
import com.miui.dalmedor.entity.doorcardv3.CalTaskData;
import com.miui.dalmedor.entity.doorcardv3.CollectionDataConfig;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.presenter.doorcardv3.DoorCardPresenterImpl;
import com.miui.tsmclient.presenter.doorcardv3.MifareTagView;
import com.miui.dalmedor.ui.door.DoorCardCommunityListActivity;
import com.miui.dalmedor.ui.door.MifareDetectionFragment;
import com.miui.dalmedor.ui.door.ReadMifareCardActivity;
import com.miui.dalmedor.ui.result.TransitResultActivity;
import com.miui.dalmedor.util.HashUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.dalmedor.util.ViewUtil;
import com.miui.dalmedor.viewmodel.GuideBannerViewModel;
import com.miui.dalmedor.viewmodel.MifareBackupViewModel;
import com.dalmedor.smartcard.Coder;

import miuix.appcompat.app.AlertDialog;

import card.action.FinishOnlyActionHandler;

import mvp.BasePresenter;

public class MifareCardIssueFragment extends MifareDetectionFragment implements MifareTagView {
    /**
     * Created in createPresenter and used by every step; it supplies the card type and modes and
     * receives each tag.
     */
    private DoorCardPresenterImpl presenter;
    private Dialog encryptionDialog;
    private CollectionDataConfig collectionDataConfig;
    /**
     * One-shot guard for prepareIfNeeded so that presenter.prepare() runs once per fragment; it is
     * saved in onSaveInstanceState so a recreated fragment does not prepare again.
     */
    private boolean nextStepFlag = false;
    private Dialog readDataFailDialog;
    private String productId;
    /**
     * Channel passed in the arguments under key_channel; it is reported only in the destroy event
     * of the key-verification flow.
     */
    private int channel = 0;
    private MifareBackupViewModel viewModel;
    private AlertDialog cloudBackupDialog;
    private GuideBannerViewModel bannerViewModel;
    /**
     * Last tag set by onTagNotIssued or onCardDetected; it is forwarded to the intro, read-card
     * and caller screens and can still be null when those are reached.
     */
    private MifareTag mifareTag;
    /**
     * Set from the arguments only when a product id is passed, otherwise it stays null and is not
     * added to outgoing intents.
     */
    private String issuerToken;
    /**
     * Mode flags from the arguments: community validation read, key verification of an existing
     * card, and whether the card still needs a name after updating.
     */
    private boolean fromCommunityValidateReadCard, authenticateKeyFlag, cardNameNotSet;
    /**
     * Taken from the presenter rather than the arguments; type 0 runs the cloud-backup prompt and
     * issue flow, type 3 returns the tag to the caller.
     */
    private int mifareCardType;

    protected String getHintText() {
        return getString(R.string.entrance_card_add_fingerprint_hint);
    }

    protected boolean shouldShowTitle() {
        return false;
    }

    @Override
    protected BasePresenter createPresenter() {
        // Kept in a field as well as returned, because the callbacks below call presenter methods
        // that BasePresenter may not declare.
        presenter = new DoorCardPresenterImpl();
        return presenter;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle arguments = getArguments();
        // Records the detection screen being opened; the secondaryWrite flag tells a
        // key-verification visit apart from a plain issue visit.
        EventParams params = new EventParams()
                .putParam("tsm_screenName", "mifareDetection")
                .putParam("tsm_channel", sourceChannel);
        if (arguments != null && arguments.getBoolean("door_card_authenticate_key_flag", false)) {
            params.putParam("tsm_secondaryWrite", Boolean.TRUE).putParam("tsm_sourceChannel", sourceChannel);
        } else {
            params.putParam("tsm_secondaryWrite", Boolean.FALSE);
        }
        OneTrackHelper.track("tsm_dalmeDorFragment", params);
    }

    @Override
    public void onDestroy() {
        // Reports the screen being left, with mifareType 2 when no tag was ever read; the verify
        // flow adds the channel, the detection flow adds the timedOut flag instead.
        EventParams params = new EventParams()
                .putParam("tsm_screenName", authenticateKeyFlag ? "mifareVerifying" : "mifareDetection")
                .putParam("tsm_mifareType", mifareTag == null ? 2 : mifareTag.getMifareType());
        if (authenticateKeyFlag) {
            params.putParam("tsm_channel", channel);
        } else {
            params.putParam("tsm_notice", timedOut);
        }
        OneTrackHelper.track("tsm_dalmeDorFragment", params);
        // Dialogs are dismissed before super.onDestroy so that no window stays attached to the
        // dying activity; the encryption dialog is cancelled afterwards and dropped.
        if (cloudBackupDialog != null && cloudBackupDialog.isShowing()) {
            cloudBackupDialog.dismiss();
        }
        if (readDataFailDialog != null && readDataFailDialog.isShowing()) {
            readDataFailDialog.dismiss();
            readDataFailDialog = null;
        }
        super.onDestroy();
        if (encryptionDialog != null) {
            encryptionDialog.cancel();
            encryptionDialog = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.new_mifare_card_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Arguments must be read before the checks below, because authenticateKeyFlag and
        // mifareCardType are still at their defaults until then.
        readArguments();
        if (authenticateKeyFlag) {
            titleView.setText(getString(R.string.door_card_update_card_tips));
        }
        bannerViewModel.loadGuideBanner();
        // Only a type 0 card outside key verification gets the backup prompt, and its negative
        // button stores the next state. With a stored 0 the button is Cancel and saves 1; with a
        // stored 1 it reads "not reminding" and saves 2; any other value skips the dialog and goes
        // straight to the support check. Positive or back leaves the stored value unchanged.
        if (mifareCardType == 0 && !authenticateKeyFlag) {
            int needCloudStatus = PreferenceUtils.getInt(mAppContext, "user_mifare_settings_tips", 0);
            if (needCloudStatus == 0) {
                showCloudBackupDialog(getString(R.string.cancel), 1);
            } else if (needCloudStatus == 1) {
                showCloudBackupDialog(getString(R.string.not_reminding), 2);
            } else {
                presenter.checkIfSupportToCopyEncryptCard();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the one-shot preparation guard so that rotation does not call
            // presenter.prepare() a second time.
            nextStepFlag = savedInstanceState.getBoolean("NextStepFlag");
        }
        // The progress dialog cannot be dismissed by the user, so each step that shows it must
        // hide it itself.
        setProgressCancelable(false);
        viewModel = new ViewModelProvider(this).get(MifareBackupViewModel.class);
        bannerViewModel = new ViewModelProvider(this).get(GuideBannerViewModel.class);
        // Banner data arrives asynchronously; showBanner stores it and refreshes the view.
        bannerViewModel.getBannerLiveData().observe(this, this::showBanner);
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 1 to 4 are the community list, card intro, read-card and rename screens started by
        // this fragment. OK or CANCELED from any of them is passed to the host and closes it.
        // RESULT_FIRST_USER with data opens the failure result screen using result_code and
        // result_msg.
        if (requestCode == 1
                || requestCode == 2
                || requestCode == 3
                || requestCode == 4) {
            if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
                setResult2(resultCode, data);
                finishActivity();
            } else if (resultCode == Activity.RESULT_FIRST_USER) {
                if (null != data) {
                    int result_code = data.getIntExtra("result_code", -1);
                    String result_msg = data.getStringExtra("result_msg");
                    showIssueFailedResult(ErrorMessages.getMessage(mAppContext, result_code, result_msg));
                    presenter.resetBlockPoll();
                }
            }
        }
        // For card types other than 0, any non-OK result closes the screen, including results for
        // request codes not listed above.
        if (resultCode != Activity.RESULT_OK && mifareCardType != 0) {
            finishActivity();
        }
    }

    @Override
    public boolean onBackPressed() {
        // In key verification, back asks for confirmation, because leaving may leave the card half
        // updated. Returning true always consumes the event.
        if (authenticateKeyFlag) {
            showQuitUpdateDialog();
        } else {
            finishActivity();
        }
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        loadBanner();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("NextStepFlag", nextStepFlag);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Type 0 issuing outside verification waits for the cloud-backup and support check before
        // preparing; the other modes prepare as soon as the screen resumes.
        if (mifareCardType != 0 || authenticateKeyFlag) {
            prepareIfNeeded();
        }
    }

    public void onNewIntent(Intent intent) {
        // New tags are ignored while the read-data dialog waits for an answer, so a second tap
        // cannot start a parallel read.
        if (readDataFailDialog != null && readDataFailDialog.isShowing()) {
            Logger.log("mReadDataFailDialog is showing");
            return;
        }
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag != null) {
            if (authenticateKeyFlag) {
                showProgressMessage(getString(R.string.door_card_verify_tip));
            } else {
                showProgressMessage(getString(R.string.reading_tag_tips));
            }
            // Community validation parses with mode 2 and ordinary issuing with mode 1; key
            // verification first checks that the tag is the same card.
            if (fromCommunityValidateReadCard) {
                presenter.parseTag(tag, 2);
            } else {
                if (authenticateKeyFlag) {
                    MifareCardInfo cardInfo = (MifareCardInfo) this.mCardInfo;
                    // The tag UID is hex-encoded and hashed, then compared with the stored vcUid
                    // of the card being updated; only a match goes on to pull keys.
                    if (TextUtils.equals(HashUtils.hash(Coder.bytesToHexString(tag.getId())), cardInfo.getVcUid())) {
                        presenter.pullAuthenticateKeys(tag, cardInfo);
                    } else {
                        // On a different card, polling is blocked while the dialog is up; Retry
                        // restarts polling and Exit closes the screen.
                        presenter.blockPoll();
                        AlertDialog alertDialog = new AlertDialog.Builder(mActivity)
                                .setTitle(R.string.door_card_inconsistent_title)
                                .setMessage(R.string.door_card_inconsistent_tips)
                                .setNegativeButton(R.string.exit, (dialog, wh) -> finishActivity())
                                .setPositiveButton(R.string.retry, (dialog, which) -> {
                                    presenter.startPoll();
                                })
                                .create();
                        alertDialog.setCancelable(false);
                        alertDialog.show();
                        hideProgress();
                    }
                } else {
                    presenter.parseTag(tag, 1);
                }
            }
        }
    }

    @Override
    public void showPolling() {
        // In issue-card mode every card type goes to the issue flow; otherwise type 0 needs a
        // parsed tag first, type 3 hands the tag back as RESULT_OK, and other types only get a
        // wrong-type toast.
        if (presenter.isIssueCardMode()) {
            startIssueFlow();
        } else {
            switch (mifareCardType) {
                case 0:
                    if (mifareTag != null) {
                        startIssueFlow();
                    }
                    break;
                case 3:
                    Intent successIntent = new Intent();
                    successIntent.putExtra("mifareTag", mifareTag);
                    setResult2(Activity.RESULT_OK, successIntent);
                    finishActivity();
                    break;
                default:
                    ViewUtil.showToastFromResource(mAppContext, R.string.nextpay_new_mifare_card_wrong_type);
            }
        }
    }

    @Override
    public void onKeysPulled() {
        // Reached after keys are pulled; the progress is hidden and the user chooses between
        // polling again and leaving.
        hideProgress();
        showAuthInterruptedDialog();
    }

    private void showAuthInterruptedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.door_card_auth_interrupted_dialog_title);
        builder.setMessage(R.string.door_card_auth_interrupted_dialog_message);
        builder.setPositiveButton(R.string.door_card_auth_interrupted_dialog_retry_btn_msg, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                presenter.startPoll();
            }
        });
        builder.setNegativeButton(R.string.door_card_auth_interrupted_dialog_exit_btn_msg, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                finishActivity();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public void showBlockPollState(boolean isBlock) {
        // A blocked poll fetches the data-collection config, whose answer reaches prepareIfNeeded
        // through showCollectionConfig; an unblocked poll prepares directly.
        if (isBlock) {
            presenter.queryDataCollectionConfig();
        } else {
            prepareIfNeeded();
        }
    }

    @Override
    public void onTagNotIssued(MifareTag mifareTag) {
        hideProgress();
        // A parsed tag is kept and then checked with the server; the result arrives in
        // showIssuedResult. A null tag means the card could not be used.
        if (mifareTag != null) {
            this.mifareTag = mifareTag;
            presenter.checkIssued(mifareTag);
        } else {
            ViewUtil.showToastFromResource(mAppContext, R.string.entrance_card_not_supported);
        }
    }

    @Override
    public void showCopyEncryptCardSupport() {
        // The root view is shown only once copying encrypted cards is confirmed as supported, and
        // it may already be gone when the answer arrives.
        if (getView() != null) {
            getView().setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCardDetected(MifareTag mifareTag) {
        this.mifareTag = mifareTag;
        // Compares failed-authentication sectors with the encrypted sector count. For example,
        // with 4 encrypted sectors, 4 failures shows the all-failed dialog, 1 failure shows the
        // partial one, and 0 updates the card at once.
        if (mifareTag.getAuthFailedSectorsId().size() == this.mifareTag.getEncryptionSectorCount()) {
            showAuthFailedDialog(mifareTag, true);
        } else if (!this.mifareTag.getAuthFailedSectorsId().isEmpty()) {
            showAuthFailedDialog(mifareTag, false);
        } else {
            showProgressMessage(getString(R.string.door_card_update_data_tips));
            updateCard(mifareTag);
        }
    }

    @Override
    public void showCalculationTask(String text) {
        // Type 3 makes Retry query the data-collection config again.
        showErrorDialog(3, null, text);
    }

    @Override
    public void showCalculationResult(ServiceResult result) {
        hideProgress();
        // On success the current card info goes back as RESULT_OK; a card without a name goes to
        // rename (request 4) first, and the rename result then closes this screen through
        // handleActivityResult.
        if (result.isSuccess()) {
            Intent successIntent = new Intent();
            successIntent.putExtra("card_info", mCardInfo);
            setResult2(Activity.RESULT_OK, successIntent);
            if (cardNameNotSet) {
                openRenameActivity();
            } else {
                finishActivity();
            }
        } else {
            showUpdateDialog();
        }
    }

    @Override
    public void showCalTaskData(CalTaskData calTaskData) {
        // Over the limit, the server's tip is shown in a non-cancelable dialog whose only button
        // closes the screen; otherwise the read-card screen opens and the choice is tracked as
        // "encrypted".
        if (calTaskData.isOverLimit()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(R.string.door_card_read_alert_title);
            builder.setMessage(calTaskData.getErrorTip());
            builder.setPositiveButton(R.string.door_card_continue_dialog_positive_btn_msg, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    finishActivity();
                }
            });
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            openReadCardActivity();
            EventParams params = new EventParams()
                    .putParam("tsm_clickId", "encrypted")
                    .putParam("tsm_screenName", "mifareIssuing");
            OneTrackHelper.track("tsm_pageClick", params);
        }
    }

    private void openReadCardActivity() {
        // Passes the tag, collection config and issuer token to the read-card screen; its result
        // comes back as request code 3.
        Intent goIntent = new Intent(mAppContext, ReadMifareCardActivity.class);
        goIntent.putExtra("extra_mifare_tag", mifareTag);
        goIntent.putExtra("collection_data_config", collectionDataConfig);
        goIntent.putExtra("extra_mifare_door_card_issuer_token", issuerToken);
        startActivityForResult(goIntent, 3);
    }

    @Override
    public void showCollectionConfig(CollectionDataConfig config) {
        // Stored before preparing so that later steps such as showIssuedResult can check it
        // against the tag.
        collectionDataConfig = config;
        prepareIfNeeded();
    }

    @Override
    public void showDoorCardProducts(DoorCardProducts products) {
        // Answers can arrive after the fragment has left its host, so they are dropped then. A
        // null product list leaves the screen waiting with the progress hidden.
        if (!isFragmentActive()) {
            return;
        }
        hideProgress();
        if (products == null) {
            return;
        }
        // Selects the first product (index 0) and opens the intro with its id.
        products.setSelectCardInfo(0);
        productId = products.getSelectProductId();
        openCardIntro();
    }

    @Override
    public void showProductListError(int errorCode, int errorMsgRes) {
        hideProgress();
        ViewUtil.showToastFromResource(mAppContext, errorMsgRes);
        // Error code 7 also offers the community list through a dialog (request 1); any older
        // dialog is cancelled first so that only one is shown.
        if (errorCode == 7) {
            if (encryptionDialog != null) {
                encryptionDialog.cancel();
            }
            encryptionDialog = new AlertDialog.Builder(requireActivity())
                    .setTitle(getString(R.string.nextpay_new_mifare_card_encryption_title))
                    .setMessage(errorMsgRes)
                    .setNegativeButton(getString(R.string.nextpay_new_mifare_card_encryption_negative_text), null)
                    .setPositiveButton(getString(R.string.nextpay_new_mifare_card_encryption_positive_text), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(getContext(), DoorCardCommunityListActivity.class);
                            startActivityForResult(intent, 1);
                        }
                    }
                    ).show();
        }
        // Resets the title and hint to the guide text whatever the error was.
        onPollStarted();
    }

    @Override
    public void showIssuedResult(CheckMifareIssuedResponse response) {
        // Checked in order: a card already issued only gets a toast; a cloud copy with the same
        // decrypted sector count, e.g. 3 and 3, opens the intro with the cloud id; an available
        // collection config queries a calculation task; an encrypted tag asks whether to read its
        // data; anything else prepares directly.
        if (response.isExist()) {
            ViewUtil.showToastFromResource(mAppContext, R.string.nextpay_new_mifare_card_status);
        } else {
            if (response.isExistCloudCard() && mifareTag != null && mifareTag.getEncryptionSectorCount() == response.getDecryptSectorCount()) {
                openCardIntro(response.getCloudCardCid());
                return;
            }
            if (mifareTag != null && collectionDataConfig != null && collectionDataConfig.isAvailable(mifareTag)) {
                presenter.queryCalculationTask();
                return;
            } else if (mifareTag != null && mifareTag.hasEncryptionSector()) {
                showReadDataDialog();
            } else {
                presenter.prepare();
            }
        }
    }

    @Override
    public void showFailure(int errorCode, String errorMsg) {
        // Falls back to the generic network message when no mapped text exists, then always closes
        // the screen.
        String error = ErrorMessages.getMessage(mAppContext, errorCode, errorMsg);
        ViewUtil.showToast(requireActivity(), TextUtils.isEmpty(error) ? getString(R.string.door_card_network_error_msg) : error);
        finishActivity();
    }

    @Override
    public void showPollReset() {
        // Type 1 makes Retry rerun the encrypt-card support check.
        showErrorDialog(1, getString(R.string.door_card_network_error_title), getString(R.string.door_card_network_error_msg));
    }

    @Override
    public void onPollStarted() {
        if (authenticateKeyFlag) {
            titleView.setText(getString(R.string.door_card_update_card_tips));
        } else {
            titleView.setText(getString(R.string.nextpay_new_mifare_card_guide_title));
        }
        descView.setText(getString(R.string.nextpay_new_mifare_card_guide_desc));
        descView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showUpdateCardError(String msg) {
        // An empty message is replaced with the network error text; type 2 makes Retry rerun the
        // support check.
        if (TextUtils.isEmpty(msg)) {
            msg = getString(R.string.door_card_network_error_msg);
        }
        showErrorDialog(2, null, msg);
    }

    @Override
    public void showError(int errorCode, String errorMsg) {
        // Unlike showFailure, this keeps the screen open and only reports the error, and it does
        // nothing once the fragment is inactive.
        if (!isFragmentActive()) {
            return;
        }
        hideProgress();
        ViewUtil.showToast(mAppContext, TextUtils.isEmpty(errorMsg) ? getString(R.string.error_network) : errorMsg);
    }

    private void readArguments() {
        Bundle arguments = getArguments();
        // Without arguments, every flag keeps its default, including mifareCardType, which then
        // stays 0.
        if (arguments == null) {
            return;
        }
        fromCommunityValidateReadCard = arguments.getBoolean("from_community_validate_read_card");
        authenticateKeyFlag = arguments.getBoolean("door_card_authenticate_key_flag");
        cardNameNotSet = arguments.getBoolean("door_card_not_yet_set_card_name");
        mifareCardType = presenter.getMifareCardType();
        channel = arguments.getInt("key_channel");
        // Product id and issuer token are read together and only when the product key is present.
        if (arguments.containsKey("extra_door_card_product_id")) {
            productId = arguments.getString("extra_door_card_product_id");
            issuerToken = arguments.getString("extra_mifare_door_card_issuer_token");
        }
    }

    private void updateCard(MifareTag mifareTag) {
        // The tag travels in a bundle with update_encrypt_card set, next to the current card info.
        Bundle bundle = new Bundle();
        bundle.putParcelable("extra_mifare_tag", mifareTag);
        bundle.putBoolean("update_encrypt_card", true);
        presenter.updateCard(mCardInfo, bundle);
    }

    private void showAuthFailedDialog(MifareTag mifareTag, boolean isAllFailed) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.door_card_auth_failed_dialog_title);
        builder.setMessage(R.string.door_card_auth_failed_dialog_message);
        // Whether all or only some sectors failed, the only button resumes polling and continues
        // the update with the sectors that could be read.
        builder.setPositiveButton(R.string.door_card_auth_part_failed_positive_btn_msg, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                presenter.startPoll();
                dialog.dismiss();
                showProgressMessage(getString(R.string.door_card_update_data_tips));
                updateCard(mifareTag);
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    private void showIssueFailedResult(String errorMessage) {
        // A failure can happen before any card info exists, so an empty one is created to carry
        // the product id to the result screen.
        if (mCardInfo == null) {
            mCardInfo = new MifareCardInfo();
        }
        ((MifareCardInfo) mCardInfo).mProductId = productId;
        Intent intent = new Intent(mAppContext, TransitResultActivity.class);
        ResultInfo resultInfo = new ResultInfo.Builder(FinishOnlyActionHandler.class.getName()).setCardInfo(mCardInfo)
                .setTitle(getString(R.string.entrance_card_emulation))
                .setResultIconRes(R.drawable.icon_mifare_issued_failed)
                .setContentStrRes(R.string.nextpay_door_card_issued_failed)
                .setContentColorRes(R.color.nextpay_transit_result_success_content_color)
                .setContentDetail(errorMessage)
                .setOpBtnTextStrRes(R.string.paynext_result_success_footer_op_btn_txt)
                .setBtnResLayoutId(R.layout.paynext_result_button_warning)
                .setNeedQueryBg()
                .build();
        intent.putExtra("key_result_info", resultInfo);
        intent.putExtra("card_info", mCardInfo);
        startActivity(intent);
        // The host learns through the result code whether the presenter wants the issue-completed
        // action to end the flow, before this screen closes.
        if (presenter.isIssueCompletedActionFinish()) {
            requireActivity().setResult(Activity.RESULT_OK);
        } else {
            requireActivity().setResult(Activity.RESULT_FIRST_USER);
        }
        finishActivity();
    }

    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.door_card_update_dialog_title);
        builder.setMessage(R.string.door_card_update_dialog_message);
        builder.setPositiveButton(R.string.door_card_update_dialog_retry_btn_msg, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                presenter.startPoll();
            }
        });
        builder.setNegativeButton(R.string.door_card_update_dialog_exit_btn_msg, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                finishActivity();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    private void showQuitUpdateDialog() {
        // Polling stops while the user decides; staying resumes it and quitting goes to rename or
        // closes the screen.
        presenter.blockPoll();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.door_card_quit_update_card_title);
        builder.setMessage(R.string.door_card_quit_update_card_message);
        builder.setPositiveButton(R.string.door_card_quit_update_card_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                presenter.startPoll();
            }
        });
        builder.setNegativeButton(R.string.door_card_quit_update_card_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (cardNameNotSet) {
                    openRenameActivity();
                } else {
                    finishActivity();
                }
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    private void prepareIfNeeded() {
        // Runs presenter.prepare() at most once, and only in read-card mode. For example, with
        // onResume and showCollectionConfig both calling it, only the first call prepares.
        if (!nextStepFlag && presenter.isReadCardMode()) {
            nextStepFlag = true;
            presenter.prepare();
        }
    }

    public void startIssueFlow() {
        Bundle arguments = getArguments();
        // The product id from the arguments is copied into the field inside the condition; when it
        // is present and not empty the intro opens at once, otherwise the product list is loaded
        // and answered in showDoorCardProducts.
        if (arguments != null && arguments.containsKey("extra_door_card_product_id") && !TextUtils.isEmpty(productId = arguments.getString("extra_door_card_product_id"))) {
            openCardIntro();
        } else {
            showProgressMessage(getString(R.string.loading));
            setProgressCancelable(false);
            presenter.queryCardProductList(mifareCardType);
        }
    }

    private void showReadDataDialog() {
        // Built once and reused, so the dialog is never shown twice. Its positive button tracks
        // "uid" and prepares, while Cancel only closes it.
        if (readDataFailDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            builder.setTitle(R.string.door_card_read_data_dialog_title);
            builder.setMessage(R.string.door_card_read_data_dialog_msg);
            builder.setPositiveButton(R.string.door_card_read_data_dialog_negative_btn_msg, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    EventParams params = new EventParams()
                            .putParam("tsm_clickId", "uid")
                            .putParam("tsm_screenName", "mifareIssuing");
                    OneTrackHelper.track("tsm_pageClick", params);
                    presenter.prepare();
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.setCancelable(false);
            readDataFailDialog = builder.create();
        }
        if (!readDataFailDialog.isShowing()) {
            readDataFailDialog.show();
        }
    }

    private void showErrorDialog(int errorType, String title, String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                .setTitle(title)
                .setMessage(text);
        builder.setNegativeButton(R.string.exit, (dialog, which) -> finishActivity());
        builder.setPositiveButton(R.string.retry, (dialog, which) -> {
            // Retry depends on the type given by the caller; Exit always closes the screen.
            switch (errorType) {
                case 1:
                case 2:
                    presenter.checkIfSupportToCopyEncryptCard();
                    break;
                case 3:
                    presenter.queryDataCollectionConfig();
                    break;
            }
        });
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showBanner(ConfigInfo.BannerInfo bannerInfo) {
        // Kept in the inherited bannerInfo field so that onStart can load it again later.
        this.bannerInfo = bannerInfo;
        loadBanner();
    }

    private void openCardIntro() {
        openCardIntro(null);
    }

    private void openCardIntro(String cloudId) {
        // The card info is built fresh with the type, a fixed name and the product id; a cloud id
        // also marks the card as downloadable.
        Intent goIntent = new Intent(mAppContext, CardIntroActivity.class);
        MifareCardInfo mifareCardInfo = new MifareCardInfo();
        mifareCardInfo.mMifareCardType = (mifareCardType);
        mifareCardInfo.mCardName = getString(R.string.entrance_card_emulation);
        mifareCardInfo.setProductId(productId);
        if (!TextUtils.isEmpty(cloudId)) {
            mifareCardInfo.setCloudCid(cloudId);
            mifareCardInfo.setSupportDownload(true);
        }
        Bundle arguments = getArguments();
        // Every incoming argument is forwarded first, and the product id and token set after it
        // override copies with the same keys.
        if (arguments != null) {
            goIntent.putExtras(arguments);
        }
        if (!TextUtils.isEmpty(productId)) {
            goIntent.putExtra("extra_door_card_product_id", productId);
        }
        if (!TextUtils.isEmpty(issuerToken)) {
            goIntent.putExtra("extra_mifare_door_card_issuer_token", issuerToken);
        }
        goIntent.putExtra("card_info", mifareCardInfo);
        goIntent.putExtra("extra_mifare_tag", mifareTag);
        goIntent.putExtra("key_issue_completed_action", presenter.getIssueCompletedAction());
        startActivityForResult(goIntent, 2);
        // Passing 0 for both animations makes the intro replace this screen without a transition.
        requireActivity().overridePendingTransition(0, 0);
    }

    private void onCloudBackupCancel(DialogInterface dialog) {
        presenter.checkIfSupportToCopyEncryptCard();
    }

    private void onCloudBackupNegative(int notesBtnRes, DialogInterface dialog, int which) {
        presenter.checkIfSupportToCopyEncryptCard();
        // Stores the button's next state, 1 after Cancel and 2 after "not reminding", which
        // onViewCreated reads on the next visit.
        PreferenceUtils.saveInt(mAppContext, "user_mifare_settings_tips", notesBtnRes);
    }

    private void onCloudBackupPositive(DialogInterface dialog, int which) {
        dialog.dismiss();
        presenter.checkIfSupportToCopyEncryptCard();
        // Turns cloud backup on and continues with the same support check as the other two exits.
        viewModel.saveBackupStatus(true);
    }

    private void showCloudBackupDialog(String notesBtnText, int notesBtnRes) {
        // Built only on the first call, so the negative button's text and stored value stay from
        // that call. The cancel listener is set on every call.
        if (cloudBackupDialog == null) {
            cloudBackupDialog = new AlertDialog.Builder(requireActivity())
                    .setTitle(getString(R.string.cloud_card_backup_dialog_title))
                    .setMessage(getString(R.string.cloud_card_backup_dialog_msg))
                    .setPositiveButton(R.string.cloud_card_backup_dialog_positive_button_text, (dialog, which) -> onCloudBackupPositive(dialog, which))
                    .setNegativeButton(notesBtnText, (dialog, which) -> onCloudBackupNegative(notesBtnRes, dialog, which)).create();
        }
        cloudBackupDialog.setOnCancelListener(dialog -> onCloudBackupCancel(dialog));
        cloudBackupDialog.setCanceledOnTouchOutside(false);
        if (!cloudBackupDialog.isShowing()) {
            cloudBackupDialog.show();
        }
    }

    private void openRenameActivity() {
        Intent intent = new Intent(requireActivity(), MifareCardRenameActivity.class);
        // Uses the product id of the current card info, so mCardInfo must already be a
        // MifareCardInfo; the result returns as request code 4.
        intent.putExtra("productId", ((MifareCardInfo) mCardInfo).getProductId());
        intent.putExtra("card_info", mCardInfo);
        intent.putExtra("key_intent_from", 1);
        startActivityForResult(intent, 4);
    }
}
