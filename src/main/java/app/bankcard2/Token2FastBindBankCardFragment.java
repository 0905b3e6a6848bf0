/*
 * Quick-bind page for bank cards listed in the arguments. Picking a card starts a batch token
 * request and applet preparation together, and two flags (token loaded, config loaded) make
 * whichever finishes second schedule the UnionPay enrolment. Enrolment then routes to an SMS page
 * when an OTP is needed, or opens the intro and pulls person data on NFC devices, or shows the
 * finished page. Presenter callbacks are posted to the main-thread handler before touching views.
 * On start a privacy version query can show an agreement dialog, and the other-way button hands
 * off to BindBankCardActivity, whose OK result is passed straight back.
 */
package app.bankcard2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import tracking.OneTrackHelper;

import com.miui.tsmclient.R;
import com.miui.tsmclient.entity.ApplyTokenCollection;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.BindBankCardToken2;
import com.miui.dalmedor.entity.ErrorInfo;
import com.miui.dalmedor.entity.VersionControlInfo;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.tsmclient.presenter.Token2BindBankCardView;
import com.miui.tsmclient.presenter.Token2FastBindBankCardPresenter;
import com.miui.tsmclient.seitsm.TsmRpcModels;
import com.miui.dalmedor.ui.bankcard.BindBankCardActivity;
import com.miui.dalmedor.ui.FastBindBankCardAdapter;
import com.miui.dalmedor.ui.BaseCardFragment;
import com.miui.dalmedor.ui.widget.DebouncedClickListener;
import com.miui.dalmedor.ui.widget.AgreementDialog;
import com.miui.dalmedor.ui.widget.AlertDialogFragment;
import com.miui.tsmclient.util.CardFlowUtil;
import com.miui.tsmclient.util.EnvironmentConfig;
import com.miui.dalmedor.util.ViewUtils;
import com.miui.dalmedor.util.CardUpdateManager;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NetworkUtils;
import com.miui.dalmedor.util.NextPayNavigator;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.viewmodel.VersionControlViewModel;

import card.api.CardOperation;

import decoration.DividerDecoration;

import mvp.BasePresenter;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import miuix.appcompat.app.ActionBar;
import miuix.appcompat.app.AlertDialog;

