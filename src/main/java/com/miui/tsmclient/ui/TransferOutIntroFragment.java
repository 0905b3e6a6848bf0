/*
 * Runs the intro screen for moving a payable card off the device, either as a transfer out or as a
 * card return. When the view is ready, the screen fetches a server config, fills the intro from it
 * and waits for the protocol checkbox and the accept button. Accepting may first show a hint
 * dialog, then starts a background transferOut or returnCard call while a timer advances a
 * progress bar. The response stops the timer, clears local data for the card on success,
 * broadcasts a card update and opens a result activity whose outcome either closes this screen or
 * retries. mIsReturnCard, mIsOperating and mTransferOutConfigInfo are shared by all of these
 * steps.
 */
package com.miui.tsmclient.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miui.tsmclient.R;
import com.miui.tsmclient.common.net.HttpClient;
import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.tsmclient.database.TravelingInfoDataManager;
import com.miui.dalmedor.entity.ConfigInfo;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.entity.ResultInfo;
import com.miui.dalmedor.entity.TransferOutConfigInfo;
import com.miui.dalmedor.model.BaseResponse;
import com.miui.tsmclient.model.DalmeDorServiceManager;
import tsm.request.QueryConfigRequest;
import com.miui.tsmclient.ui.result.ShiftOutFailResultState;
import com.miui.tsmclient.ui.result.ShiftOutSuccessResultState;
import com.miui.dalmedor.ui.result.TransitResultActivity;
import com.miui.dalmedor.ui.widget.OnValidClickListener;
import com.miui.tsmclient.ui.widget.SimpleDialogFragment;
import com.miui.dalmedor.util.LogUtils;
import com.miui.tsmclient.util.NetworkUtil;
import com.miui.dalmedor.util.PrefUtils;
import com.miui.dalmedor.util.WebViewHelper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import miui.app.ActionBar;

public class TransferOutIntroFragment extends BaseTransCardFragment<PayableCardInfo> {

    /**
     * Key of the entry in the fetched ConfigInfo that is read as a TransferOutConfigInfo.
     */
    private static final String TRANSFER_OUT_TIPS = "TRANSFER_OUT_TIPS";

    /**
     * Timer settings for the progress ticker: one thread, first tick at once, then one tick every
     * 1000 ms.
     */
    private static final int SCHEDULE_CORE_POOL_SIZE = 1;
    private static final int SCHEDULE_INITIAL_DELAY = 0;
    private static final int SCHEDULE_PERIOD_DELAY = 1000;

    /**
     * Range of the displayed progress. The ticker never passes 99, so 100 is never shown.
     */
    private static final int TRANSFER_OUT_START_VALUE = 0;
    private static final int TRANSFER_OUT_FINISH_VALUE = 99;

    /**
     * Request code used to recognise the TransitResultActivity result in onActivityResult.
     */
    private static final int REQUEST_CODE_TRANSIT_RESULT = 1;

    protected TextView mTvIntroTitle;
    protected TextView mTvIntroDesc;
    protected LinearLayout mLayoutProtocols;
    private RelativeLayout mLayoutBottom;
    private TextView mTvProtocols;
    private CheckBox mCheckBox;
    protected Button mBtnAccept;
    private LinearLayout mProgressBarLayout;
    private ProgressBar mProgressBar;
    private TextView mProgressTv;
    private DalmeDorServiceManager mDalmeDorServiceManager;

    /**
     * True from startCardOperation until the response arrives. While it is set, back presses are
     * ignored.
     */
    private boolean mIsOperating;

    private QueryConfigRequest mConfigRequest;

    private SimpleDialogFragment mTransferOutDialog;

    /**
     * Null until queryConfig succeeds, and also null if the response has no TRANSFER_OUT_TIPS
     * entry. In that case updateIntro and updateProgressIntro fall back to string resources.
     */
    private TransferOutConfigInfo mTransferOutConfigInfo;

    /**
     * Created lazily by scheduleAtFixedRate. shutDown discards it so the next operation gets a
     * fresh pool.
     */
    private ScheduledExecutorService mExecutorService;
    private int mProgress;
    /**
     * Chooses returnCard instead of transferOut, along with the matching texts. It is set by an
     * uncompleted return business or by the dialog's neutral button, and no code here clears it.
     */
    private boolean mIsReturnCard;

