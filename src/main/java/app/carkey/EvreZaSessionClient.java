/*
 * Runs a server-driven APDU exchange with the card's secure element and forwards sync and
 * terminate requests. startCccAction asks the remote API to start an action, builds a session from
 * the response and passes its first command batch to executeTerminalCommand. That method opens the
 * terminal once and closes it after the whole exchange. executeApduCommands sends a batch, hands
 * the responses to the remote API and calls itself with the next batch the server returns. It
 * stops when a batch is empty, a null reply arrives or the server reports an error. terminateCard
 * and checkUwbState go to a CarKeyTaskRunner, whose calls block.
 */
package app.carkey;

import android.content.Context;
import android.os.Bundle;

import app.tsm.operation.BusinessTypeHandler;
import app.tsm.operation.ErrorCodeMapper;
import card.api.ApiException;
import tsmapi.AccountException;
import com.miui.dalmedor.entity.CarKeyCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.tsmclient.seitsm.TsmRpcModels.ActionName;
import com.miui.tsmclient.seitsm.TsmRpcModels.SeAPDUResponseItem;
import com.miui.tsmclient.seitsm.TsmRpcModels.TsmAPDUCommand;
import com.miui.tsmclient.seitsm.TsmRpcModels.TsmCAPDU;
import com.miui.tsmclient.seitsm.TsmRpcModels.TsmSessionInfo;
import com.miui.tsmclient.seitsm.TsmRpcModels.TsmStartActionResponse;
import com.miui.dalmedor.util.Logger;
import com.dalmedor.smartcard.terminal.IScTerminal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EvreZaSessionClient extends BusinessTypeHandler {
    /**
     * Used for the start request and for every response round of one exchange.
     */
    protected EvreZaRemoteApi remoteApi = new EvreZaRemoteApi();
    private CardDetailFetcher detailFetcher = new CarKeyTaskRunner();

    /**
     * Each server round adds one level of recursion, and all rounds share the terminal opened by
     * executeTerminalCommand. Example: the server answers batch A with batch B, then answers B
     * with an empty list and result 0, so two batches are sent, the depth is two and the code is
     * 0.
     */
    private ServiceResult executeApduCommands(Context context, IScTerminal ese, TsmSessionInfo session, TsmAPDUCommand pduCommand, CarKeyCardInfo cardInfo) throws IOException, AccountException, InterruptedException {
        List<TsmCAPDU> apdusList = pduCommand.getApdusList();
        // With no APDUs to send, nothing is transmitted and the command's own result code decides
        // the outcome.
        if (apdusList == null || apdusList.isEmpty()) {
            Logger.info("executeCapdu, apduList is empty or null");
            if (ErrorCodeMapper.mapErrorCode(pduCommand.getResult()) != 0) {
                Logger.error("executeCapdu, apduCommand execute errorCode = " + pduCommand.getResult());
                throw new AccountException(ErrorCodeMapper.mapErrorCode(pduCommand.getResult()), pduCommand.getErrorDesc());
            }
            return new ServiceResult(0);
        }
        ArrayList<SeAPDUResponseItem> responses = new ArrayList<>();
        // The responses list filled here is what goes to processCCCSeResponse for the next round.
        transmitApdus(context, ese, apdusList, responses);
        TsmAPDUCommand nextApduCommand = remoteApi.processCCCSeResponse(context, session, responses, cardInfo.getVehicleOEMId());
        if (nextApduCommand == null) {
            Logger.errorWithTag("EvreZa-MiEvreZaClient", "EvreZa can not get nextApduCommand, processCCCSeResponse failed");
            // A null reply ends the exchange with code 16 instead of an exception.
            return new ServiceResult(16);
        }
        int errorCode = ErrorCodeMapper.mapErrorCode(nextApduCommand.getResult());
        if (errorCode != 0) {
            Logger.errorWithTag("EvreZa-MiEvreZaClient", "EvreZa executeCapdu failed");
            throw new AccountException(errorCode, nextApduCommand.getErrorDesc());
        } else if (nextApduCommand.getApdusList() != null && !nextApduCommand.getApdusList().isEmpty()) {
            return executeApduCommands(context, ese, session, nextApduCommand, cardInfo);
        } else {
            Logger.errorWithTag("EvreZa-MiEvreZaClient", "EvreZa no more apdu, execute finished");
            return new ServiceResult(0);
        }
    }

    /**
     * startType must be the exact name of an ActionName constant, or valueOf throws. The result
     * code is 1 when the start response is null and 2, with the message, on an IOException.
     * Otherwise it is the mapped server code. On success, data holds the AID of the first command
     * batch.
     */
    public ServiceResult startCccAction(Context context, String startType, CarKeyCardInfo cardInfo, String challengeData) throws AccountException, ApiException, InterruptedException {
        TsmStartActionResponse actionResp = this.remoteApi.startCCCAction(context, cardInfo, ActionName.valueOf(startType), cardInfo.getVehicleOEMId(), challengeData);
        if (actionResp == null) {
            Logger.errorWithTag("EvreZa-MiEvreZaClient", "startCCCAction returns null");
            return new ServiceResult(1);
        }
        int errorCode = ErrorCodeMapper.mapErrorCode(actionResp.getResult());
        if (errorCode == 0) {
            try {
                // The session copies the start response's result, id and error text, so each later
                // round sent through processCCCSeResponse carries this session id.
                TsmSessionInfo info = TsmSessionInfo.newBuilder().setResult(actionResp.getResult()).setSessionId(actionResp.getSessionId()).setErrorDesc(actionResp.getErrorDesc()).build();
                ServiceResult result = executeTerminalCommand(context, cardInfo, info, actionResp.getApduCommand());
                String aid = actionResp.getApduCommand().getAid();
                // Any data already on the result is replaced by this one-element array.
                result.data = new Object[]{aid};
                Logger.infoWithTag("EvreZa-MiEvreZaClient", "invoke finished, result: " + result.code + ", aid = " + aid);
                return result;
            } catch (IOException e) {
                // Only IOException is caught here. An AccountException raised by a server error in
                // any round propagates to the caller.
                String errorMsg = e.getMessage();
                Logger.errorWithTag("EvreZa-MiEvreZaClient", "io exception occurs when processing apdu commands");
                return new ServiceResult(2, errorMsg, new Object[0]);
            }
        } else {
            return new ServiceResult(errorCode, actionResp.getErrorDesc(), new Object[0]);
        }
    }

    public ServiceResult syncWithCard(Context context, CardInfo cardInfo) {
        try {
            TsmSessionInfo sessionInfo = startSyncSession(context, cardInfo, null);
            // The sync session is executed only when the shared syncRequired flag is set after
            // starting; otherwise the result is 0 without running it.
            if (BusinessTypeHandler.syncRequired.get()) {
                return executeSyncSession(context, cardInfo, sessionInfo, null);
            }
            return new ServiceResult(0);
        }  catch (IOException e) {
            // All three failures map to code -1 with the exception's message.
            Logger.errorWithCause("sync failed with an io exception.", e);
            return new ServiceResult(-1, e.getMessage(), new Object[0]);
        } catch (AccountException e2) {
            Logger.errorWithCause("sync failed with an tsmapi exception.", e2);
            return new ServiceResult(-1, e2.getMessage(), new Object[0]);
        } catch (InterruptedException e3) {
            Logger.errorWithCause("sync is interrupted.", e3);
            Thread.currentThread().interrupt();
            return new ServiceResult(-1, e3.getMessage(), new Object[0]);
        }
    }

    public void checkUwbState(Context context, CarKeyCardInfo cardInfo) throws IOException {
        this.detailFetcher.onCardUpdated(context, cardInfo);
    }

    /**
     * Clears the key through fetchCardDetail, which blocks until EvreZaClient calls back.
     */
    @Override
    public ServiceResult terminateCard(Context context, CardInfo cardInfo, Bundle bundle) {
        return this.detailFetcher.fetchCardDetail(context, cardInfo.getCardId());
    }

    @Override
    protected ServiceResult executeTerminalCommand(Context context, CardInfo cardInfo, TsmSessionInfo session, TsmAPDUCommand pduCommand) throws IOException, InterruptedException, AccountException {
        // The cast to CarKeyCardInfo happens after open, so a plain CardInfo throws
        // ClassCastException and the finally block still closes the terminal.
        IScTerminal ese = cardInfo.getTerminal();
        try {
            ese.open();
            return executeApduCommands(context, ese, session, pduCommand, (CarKeyCardInfo) cardInfo);
        } finally {
            ese.close();
        }
    }
}
