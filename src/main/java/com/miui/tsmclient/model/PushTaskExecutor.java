/*
 * Runs a server-pushed task against the phone's secure element. executeTask asks the TSM API
 * client to start the task's action and maps the returned result code; only for a mapped 0 does it
 * open a terminal and hand the APDU command and session info to processApdu. Failures at either
 * stage come back as a ServiceResult with a code and message rather than as an exception.
 */
package com.miui.tsmclient.model;

import android.content.Context;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.tsmclient.seitsm.TsmApiClient;
import com.miui.tsmclient.seitsm.TsmRpcModels;
import com.miui.dalmedor.util.LogUtil;
import com.dalmedor.smartcard.terminal.IScTerminal;

import java.io.IOException;

import app.tsm.operation.BusinessTypeHandler;
import app.tsm.operation.ErrorCodeMapper;
import tsmapi.AccountException;

public class PushTaskExecutor extends BusinessTypeHandler {
    private ServiceResult runPushCommand(Context context, TsmRpcModels.TsmStartActionResponse tsmStartActionResponse) {
        // The terminal comes from a CardInfo built on the spot, not from the pending task.
        IScTerminal scTerminal = new CardInfo("DUMMY").getTerminal();
        // Session info copies the result, session ID and error description from the start response
        // for the APDU exchange.
        TsmRpcModels.TsmSessionInfo sessionInfo = TsmRpcModels.TsmSessionInfo.newBuilder()
                .setResult(tsmStartActionResponse.getResult()).setSessionId(tsmStartActionResponse.getSessionId()).setErrorDesc(tsmStartActionResponse.getErrorDesc())
                .build();
        TsmRpcModels.TsmAPDUCommand apduCommand = tsmStartActionResponse.getApduCommand();
        String responseMsg = "";
        int responseCode;
        try {
            scTerminal.open();
            return processApdu(context, scTerminal, sessionInfo, apduCommand);
        } catch (IOException e) {
            LogUtil.error("Push execute failed with an io exception.", e);
            // Exceptions are mapped as follows: IOException becomes 2, AccountException keeps
            // its own code and message, and interruption becomes 11.
            responseCode = 2;
        } catch (AccountException e2) {
            responseCode = e2.getErrorCode();
            responseMsg = e2.getMessage();
            LogUtil.error("Push execute failed with an tsm api exception.", e2);
        } catch (InterruptedException e3) {
            Thread.currentThread().interrupt();
            LogUtil.error("Push execute is interrupted.", e3);
            responseCode = 11;
        } finally {
            // Closing in finally releases the terminal on success too, after processApdu's result
            // has been taken.
            scTerminal.close();
        }
        return new ServiceResult(responseCode, responseMsg, new Object[0]);
    }

    public ServiceResult executeTask(Context context, TsmRpcModels.TsmPendingTask tsmPendingTask) {
        TsmApiClient apiClient = new TsmApiClient();
        int respCode;
        String respDesc;
        try {
            TsmRpcModels.TsmStartActionResponse startActionResponse = apiClient.startAction(context, tsmPendingTask.getTaskId());
            if (startActionResponse == null) {
                // A null start response gives code 3 with an empty message.
                return new ServiceResult(3, "", new Object[0]);
            }

            respCode = ErrorCodeMapper.mapErrorCode(startActionResponse.getResult());
            respDesc = startActionResponse.getErrorDesc();
            LogUtil.debug("executeTask resultCode: " + respCode + " resultMsg: " + respDesc);
            // Any non-zero mapped code is returned with the server's error description, and no
            // terminal is opened.
            if (respCode == 0) {
                return this.runPushCommand(context, startActionResponse);
            }
        } catch (AccountException e) {
            // Account errors keep their own code and message.
            respCode = e.getErrorCode();
            respDesc = e.getMessage();
            LogUtil.error("executeTask throw exception", e);
        }

        return new ServiceResult(respCode, respDesc, new Object[0]);
    }
}
