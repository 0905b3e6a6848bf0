/*
 * Drives the screen shown before a card is issued: it shows the card's intro and protocols, starts
 * issuing when the user accepts, and routes the outcome to result, list or rename screens.
 * onViewCreated binds the views and subscribes to CardIssueViewModel LiveData, and
 * onActivityCreated reads the arguments, registers for EventBus events, and either resumes an
 * issue the user already confirmed or queries version control and submits the card. Step bundles
 * from the view model pass through handleStep and handleExecutionOperation, which mostly post
 * numbered messages to the handler, and handleFragmentMessage acts on those codes. mCardInfo and
 * the view model's transConfirmed, pendingResume, locked and switchEnabled flags are shared by
 * almost every method. The observers registered with observeForever are held in fields so
 * onDestroyView can remove the same instances.
 */
package com.miui.dalmedor.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import tracking.AnalyticsTracker;
import tracking.OneTrackHelper;

import com.bumptech.glide.Glide;
import com.google.gson.reflect.TypeToken;
import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.ActivityResultInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardOperationConfigInfo;
import com.miui.dalmedor.entity.ConfigInfo;
import com.miui.dalmedor.entity.DeductInfo;
import com.miui.dalmedor.entity.MifareCardInfo;
import com.miui.dalmedor.entity.MifareTag;
import com.miui.dalmedor.entity.ProprietaryCarKeyCardInfo;
import com.miui.dalmedor.entity.ResultInfo;
import com.miui.dalmedor.entity.VersionControlInfo;
import com.miui.dalmedor.entity.eventbus.OperationProgressEvent;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.ui.door.BlankCardWriteGuideActivity;
import com.miui.dalmedor.ui.records.CardOrderDetailActivity;
import com.miui.dalmedor.ui.result.TransitResultActivity;
import com.miui.dalmedor.ui.traditionalcarkey.CarKeyRenameActivity;
import com.miui.dalmedor.ui.widget.BannerAdapter;
import com.miui.dalmedor.ui.widget.GuideIndicatorBannerView;
import com.miui.dalmedor.util.ImageUrlUtil;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NotificationSender;
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.dalmedor.util.CardUpdateManager;
import com.miui.dalmedor.util.QuickPickCardHelper;
import com.miui.dalmedor.util.BalanceFormatter;
import com.miui.dalmedor.util.NextPayNavigator;
import com.miui.dalmedor.util.ViewUtils;
import com.miui.dalmedor.viewmodel.CardIssueViewModel;
import com.miui.dalmedor.viewmodel.DeductViewModel;
import com.miui.dalmedor.viewmodel.VersionControlViewModel;

import card.action.CardActionNavigator;
import card.action.CardIntroActionHandler;
import card.action.IssuedCardActionHandler;
import card.action.MifareCardActionHandler;
import card.api.CardOperation;

import de.greenrobot.event.EventBus;

import response.BaseResponse;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miuix.androidbasewidget.widget.ProgressBar;
import miuix.appcompat.app.AlertDialog;

/**
 * Fragment for the pre-issue card page. It also acts as the ActivityResultCallback of the
 * ActivityResultInfo objects it builds, so a finished issue can be replayed later from
 * onBackPressed.
 */
public class CardIntroFragment extends BaseCardProductFragment implements ActivityResultInfo.ActivityResultCallback {
    protected TextView promotionText;
    protected Button acceptButton;
    protected TextView introText;
    protected LinearLayout protocolsLayout;
    private CheckBox contractsCheckBox;
    private RelativeLayout bottomBar;
    private View progressLayout;

    private ProgressBar issueProgressBar;
    private TextView progressDescText;
    private TextView progressValueText;

    private View errorLayout;//定义错误布局
    private View contentLayout;//定义正确显示的页面布局
    private ImageView opencardImage;
    private GuideIndicatorBannerView bannerView;
    private AlertDialog alertDialog;
    /**
     * The what codes posted here (1 to 9) are the same codes that handleFragmentMessage switches
     * on. Steps from the view model are queued here rather than handled inline.
     */
    private final FragmentHandler handler = new FragmentHandler();
    private VersionControlViewModel issueViewModel;
    private CardIssueViewModel cardIntroViewModel;
    /**
     * These three observers are registered with observeForever, which has no lifecycle owner to
     * detach them. They are kept in fields because removeObserver in onDestroyView needs the exact
     * same instance. Each is created lazily so only one instance exists per view.
     */
    private Observer<ServiceResult> rfConfigObserver;
    private Observer<Bundle> stepObserver;
    private Observer<VersionControlInfo> versionControlObserver;
    private boolean fromCommunityApply;
    private String actionType;
    /**
     * Read from the MifareTag argument in onActivityCreated. It is passed as the "type" extra to
     * the MiFare rename screen.
     */
    private int mifareType;
    /**
     * Also taken from the MifareTag, and reported only as the tsm_countEncryptedSector tracking
     * parameter in message case 4.
     */
    private int encryptionSectorCount;
    private ConfigInfo configInfo;
    private DeductInfo deductInfo;
    private DeductViewModel transitCardViewModel;
    /**
     * Taken from the arguments with a default of 0 and forwarded only into the MiFare success
     * ResultInfo.
     */
    private int issueCompletedAction;

    /**
     * The accept button starts issuing. The protocols link opens the page built from the card
     * type, titled with the card name, or with an empty title when mCardInfo is null.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int id = v.getId();
            if (id == R.id.card_intro_btn_accept) {
                startIssue();
            } else if (id == R.id.card_intro_tv_protocols) {
                final String protocolsUrl = buildProtocolsUrl();
                final CardInfo cardInfo = CardIntroFragment.this.mCardInfo;
                NextPayNavigator.openWebPage(CardIntroFragment.this, protocolsUrl, cardInfo == null ? "" : cardInfo.mCardName);
            }
        }
    };
    /**
     * Keeps the accept button in step with the contracts checkbox. onIssueFailed re-checks the
     * box, which re-enables the button through this listener.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView == contractsCheckBox) {
                acceptButton.setEnabled(isChecked);
            }
        }
    };

    /**
     * pendingResume is set in onStepStart and cleared in reportIssueResult, so this is true
     * between a step-1 bundle and the reported result.
     */
    private boolean isIssueInProgress() {
        return cardIntroViewModel.isPendingResume();
    }

    /**
     * mCardInfo must not be null. The short-circuit means the MifareCardInfo cast only runs once
     * isMiFareCard has returned true.
     */
    private boolean isOverWriteMifare() {
        return mCardInfo.isMiFareCard() && ((MifareCardInfo) mCardInfo).isOverWrite();
    }

    /**
     * Observer for the version-control failure code. The retry dialog is only shown while the
     * fragment is active.
     */
    private void onQueryProtocolFailure(Integer errorCode) {
        Logger.log("queryAllServiceProtocol onFailure, errorCode:" + errorCode);
        if (isFragmentActive()) {
            showQueryFailedDialog();
        }
    }

