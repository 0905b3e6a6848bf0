/*
 * Base for one step of an automatic repair run: subclasses report through isNeedRepair whether the
 * step applies and do the work in doRepair. They record failures in the shared mIsSuccess flag and
 * mErrorMsgBuilder, which buildStageInfo turns into the result.
 */
package com.miui.tsmclient.repair.stage;

import android.content.Context;

import com.miui.dalmedor.entity.RepairStageInfo;

public abstract class AutoRepairStage {
    public static String STAGE_RESTART_NFC = "restartNfc";
    public static String STAGE_UNFINISHED_ORDER_ISSUE = "unfinishedOrderIssue";
    public static String STAGE_UNFINISHED_ORDER_TRANS_OUT = "unfinishedOrderTransOut";
    public static String STAGE_UNFINISHED_ORDER_RECHARGE = "unfinishedOrderRecharge";
    public static String STAGE_CLEAR_DATA = "clearData";

    protected Context mContext;
    protected boolean mIsSuccess = true;
    protected String mStateName;
    protected StringBuilder mErrorMsgBuilder = new StringBuilder();

    public AutoRepairStage(Context context) {
        mContext = context;
    }

    /**
     * Snapshots the current name, flag and accumulated error text; when no failure was recorded,
     * the error message is an empty string.
     */
    public RepairStageInfo buildStageInfo() {
        RepairStageInfo repairStageInfo = new RepairStageInfo();
        repairStageInfo.setStageName(mStateName);
        repairStageInfo.setSuccess(mIsSuccess);
        repairStageInfo.setErrorMsg(mErrorMsgBuilder.toString());
        return repairStageInfo;
    }

    public abstract boolean isNeedRepair();

    public abstract RepairStageInfo doRepair();
}
