/*
 * Runs a list of repair stages and reports progress and results to a listener. The constructor
 * adds the RestartNfc, Issue, Recharge and TransOut stages in that order, and startAutoRepair can
 * append a ClearCache stage. One Rx pipeline asks each stage on an IO thread whether it needs
 * repair, then tells the listener on the main thread which stages will run. It runs each of those
 * repairs on IO and collects the results into a Bundle, delivered to the listener on the main
 * thread. The Bundle holds comma-joined success and failure stage names, the joined error
 * messages, and flags for overall success and cache clearing.
 */
package com.miui.tsmclient.repair;

import android.content.Context;
import android.os.Bundle;

import com.miui.tsmclient.common.task.SimpleSubscriber;
import com.miui.dalmedor.entity.RepairStageInfo;
import com.miui.tsmclient.repair.stage.AutoRepairStage;
import com.miui.tsmclient.repair.stage.ClearCacheAutoRepairStage;
import com.miui.tsmclient.repair.stage.IssueAutoRepairStage;
import com.miui.tsmclient.repair.stage.RechargeAutoRepairStage;
import com.miui.tsmclient.repair.stage.RestartNfcAutoRepairStage;
import com.miui.tsmclient.repair.stage.TransOutAutoRepairStage;
import com.miui.tsmclient.ui.repair.IAutoRepairStateListener;
import com.miui.dalmedor.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class AutoRepairManager {

    /**
     * Bundle keys read from onFinished's result. The stage lists are names joined with SP, and
     * error messages are joined with SP_ERROR. The two booleans are only ever put as true, so an
     * absent key means false.
     */
    public static final String KEY_REPAIR_SUCCESS_STAGES =
            "key_repair_success_stages";
    public static final String KEY_REPAIR_FAILED_STAGES =
            "key_repair_failed_stages";
    public static final String KEY_IS_SUCCESS = "key_is_success";
    public static final String KEY_ERROR_MSG = "key_is_error_msg";
    public static final String KEY_IS_CLEAR_CACHE = "key_is_clear_cache";
    private static final String SP = ",";
    private static final String SP_ERROR = ",,";

    private Context mContext;
    private List<AutoRepairStage> mRepairStates;
    private IAutoRepairStateListener mListener;
    /**
     * Evaluated on an IO thread, because observeOn(Schedulers.io()) comes before filter in the
     * chain.
     */
    private Func1<AutoRepairStage, Boolean> mNeedRepairFilter =
            new Func1<AutoRepairStage, Boolean>() {

                @Override
                public Boolean call(AutoRepairStage stage) {
                    return stage.isNeedRepair();
                }

            };
    /**
     * Runs on the main thread after every check has finished, giving the listener the names of the
     * stages about to be repaired. An empty list passes "".
     */
    private Action1<List<AutoRepairStage>> mRecordBeforeRepairAction =
            new Action1<List<AutoRepairStage>>() {

                @Override
                public void call(List<AutoRepairStage> list) {
                    LogUtils.d("autoRepair stages size : " + list.size());
                    mListener.onRepairing(buildNeedRepairInfo(list));
                }

            };
    /**
     * Turns the collected list back into single stages so that each one is repaired individually
     * on the IO scheduler.
     */
    private Func1<List<AutoRepairStage>, Observable<AutoRepairStage>> mRepairFunction =
            new Func1<List<AutoRepairStage>, Observable<AutoRepairStage>>() {

                @Override
                public Observable<AutoRepairStage> call(
                        List<AutoRepairStage> list) {
                    return Observable.from(list);
                }

            };
    /**
     * Each doRepair runs on IO. map handles one item at a time, so stages are repaired one after
     * another in list order.
     */
    private Func1<AutoRepairStage, RepairStageInfo> mRepairAction =
            new Func1<AutoRepairStage, RepairStageInfo>() {

                @Override
                public RepairStageInfo call(AutoRepairStage stage) {
                    return stage.doRepair();
                }

            };
    /**
     * Gets a single list of results, in the order the stages were repaired, on the main thread.
     */
    private SimpleSubscriber<List<RepairStageInfo>> mResultSubscriber =
            new SimpleSubscriber<List<RepairStageInfo>>() {

                @Override
                public void onNext(List<RepairStageInfo> list) {
                    mListener.onFinished(buildRepairResultInfo(list));
                }

            };

    public AutoRepairManager(Context context) {
        mContext = context;
        initRepairState();
    }

    /**
     * The order of this list is the order in which stages are checked and repaired.
     */
    private void initRepairState() {
        mRepairStates = new ArrayList<>();
        mRepairStates.add(new RestartNfcAutoRepairStage(mContext));
        mRepairStates.add(new IssueAutoRepairStage(mContext));
        mRepairStates.add(new RechargeAutoRepairStage(mContext));
        mRepairStates.add(new TransOutAutoRepairStage(mContext));
    }

    public void startAutoRepair(IAutoRepairStateListener listener,
            boolean isNeedClear) {
        mListener = listener;
        // A null listener stops the call before anything runs, since every step reports to it.
        if (mListener == null) {
            return;
        }
        // Appended after the four fixed stages, so it is checked and repaired last. It stays in
        // mRepairStates for later calls on this instance.
        if (isNeedClear) {
            mRepairStates.add(new ClearCacheAutoRepairStage(mContext));
        }

        mListener.onChecking();
        // Thread changes: filter runs on IO, onRepairing on main, doRepair on IO, and onFinished
        // on main. Each toList is what lets onRepairing see all needed stages at once and
        // onFinished see every result. If no stage needs repair, the listener still gets
        // onRepairing("") and then onFinished with empty strings and KEY_IS_SUCCESS true.
        Observable.from(mRepairStates).observeOn(Schedulers.io())
                .filter(mNeedRepairFilter).toList()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(mRecordBeforeRepairAction)
                .flatMap(mRepairFunction).observeOn(Schedulers.io())
                .map(mRepairAction).toList()
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mResultSubscriber);
    }

    /**
     * Joins the stage names with SP; for example, stages named A and B give "A,B".
     */
    private String buildNeedRepairInfo(List<AutoRepairStage> list) {
        StringBuilder repairInfoSb = new StringBuilder();
        boolean isFirst = true;
        for (AutoRepairStage stage : list) {
            RepairStageInfo stageInfo = stage.buildStageInfo();
            if (isFirst) {
                isFirst = false;
            } else {
                repairInfoSb.append(SP);
            }
            repairInfoSb.append(stageInfo.getStageName());
        }
        return repairInfoSb.toString();
    }

    private Bundle buildRepairResultInfo(List<RepairStageInfo> list) {
        Bundle resultBundle = new Bundle();
        buildSuccessStages(list, resultBundle);
        buildFailedStages(list, resultBundle);
        return resultBundle;
    }

    /**
     * Also puts KEY_IS_CLEAR_CACHE when a successful stage is the clear-data stage. For example,
     * results A ok, B failed and C ok give "A,C".
     */
    private void buildSuccessStages(List<RepairStageInfo> list, Bundle bundle) {
        StringBuilder successInfoSb = new StringBuilder();
        boolean isFirst = true;
        for (RepairStageInfo stageInfo : list) {
            if (!stageInfo.isSuccess()) {
                continue;
            }
            if (stageInfo.getStageName().equals(AutoRepairStage.STAGE_CLEAR_DATA)) {
                bundle.putBoolean(KEY_IS_CLEAR_CACHE, true);
            }
            if (isFirst) {
                isFirst = false;
            } else {
                successInfoSb.append(SP);
            }
            successInfoSb.append(stageInfo.getStageName());
        }
        String successStageName = successInfoSb.toString();
        LogUtils.d("auto repair success stages :" + successStageName);
        bundle.putString(KEY_REPAIR_SUCCESS_STAGES, successStageName);
    }

    /**
     * For example, A ok, B failed with "x" and C failed with "y" give failed stages "B,C" and
     * messages "x,,y".
     */
    private void buildFailedStages(List<RepairStageInfo> list, Bundle bundle) {
        StringBuilder failedInfoSb = new StringBuilder();
        StringBuilder failedMsgSb = new StringBuilder();
        boolean isFirst = true;
        for (RepairStageInfo info : list) {
            if (info.isSuccess()) {
                continue;
            }
            if (isFirst) {
                isFirst = false;
            } else {
                failedInfoSb.append(SP);
                failedMsgSb.append(SP_ERROR);
            }
            failedInfoSb.append(info.getStageName());
            failedMsgSb.append(info.getErrorMsg());
        }
        // isFirst is still true only when no result failed, including an empty list, so
        // KEY_IS_SUCCESS is put only in that case.
        if (isFirst) {
            bundle.putBoolean(KEY_IS_SUCCESS, true);
        }
        String failedInfoString = failedInfoSb.toString();
        String failedMsgString = failedMsgSb.toString();
        LogUtils.d("auto repair failed stages : " + failedInfoString,
                " msg : " + failedMsgString);
        bundle.putString(KEY_REPAIR_FAILED_STAGES, failedInfoString);
        bundle.putString(KEY_ERROR_MSG, failedMsgString);
    }
}