    /**
     * If the server asks for confirmation, the version id is stored against the card type. Issuing
     * restarts here only when the card has a name and the user had already confirmed. Otherwise it
     * waits for the accept button.
     */
    private void onQueryProtocolSuccess(VersionControlInfo controlInfo) {
        Logger.log("queryAllServiceProtocol onSuccess");
        if (isFragmentActive()) {
            if (controlInfo.mNeedConfirm) {
                Logger.log("queryAllServiceProtocol onSuccess, needConfirm:" + controlInfo.mNeedConfirm);
                CardUpdateManager.saveConfirmedVersionId(mAppContext, mCardInfo.mCardType, controlInfo.mVersionControlId);
            }
            if (acceptsCardInfo(mCardInfo) && cardIntroViewModel.isTransConfirmed()) {
                startIssue();
            }
        }
    }

    /**
     * Step 1 marks an issue as pending, step 2 reaches the empty onIssueProgress, step 3 reports a
     * final result, and steps 4 to 6 share handleExecutionOperation. Any other step value is
     * ignored.
     */
    private void handleStep(Bundle bundle) {
        switch (bundle.getInt("step")) {
            case 1:
                onStepStart();
                break;
            case 2:
                onIssueProgress(bundle.getInt("issue_progress"));
                break;
            case 3:
                // getInt returns 0 when the key is absent. A step-3 bundle without error_code is
                // therefore reported as code 0, which message case 3 treats as success.
                int errorCode = bundle.getInt("error_code");
                String errorDesc = bundle.getString("error_desc");
                reportIssueResult(new ServiceResult(errorCode, errorDesc));
                break;
            case 4:
            case 5:
            case 6:
                handleExecutionOperation(bundle);
                break;
        }
    }

    /**
     * Bound to the switchEnabled LiveData. Setting switchEnabled to true shows the loading text
     * and false hides it, so onPause and every setSwitchEnabled(false) call also close the loading
     * state.
     */
    private void onLoadingChanged(Boolean loading) {
        if (loading) {
            showProgressMessage(getString(R.string.handle_loading));
        } else {
            hideProgress();
        }
    }

    /**
     * The config is kept so that updateCardFromIntent and message case 9 can refresh the hint text
     * later without a new query.
     */
    private void onConfigChanged(ConfigInfo configInfo) {
        this.configInfo = configInfo;
        loadBannerGuide(this.configInfo);
        updateHintText(this.configInfo);
    }

    /**
     * On success the first data element is taken as the DeductInfo. If it never arrives,
     * deductInfo stays null, and buildTransferResult then hides auto-recharge and passes -1 as the
     * footer text.
     */
    private void onDeductServiceResult(ServiceResult serviceResult) {
        if (isFragmentActive() && serviceResult.isSuccess()) {
            deductInfo = (DeductInfo) serviceResult.data[0];
        } else {
            Logger.log("CardIntroFragment queryDeductServiceByAsync onFail errorCode:" + serviceResult.code + " errorMsg:" + serviceResult.message);
        }
    }

    /**
     * Observer on the error LiveData. Issuing is reported as code 0 whatever the RF config
     * outcome, and a failed result only sets the key_add_rf_config_again preference flag.
     */
    private void onRfConfigResult(ServiceResult rfConfigResult) {
        reportIssueResult(new ServiceResult(0));
        if (!rfConfigResult.isSuccess()) {
            PreferenceUtils.putBoolean(mAppContext, "key_add_rf_config_again", true);
        }
    }

    /**
     * When the progress layout is already visible and what is 2, only the bar and the text are
     * updated, through message case 2. Any other event with status true goes to showIssueProgress,
     * which also reveals the layout, hides the bottom bar and tracks the scene. Status false hides
     * the progress.
     */
    private void onProgressBarEvent(Bundle bundle) {
        if (bundle.getBoolean("progress_bar_status")) {
            int what = bundle.getInt("what");
            if (this.progressLayout != null && this.progressLayout.getVisibility() == View.VISIBLE && what == 2) {
                handler.obtainMessage(2, Integer.valueOf(bundle.getInt("issue_progress"))).sendToTarget();
            } else {
                showIssueProgress(bundle.getInt("issue_progress"));
            }
        } else {
            hideIssueProgress();
        }
    }

    /**
     * Does nothing without an activity. A new MiFare card hides this fragment's view and opens the
     * blank-card guide with request 301, whose result finishes with RESULT_OK. Every other card
     * sets RESULT_OK and finishes, and first opens the issued-card list when showAnim is true.
     */
    private void openIssuedCardList(boolean showAnim) {
        if (mActivity == null) {
            return;
        }
        if (isMifareNewCard()) {
            View view = getView();
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            Intent intent = BlankCardWriteGuideActivity.createIntent(mActivity, mCardInfo.getAid());
            startActivityForResult(intent, 301);
        } else {
            if (showAnim) {
                Bundle bundle = new Bundle();
                // This clears the status on the mCardInfo object this fragment holds, not on a
                // copy, before it is put into the bundle.
                mCardInfo.mStatus = null;
                bundle.putParcelable("card_info", mCardInfo);
                Intent intent = new Intent(mActivity, IssuedTransCardListActivity.class);
                // CLEAR_TOP brings back an existing list activity instead of stacking a new one
                // above it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtras(bundle);
                startActivity(intent);
            }
            mActivity.setResult(Activity.RESULT_OK);
            finishActivity();
        }
    }

    /**
     * Disables accepting when stock runs out. It is reached from updateViewForState and from the
     * cancel button of issue dialog 2.
     */
    private void showNoStockView() {
        promotionText.setVisibility(View.INVISIBLE);
        protocolsLayout.setVisibility(View.GONE);
        acceptButton.setEnabled(false);
        acceptButton.setText(R.string.card_intro_intro_no_stock);
    }

