package com.miui.tsmclient.seitsm;

import android.content.Context;

import tsmapi.AccountException;

/**
 * The tasks the TSM server holds for this device's secure element (pushed actions to run through
 * TsmApiClient sessions).
 */
public class SeiTsmApi extends BaseTsmApi {
    public TsmRpcModels.TsmPendingTaskList getPendingTaskList(Context context) throws AccountException {
        return call(context, "api/%s/se/queryPendingTasks", seInfo(context), TsmRpcModels.TsmPendingTaskList.parser());
    }
}
