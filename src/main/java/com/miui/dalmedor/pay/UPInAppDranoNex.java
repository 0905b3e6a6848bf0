/*
 * Launches a UnionPay secure-element payment and records whether the launching activity was in
 * this app's task. isSupport asks for the MiPay status with a three-second limit. pay reads order
 * fields from a JSON string, stores the task check in a static flag, then starts the UnionPay
 * payment. getAndClearKeepTaskFlag reads the flag and resets it. parsePayResult maps the returned
 * pay_result text to 0, 11 or -1.
 */
package com.miui.dalmedor.pay;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.util.Logger;
import com.miui.tsmclientsdk.BaseTokenFragment;
import com.unionpay.UPPayAssistEx;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class UPInAppDranoNex implements IDranoNex {
    private static final int REQUEST_CODE = 10;
    private static final String JSON_SP_ID = "spId";
    private static final String JSON_SYS_PROVIDER = "sysProvider";
    private static final String JSON_ORDER_INFO = "orderInfo";
    private static final String JSON_MODE = "mode";
    private static final String SE_TYPE_MI = "25";
    private static final String RESULT_SUCCESS = "success";
    private static final String RESULT_FAIL = "fail";
    private static final String RESULT_CANCEL = "cancel";

    /**
     * Shared by all instances; pay sets it and only getAndClearKeepTaskFlag clears it, so each
     * recorded value is read at most once.
     */
    private static boolean sNeedKeepTask;

    public static boolean getAndClearKeepTaskFlag() {
        Logger.debug("sNeedKeepTask = " + sNeedKeepTask);
        boolean keepTask = sNeedKeepTask;
        sNeedKeepTask = false;
        return keepTask;
    }

    /**
     * Compares the activity's task id with the first app task that has task info. The loop breaks
     * after that task, so later tasks are never checked, and a null list gives false.
     */
    private boolean isActivityInDalmeDorTask(Activity activity) {
        int taskId = activity.getTaskId();
        ActivityManager manager = activity.getSystemService(ActivityManager.class);
        List<ActivityManager.AppTask> list = manager.getAppTasks();
        boolean result = false;
        if (list != null) {
            for (ActivityManager.AppTask appTask : list) {
                if (appTask != null) {
                    ActivityManager.RecentTaskInfo recentTaskInfo = appTask.getTaskInfo();
                    if (recentTaskInfo != null) {
                        int mTaskId = recentTaskInfo.taskId;
                        if (mTaskId == taskId) {
                            result = true;
                        }
                        Logger.debug(String.format("dalmeDor task id is %s, current task id is %s", mTaskId, taskId));
                        break;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public int getPayRequestCode() {
        return REQUEST_CODE;
    }

    @Override
    public boolean isSupport(Context context) {
        BaseTokenFragment fragment = BaseTokenFragment.getInstance();
        try {
            // Waits at most 3000 ms; a timeout or any other exception is logged and reported as
            // unsupported.
            Bundle bundle = fragment.queryMiPayStatus(context).getResult(3000L, TimeUnit.MILLISECONDS);
            if (bundle != null) {
                int status = bundle.getInt("mipay_status", 0);
                // Only status 6 or 2 counts as supported; a missing value defaults to 0 and gives
                // false.
                return status == 6 || status == 2;
            }
        } catch (Exception e) {
            Logger.error("failed to check UPInAppDranoNex availability", e);
        }
        return false;
    }

    @Override
    public int parsePayResult(Context context, CardInfo cardInfo, Bundle data) {
        if (data == null) {
            return -2;
        }
        String result = data.getString("pay_result");
        Logger.debug("UPInAppDranoNex result: " + result);
        if (RESULT_SUCCESS.equals(result)) {
            return 0;
        } else if (RESULT_CANCEL.equals(result)) {
            return 11;
        }
        return -1;
    }

    @Override
    public int pay(Activity activity, String payExtraString, Bundle tsmIssueData) {
        Logger.debug("UPInAppDranoNex payExtraString: " + payExtraString);
        if (TextUtils.isEmpty(payExtraString)) {
            return -2;
        }
        try {
            JSONObject extraInfo = new JSONObject(payExtraString);
            String spId = extraInfo.optString(JSON_SP_ID);
            String sysProvider = extraInfo.optString(JSON_SYS_PROVIDER);
            // orderInfo is required: if it is absent, getString throws and pay returns -2, while
            // the other fields default to empty strings.
            String orderInfo = extraInfo.getString(JSON_ORDER_INFO);
            String mode = extraInfo.optString(JSON_MODE);
            // Recorded just before the launch, so the flag is not changed when parsing fails.
            sNeedKeepTask = isActivityInDalmeDorTask(activity);
            UPPayAssistEx.startSEPay(activity, spId, sysProvider, orderInfo, mode, SE_TYPE_MI);
        } catch (JSONException e) {
            Logger.error("failed to parse pay extra for UPInAppDranoNex", e);
            return -2;
        }
        return 0;
    }
}
