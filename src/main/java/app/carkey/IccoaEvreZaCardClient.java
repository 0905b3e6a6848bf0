/*
 * Runs ICCOA v2 digital key actions by relaying APDUs between the server and a secure element
 * terminal. runAction asks the server to start a named action. It then opens the terminal of a
 * card created with id DUMMY and repeats a round trip: run the server's APDUs, send the answers
 * with processSeResponse, and continue until the server returns no APDUs or an error. createKey
 * opens a session and may check the area before running the create action. terminateKey builds
 * JSON params and runs one of two terminate actions. Errors are returned as ServiceResult codes,
 * with server results mapped through ErrorCodeMapper.
 */
package app.carkey;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.tsmclient.seitsm.TsmRpcModels;
import com.miui.dalmedor.util.Logger;
import com.dalmedor.smartcard.terminal.IScTerminal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.tsm.operation.BusinessTypeHandler;
import app.tsm.operation.ErrorCodeMapper;

import card.api.ApiException;

import tsmapi.AccountException;

import org.json.JSONException;
import org.json.JSONObject;

public class IccoaEvreZaCardClient extends BusinessTypeHandler {
    /**
     * Used by runAction to start the action and by the APDU loop to report results; the session id
     * from the start response links these calls.
     */
    private IccoaApduClient seClient = new IccoaApduClient();

    private ServiceResult executeWithTerminal(Context context, TsmRpcModels.TsmSessionInfo sessionInfo, TsmRpcModels.TsmAPDUCommand apduCommand, CardInfo cardInfo)
            throws IOException, InterruptedException, AccountException {
        // The terminal comes from the card passed in, which in runAction is the card it created.
        IScTerminal t = cardInfo.getTerminal();
        ServiceResult result;
        try {
            // open must succeed before any APDU is sent, and close sits in finally so the terminal
            // is released even when the exchange throws.
            t.open();
            result = this.executeApduCommands(context, t, sessionInfo, apduCommand, cardInfo);
        } finally {
            t.close();
        }

        return result;
    }

    private ServiceResult executeApduCommands(Context context, IScTerminal terminal, TsmRpcModels.TsmSessionInfo sessionInfo, TsmRpcModels.TsmAPDUCommand apduCommand, CardInfo cardInfo)
            throws IOException, AccountException, InterruptedException {
        // A command with APDUs drives one more round trip; a command without APDUs ends the
        // exchange on its own result code.
        List<TsmRpcModels.TsmCAPDU> apduList = apduCommand.getApdusList();
        if (apduList != null && !apduList.isEmpty()) {
            ArrayList<TsmRpcModels.SeAPDUResponseItem> seApduResponses = new ArrayList();
            // executeApdus fills seApduResponses from the APDU results, and the filled list is
            // sent back under the same session.
            this.executeApdus(context, terminal, apduList, seApduResponses);
            TsmRpcModels.TsmAPDUCommand nextApduCommand = this.seClient.processSeResponse(context, sessionInfo, seApduResponses);
            // A null next command ends the exchange with code 16 rather than throwing.
            if (nextApduCommand == null) {
                Logger.logWithTag("ICCOAEvreZaCardClient", "EvreZa can not get nextApduCommand, processCCCSeResponse failed");
                return new ServiceResult(16);
            } else {
                // A non-zero mapped result stops the exchange by throwing, carrying the server's
                // error description.
                int nextServerErrorCode = ErrorCodeMapper.mapErrorCode(nextApduCommand.getResult());
                if (nextServerErrorCode != 0) {
                    Logger.logWithTag("ICCOAEvreZaCardClient", "EvreZa executeCapdu failed");
                    throw new AccountException(nextServerErrorCode, nextApduCommand.getErrorDesc());
                } else if (nextApduCommand.getApdusList() == null || nextApduCommand.getApdusList().isEmpty()) {
                    Logger.logWithTag("ICCOAEvreZaCardClient", "EvreZa no more apdu, execute finished");
                    // When the final command has a response value, that value becomes the single
                    // data element of the success result.
                    return nextApduCommand.hasRespValue() ? new ServiceResult(0, "", new Object[]{nextApduCommand.getRespValue()}) : new ServiceResult(0);
                } else {
                    // The server answered with further APDUs; keep exchanging on the same terminal
                    return this.executeApduCommands(context, terminal, sessionInfo, nextApduCommand, cardInfo);
                }
            }
        } else {
            Logger.debug("executeCapdu, apduList is empty or null");
            // A command that arrives without APDUs is still checked: a mapped error throws, and
            // otherwise the action counts as done with code 0.
            if (ErrorCodeMapper.mapErrorCode(apduCommand.getResult()) != 0) {
                Logger.error("executeCapdu, apduCommand execute errorCode = " + apduCommand.getResult());
                throw new AccountException(ErrorCodeMapper.mapErrorCode(apduCommand.getResult()), apduCommand.getErrorDesc());
            } else {
                return new ServiceResult(0);
            }
        }
    }

