package com.miui.tsmclient.seitsm;

import android.content.Context;

import java.util.List;

import tsmapi.AccountException;

/**
 * The APDU session with the TSM server: startAction opens a session for a task the server holds
 * (a push task) and returns its first batch of commands for the secure element; processSeResponse
 * hands back the element's answers to a batch and returns the next one. A batch without APDUs
 * ends the session; its result says how the action ended.
 */
public class TsmApiClient extends BaseTsmApi {
    /**
     * Opens a session for the server's task.
     */
    public TsmRpcModels.TsmStartActionResponse startAction(Context context, String taskId) throws AccountException {
        TsmRpcModels.TsmStartActionInfo info = TsmRpcModels.TsmStartActionInfo.newBuilder()
                .setSeInfo(seInfo(context))
                .setParams(taskId)
                .build();
        return call(context, "api/%s/se/startSeOperation", info, TsmRpcModels.TsmStartActionResponse.parser(),
                "taskId", taskId);
    }

    /**
     * Hands the element's answers to the session's last batch over and returns the next batch.
     */
    public TsmRpcModels.TsmAPDUCommand processSeResponse(Context context, TsmRpcModels.TsmSessionInfo sessionInfo,
                                                       List<TsmRpcModels.SeAPDUResponseItem> responses)
            throws AccountException {
        if (sessionInfo == null) {
            throw new AccountException(1, "no session");
        }
        TsmRpcModels.SeAPDUResponse message = TsmRpcModels.SeAPDUResponse.newBuilder()
                .setSessionId(sessionInfo.getSessionId())
                .addAllResponse(responses)
                .build();
        return call(context, "api/%s/se/processSeResponse", message, TsmRpcModels.TsmAPDUCommand.parser());
    }
}
