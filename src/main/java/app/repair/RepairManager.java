package app.repair;

import android.content.Context;
import android.os.Bundle;

import com.miui.dalmedor.entity.RepairStageInfo;
import com.miui.dalmedor.util.Logger;

import repair.ApduFixStage;
import repair.ClearCacheStage;
import repair.IssueStage;
import repair.NfcStage;
import repair.RechargeStage;
import repair.RepairStage;
import repair.TransOutStage;

import gc.f_2;

import jc.b_2;
import jc.d_2;

import tsm.autorepair.AutoRepairListener;

import callback.LoggingObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * The stage list is set in initStages, in run order, and kept across calls to startRepair.
 */
public class RepairManager {
    private final Context context;
    private List<RepairStage> stages;
    private AutoRepairListener service;
    private f_2 subscription;

    public RepairManager(Context context) {
        this.context = context.getApplicationContext();
        initStages();
    }

    /**
     * Names are joined with "," but messages with ",,"; failures A("x") and B("y") give "A,B" and
     * "x,,y". key_is_success is set only when no stage failed, including an empty list; otherwise
     * the key is left absent.
     */
    private void fillFailedStages(List<RepairStageInfo> infoList, Bundle bundle) {

        StringBuilder sbStage = new StringBuilder();
        StringBuilder sbMsg = new StringBuilder();
        boolean first = true;
        for (RepairStageInfo info : infoList) {
            if (info.isSuccess()) {
                continue;
            }
            if (!first) {
                sbStage.append(",");
                sbMsg.append(",,");
            } else {
                first = false;
            }
            sbStage.append(info.getStageName());
            sbMsg.append(info.getErrorMsg());
        }

        if (first) {
            bundle.putBoolean("key_is_success", true);
        }

        String stages = sbStage.toString();
        String msg = sbMsg.toString();
        Logger.info("auto repair failed stages : " + stages, " msg : " + msg);
        bundle.putString("key_repair_failed_stages", stages);
        bundle.putString("key_is_error_msg", msg);
    }

    /**
     * Each stage builds its info only so its name can be read.
     */
    private String joinStageNames(List<RepairStage> stages) {

        StringBuilder result = new StringBuilder();
        boolean start = true;
        for (RepairStage stage : stages) {

            RepairStageInfo stageInfo = stage.buildInfo();

            if (start) {
                start = false;
            } else {
                result.append(",");
            }
            result.append(stageInfo.getStageName());
        }
        return result.toString();
    }


    private d_2<RepairStage, Boolean> stageFilter = new d_2<RepairStage, Boolean>() {
        @Override
        public Boolean call(RepairStage repairStage) {
            return repairStage.shouldRun();
        }
    };
    /**
     * Dereferences service, so this relies on startRepair having set a non-null listener.
     */
    private b_2<List<RepairStage>> onStages = new b_2<List<RepairStage>>() {
        @Override
        public void call(List<RepairStage> repairStages) {
            Logger.debug("autoRepair stages size : " + repairStages.size());
            service.onProblemChecked(joinStageNames(repairStages));
        }
    };
    private d_2<List<RepairStage>, gc.a_2<RepairStage>> stageToObservable = new d_2<List<RepairStage>, gc.a_2<RepairStage>>() {
        @Override
        public gc.a_2<RepairStage> call(List<RepairStage> repairStages) {
            return gc.a_2.l(repairStages);
        }
    };

    private d_2<RepairStage, RepairStageInfo> stageToInfo = new d_2<RepairStage, RepairStageInfo>() {
        @Override
        public RepairStageInfo call(RepairStage stage) {
            return stage.run();
        }
    };

    /**
     * Also sets key_is_clear_cache when the clear-data stage succeeded.
     */
    private void fillSuccessStages(List<RepairStageInfo> infoList, Bundle bundle) {

        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (RepairStageInfo info : infoList) {
            if (!info.isSuccess()) {
                continue;
            }
            if (info.getStageName().equals(RepairStage.clearDataStage)) {
                bundle.putBoolean("key_is_clear_cache", true);
            }
            if (first) {
                first = false;
            } else {
                sb.append(",");
            }
            sb.append(info.getStageName());
        }
        String successStages = sb.toString();
        Logger.debug("auto repair success stages :" + successStages);
        bundle.putString("key_repair_success_stages", successStages);
    }

    /**
     * Success keys are written before failure keys. Both stage keys always get a string, empty
     * when nothing matched.
     */
    private Bundle buildBundle(List<RepairStageInfo> infoList) {

        Bundle bundle = new Bundle();
        fillSuccessStages(infoList, bundle);
        fillFailedStages(infoList, bundle);
        return bundle;
    }


    private LoggingObserver<List<RepairStageInfo>> resultCallback = new LoggingObserver<List<RepairStageInfo>>() {
        @Override
        public void onNext(List<RepairStageInfo> repairStageInfos) {
            service.navigateToResult(buildBundle(repairStageInfos));
        }
    };

    private void initStages() {
        stages = new ArrayList<>();
        stages.add(new NfcStage(context));
        stages.add(new ApduFixStage(context));
        stages.add(new IssueStage(context));
        stages.add(new RechargeStage(context));
        stages.add(new TransOutStage(context));
    }


    public void cancel() {
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }

    /**
     * A null listener returns before anything runs, since the callbacks below use service.
     */
    public void startRepair(AutoRepairListener listener, boolean repairCache) {
        service = listener;
        if (service == null) {
            return;
        }
        if (repairCache) {
            stages.add(new ClearCacheStage(context));
        }
        service.showChecking();
        // stageFilter drops stages whose shouldRun is false, and onStages gets the remaining
        // stages as one list and reports their names. stageToObservable splits that list back into
        // single stages, and stageToInfo runs each one. resultCallback gets all resulting infos as
        // one list.
        subscription = gc.a_2.l(stages)
                .t(mc.a_2.b())
                .j(stageFilter)
                .F()
                .t(ic.a_2.b())
                .h(onStages)
                .k(stageToObservable)
                .t(mc.a_2.b())
                .r(stageToInfo)
                .F()
                .B(ic.a_2.b())
                .t(ic.a_2.b())
                .z(resultCallback);
    }
}
