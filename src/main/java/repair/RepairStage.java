/*
 * Base for the repair stages. A caller checks shouldRun and, if it is true, calls run, which
 * returns a snapshot from buildInfo of the stage name, success flag and error text.
 */
package repair;

import android.content.Context;

import com.miui.dalmedor.entity.RepairStageInfo;

public abstract class RepairStage {
    public static String clearDataStage = "clearData";
    public static String unfinishedOrderRechargeStage = "unfinishedOrderRecharge";
    public static String unfinishedOrderIssueStage = "unfinishedOrderIssue";
    public static String unfinishedOrderTransOutStage = "unfinishedOrderTransOut";
    public static String restartNfcStage = "restartNfc";
    public static String fixApduStage = "fixApdu";

    protected String stageName;
    /**
     * Starts true, and the subclasses shown only ever set it to false, so one failure marks the
     * stage failed.
     */
    protected boolean success = true;
    protected StringBuilder errorMsgBuilder = new StringBuilder();
    protected Context context;

    public abstract boolean shouldRun();

    public abstract RepairStageInfo run();

    /**
     * Reads the current fields, so it reports the outcome only when called after the stage's work
     * has finished.
     */
    public RepairStageInfo buildInfo() {
        RepairStageInfo repairStageInfo = new RepairStageInfo();
        repairStageInfo.setStageName(stageName);
        repairStageInfo.setSuccess(success);
        repairStageInfo.setErrorMsg(errorMsgBuilder.toString());
        return repairStageInfo;
    }

    public RepairStage(Context context) {
        this.context = context;
    }
}
