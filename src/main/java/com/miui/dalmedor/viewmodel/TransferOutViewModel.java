/*
 * Drives a card transfer-out or card return and reports its progress to the UI. queryConfig loads
 * the transfer-out texts. start marks the run as started, publishes a start step, starts a
 * once-per-second progress timer and calls executeTransferOut, which performs the blocking card
 * call on an IO thread. Each phase is published on stepData as a Bundle whose "step" is a
 * BaseTokenFragment ordinal, and the finish step carries a ResultInfo for the result screen.
 * returnMode picks between returning and transferring the card and between the two sets of texts.
 * cardInfo must be set before queryConfig or start.
 */
package com.miui.dalmedor.viewmodel;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.miui.dalmedor.R;
import callback.LoggingObserver;
import com.miui.dalmedor.entity.ConfigInfo;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.entity.ResultInfo;
import com.miui.dalmedor.entity.TransferOutConfigInfo;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.tsmclient.model.DalmeDorServiceManager;
import network.RequestManager;
import network.ResultCallback;
import com.miui.dalmedor.util.Logger;
import tsm.request.QueryConfigRequest;
import card.action.AutoRetryResultHandler;
import card.action.FinishWithOkHandler;

import rx.Subscription;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class TransferOutViewModel extends AndroidViewModel {

    /**
     * Observers read the ordinal stored under "step", so reordering these constants changes the
     * numbers they see.
     */
    public enum BaseTokenFragment {
        STEP_QUERY_CONFIG_START,
        STEP_QUERY_CONFIG_SUCCESS,
        STEP_QUERY_CONFIG_FAILED,
        STEP_START,
        STEP_FINISH
    }

    private final DalmeDorServiceManager cardRepo;

    /**
     * Progress value from 0 to 99 that the timer raises while the card call runs; stopTimer resets
     * it to 0.
     */
    private final MutableLiveData<Integer> progressData = new ControlledLiveData<>();
    private final MutableLiveData<Bundle> stepData = new MutableLiveData<>();

    private TransferOutConfigInfo transferOutConfig;
    private boolean returnMode;
    private PayableCardInfo cardInfo;
    private boolean started;
    private ScheduledExecutorService timerExecutor;
    private Subscription statusSubscription;

    public TransferOutViewModel(@NonNull Application application) {
        super(application);
        cardRepo = new DalmeDorServiceManager(getApplication());
    }

    /**
     * A single-thread scheduler runs incrementProgress right away and then one second after each
     * run ends, so progress climbs by about one per second. A second call while the timer exists
     * does nothing.
     */
    private void startTimer() {
        if (timerExecutor == null) {
            timerExecutor = Executors.newScheduledThreadPool(1);
            timerExecutor.scheduleWithFixedDelay(() -> incrementProgress(),
                    0, 1000, TimeUnit.MILLISECONDS);
        }
    }

    private void stopTimer() {
        if (timerExecutor != null) {
            timerExecutor.shutdown();
            timerExecutor = null;
        }
        // setValue requires the main thread. stopTimer is reached from onNext, which is observed
        // on the main thread, and from onCleared.
        progressData.setValue(0);
    }

    /**
     * Success and failure pick different result handlers, icons, colors and button layouts. In
     * return mode the detail text comes from transferOutConfig, which is assigned only in
     * queryConfig's success callback.
     */
    private ResultInfo buildResultInfo(ServiceResult result) {
        ResultInfo resultInfo;
        if (result.isSuccess()) {
            resultInfo = new ResultInfo.Builder(FinishWithOkHandler.class.getName())
                    .setCardInfo(cardInfo).setResultIconRes(R.drawable.paynext_result_icon_success)
                    .setContentStrRes(
                            returnMode ? R.string.nextpay_return_card_success_content :
                                    R.string.paynext_result_shift_out_success_content)
                    .setContentColorRes(R.color.nextpay_transit_result_success_content_color)
                    .setContentDetail(
                            returnMode ? transferOutConfig.getReturnSucceedDesc() :
                                    getApplication().getString(R.string.paynext_result_shift_out_success_content_detial))
                    .setOpBtnTextStrRes(R.string.paynext_result_success_footer_op_btn_txt)
                    .setTitle(getApplication().getString(returnMode ? R.string.nextpay_transfer_out_dialog_return :
                            R.string.paynext_result_shift_out_title))
                    .setBtnResLayoutId(R.layout.paynext_result_button_warning).build();
        } else {
            // On failure the server message wins; the configured or default description is used
            // only when result.message is empty.
            String desc = returnMode ? transferOutConfig.getReturnFailedDesc() :
                    getApplication().getString(R.string.paynext_result_shift_out_fail_content_detail);
            resultInfo = new ResultInfo.Builder(AutoRetryResultHandler.class.getName())
                    .setCardInfo(cardInfo).setResultIconRes(R.drawable.paynext_result_icon_fail)
                    .setContentStrRes(
                            returnMode ? R.string.nextpay_return_card_failed_content :
                                    R.string.paynext_result_shift_out_fail_content)
                    .setContentColorRes(R.color.nextpay_transit_result_fail_content_color)
                    .setContentDetail(TextUtils.isEmpty(result.message) ? desc : result.message)
                    .setOpBtnTextStrRes(R.string.paynext_result_shift_out_fail_footer_op_btn_txt)
                    .setTitle(getApplication().getString(returnMode ? R.string.nextpay_transfer_out_dialog_return :
                            R.string.paynext_result_shift_out_title))
                    .setBtnResLayoutId(R.layout.paynext_result_button).build();
        }
        return resultInfo;
    }

    private int getProgress() {
        // A null value before the first update counts as 0.
        if (progressData.getValue() == null) {
            return 0;
        } else {
            return progressData.getValue();
        }
    }

    private ServiceResult doReturnOrTransfer() throws Exception {
        ServiceResult status;
        if (returnMode) {
            status = cardRepo.returnCard(cardInfo, null);
        } else {
            status = cardRepo.transferOut(cardInfo);
        }
        return status;
    }

    private void incrementProgress() {
        // Runs on the timer thread, hence postValue. The cap holds the bar at 99 until the real
        // result arrives, so a 150-second operation still shows 99.
        if (getProgress() < 99) {
            progressData.postValue(getProgress() + 1);
        }
    }

    public void executeTransferOut() {
        // Dropping the earlier subscription keeps only one card operation reporting at a time.
        if (statusSubscription != null) {
            statusSubscription.unsubscribe();
        }

        statusSubscription = Observable.fromCallable(() -> doReturnOrTransfer())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoggingObserver<ServiceResult>() {
                    @Override
                    public void onNext(ServiceResult result) {
                        // Stopping the timer and clearing started first lets start run again for a
                        // new attempt.
                        stopTimer();
                        started = false;

                        // 发送更新卡片状态广播
                        Intent intent = new Intent("com.xiaomi.dalmedor.action.UPDATE_CARD_INFO");
                        // The broadcast is limited to this package and to receivers holding the
                        // TSM group permission, and it carries the card so listeners can refresh
                        // it.
                        intent.setPackage("com.miui.dalmedor");
                        intent.putExtra("card_info", cardInfo);
                        intent.putExtra("action_type", 3);
                        getApplication().sendBroadcast(intent, "com.miui.dalmedor.permission.TSM_GROUP");

                        ResultInfo resultInfo = buildResultInfo(result);
                        Bundle bundle = new Bundle();
                        bundle.putInt("step", BaseTokenFragment.STEP_FINISH.ordinal());
                        bundle.putParcelable("resultInfo", resultInfo);
                        stepData.postValue(bundle);
                    }
                });
    }

    public void setCardInfo(PayableCardInfo cardInfo) {
        this.cardInfo = cardInfo;
        // This only switches return mode on; a card without a pending return leaves the current
        // value unchanged.
        if (cardInfo.getUncompletedBusiness() != null &&
                cardInfo.getUncompletedBusiness().isReturn()) {
            setReturnMode(true);
        }
    }

    public void setReturnMode(boolean returnMode) {
        this.returnMode = returnMode;
    }

    public void start() {
        // The started flag keeps repeated calls, such as the one from queryConfig's success, from
        // launching a second run.
        if (started) {
            return;
        }
        started = true;
        Bundle bundle = new Bundle();
        bundle.putInt("step", BaseTokenFragment.STEP_START.ordinal());
        stepData.postValue(bundle);

        startTimer();
        executeTransferOut();
    }

    @Override
    protected void onCleared() {
        cardRepo.release();
        if (statusSubscription != null) {
            statusSubscription.unsubscribe();
        }
        if (configQuery != null) {
            RequestManager.getInstance(getApplication()).cancelRequest(configQuery);
        }

        stopTimer();
        super.onCleared();
    }

    public LiveData<Integer> getProgressLiveData() {
        return progressData;
    }

    public MutableLiveData<Bundle> getStepData() {
        return stepData;
    }

    public TransferOutConfigInfo getTransferOutConfig() {
        return transferOutConfig;
    }

    public boolean isStarted() {
        return started;
    }

    // 查询config文件请求类实例
    private QueryConfigRequest configQuery;

    public boolean isReturnMode() {
        return returnMode;
    }

    // 查询config文件
    public void queryConfig() {
        // configQuery is kept after the first call, so later calls, even after a failure, send
        // nothing. cardInfo must be set first because its card type builds the request.
        if (configQuery == null) {
            Bundle bundle = new Bundle();
            bundle.putInt("step", BaseTokenFragment.STEP_QUERY_CONFIG_START.ordinal());
            stepData.postValue(bundle);

            configQuery = new QueryConfigRequest(cardInfo.mCardType, new ResultCallback<ConfigInfo>() {
                @Override
                public void onFailed(int errCode, String errMsg, @Nullable final ConfigInfo result) {
                    Logger.warn("TransferOutIntroFragment queryConfig onFail called! errorMsg:" + errMsg);

                    Bundle bundle = new Bundle();
                    bundle.putInt("step", BaseTokenFragment.STEP_QUERY_CONFIG_FAILED.ordinal());
                    bundle.putString("errorMsg", errMsg);
                    stepData.postValue(bundle);
                }

                @Override
                public void onSuccess(@NonNull ConfigInfo config) {
                    // The TRANSFER_OUT_TIPS section becomes transferOutConfig, which
                    // buildResultInfo reads in return mode.
                    transferOutConfig = config.getInfo("TRANSFER_OUT_TIPS", TransferOutConfigInfo.class);

                    Bundle bundle = new Bundle();
                    bundle.putInt("step", BaseTokenFragment.STEP_QUERY_CONFIG_SUCCESS.ordinal());
                    stepData.postValue(bundle);

                    Logger.debug("TransferOutIntroFragment queryConfig onSuccess called! info:" + transferOutConfig);

                    // In return mode, a successful config load starts the operation right away
                    // without waiting for the UI.
                    if (returnMode) {
                        start();
                    }
                }
            });
            RequestManager.getInstance(getApplication()).sendRequest(configQuery);
        }
    }
}