    public ServiceResult runAction(Context context, String actionName, String actionData) throws AccountException, ApiException {
        // This card supplies the CPLC and device model for startAction and the terminal for the
        // exchange; runAction takes no card from its caller.
        CardInfo dummyCardInfo = new CardInfo("DUMMY");
        // ActionName.valueOf throws IllegalArgumentException for a name that is not in the enum,
        // and that exception is not caught here.
        TsmRpcModels.TsmStartActionResponse actionResponse = this.seClient.startAction(context, dummyCardInfo, TsmRpcModels.ActionName.valueOf(actionName), actionData);
        if (actionResponse == null) {
            Logger.logWithTag("ICCOAEvreZaCardClient", "iccoa digital key action returns null");
            return new ServiceResult(1);
        } else {
            // Only a mapped code of 0 goes on to the terminal exchange; otherwise the server's
            // code and description are returned at once.
            int errorCode = ErrorCodeMapper.mapErrorCode(actionResponse.getResult());
            if (errorCode == 0) {
                String message;

                try {
                    // The session info is rebuilt from the start response so that
                    // processSeResponse reports under the same session id.
                    TsmRpcModels.TsmSessionInfo sessionInfo = TsmRpcModels.TsmSessionInfo.newBuilder().setResult(actionResponse.getResult()).setSessionId(actionResponse.getSessionId()).setErrorDesc(actionResponse.getErrorDesc()).build();
                    ServiceResult actionResult = this.executeWithTerminal(context, sessionInfo, actionResponse.getApduCommand(), dummyCardInfo);
                    Logger.infoWithTag("ICCOAEvreZaCardClient", "invoke finished, result: " + actionResult.code + ", aid = " + actionResponse.getApduCommand().getAid());
                    return actionResult;
                } catch (IOException e) {
                    message = e.getMessage();
                    Logger.logWithTag("ICCOAEvreZaCardClient", "io exception occurs when processing apdu commands");
                    // A terminal I/O failure gives code 8 with the exception's message.
                    errorCode = 8;
                } catch (InterruptedException e) {
                    // The interrupt flag is restored, and code 11 is returned with its stored
                    // message.
                    Thread.currentThread().interrupt();
                    errorCode = 11;
                    message = ErrorMessages.getErrorMessage(context, 11);
                }

                return new ServiceResult(errorCode, message, new Object[0]);
            } else {
                return new ServiceResult(errorCode, actionResponse.getErrorDesc(), new Object[0]);
            }
        }
    }

    @Override
    public ServiceResult createKey(Context context, CardInfo cardInfo, Bundle params) {
        int errorCode;
        try {
            // The session opened here is used only by the area check; runAction starts its own
            // server action and session.
            TsmRpcModels.TsmSessionInfo sessionInfo = this.startSession(context, cardInfo, null);
            ServiceResult areaInfoResult = null;
            // The area check runs only while the static sAreaCheckEnabled flag is set, and a null
            // result from the skipped check counts as a pass.
            if (BusinessTypeHandler.sAreaCheckEnabled.get()) {
                areaInfoResult = this.checkAreaInfo(context, cardInfo, sessionInfo, params);
            }

            if (areaInfoResult != null && !areaInfoResult.isSuccess()) {
                errorCode = areaInfoResult.code;
                return new ServiceResult(errorCode, areaInfoResult.message, new Object[0]);
            }

            // params is read directly here, so createKey needs a non-null Bundle; extra_data
            // becomes the action data and may be null.
            return this.runAction(context, "ICCOA_V2_CREATE_KEY", params.getString("extra_data"));
        } catch (AccountException e) {
            errorCode = e.getErrorCode();
            return new ServiceResult(errorCode, e.getMessage(), new Object[0]);
        } catch (ApiException e) {
            errorCode = e.mErrorCode;
            return new ServiceResult(errorCode, e.getMessage(), new Object[0]);
        } catch (IOException e) {
            // An IOException falls through to the result at the end, with code 8 and an empty
            // message.
            errorCode = 8;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            errorCode = 11;
            return new ServiceResult(errorCode, ErrorMessages.getErrorMessage(context, 11), new Object[0]);
        }

        return new ServiceResult(errorCode, "", new Object[0]);
    }

    @Override
    public ServiceResult terminateKey(Context context, CardInfo cardInfo, Bundle params) {
        // A null Bundle is replaced with an empty one so that the getString calls below return
        // null instead of throwing.
        Bundle actionParams = params != null ? params : new Bundle();

        try {
            JSONObject ciccActionParams = new JSONObject();
            ciccActionParams.put("keyId", cardInfo.getCardId());
            String terminationType = actionParams.getString("terminationType");
            String iccoaActionName;
            // Only REMOTE_SHARE picks the share-key terminate action; for example, carKeyId abc
            // gives params of keyId plus shareKeyId abc. Any other type, or none, uses the plain
            // terminate action.
            if (TextUtils.equals("REMOTE_SHARE", terminationType)) {
                iccoaActionName = "ICCOA_V2_TERMINATE_SHARE_KEY";
                ciccActionParams.put("shareKeyId", actionParams.getString("carKeyId"));
            } else {
                iccoaActionName = "ICCOA_V2_TERMINATE_KEY";
                // terminationType is copied only when the caller gave a Bundle; JSONObject.put
                // with a null value removes the name, so a missing type is left out.
                if (params != null) {
                    ciccActionParams.put("terminationType", actionParams.getString("terminationType"));
                }
            }

            return this.runAction(context, iccoaActionName, ciccActionParams.toString());
        } catch (AccountException e) {
            return new ServiceResult(e.getErrorCode(), e.getMessage(), new Object[0]);
        } catch (ApiException e) {
            return new ServiceResult(e.mErrorCode, e.getMessage(), new Object[0]);
        } catch (JSONException e) {
            // A failure while building the JSON gives code 20000.
            return new ServiceResult(20000);
        }
    }
}