    /**
     * Opens the transfer protocol page for the card type in a hybrid web view, titled with the
     * card name.
     */
    private View.OnClickListener mOnProtocolsClickListener =
            new OnValidClickListener() {

                @Override
                public void onValidClick(View view) {
                    String url = NetworkUtil.getTransferProtocolUrl(mCardInfo.mCardType);

                    WebViewHelper.startNextPayHybrid(
                            TransferOutIntroFragment.this,
                            url,
                            mCardInfo == null ? "" : mCardInfo.mCardName);
                }
            };

    /**
     * Shared by the hint dialog's buttons. Positive starts the transfer out. Neutral only switches
     * the screen into return mode and redraws the intro, so the user must press accept again to
     * return the card.
     */
    private DialogInterface.OnClickListener mTransferOutHintDialog =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            startCardOperation();
                            break;
                        case DialogInterface.BUTTON_NEUTRAL: // return
                            mIsReturnCard = true;
                            updateIntro();
                            break;
                    }
                }
            };
    /**
     * Return mode skips the hint dialog. Otherwise the dialog appears only when the config
     * supplies non-empty hint text, and with no hint the operation starts directly.
     */
    private View.OnClickListener mOnConfirmClickListener =
            new OnValidClickListener() {

                @Override
                public void onValidClick(View view) {
                    if (mIsReturnCard) {
                        startCardOperation();
                        return;
                    }
                    if (mCardInfo != null
                            && mTransferOutConfigInfo != null
                            && !TextUtils.isEmpty(mTransferOutConfigInfo.getTransferOutHint())) {
                        // The dialog is built once and cached, so its message and buttons reflect
                        // the config and card at the first click.
                        if (mTransferOutDialog == null) {
                            mTransferOutDialog =
                                    new SimpleDialogFragment.SimpleDialogFragmentBuilder(1)
                                            .setTitle(
                                                    getString(
                                                            R.string
                                                                    .nextpay_transfer_out_dialog_hint))
                                            .setMessage(
                                                    mTransferOutConfigInfo.getTransferOutHint())
                                            .create();
                            mTransferOutDialog.setPositiveButton(
                                    R.string.nextpay_transfer_out_dialog_accept,
                                    mTransferOutHintDialog);
                            // The return option is offered only for cards that support returning
                            // after a move.
                            if (mCardInfo.mSupportMoveCardReturnCard) {
                                mTransferOutDialog.setNeutralButton(
                                        R.string.nextpay_transfer_out_dialog_return,
                                        mTransferOutHintDialog);
                            }
                            mTransferOutDialog.setNegativeButton(android.R.string.cancel, null);
                        }
                        // Guards against showing the same dialog instance twice on quick repeated
                        // clicks.
                        if (!mTransferOutDialog.isAdded()) {
                            mTransferOutDialog.show(TransferOutIntroFragment.this.getFragmentManager(), null);
                        }
                    } else {
                        startCardOperation();
                    }
                }
            };
    /**
     * Ties the accept button's enabled state to the protocol checkbox.
     */
    private CompoundButton.OnCheckedChangeListener mOnProtocolCheckedChangeListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (buttonView == mCheckBox) {
                        mBtnAccept.setEnabled(isChecked);
                    }
                }
            };

    /**
     * Handles the service result on the thread that ran startCardOperation's task. View work is
     * posted to the UI thread afterwards.
     */
    private void onTransferOutCardResponse(BaseResponse response) {
        shutDown();

        // Cleared before the validity checks so the busy flag is released even when the fragment
        // is gone.
        mIsOperating = false;
        if (!isFragmentValid()) {
            return;
        }
        if (getActivity() == null) {
            return;
        }

        // On success, local data tied to this card is removed: the last-card preference only if it
        // stores this card's AID, the saved traveling info for the card name, and any travel tip
        // for the AID.
        if (response.isSuccess()) {
            String lastCardAid = PrefUtils.getString(mContext, "key_last_card", null);
            if (!TextUtils.isEmpty(lastCardAid)
                    && lastCardAid.equals(mCardInfo.mAid)) {
                PrefUtils.remove(mContext, "key_last_card");
            }
            TravelingInfoDataManager
                    .getInstance().delete(mContext, mCardInfo.mCardName);
            if (PrefUtils.getTravelInfoTip(mContext, mCardInfo.mAid) != null) {
                PrefUtils.setTravelInfoTip(mContext, mCardInfo.mAid, null);
            }
        }

        // The broadcast and result launch need the UI thread, and the fragment may become invalid
        // while the runnable waits there, hence the second check.
        getActivity()
                .runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (!isFragmentValid()) {
                                    return;
                                }
                                Intent intent =
                                        new Intent("com.xiaomi.dalmedor.action.UPDATE_CARD_INFO");
                                intent.putExtra("card_info", mCardInfo);
                                intent.putExtra("action_type", 3);
                                // Only receivers holding the given permission get the card update.
                                getActivity().sendBroadcast(intent, "com.miui.tsmclient.permission.TSM_GROUP");

                                Intent resIntent =
                                        new Intent(
                                                getActivity(), TransitResultActivity.class);
                                resIntent.putExtra(
                                        "key_result_info",
                                        buildResultInfo(response));
                                resIntent.putExtra("card_info", mCardInfo);

                                // The progress view is hidden only after the result activity is
                                // launched, so the bottom bar returns when the user comes back.
                                startActivityForResult(resIntent, REQUEST_CODE_TRANSIT_RESULT);
                                hideProgressView();
                            }
                        });
    }

    /**
     * Builds what the result screen shows. Icon, content text, colour, title and button layout
     * depend on success and on mIsReturnCard.
     */
    private ResultInfo buildResultInfo(BaseResponse response) {
        if (response.isSuccess()) {
            return new ResultInfo
                    .Builder(ShiftOutSuccessResultState.class.getName())
                    .setCardInfo(mCardInfo)
                    .setResultIconRes(R.drawable.paynext_result_icon_success)
                    .setContentStrRes(
                            mIsReturnCard
                                    ? R.string.nextpay_return_card_success_content
                                    : R.string.paynext_result_shift_out_success_content)
                    .setContentColorRes(R.color.nextpay_transit_result_success_content_color)
                    .setContentDetail(
                            mIsReturnCard
                                    ? mTransferOutConfigInfo.getReturnSucceedDesc()
                                    : getString(
                                            R.string.paynext_result_shift_out_success_content_detial))
                    .setOpBtnTextStrRes(R.string.paynext_result_success_footer_op_btn_txt)
                    .setTitle(
                            getString(!mIsReturnCard ? R.string.paynext_result_shift_out_title : R.string.nextpay_transfer_out_dialog_return))
                    .setBtnResLayoutId(R.layout.paynext_result_button_warning).build();
        } else {
            // On failure the detail text prefers the server message in response.mMsg. If that is
            // empty, it uses the config's return-failed text in return mode, or a default string
            // otherwise.
            return new ResultInfo
                    .Builder(ShiftOutFailResultState.class.getName())
                    .setCardInfo(mCardInfo)
                    .setResultIconRes(R.drawable.paynext_result_icon_fail)
                    .setContentStrRes(
                            mIsReturnCard
                                    ? R.string.nextpay_return_card_failed_content
                                    : R.string.paynext_result_shift_out_fail_content)
                    .setContentColorRes(R.color.nextpay_transit_result_fail_content_color)
                    .setContentDetail(!TextUtils.isEmpty(response.mMsg) ? response.mMsg
                            : (mIsReturnCard ? mTransferOutConfigInfo.getReturnFailedDesc() : getString(
                                    R.string.paynext_result_shift_out_fail_content_detail)))
                    .setOpBtnTextStrRes(R.string.paynext_result_shift_out_fail_footer_op_btn_txt)
                    .setTitle(getString(!mIsReturnCard ? R.string.paynext_result_shift_out_title : R.string.nextpay_transfer_out_dialog_return))
                    .setBtnResLayoutId(R.layout.paynext_result_button).build();
        }
    }

    /**
     * Creates the service manager that startCardOperation uses for the transfer and return calls.
     */
    @Override
    protected void doCreate(Bundle args) {
        super.doCreate(args);
        mDalmeDorServiceManager = new DalmeDorServiceManager(mContext);

    }

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle args) {
        return inflater.inflate(R.layout.paynext_transfer_out_intro_fragment, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActionBar();
    }

    /**
     * mIsReturnCard is set here, before queryConfig and before onActivityCreated calls
     * initActionBar, so the title and intro start in return mode for an unfinished return.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        if (mCardInfo.getUncompletedBusiness() != null && mCardInfo.getUncompletedBusiness().isReturn()) {
            mIsReturnCard = true;
        }
        queryConfig();
    }

    /**
     * A card is accepted only when its status is known.
     */
    @Override
    protected boolean isCardInfoSanity(PayableCardInfo cardInfo) {
        return cardInfo.mStatus != null;
    }

    /**
     * Back does nothing while a card operation is running, so the operation cannot be abandoned
     * midway.
     */
    @Override
    protected void onBackPressed() {
        if (!isBusy()) {
            finish();
        }
    }

    /**
     * RESULT_OK closes this screen with OK. RESULT_CANCELED either retries or restores the intro
     * texts. Other result codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_TRANSIT_RESULT) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    setResult(Activity.RESULT_OK);
                    finish();
                    break;
                case Activity.RESULT_CANCELED:
                    // A retry sets the progress texts, then re-runs the accept button's click
                    // path. In transfer-out mode that can show the hint dialog again.
                    boolean retry = data.getBooleanExtra("key_auto_retry", false);
                    if (retry) {
                        updateProgressIntro();
                        mBtnAccept.performClick();
                    } else {
                        updateIntro();
                    }
                    break;
            }
        }
    }

    private boolean isBusy() {
        return mIsOperating;
    }

    /**
     * Fakes progress while the service call runs. The first tick fires at once and sets 1, each
     * later tick adds 1 per second, and after 98 more seconds the value holds at 99 until
     * shutDown.
     */
    private void scheduleAtFixedRate() {
        mProgress = TRANSFER_OUT_START_VALUE;
        if (mExecutorService == null) {
            mExecutorService = Executors.newScheduledThreadPool(SCHEDULE_CORE_POOL_SIZE);
        }
        mExecutorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // mProgress is written on the executor thread and read in the posted UI runnable,
                // so the text shows whatever value it holds when that runnable runs.
                if (mProgress < TRANSFER_OUT_FINISH_VALUE) {
                    mProgress++;
                    if (isFragmentValid()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mProgressBar.setProgress(mProgress);
                                mProgressTv.setText(getString(R.string.paynext_transfer_progress_value, mProgress));
                            }
                        });
                    }
                }
            }
        }, SCHEDULE_INITIAL_DELAY, SCHEDULE_PERIOD_DELAY, TimeUnit.MILLISECONDS);
    }

    /**
     * Resets the counter and shuts the executor. Under ScheduledThreadPoolExecutor's default
     * policy this stops further runs of the periodic tick.
     */
    private void shutDown() {
        mProgress = TRANSFER_OUT_START_VALUE;
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            // A shut-down executor rejects new tasks, so it is dropped and recreated on the next
            // operation.
            mExecutorService = null;
        }
    }

    /**
     * Titles the action bar for return or transfer out. updateIntro calls it again after the mode
     * can change.
     */
    private void initActionBar() {
        ActionBar actionBar = (ActionBar) this.getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(mIsReturnCard ? R.string.nextpay_transfer_out_dialog_return : R.string.nextpay_transfer_out_intro_title);
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.nextpay_transfer_out_intro_bg_color)));
        }
    }

    /**
     * Looks up the views and attaches the listeners. Later methods assume these fields are set.
     */
    private void initView(View view) {
        mBtnAccept = view.findViewById(R.id.nextpay_transfer_out_btn_accept);
        mBtnAccept.setOnClickListener(mOnConfirmClickListener);

        mCheckBox = view.findViewById(R.id.nextpay_transfer_out_chk_contracts);
        mCheckBox.setOnCheckedChangeListener(mOnProtocolCheckedChangeListener);
        mTvIntroDesc = view.findViewById(R.id.nextpay_transfer_out_desc_tv);
        mTvIntroTitle = view.findViewById(R.id.nextpay_transfer_out_title_tv);
        mLayoutBottom = view.findViewById(R.id.nextpay_transfer_out_bottom_bar);

        mLayoutProtocols = view.findViewById(R.id.nextpay_transfer_out_ll_protocols);
        mTvProtocols = view.findViewById(R.id.transfer_out_intro_tv_protocols);
        mTvProtocols.setOnClickListener(mOnProtocolsClickListener);

        mProgressBarLayout = view.findViewById(R.id.card_intro_ll_progress);
        mProgressBar = view.findViewById(R.id.card_intro_progress);
        mProgressTv = view.findViewById(R.id.card_intro_progress_value);
    }

    /**
     * Swaps the bottom bar for the progress bar, resetting it to 0 only when it was hidden, so a
     * repeated call keeps the current progress.
     */
    private void showProgressView() {
        if (mLayoutBottom != null) {
            if (mLayoutBottom.getVisibility() == View.VISIBLE) {
                mLayoutBottom.setVisibility(View.GONE);
            }
        }

        // Resetting only on the hidden-to-visible change avoids jumping back to 0 during a running
        // operation.
        if (mProgressBarLayout != null) {
            if (mProgressBarLayout.getVisibility() != View.VISIBLE) {
                mProgressBarLayout.setVisibility(View.VISIBLE);
                mProgressBar.setProgress(TRANSFER_OUT_START_VALUE);
                mProgressTv.setText(getString(R.string.paynext_transfer_progress_value, TRANSFER_OUT_START_VALUE));
            }
        }
    }

    /**
     * Reverse of showProgressView: resets and hides the progress area, then shows the bottom bar
     * again.
     */
    private void hideProgressView() {
        if (mProgressBarLayout != null) {
            if (mProgressBarLayout.getVisibility() == View.VISIBLE) {
                mProgressBarLayout.setVisibility(View.GONE);
                mProgressBar.setProgress(TRANSFER_OUT_START_VALUE);
                mProgressTv.setText(getString(R.string.paynext_transfer_progress_value, TRANSFER_OUT_START_VALUE));
            }
        }

        if (mLayoutBottom != null) {
            if (mLayoutBottom.getVisibility() != View.VISIBLE) {
                mLayoutBottom.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fills the intro from the config in the current mode, or from default strings when no config
     * was loaded.
     */
    private void updateIntro() {
        if (mTransferOutConfigInfo != null) {
            mTvIntroTitle.setText(mTransferOutConfigInfo.getTitle(mIsReturnCard));
            mTvIntroDesc.setText(mTransferOutConfigInfo.getDesc(mIsReturnCard));

            // Return mode hides the protocol text and checkbox but keeps their space.
            if (mIsReturnCard) {
                mTvIntroDesc.setGravity(Gravity.START);
                mTvProtocols.setVisibility(View.INVISIBLE);
                mCheckBox.setVisibility(View.INVISIBLE);
            } else {
                String protocolStr = String.format(
                            getString(R.string.nextpay_transfer_out_protocol), mTransferOutConfigInfo.getProtocolName());
                SpannableString spanString = new SpannableString(protocolStr);
                // The protocol line is coloured in two parts at an index from an integer resource.
                // For example, with index 10 and a 25-character string, characters 0–9 are gray
                // and 10–24 are blue.
                int protocolIndex = getResources().getInteger(R.integer.agreement_span);
                spanString.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.gray)),
                        0, protocolIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanString.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.blue)),
                        protocolIndex, spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                mTvProtocols.setText(spanString);
            }
            mBtnAccept.setText(mIsReturnCard ? R.string.nextpay_return_btn_accept : R.string.nextpay_transfer_out_btn_accept);

            initActionBar();
        } else {
            // The fallback branch only sets texts. It does not apply return-mode layout, change
            // the button text or retitle the action bar.
            mTvIntroTitle.setText(R.string.nextpay_transfer_out_title);
            mTvIntroDesc.setText(R.string.nextpay_transfer_out_desc);
            mTvProtocols.setText(String.format(getString(R.string.phone_number_validate_protocol),
                    mCardInfo.mCardName == null ? "" : mCardInfo.mCardName));
        }
    }

    /**
     * Texts shown while the operation runs, chosen by mode, with resource fallbacks when there is
     * no config.
     */
    private void updateProgressIntro() {
        if (mTransferOutConfigInfo != null) {
            mTvIntroTitle.setText(mTransferOutConfigInfo.getProgressTitle(mIsReturnCard));
            mTvIntroDesc.setText(mTransferOutConfigInfo.getProgressDesc(mIsReturnCard));
        } else {
            mTvIntroTitle.setText(R.string.nextpay_transfer_out_progress_title);
            mTvIntroDesc.setText(R.string.nextpay_transfer_out_progress_desc);
        }
    }

    /**
     * Order matters: the ticker and progress UI start first, and mIsOperating is set before the
     * background call so back presses are blocked for its whole duration.
     */
    private void startCardOperation() {
        scheduleAtFixedRate();
        updateProgressIntro();
        showProgressView();
        mIsOperating = true;
        runOnBackground(
                new Runnable() {
                    @Override
                    public void run() {
                        // The card is returned or transferred out according to mIsReturnCard at
                        // the moment the task runs.
                        BaseResponse response = mIsReturnCard ? mDalmeDorServiceManager.returnCard(mCardInfo, null)
                                : mDalmeDorServiceManager.transferOut(mCardInfo);
                        onTransferOutCardResponse(response);
                    }
                });
    }

    /**
     * Loads the transfer-out config for the card type behind a non-cancelable loading dialog.
     */
    private void queryConfig() {
        // A previous request is cancelled so only one query is pending.
        if (mConfigRequest != null) {
            HttpClient.getInstance(mContext).cancel(mConfigRequest);
        }
        showDialog(R.string.loading);
        mProgressDialog.setCancelable(false);
        mConfigRequest =
                new QueryConfigRequest(
                        mCardInfo.mCardType,
                        new ResponseListener<ConfigInfo>() {
                            @Override
                            public void onSuccess(ConfigInfo response) {
                                if (!isFragmentValid()) {
                                    return;
                                }
                                // getInfo may yield null here, which switches the intro to its
                                // fallback texts.
                                mTransferOutConfigInfo =
                                        response.getInfo(
                                                TRANSFER_OUT_TIPS, TransferOutConfigInfo.class);
                                LogUtils.d(
                                        "TransferOutIntroFragment queryConfig onSuccess called! info:"
                                                + (mTransferOutConfigInfo != null ? mTransferOutConfigInfo.toString() : "null"));
                                updateIntro();
                                dismissDialog();
                                // An unfinished return restarts automatically once the config is
                                // loaded. The button is enabled directly because the checkbox has
                                // not been ticked.
                                if (mCardInfo.getUncompletedBusiness() != null && mCardInfo.getUncompletedBusiness().isReturn()) {
                                    mBtnAccept.setEnabled(true);
                                    startCardOperation();
                                }
                            }

                            @Override
                            public void onFailed(
                                    int errorCode, String errorMsg, ConfigInfo response) {
                                // On failure only the loading dialog is closed. updateIntro is not
                                // called, so the intro keeps its layout texts.
                                LogUtils.e(
                                        "TransferOutIntroFragment queryConfig onFail called! errorMsg:"
                                                + errorMsg);
                                if (!isFragmentValid()) {
                                    return;
                                }
                                dismissDialog();
                            }
                        });
        HttpClient.getInstance(mContext).enqueue(mConfigRequest);
    }

    /**
     * Stops the progress ticker and asks HttpClient to cancel any pending config request, so
     * neither keeps running for a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        shutDown();
        if (mConfigRequest != null) {
            HttpClient.getInstance(mContext).cancel(mConfigRequest);
        }
        super.onDestroy();
    }
}