    /**
     * The "handler" route turns the bundle into handler messages. Code 9 with error 0 carries the
     * card to case 9, and a non-zero error is wrapped in a BaseResponse for case 8. The "intent"
     * route opens recharge, returns a MiFare entrance result, or hands the result to
     * onIssueResult. Unknown routes, what codes or types are ignored.
     */
    private void handleExecutionOperation(Bundle bundle) {
        String executionOperation = bundle.getString("execution_operation");
        if (TextUtils.equals(executionOperation, "handler")) {
            int what = bundle.getInt("what");
            if (what == 9) {
                int errorCode = bundle.getInt("error_code");
                if (errorCode == 0) {
                    handler.obtainMessage(9, 0, 0, bundle.getParcelable("card_info")).sendToTarget();
                } else {
                    String errorDesc = bundle.getString("error_desc");
                    BaseResponse response = new BaseResponse();
                    response.setErrorDesc(errorDesc);
                    response.setErrorCode(errorCode);
                    handler.obtainMessage(8, response).sendToTarget();
                }
            } else if (what == 4) {
                handler.sendEmptyMessage(4);
            } else if (what == 7) {
                String errorMsg = bundle.getString("error_desc");
                handler.obtainMessage(7, errorMsg).sendToTarget();
            } else if (what == 5) {
                handler.obtainMessage(5, 0, 0, bundle.getParcelable("card_info")).sendToTarget();
            }
        } else if (TextUtils.equals(executionOperation, "intent")) {
            String type = bundle.getString("type");
            if (TextUtils.equals(type, "DUMMY")) {
                Intent intent = new Intent(mActivity, RechargeActivity.class);
                // The card is written into the fragment's own arguments bundle, which is then
                // copied into the intent. With null arguments the recharge screen gets no extras
                // at all.
                Bundle arguments = getArguments();
                if (arguments != null) {
                    arguments.putParcelable("card_info", mCardInfo);
                    intent.putExtras(arguments);
                }
                // Request code 1 is handled in handleActivityResult: RESULT_OK applies the
                // returned card and RESULT_CANCELED finishes.
                startActivityForResult(intent, 1);
            } else if (TextUtils.equals(type, "MIFARE_ENTRANCE")) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("result_code", bundle.getInt("error_code"));
                resultIntent.putExtra("result_msg", bundle.getString("error_desc"));
                // The caller can tell this outcome apart from RESULT_OK and RESULT_CANCELED.
                mActivity.setResult(Activity.RESULT_FIRST_USER, resultIntent);
                finishActivity();
            } else if (TextUtils.equals(type, "ALL")) {
                onIssueResult(bundle.getInt("error_code"), bundle.getString("error_desc"));
            }
        }
    }

    private void onIssueProgress(int value) {

    }

    /**
     * Setting pendingResume first makes isIssueInProgress true, so onFirstShow does not finish the
     * activity and canShowContent hides the content while message 1 marks progress as running.
     */
    private void onStepStart() {
        cardIntroViewModel.setPendingResume(true);
        handler.obtainMessage(1).sendToTarget();
    }

    /**
     * A MiFare overwrite resumes the existing flow directly, without the loading text or card
     * verification. Any other card shows the loading text, sets transConfirmed and verifies
     * asynchronously. Because transConfirmed is set, onQueryProtocolSuccess, onCardReadyChanged
     * and message case 5 can restart or resume issuing later.
     */
    private void startIssue() {
        if (isOverWriteMifare()) {
            cardIntroViewModel.resumeIssue();
        } else {
            showProgressMessage(getString(R.string.handle_loading));
            cardIntroViewModel.setTransConfirmed(true);
            cardIntroViewModel.verifyCardAsync(mCardInfo);
        }
    }

    private void queryDeductService() {
        transitCardViewModel.queryDeductService(mCardInfo);
    }

    /**
     * The code and message travel as arg1 and obj to message case 3. pendingResume is cleared as
     * soon as the message is posted.
     */
    private void reportIssueResult(ServiceResult result) {
        handler.obtainMessage(3, result.code, 0, result.message).sendToTarget();
        cardIntroViewModel.setPendingResume(false);
    }

    /**
     * Switches between the error and content layouts and blanks the action bar. When the card is
     * not ready it sets action bar mode 1 and stops. When it is ready it fills in the image, title
     * and intro text, then applies the no-stock or unavailable state from mServiceStatus.
     */
    private void updateViewForState(boolean cardReady) {
        errorLayout.setVisibility(cardReady ? View.GONE : View.VISIBLE);
        contentLayout.setVisibility(cardReady ? View.VISIBLE : View.GONE);

        ActionBar supportActionBar = mActivity.getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
            supportActionBar.setTitle("");
        }
        if (!cardReady) {
            mActivity.setActionBarMode(1);
            return;
        }
        // A configured pre-issue background URL wins. Otherwise the local drawable for the card
        // type is used, and 0 clears the image.
        if (mCardInfo.mCardUIInfo != null && !TextUtils.isEmpty(mCardInfo.mCardUIInfo.mPreIssuedDetailBgUrl)) {
            Glide.with(this)
                    .load(ImageUrlUtil.create(mCardInfo.mCardUIInfo.mPreIssuedDetailBgUrl))
                    .into(opencardImage);
        } else {
            opencardImage.setImageResource(getCardBackground());
        }
        if (supportActionBar != null) {
            supportActionBar.setTitle(mCardInfo.mCardName);
        }
        // Cards that can be transferred in keep their intro text here, because updateHintText sets
        // it from the TRANSFER_IN_TIPS config.
        if (mCardInfo.mCardUIInfo != null && !mCardInfo.canTransferIn()) {
            introText.setText(mCardInfo.mCardUIInfo.mCardDesc);
        }
        if (mCardInfo.mServiceStatus == CardInfo.ServiceStatus.no_stock) {
            showNoStockView();
        }
        if (mCardInfo.mServiceStatus == CardInfo.ServiceStatus.negative) {
            showServiceUnavailable();
        }
    }

    /**
     * Shows the progress layout in place of the bottom bar and disables the switch, which hides
     * the loading text. It also sends one tracking event per call.
     */
    private void showIssueProgress(int progress) {
        if (progressLayout != null && progressLayout.getVisibility() != View.VISIBLE) {
            progressLayout.setVisibility(View.VISIBLE);
        }
        if (bottomBar != null && bottomBar.getVisibility() == View.VISIBLE) {
            bottomBar.setVisibility(View.GONE);
        }
        cardIntroViewModel.setSwitchEnabled(false);
        issueProgressBar.setProgress(progress);
        // For example, progress 40 becomes the format argument of paynext_transfer_progress_value,
        // and the same resource with 0 is used when the progress is reset.
        progressValueText.setText(getResources().getString(R.string.paynext_transfer_progress_value, progress));

        if (mCardInfo != null) {
            // The MiFare check comes first, so a card that reports both types is tracked as
            // mifareIssuing. A card of neither type keeps the literal "unKnow".
            String scene = "unKnow";
            if (mCardInfo.isMiFareCard()) {
                scene = "mifareIssuing";
            } else if (mCardInfo.isTransCard()) {
                scene = "issuing";
            }

            OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams().putParam("tsm_screenName", scene).putParam("tsm_cardType", mCardInfo == null ? "null" : mCardInfo.mCardType).putParam("tsm_cardName", mCardInfo != null ? mCardInfo.mCardName : "null");
            OneTrackHelper.track("tsm_dalmeDorFragment", eventParams);
        }
    }

    /**
     * The dialog is built once and reused on later failures. Cancel and the negative button leave
     * the activity, and the positive button queries version control again, whose results come back
     * through the same observers.
     */
    private void showQueryFailedDialog() {
        if (alertDialog == null) {
            alertDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.alert_title_default).setMessage(R.string.alert_msg_query_all_service_protocol_failed).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (isFragmentActive()) {
                        finishActivity();
                    }
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finishActivity();
                }
            }).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    issueViewModel.queryVersionControl(mCardInfo.mCardType, CardOperation.ISSUE);
                }
            }).create();
        }
        alertDialog.show();
    }

    /**
     * Used by message case 4 when a MiFare card needs neither the new-card screen nor renaming. It
     * opens the success page, sets RESULT_OK and finishes.
     */
    private void jumpToTransitResult() {
        Intent intent = new Intent(mAppContext, TransitResultActivity.class);
        intent.putExtra("key_result_info", buildIssueSuccessResult());
        intent.putExtra("card_info", mCardInfo);
        startActivity(intent);
        getActivity().setResult(Activity.RESULT_OK);
        finishActivity();
    }

    /**
     * The card-type key is tried first: a card type SPTC looks up PAGER_USER_GUIDE_SPTC and falls
     * back to PAGER_USER_GUIDE. The TypeToken keeps the generic List element type that Gson needs.
     * The list can still be null when it is handed to the banner.
     */
    private void loadBannerGuide(ConfigInfo configInfo) {
        Type type = new TypeToken<List<ConfigInfo.BannerInfo>>() {
        }.getType();
        List<ConfigInfo.BannerInfo> bannerInfoList = (List<ConfigInfo.BannerInfo>) configInfo.getInfo("PAGER_USER_GUIDE_" + mCardInfo.mCardType, type);
        if (bannerInfoList == null) {
            bannerInfoList = (List<ConfigInfo.BannerInfo>) configInfo.getInfo("PAGER_USER_GUIDE", type);
        }
        // The static card image is hidden whenever the banner data is set, so the banner takes its
        // place.
        opencardImage.setVisibility(View.INVISIBLE);
        bannerView.setData(new BannerAdapter(getContext()), bannerInfoList);
    }

    /**
     * An issue order takes precedence over transfer-in, and both need a loaded config. With a null
     * config, or neither case, only the card's own description is shown. The progress description
     * changes only in the first two branches.
     */
    private void updateHintText(ConfigInfo configInfo) {
        if (mCardInfo.hasIssueOrder() && configInfo != null) {
            progressDescText.setText(R.string.card_intro_progress_bar_issue_hint);
            CardOperationConfigInfo operationConfigInfo = configInfo.getInfo("ISSUE_CARD_TIPS", CardOperationConfigInfo.class);
            if (operationConfigInfo != null) {
                promotionText.setVisibility(View.VISIBLE);
                promotionText.setText(operationConfigInfo.getTitle());
                introText.setText(operationConfigInfo.getDesc());
            }
        } else if (mCardInfo.canTransferIn() && configInfo != null) {
            progressDescText.setText(R.string.card_intro_progress_bar_shift_in_hint);
            CardOperationConfigInfo operationConfigInfo = configInfo.getInfo("TRANSFER_IN_TIPS", CardOperationConfigInfo.class);
            if (operationConfigInfo != null) {
                promotionText.setVisibility(View.VISIBLE);
                promotionText.setText(operationConfigInfo.getTitle());
                introText.setText(operationConfigInfo.getDesc());
            }
        } else {
            if (mCardInfo.mCardUIInfo != null) {
                promotionText.setVisibility(View.INVISIBLE);
                introText.setText(mCardInfo.mCardUIInfo.mCardDesc);
            }
        }
    }

    /**
     * The success page for a MiFare issue. The handler class name given to the builder, together
     * with issueCompletedAction, travels to TransitResultActivity.
     */
    private ResultInfo buildIssueSuccessResult() {
        return new ResultInfo.Builder(MifareCardActionHandler.class.getName())
                .setCardInfo(mCardInfo)
                .setTitle(getString(R.string.entrance_card_emulation))
                .setResultIconRes(R.drawable.paynext_result_icon_success)
                .setContentStrRes(R.string.result_opencard_success)
                .setContentColorRes(R.color.nextpay_transit_result_success_content_color)
                .setContentDetail(getString(R.string.paynext_result_issue_success_content_detail))
                .setOpBtnTextStrRes(R.string.paynext_result_success_footer_op_btn_txt)
                .setBtnResLayoutId(R.layout.paynext_result_button_warning)
                .setIssueCompletedAction(this.issueCompletedAction)
                .build();
    }

    /**
     * The title and content depend on actionType: "giveCard" shows the card name and the
     * receive-failed text, anything else the shift-in texts. An empty message falls back to the
     * default failure detail.
     */
    private ResultInfo buildIssueFailResult(String message) {
        return new ResultInfo.Builder(CardIntroActionHandler.class.getName())
                .setCardInfo(mCardInfo)
                .setTitle(TextUtils.equals(actionType, "giveCard") ? mCardInfo.mCardName : getString(R.string.paynext_result_shift_in_title))
                .setResultIconRes(R.drawable.paynext_result_icon_fail)
                .setContentStrRes(
                        TextUtils.equals(actionType, "giveCard") ? R.string.paynext_result_receive_fail_content : R.string.paynext_result_shift_in_fail_content)
                .setContentColorRes(R.color.nextpay_transit_result_fail_content_color)
                .setContentDetail(TextUtils.isEmpty(message) ? getString(R.string.paynext_result_shift_in_fail_content_detail) : message)
                .setOpBtnTextStrRes(R.string.paynext_result_shift_in_fail_footer_op_btn_txt)
                .setBtnResLayoutId(R.layout.paynext_result_button)
                .build();
    }

    /**
     * A card with a transfer-in order gets the shift-in success page. Other cards get an issue or
     * receive page whose detail text depends on whether quick-pick is enabled for the card.
     */
    private ResultInfo buildTransferResult() {
        ResultInfo resultInfo;
        boolean enableQuickPickCard = QuickPickCardHelper.enableQuickPickCard(mAppContext, mCardInfo);
        if (mCardInfo.hasTransferInOrder()) {
            resultInfo = new ResultInfo.Builder(IssuedCardActionHandler.class.getName())
                    .setCardInfo(mCardInfo)
                    .setTitle(getString(R.string.paynext_result_shift_in_title))
                    .setResultIconRes(R.drawable.paynext_result_icon_success)
                    .setContentStrRes(R.string.paynext_result_shift_in_success_content)
                    .setContentColorRes(R.color.nextpay_transit_result_success_content_color)
                    .setContentDetail(getString(R.string.paynext_result_shift_in_success_content_detial))
                    .setOpBtnTextStrRes(R.string.paynext_result_success_footer_op_btn_txt)
                    .setBtnResLayoutId(R.layout.paynext_result_button_warning)
                    .build();
        } else {
            ResultInfo.Builder builder = new ResultInfo.Builder(CardActionNavigator.class.getName())
                    .setCardInfo(mCardInfo)
                    .setTitle(mCardInfo.mCardName)
                    .setResultIconRes(R.drawable.paynext_result_icon_success)
                    .setContentStrRes(
                            TextUtils.equals(actionType, "giveCard") ? R.string.paynext_result_receive_success_content : R.string.paynext_result_issue_success_content)
                    .setContentColorRes(R.color.nextpay_transit_result_success_content_color)
                    .setContentDetail(
                            enableQuickPickCard ? getString(R.string.paynext_result_issue_success_setting_quick_card_hint)
                                    : getString(R.string.paynext_result_issue_success_unsetting_quick_card_hint));
            // For "giveCard" the footer text is the recharge text. Otherwise it depends on the
            // deduct service: its text when the service is available, and -1 when it is not. The
            // same condition turns on auto-recharge.
            int opTextStrRes = R.string.paynext_result_issue_success_footer_op_recharge_text;
            if (TextUtils.equals(actionType, "giveCard")) {
                opTextStrRes = R.string.paynext_result_issue_success_footer_op_recharge_text;
            } else {
                opTextStrRes =
                        (deductInfo != null && deductInfo.isServiceAvailable()) ? R.string.paynext_result_issue_success_footer_op_text : -1;
            }

            resultInfo = builder.setOpTextStrRes(opTextStrRes)
                    .setOpBtnTextStrRes(R.string.paynext_result_success_footer_op_btn_txt)
                    .showAutoRecharge(deductInfo != null && deductInfo.isServiceAvailable())
                    .setBtnResLayoutId(R.layout.paynext_result_button_warning)
                    .build();
        }
        return resultInfo;
    }

    /**
     * 0 reports that the card is already issued, 1 offers to leave with RESULT_OK, and 2 reports
     * no stock. Any other status shows nothing. None of these dialogs is stored in alertDialog, so
     * dismissDialog does not close them.
     */
    private void showIssueDialog(int issueStatus) {
        switch (issueStatus) {
            case 0: {
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.alert_card_has_issued_title)
                        .setMessage(getString(R.string.alert_issue_conflict, mCardInfo.mCardName))
                        .setPositiveButton(R.string.confirm, null)
                        .create();
                dialog.show();
                break;
            }
            case 1: {
                AlertDialog dialog_outer = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.alert_card_prompt_title)
                        .setMessage(R.string.alert_card_exit_retry_msg)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().setResult(Activity.RESULT_OK);
                                finishActivity();
                            }
                        }).create();
                dialog_outer.show();
                break;
            }
            // In this dialog the cancel button keeps the page open in the no-stock state, and
            // confirm finishes the activity.
            case 2: {
                AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.alert_card_has_issued_title).setMessage(R.string.alert_msg_no_stock).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showNoStockView();
                    }
                }).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishActivity();
                    }
                }).create();
                dialog.show();
                break;
            }
        }
    }

    /**
     * Replaces mCardInfo with the card_info extra, which is null if the extra is missing, then
     * lets the view model read the same intent. Issuing resumes only when transConfirmed is true
     * after handleIntent. It is used for the recharge result and for background progress events.
     */
    private void updateCardFromIntent(Intent data) {
        mCardInfo = data.getParcelableExtra("card_info");
        cardIntroViewModel.handleIntent(data);
        if (cardIntroViewModel.isTransConfirmed()) {
            updateHintText(configInfo);
            cardIntroViewModel.setProgressRunning(true);
            cardIntroViewModel.resumeIssue();
        }
    }

    /**
     * SPTC has its own drawable, and LNT and BMAC share one. The comparison is exact and
     * case-sensitive.
     */
    private int getCardBackground() {
        if (TextUtils.equals(mCardInfo.mCardType, "SPTC")) {
            return R.drawable.card_intro_sptc_bg;
        }
        if (TextUtils.equals(mCardInfo.mCardType, "LNT") || TextUtils.equals(mCardInfo.mCardType, "BMAC")) {
            return R.drawable.card_intro_lnt_bg;
        }
        // No background of its own: 0 clears the image (-1 is no resource and threw).
        return 0;
    }

    /**
     * The lower-cased card type goes between a fixed prefix and ".htm", so a card type ABC ends in
     * protocols_abc.htm. mCardType must not be null.
     */
    private String buildProtocolsUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append("https://cdn.example/pay/app/protocols_");
        sb.append(mCardInfo.mCardType.toLowerCase());
        sb.append(".htm");
        return sb.toString();
    }

    /**
     * The bar and its text are reset to 0 only when the layout was visible. The bottom bar is
     * shown again whenever it is hidden.
     */
    private void hideIssueProgress() {
        if (progressLayout != null && progressLayout.getVisibility() == View.VISIBLE) {
            progressLayout.setVisibility(View.GONE);
            issueProgressBar.setProgress(0);
            progressValueText.setText(getResources().getString(R.string.paynext_transfer_progress_value, 0));
        }
        if (bottomBar != null && bottomBar.getVisibility() != View.VISIBLE) {
            bottomBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Closes only the cached query-failed dialog. It is called from onPauseHook.
     */
    private void dismissDialog() {
        if (alertDialog != null)
            alertDialog.dismiss();
    }

    /**
     * Must run before any method that touches these views. The accept button's enabled state
     * follows the contracts checkbox from here on.
     */
    private void bindViews(View content) {
        opencardImage = content.findViewById(R.id.card_intro_rl_opencard);
        bannerView = content.findViewById(R.id.card_intro_banner);
        bannerView.setIndicatorBarBackground(R.drawable.viewpager_indicator_item_bg_shape_selector_grey);
        bannerView.scrollIndicator(R.dimen.banner_indicator_bar_item_dimen, 0);
        bannerView.moveIndicator(R.dimen.banner_indicator_bar_item_dimen_selected_width, R.dimen.banner_indicator_bar_item_dimen_selected_height);
        errorLayout = content.findViewById(R.id.card_intro_fl_error);
        contentLayout = content.findViewById(R.id.card_intro_layout);
        acceptButton = content.findViewById(R.id.card_intro_btn_accept);
        acceptButton.setOnClickListener(onClickListener);
        contractsCheckBox = content.findViewById(R.id.card_intro_chk_contracts);
        contractsCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        introText = content.findViewById(R.id.card_intro_tv_intro);
        promotionText = content.findViewById(R.id.card_intro_tv_promotion);
        bottomBar = content.findViewById(R.id.card_intro_bottom_bar);
        protocolsLayout = content.findViewById(R.id.card_intro_ll_protocols);

        progressLayout = content.findViewById(R.id.card_intro_ll_progress);
        issueProgressBar = (ProgressBar) content.findViewById(R.id.card_intro_progress_issue);
        progressDescText = (TextView) content.findViewById(R.id.card_intro_progress_desc);
        progressValueText = (TextView) content.findViewById(R.id.card_intro_progress_value);
    }

    /**
     * mMifareCardType 1 is what sends openIssuedCardList to the blank-card guide instead of the
     * issued-card list.
     */
    private boolean isMifareNewCard() {
        return mCardInfo != null && mCardInfo.isMiFareCard() && 1 == ((MifareCardInfo) mCardInfo).mMifareCardType;
    }

    /**
     * A result saved through setActivityResult is processed once and then cleared, so the next
     * back press goes to the default handling.
     */
    @Override
    public boolean onBackPressed() {
        ActivityResultInfo resultInfo = cardIntroViewModel.getActivityResult();
        if (resultInfo != null) {
            resultInfo.processResult();
            cardIntroViewModel.setActivityResult(null);
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    /**
     * super runs first for every code. The numbered cases match the messages posted by handleStep,
     * handleExecutionOperation, onProgressBarEvent, onStepStart and reportIssueResult.
     */
    @Override
    protected void handleFragmentMessage(Message msg, FragmentActivity activity) {
        super.handleFragmentMessage(msg, activity);
        switch (msg.what) {
            case 1: {
                cardIntroViewModel.setProgressRunning(true);
                break;
            }
            case 2: {
                int progress = (Integer) msg.obj;
                issueProgressBar.setProgress(progress);
                progressValueText.setText(getResources().getString(R.string.paynext_transfer_progress_value, progress));
                break;
            }
            // Code 0 marks the card as issued, sets RESULT_OK, finishes the step as success and
            // logs the event "operation_cardIntro_success" with the card type. Any non-zero code
            // goes to onIssueFailed.
            case 3: {
                String errorMsg = (String) msg.obj;
                int errorCode = msg.arg1;
                cardIntroViewModel.setSwitchEnabled(false);
                if (errorCode == 0) {
                    mCardInfo.mHasIssue = true;
                    activity.setResult(Activity.RESULT_OK);
                    cardIntroViewModel.finishStep(true, 0, null);
                    Map<String, String> params = new HashMap<>();
                    params.put("card_type", mCardInfo.mCardType);
                    AnalyticsTracker.getInstance().trackEvent("transit", String.format("operation_%s_success", "cardIntro"), params);
                } else {
                    onIssueFailed(errorCode, errorMsg);
                }
                break;
            }
            // MiFare cards branch on overwrite, community apply, prepared encrypted data and
            // customizability, in that order. Traditional car keys go to renaming, and every other
            // card goes to the success result. Screens started with request 2 come back through
            // handleActivityResult.
            case 4: {
                cardIntroViewModel.setProgressRunning(false);
                if (mCardInfo != null && mCardInfo.isMiFareCard()) {
                    MifareCardInfo mifareCardInfo = (MifareCardInfo) mCardInfo;
                    if (mifareCardInfo.isOverWrite()) {
                        ViewUtils.showToastFromResource(mAppContext, R.string.nextpay_door_card_community_permission_change_success);
                        openIssuedCardList(false);
                        // The break leaves the whole switch, so the overwrite and community-apply
                        // branches skip the MiFare tracking event below.
                        break;
                    } else if (fromCommunityApply) {
                        ViewUtils.showToastFromResource(mAppContext, R.string.nextpay_door_card_community_apply_success);
                        openIssuedCardList(false);
                        break;
                    } else {
                        if (mifareCardInfo.isEncryptedDataPrepared()) {
                            Intent intent = new Intent(mAppContext, NewMifareCardActivity.class);
                            intent.putExtra("door_card_not_yet_set_card_name", true);
                            intent.putExtra("door_card_authenticate_key_flag", true);
                            intent.putExtra("key_channel", 1);
                            intent.putExtra("card_info", mCardInfo);
                            startActivityForResult(intent, 2);
                        } else if (mifareCardInfo.isCustomizable() && !mifareCardInfo.isSupportDownload()) {
                            Intent intent = new Intent(getActivity(), MifareCardRenameActivity.class);
                            intent.putExtra("productId", ((MifareCardInfo) mCardInfo).getProductId());
                            intent.putExtra("type", mifareType);
                            intent.putExtra("card_info", mCardInfo);
                            intent.putExtra("key_intent_from", 1);
                            startActivityForResult(intent, 2);
                        } else {
                            jumpToTransitResult();
                        }
                    }
                    OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams().putParam("tsm_screenName", "mifareIssueFinish").putParam("tsm_cardType", mCardInfo == null ? "null" : mCardInfo.mCardType).putParam("tsm_cardName", mCardInfo != null ? mCardInfo.mCardName : "null").putParam("tsm_countEncryptedSector", encryptionSectorCount);
                    OneTrackHelper.track("tsm_dalmeDorFragment", eventParams);
                } else if (mCardInfo != null && mCardInfo.isTraditionalCarKeyCard()) {
                    ProprietaryCarKeyCardInfo mifareCardInfo = (ProprietaryCarKeyCardInfo) mCardInfo;
                    Intent intent = new Intent(getActivity(), CarKeyRenameActivity.class);
                    intent.putExtra("productId", mifareCardInfo.getProductId());
                    intent.putExtra("card_info", mCardInfo);
                    intent.putExtra("key_intent_from", 1);
                    startActivityForResult(intent, 2);
                } else {
                    OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
                    eventParams.putParam("tsm_cardName", mCardInfo != null ? mCardInfo.mCardName : "null");
                    if (TextUtils.equals(actionType, "giveCard")) {
                        eventParams.putParam("tsm_screenName", "cardGiveResult").putParam("tsm_result", "success");
                    } else {
                        eventParams.putParam("tsm_screenName", "issueFinish");
                    }
                    OneTrackHelper.track("tsm_dalmeDorFragment", eventParams);
                    onIssueResult(0, null);
                }
                break;
            }
            // A result of 0 for a card that is already issued marks it issued, shows the leave
            // dialog and broadcasts the updated card. Otherwise issuing resumes if the user
            // confirmed, or the card is submitted again.
            case 5: {
                CardInfo currentCardInfo = (CardInfo) msg.obj;
                cardIntroViewModel.setSwitchEnabled(false);
                if (msg.arg1 == 0 && currentCardInfo != null && currentCardInfo.mHasIssue) {
                    mCardInfo.mHasIssue = true;
                    showIssueDialog(1);
                    Intent intent = new Intent("com.xiaomi.dalmedor.action.UPDATE_CARD_INFO");
                    intent.setPackage("com.miui.dalmedor");
                    intent.putExtra("card_info", mCardInfo);
                    intent.putExtra("action_type", 1);
                    // The broadcast is limited to the app's own package, and only receivers
                    // holding the given permission get it.
                    mAppContext.sendBroadcast(intent, "com.miui.dalmedor.permission.TSM_GROUP");
                } else {
                    if (cardIntroViewModel.isTransConfirmed()) {
                        cardIntroViewModel.resumeIssue();
                    } else {
                        submitCurrentCard();
                    }
                }
                break;
            }
            case 6: {
                openIssuedCardList(true);
                break;
            }
            // Shows the failure page with the message posted from what code 7, sets RESULT_OK and
            // finishes.
            case 7: {
                String msgDesc = (String) msg.obj;
                Intent intent = new Intent(mAppContext, TransitResultActivity.class);
                intent.putExtra("key_result_info", buildIssueFailResult(msgDesc));
                intent.putExtra("card_info", mCardInfo);
                startActivity(intent);
                setResultCode(Activity.RESULT_OK);
                finishActivity();
                break;
            }
            case 8: {
                BaseResponse response = (BaseResponse) msg.obj;
                String message = response.getErrorDesc();
                int errorCode = response.getErrorCode();
                // Only this error code returns RESULT_CANCELED with errorCode and errorMsg extras.
                // Any other code shows a toast, using the default text when the message is empty,
                // and returns RESULT_OK. Both paths finish.
                if (errorCode == 90020) {
                    Intent intent = new Intent("com.miui.dalmedor");
                    intent.putExtra("errorCode", errorCode);
                    intent.putExtra("errorMsg", message);
                    setResult2(Activity.RESULT_CANCELED, intent);
                } else {
                    ViewUtils.showToast(mAppContext, TextUtils.isEmpty(message) ? getString(R.string.alert_no_transfer_card_order) : message);
                    setResultCode(Activity.RESULT_OK);
                }
                finishActivity();
                break;
            }
            // Does the same as updateCardFromIntent, but the card comes from the message and a new
            // intent is built so handleIntent sees the card_info extra.
            case 9: {
                mCardInfo = (CardInfo) msg.obj;
                Intent intent = new Intent().putExtra("card_info", mCardInfo);
                cardIntroViewModel.handleIntent(intent);
                if (cardIntroViewModel.isTransConfirmed()) {
                    updateHintText(configInfo);
                    cardIntroViewModel.setProgressRunning(true);
                    cardIntroViewModel.resumeIssue();
                }
                break;
            }
        }
    }


    /**
     * Always reports back handling as taken over by this fragment.
     */
    protected boolean isBackHandled() {
        return true;
    }

    /**
     * Request 1 is the recharge screen. RESULT_OK applies the returned card unless a background
     * event has already locked the state, and RESULT_CANCELED finishes. Request 2 is the new-card
     * or rename screen, where OK opens the list without animation and cancel passes its data back.
     * Request 301 finishes with OK whatever the result code.
     */
    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.log("issue result in background : " + cardIntroViewModel.isLocked() + " , resultCode : " + resultCode);
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    if (!cardIntroViewModel.isLocked()) {
                        updateCardFromIntent(data);
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    finishActivity();
                }
                break;
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    openIssuedCardList(false);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    setResult2(resultCode, data);
                    finishActivity();
                }
                break;
            case 301: {
                setResultCode(Activity.RESULT_OK);
                finishActivity();
                break;
            }
        }
    }

    /**
     * Leaves with RESULT_CANCELED unless an issue is pending.
     */
    protected void onFirstShow() {
        if (!isIssueInProgress()) {
            finishWithResult();
        }
    }

    protected void showServiceUnavailable() {
        promotionText.setVisibility(View.INVISIBLE);
        protocolsLayout.setVisibility(View.GONE);
        acceptButton.setEnabled(false);
        acceptButton.setText(R.string.service_unavailable);
    }

    /**
     * Success jumps to the result page with RESULT_OK, and its notification opens the issued-card
     * list. Failure jumps to order details with the view model's bundle and the error, and returns
     * RESULT_CANCELED with card, deduct and error extras. The finished info goes to processResult
     * with this fragment as its callback.
     */
    public void onIssueResult(int errorCode, String errorMsg) {
        Logger.log("process issued result");
        Intent intent = null;
        ActivityResultInfo activityResultInfo;
        if (errorCode == 0) {
            Intent intentSuccess = new Intent(mAppContext, TransitResultActivity.class);
            intentSuccess.putExtra("key_result_info", buildTransferResult());
            if (TextUtils.equals(actionType, "giveCard")) {
                intentSuccess.putExtra("action_type", "giveCard");
            }
            intentSuccess.putExtra("card_info", mCardInfo);
            activityResultInfo = new ActivityResultInfo(this);
            activityResultInfo.setJumpIntent(intentSuccess);
            activityResultInfo.setActivityResultCode(Activity.RESULT_OK);
            intent = new Intent(mAppContext, IssuedTransCardListActivity.class);
            intent.putExtra("key_intent_from", "from_travel_notification");
            Bundle bundle = new Bundle();
            bundle.putParcelable("card_info", mCardInfo);
            intent.putExtras(bundle);
        } else {
            Intent intentOrderDetail = new Intent(mAppContext, CardOrderDetailActivity.class);
            intent = intentOrderDetail;
            Bundle bundle = cardIntroViewModel.getActivityBundle();
            if (bundle != null) {
                intentOrderDetail.putExtras(bundle);
            }
            intentOrderDetail.putExtra("error_code", errorCode);
            intentOrderDetail.putExtra("error_desc", errorMsg);
            activityResultInfo = new ActivityResultInfo(this);
            activityResultInfo.setJumpIntent(intentOrderDetail);
            activityResultInfo.setActivityResultCode(Activity.RESULT_CANCELED);
            Intent intentResult = new Intent();
            intentResult.putExtra("card_info", mCardInfo);
            intentResult.putExtra("deduct_info", deductInfo);
            intentResult.putExtra("error_code", errorCode);
            intentResult.putExtra("error_desc", errorMsg);
            activityResultInfo.setActivityResultIntent(intentResult);
        }
        activityResultInfo.setActivityFinish(true);
        NotificationSender.NotificationInfo params = new NotificationSender.NotificationInfo();
        params.setTitle(mCardInfo.mCardName);
        // On success the balance is formatted into the notification text, and on failure a fixed
        // text is used.
        params.setContentText(
                errorCode == 0 ? getString(R.string.notification_issue_success_tip, BalanceFormatter.format(mCardInfo.mCardBalance)) : getString(R.string.notification_issue_fail_tip));
        params.setIntent(intent);
        // Cards with a transfer-in order get no notification.
        if (!mCardInfo.hasTransferInOrder()) {
            activityResultInfo.setNotificationParams(params);
        }
        activityResultInfo.setActivityResultCallback(this);
        activityResultInfo.processResult();
    }

    /**
     * A card counts as usable only when it has a non-empty name. A null cardInfo would throw here.
     */
    @Override
    protected boolean acceptsCardInfo(CardInfo cardInfo) {
        return !TextUtils.isEmpty(cardInfo.mCardName);
    }

    /**
     * When the card becomes ready, the view model gets it first, and issuing restarts if the user
     * had already confirmed. The view is updated for both states.
     */
    @Override
    protected void onCardReadyChanged(boolean cardReady) {
        if (cardReady) {
            cardIntroViewModel.updateCard(mCardInfo);
            if (cardIntroViewModel.isTransConfirmed()) {
                startIssue();
            }
        }
        updateViewForState(cardReady);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The view model must exist before bindViews and before any observer below. Every later
        // callback reads it.
        cardIntroViewModel = new ViewModelProvider(this).get(CardIssueViewModel.class);
        bindViews(view);
        cardIntroViewModel.getSwitchEnabledLive().observe(this, this::onLoadingChanged);
        // switchEnabled is set only on first creation, so a restored view keeps the value the view
        // model already holds.
        if (savedInstanceState == null) {
            cardIntroViewModel.setSwitchEnabled(true);
        }
        if (acceptsCardInfo(mCardInfo)) {
            updateViewForState(true);
        }
        cardIntroViewModel.getConfigInfoLive().observe(this, this::onConfigChanged);
        cardIntroViewModel.queryConfig(mCardInfo);

        // The deduct query runs only for transit cards, so transitCardViewModel stays null for
        // others, and queryDeductService must not be called for them.
        if (mCardInfo.isTransCard()) {
            transitCardViewModel = new ViewModelProvider(this).get(DeductViewModel.class);
            transitCardViewModel.getDeductServiceLiveData().observe(this, this::onDeductServiceResult);
            queryDeductService();
        }

        if (rfConfigObserver == null) {
            rfConfigObserver = this::onRfConfigResult;
        }
        // observeForever delivers errors even when the fragment is not started. The observer is
        // removed in onDestroyView.
        cardIntroViewModel.getErrorLive().observeForever(rfConfigObserver);
        cardIntroViewModel.getProgressLive().observe(this, this::onProgressBarEvent);

    }

    /**
     * Runs after onViewCreated, so cardIntroViewModel already exists. getArguments must not be
     * null, because its values are read without a check.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps the screen on while this page is shown, including during a long issue.
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        issueViewModel = new ViewModelProvider(this).get(VersionControlViewModel.class);
        issueViewModel.getResultCodeLiveData().observe(this, this::onQueryProtocolFailure);
        if (versionControlObserver == null) {
            versionControlObserver = this::onQueryProtocolSuccess;
        }
        issueViewModel.getVersionControlLiveData().observeForever(versionControlObserver);

        Bundle bundle = getArguments();
        if (stepObserver == null) {
            stepObserver = this::handleStep;
        }
        cardIntroViewModel.getStepLive().observeForever(stepObserver);

        fromCommunityApply = bundle.getBoolean("from_community_apply", false);
        actionType = bundle.getString("action_type");
        issueCompletedAction = bundle.getInt("key_issue_completed_action", 0);
        // Registered here and unregistered in onDestroy. It lets onEventMainThread receive
        // OperationProgressEvent.
        EventBus.getDefault().register(this);
        MifareTag mifareTag = bundle.getParcelable("extra_mifare_tag");
        if (mifareTag != null) {
            encryptionSectorCount = mifareTag.getEncryptionSectorCount();
            mifareType = mifareTag.getMifareType();
            OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams().putParam("tsm_screenName", "mifareIssuing").putParam("tsm_mifareType", mifareType);
            OneTrackHelper.track("tsm_dalmeDorFragment", eventParams);
        }
        // A restored instance returns here, so the issue flow below starts only on first creation.
        if (savedInstanceState != null) {
            return;
        }
        // The view model starts from the arguments. A confirmed issue continues at once. Otherwise
        // version control is queried, and a card with a name is submitted to check its state.
        cardIntroViewModel.startIssue(bundle, mCardInfo);
        if (cardIntroViewModel.isTransConfirmed()) {
            startIssue();
        } else {
            issueViewModel.queryVersionControl(mCardInfo.mCardType, CardOperation.ISSUE);
            if (acceptsCardInfo(mCardInfo)) {
                submitCurrentCard();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.card_intro_fragment, container, false);
    }

    protected boolean canShowContent() {
        return !isIssueInProgress();
    }


    /**
     * Releases the shared update manager and ends the event registration made in
     * onActivityCreated.
     */
    @Override
    public void onDestroy() {
        CardUpdateManager.getInstance().release();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Removes the three observeForever observers. Without this they would outlive the view and
     * keep calling into this fragment.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cardIntroViewModel.getErrorLive().removeObserver(rfConfigObserver);
        rfConfigObserver = null;
        cardIntroViewModel.getStepLive().removeObserver(stepObserver);
        stepObserver = null;
        issueViewModel.getVersionControlLiveData().removeObserver(versionControlObserver);
        versionControlObserver = null;
    }

    /**
     * EventBus calls methods named onEventMainThread on the main thread. Locking the view model
     * first makes a later RESULT_OK from the recharge screen skip re-applying the card.
     */
    public void onEventMainThread(OperationProgressEvent event) {
        Logger.log("issue card in background");
        Bundle data = event.getBundle();
        cardIntroViewModel.setLocked(true);
        Intent intent = new Intent();
        intent.putExtras(data);
        updateCardFromIntent(intent);
    }

    /**
     * Turning the switch off hides the loading text, and the hook then dismisses the query-failed
     * dialog.
     */
    @Override
    public void onPause() {
        super.onPause();
        cardIntroViewModel.setSwitchEnabled(false);
        onPauseHook();
    }

    /**
     * Applies the shared horizontal margins to the button, protocols row, card image and progress
     * layout after the base class sets its own.
     */
    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        ViewUtils.setMarginHorizontal(acceptButton, R.dimen.button_common_horizontal_margin);
        ViewUtils.setMarginHorizontal(protocolsLayout, R.dimen.button_common_horizontal_margin);
        ViewUtils.setMarginHorizontal(opencardImage, R.dimen.item_card_margin_horizontal);
        ViewUtils.setMarginHorizontal(progressLayout, R.dimen.button_common_horizontal_margin);
    }

    /**
     * Returns the current card with RESULT_CANCELED and finishes.
     */
    public void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtra("card_info", mCardInfo);
        getActivity().setResult(Activity.RESULT_CANCELED, intent);
        finishActivity();
    }

    /**
     * Callback from ActivityResultInfo. The stored result is replayed and cleared in
     * onBackPressed.
     */
    @Override
    public void setActivityResult(ActivityResultInfo activityResult) {
        cardIntroViewModel.setActivityResult(activityResult);
    }

    /**
     * Progress stops first. If the user had confirmed, the contracts box is re-checked so the
     * accept button works again. Error code 9 shows the already-issued dialog and does not finish
     * the step, while any other code finishes it as failed.
     */
    protected void onIssueFailed(int errorCode, String errorMsg) {
        cardIntroViewModel.setProgressRunning(false);
        if (cardIntroViewModel.isTransConfirmed()) {
            contractsCheckBox.setChecked(true);
        }
        if (errorCode == 9) {
            showIssueDialog(0);
        } else {
            cardIntroViewModel.finishStep(false, errorCode, errorMsg);
        }
    }

    /**
     * The default pause hook only dismisses the cached dialog.
     */
    protected void onPauseHook() {
        dismissDialog();
    }

    /**
     * After account verification the card is submitted again, but only when nothing is confirmed
     * or pending and the current card has no name.
     */
    @Override
    protected void onAccountVerified() {
        super.onAccountVerified();
        if (!cardIntroViewModel.isTransConfirmed() && !isIssueInProgress() && !acceptsCardInfo(mCardInfo)) {
            submitCurrentCard();
        }
    }
}