public class Token2FastBindBankCardFragment extends BaseCardFragment<BankCardInfo> implements Token2BindBankCardView,
        FastBindBankCardAdapter.OnCardClickListener {
    /** Presenter callbacks are posted here, to run on the main thread. */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Created only when the card list is non-empty, so it may be null; updateHorizontalMargin
     * checks for that.
     */
    private FastBindBankCardAdapter mCardAdapter;
    /**
     * Built once by createPresenter and returned again on later calls.
     */
    private Token2FastBindBankCardPresenter mPresenter;

    private ImageView mReminderIcon;
    private RecyclerView mBankCardRecycler;
    private TextView mErrorDescView;
    private View mErrorHintView;
    private Button mOtherWayButton;

    /**
     * Set by showTips and shown when the reminder icon is tapped.
     */
    private String mHintText;
    /**
     * Last non-null batch token result; only the first entry of its encrypted data list is used,
     * in enrolment and on the SMS page.
     */
    private ApplyTokenCollection mApplyTokenCollection;

    /**
     * Kept so onPrivacyConfirm can save and confirm its version id.
     */
    private VersionControlInfo mVersionControlInfo;
    private AlertDialogFragment mErrorDialog;
    private VersionControlViewModel mViewModel;

    private String mSourceChannel = "mipay";
    /**
     * Parsed in onPostCreate from card_num_source and passed to every token, enrolment and SMS
     * call.
     */
    private TsmRpcModels.CardNumSource mCardNumSource = TsmRpcModels.CardNumSource.MANUAL;

    /**
     * Counts enrolment retries made by onApplyTokenError for this fragment; it is not reset when
     * another card is picked.
     */
    private AtomicInteger mCount = new AtomicInteger(0);

    /**
     * Set when a non-enhanced token result arrives; cleared on each card pick.
     */
    private AtomicBoolean mTokenLoadFinished = new AtomicBoolean(false);
    /**
     * Set by onConfigLoaded, and also by onPreparePayError, so a failed preparation still counts
     * as this flag being passed.
     */
    private AtomicBoolean mUserConfigLoadFinished = new AtomicBoolean(false);

    private void initActionBar() {
        ActionBar actionBar = mActivity.getAppCompatActionBar();
        if (actionBar != null) {
            // 添加标题
            actionBar.setTitle(R.string.token2_fast_bind_bank_card_title);
            actionBar.setSubtitle(R.string.token2_fast_bind_bank_card);

            // The reminder icon stays hidden until showTips gets non-empty text.
            mReminderIcon = new ImageView(mAppContext);
            mReminderIcon.setVisibility(View.GONE);
            mReminderIcon.setContentDescription(getString(R.string.action_customer_service_overflow_description));
            mReminderIcon.setImageResource(R.drawable.action_bar_reminder);
            mReminderIcon.setOnClickListener(new DebouncedClickListener() {
                @Override
                protected void onSafeClick(View v) {
                    showAlertDialog();
                }
            });
            actionBar.setEndView(mReminderIcon);
        }
    }

    @Override
    protected BasePresenter createPresenter() {
        if (mPresenter == null) {
            mPresenter = new Token2FastBindBankCardPresenter();
        }
        return mPresenter;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.token2_fast_bind_bank_card_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        mBankCardRecycler = view.findViewById(R.id.fast_bind_bank_card_rv);
        mErrorHintView = view.findViewById(R.id.tv_error_hint);
        mErrorDescView = view.findViewById(R.id.tv_error_desc);
        // A null or empty list shows the hint and description instead of the list, and no adapter
        // is built.
        if (CollectionUtils.isListEmpty(mCardList)) {
            mBankCardRecycler.setVisibility(View.GONE);
            mErrorHintView.setVisibility(View.VISIBLE);
            mErrorDescView.setVisibility(View.VISIBLE);
            mErrorDescView.setText(getString(R.string.token2_fast_bind_bank_card_text_desc));
        } else {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            mBankCardRecycler.setLayoutManager(linearLayoutManager);
            mCardAdapter = new FastBindBankCardAdapter(getActivity());
            mBankCardRecycler.setAdapter(mCardAdapter);
            mBankCardRecycler.addItemDecoration(new DividerDecoration(mActivity));
            mCardAdapter.setCards(mCardList);
            mCardAdapter.setOnItemClickListener(this);
        }

        mOtherWayButton = (Button) view.findViewById(R.id.bind_bank_card_other_way);
        mOtherWayButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The network is checked before leaving for the manual bind page, with a toast
                // otherwise.
                if (!NetworkUtils.isNetworkAvailable(mAppContext)) {
                    ViewUtils.showToast(getActivity(), getString(R.string.error_network));
                    return;
                }

                // 跳转到添加其他银行卡的页面
                Intent intent = new Intent(getActivity(), BindBankCardActivity.class);
                intent.putExtras(getArguments());
                // Request 4's OK result is passed straight back in onActivityResult.
                startForResult(intent, 4);
            }
        });
        trackPageView();
    }

    private void trackPageView() {
        OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
        params.putParam("tsm_screenName", "mipayBindFast");
        params.putParam("tsm_sourceChannel", mSourceChannel);
        // Records how many quick-bind cards were offered.
        params.putParam("tsm_mipayNumber", mCardList.size());
        OneTrackHelper.track("tsm_dalmeDorFragment", params);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        initActionBar();
        Bundle arguments = getArguments();
        if (arguments != null) {
            // An empty channel keeps the default mipay.
            if (!TextUtils.isEmpty(arguments.getString("extra_source_channel"))) {
                mSourceChannel = arguments.getString("extra_source_channel");
            }
            BindBankCardToken2 bindBankCardToken2 = arguments.getParcelable("newBindBankCardList");
            // The list is replaced only when the parcelable is present; otherwise any cards
            // already held stay.
            if (mCardList == null) {
                mCardList = new ArrayList<>();
            }
            if (bindBankCardToken2 != null) {
                mCardList.clear();
                mCardList.addAll(bindBankCardToken2.getToken2QuickBankCardList());
            }
            // Enum valueOf throws IllegalArgumentException for a name that matches no constant; a
            // missing key falls back to MANUAL.
            mCardNumSource = TsmRpcModels.CardNumSource.valueOf(arguments.getString("card_num_source",
                        String.valueOf(TsmRpcModels.CardNumSource.MANUAL)));
        }

        mViewModel = new ViewModelProvider(this).get(VersionControlViewModel.class);
        // The view model reports a failure code to onPrivacyQueryFail and a result, possibly null,
        // to onVersionControlResult.
        mViewModel.getResultCodeLiveData().observe(this, this::onPrivacyQueryFail);
        mViewModel.getVersionControlLiveData().observe(this, this::onVersionControlResult);
        mViewModel.queryVersionControl("MIPAY_PRIVACY", CardOperation.ISSUE);
        // Runs alongside the privacy query; its completion arrives in onConfigLoaded, one of the
        // two enrolment flags.
        mPresenter.queryConfig();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled; other results leave the page open.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                if (data != null) {
                    // The returned card's aid, reference id and last PAN digits are copied onto
                    // the picked card, so later steps use them.
                    BankCardInfo bankCardInfo = data.getParcelableExtra("card_info");
                    if (bankCardInfo != null) {
                        mCardInfo.mAid = bankCardInfo.mAid;
                        mCardInfo.mVCReferenceId = bankCardInfo.mVCReferenceId;
                        mCardInfo.mPanLastDigits = bankCardInfo.mPanLastDigits;
                    }
                }
                // Same ending as a no-OTP enrolment: the intro with pulled person data on NFC
                // devices, otherwise the finished page.
                if (EnvironmentConfig.isSupportNfc()) {
                    CardFlowUtil.openBindBankCardIntro(mActivity, true);
                    mPresenter.pullPersonData(mCardInfo, new Bundle());
                } else {
                    CardFlowUtil.startBindFinishedPage(mActivity, mCardInfo);
                    mActivity.setResult(resultCode, data);
                    mActivity.finish();
                }
            } else if (requestCode == 4) {
                //这个回调是由BindBankCardActivity带出来的
                mActivity.setResult(resultCode, data);
                mActivity.finish();
            }
        }
    }

    private void onPrivacyQueryFail(final Integer resultCode) {
        Logger.w("query privacy protocol fail.");
        if (!isFragmentActive()) {
            return;
        }
        // The failure code is not used; a dialog with confirm disabled appears only while no
        // BANKCARD version has been saved, which a stored id of 0 signals.
        if (CardUpdateManager.getConfirmedVersionId(mAppContext, "BANKCARD") == 0) {
            showPrivacyDialog(mAppContext.getResources().getString(R.string.user_instructions_privacy_error), false);
        }
    }

    private void onVersionControlResult(VersionControlInfo info) {
        if (!isFragmentActive()) {
            return;
        }
        mVersionControlInfo = info;
        // A null result closes the page; a result without mNeedConfirm shows nothing.
        if (info == null) {
            finishActivity();
        } else if (info.mNeedConfirm) {
            showPrivacyDialog(info.mRichText, true);
        }
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        ViewUtils.setMarginHorizontal(mOtherWayButton, R.dimen.button_common_horizontal_margin);
        if (mCardAdapter != null) {
            mCardAdapter.refresh();
        }
    }

    @Override
    public void onBindError(final int resultCode, final String resultMsg, final ErrorInfo errorInfo) {
        // Like the other presenter callbacks, the work is posted to the main thread before
        // touching views.
        mHandler.post(() -> showErrorDialog(errorInfo, resultCode, resultMsg));
    }

    @Override
    public void onBatchApplyTokenResult(ApplyTokenCollection applyTokenList) {
        // Trace: a non-enhanced result sets the token flag; if onConfigLoaded already ran,
        // enrolment is scheduled now, else onConfigLoaded will do it. An enhanced result starts
        // real-name first, and onRealNameStart queries tokens again. A null result is ignored.
        if (applyTokenList != null) {
            mApplyTokenCollection = applyTokenList;
            if (applyTokenList.isEnhance()) {
                mPresenter.startRealName(mActivity, mApplyTokenCollection.getUserId());
            } else {
                mTokenLoadFinished.set(true);
                if (mUserConfigLoadFinished.get()) {
                    scheduleEnroll();
                }
            }
        }
    }

    @Override
    public void onEnrollUpBankError(final int resultCode, String resultMsg) {
        // Handled by onPreparePayError, which treats the error as the config side having finished.
        mHandler.post(()
                -> onPreparePayError(resultCode, resultMsg));
    }

    @Override
    public void onRealNameStart() {
        // Real-name has started, so the batch token query is repeated for the same card and
        // source.
        mPresenter.queryBatchApplyToken(mCardInfo, mCardNumSource);
    }

    @Override
    public void onEnrollError(final int resultCode, String resultMsg) {
        // Only the progress is hidden; no message is shown.
        mHandler.post(() -> dismissLoadingOnly());
    }

    @Override
    public void onEnrollSuccess(BankCardInfo bankCardInfo) {
        mHandler.post(() -> onEnrollResult(bankCardInfo));
    }

    @Override
    public void onQuickBindError(final int resultCode, String resultMsg) {
        // Handled by onApplyTokenError, which may retry once.
        mHandler.post(() -> onApplyTokenError(resultCode, resultMsg));
    }

    @Override
    public void onRealNameError(final int resultCode, String resultMsg) {
        mHandler.post(() -> onEnrollFailure(resultCode, resultMsg));
    }

    @Override
    public void onConfigLoaded() {
        // Mirror of the token branch in onBatchApplyTokenResult: whichever of the two sets its
        // flag second schedules enrolment.
        mUserConfigLoadFinished.set(true);
        if (mTokenLoadFinished.get()) {
            scheduleEnroll();
        }
    }


    @Override
    public void showTips(String tips) {
        // Empty tips leave the previous hint and icon state.
        if (!TextUtils.isEmpty(tips)) {
            mHintText = tips;
            mReminderIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCardClick(View view, int position) {
        // mCardInfo is a copy, so fields set on it later (aid, phone digits, reference id) leave
        // mCardList unchanged.
        mCardInfo = (BankCardInfo) copyCard(mCardList.get(position));
        showErrorDialog(R.string.verifying_bank_card_trans_element);
        setProgressCancelable(false);
        // Only the token flag is reset; the config flag stays set from an earlier load, so a
        // second pick waits on the token alone.
        mTokenLoadFinished.set(false);
        // The token query and applet preparation run together; their results meet at the two
        // flags.
        mPresenter.queryBatchApplyToken(mCardInfo, mCardNumSource);
        mPresenter.preparePayApplet(mCardInfo);
    }

    private void scheduleEnroll() {
        // Enrolment is handed to submitTask rather than run inline, since it sleeps before
        // enrolling.
        submitTask(this::enrollUnionPayCard);
    }

    private void enrollUnionPayCard() {
        try {
            // Waits one second (1000 ms) before enrolling; an interrupt restores the thread's flag
            // and enrolment still goes ahead.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Logger.e("enrollUPBankCard sleep is interrupted.", e);
        }
        // Null when there is no token result or its encrypted data list is empty.
        String encryptData = mApplyTokenCollection != null && !CollectionUtils.isListEmpty(mApplyTokenCollection.getEncryptedDataList()) ?
                mApplyTokenCollection.getEncryptedDataList().get(0) : null;
        mPresenter.enrollUPBankCard(mCardInfo, encryptData,
                mCardNumSource);
    }

    private void onApplyTokenError(final int resultCode, String resultMsg) {
        // retry the enrolment once before reporting the error
        if (mCount.get() >= 1) {
            postHideProgress();
            ViewUtils.showToast(mAppContext, ErrorMessages.getErrorMessage(mAppContext,
                    resultCode, resultMsg));
        } else {
            scheduleEnroll();
            mCount.addAndGet(1);
        }
    }

    private void onEnrollResult(BankCardInfo bankCardInfo) {
        postHideProgress();
        // A null result takes the no-OTP branch.
        if (bankCardInfo != null && bankCardInfo.isNeedOtp()) {
            mCardInfo.mPhoneLastDigits = bankCardInfo.getPhoneNo();
            if (TextUtils.isEmpty(mCardInfo.mVCReferenceId)) {
                // An existing reference id is kept; otherwise the result's is used, or "0" when
                // that is empty.
                mCardInfo.mVCReferenceId = TextUtils.isEmpty(bankCardInfo.mVCReferenceId) ? "0" : bankCardInfo.mVCReferenceId;
            }
            String encryptData = mApplyTokenCollection != null && !CollectionUtils.isListEmpty(mApplyTokenCollection.getEncryptedDataList()) ?
                    mApplyTokenCollection.getEncryptedDataList().get(0) : null;
            // Reuses the first encrypted entry, as in enrollUnionPayCard.
            CardFlowUtil.routeToSmsPage(this, mCardInfo, "11", encryptData, mCardNumSource);
        } else {
            if (EnvironmentConfig.isSupportNfc()) {
                CardFlowUtil.openBindBankCardIntro(mActivity, true);
                mPresenter.pullPersonData(mCardInfo, new Bundle());
            } else {
                CardFlowUtil.startBindFinishedPage(mActivity, mCardInfo);
                mActivity.setResult(Activity.RESULT_OK);
                mActivity.finish();
            }
        }
    }

    private void onPreparePayError(final int resultCode, String resultMsg) {
        // Marks the config flag even on failure; the toast shows only if the token has also
        // loaded, otherwise nothing is shown here.
        mUserConfigLoadFinished.set(true);
        if (mTokenLoadFinished.get()) {
            postHideProgress();
            ViewUtils.showToast(mAppContext, ErrorMessages.getErrorMessage(mAppContext,
                    resultCode, resultMsg));
        }
    }

    private void onEnrollFailure(final int resultCode, String resultMsg) {
        // The intro is opened with false, and a toast gives the error message for the code.
        CardFlowUtil.openBindBankCardIntro(mActivity, false);
        ViewUtils.showToast(mAppContext, ErrorMessages.getErrorMessage(mAppContext,
                resultCode, resultMsg));
    }

    @Override
    public void onLoading() {
        // onEnrollComplete opens the intro with false, shows the finished page and ends with
        // RESULT_OK.
        mHandler.post(() -> onEnrollComplete());
    }

    private void onEnrollComplete() {
        CardFlowUtil.openBindBankCardIntro(mActivity, false);
        CardFlowUtil.startBindFinishedPage(mActivity, mCardInfo);
        mActivity.setResult(Activity.RESULT_OK);
        mActivity.finish();
    }

    private void showError(final int resultCode, String resultMsg) {
        ViewUtils.showToast(mAppContext, ErrorMessages.getErrorMessage(mAppContext, resultCode,
                resultMsg));
    }

    /**
     * Skipped when the fragment is no longer active; the dialog is reused through mErrorDialog,
     * and the lambda lets ViewUtils show a toast of the code's message.
     */
    private void showErrorDialog(final ErrorInfo errorInfo, final int resultCode, final String resultMsg) {
        if (!isFragmentActive()) {
            return;
        }
        postHideProgress();
        mErrorDialog = ViewUtils.showErrorTips(this, "", errorInfo, mErrorDialog, new ExpiryUrlOpener(),
                () -> showError(resultCode, resultMsg));
    }

    private void dismissLoadingOnly() {
        postHideProgress();
    }

    /**
     * Saves the id locally before the presenter confirms it; that saved id is what
     * onPrivacyQueryFail checks against 0.
     */
    private void onPrivacyConfirm(DialogInterface dialog, int which) {
        CardUpdateManager.saveConfirmedVersionId(mAppContext, "BANKCARD", mVersionControlInfo
                .mVersionControlId);
        mPresenter.confirmProtocolVersion(
                mVersionControlInfo.mVersionControlId);
    }

    private void onPrivacyCancel(DialogInterface dialog, int which) {
        finishActivity();
    }

    private void openPrivacyLink(View view, String url) {
        NextPayNavigator.openHybrid(this, url, "");
    }

    @Override
    public void onDestroyView() {
        // Dismissed only while attached, then the reference is dropped so a new view starts
        // without it.
        if (mErrorDialog != null && mErrorDialog.isAdded()) {
            mErrorDialog.dismiss();
            mErrorDialog = null;
        }
        super.onDestroyView();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * enable false disables the confirm button, leaving cancel, which finishes the page, and the
     * links.
     */
    private void showPrivacyDialog(String richText, boolean enable) {
        AgreementDialog dialog = new AgreementDialog.AgreementDialogBuilder(mActivity)
                .setMessage(richText)
                .setPositiveListener(this::onPrivacyConfirm)
                .setNegativeListener(this::onPrivacyCancel)
                .setLinkListener(this::openPrivacyLink)
                .setPositiveEnabled(enable)
                .build();
        dialog.show2();
    }

    private void showAlertDialog() {
        // A null hint shows an empty message.
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.alert_title_default))
                .setMessage(TextUtils.isEmpty(mHintText) ? "" : mHintText)
                .setPositiveButton(R.string.confirm, (dialog, which) -> dismissDialog(dialog, which))
                .create().show();
    }

    /** A copy of the card, so the picked card's changes stay off the list's card. */
    private static CardInfo copyCard(CardInfo card) {
        // Round trip through a Parcel: write, rewind to position 0, read back with the card's
        // class loader; the parcel is recycled even if reading throws.
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeParcelable(card, 0);
            parcel.setDataPosition(0);
            return parcel.readParcelable(card.getClass().getClassLoader());
        } finally {
            parcel.recycle();
        }
    }
}
