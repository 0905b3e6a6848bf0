package app.tsm.operation;

import android.content.Context;
import android.os.Bundle;

import apdu.ApduAssertHelper;
import apdu.ExtAppConfigResponse;

import com.dalmedor.smartcard.Coder;
import com.dalmedor.smartcard.terminal.IScTerminal;
import com.dalmedor.smartcard.terminal.response.ScResponse;
import com.google.gson.JsonObject;
import com.google.protobuf.ByteString;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.dalmedor.util.Logger;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.tsmclient.seitsm.TsmApiClient;
import com.miui.tsmclient.seitsm.TsmRpcModels;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import card.api.ApiException;
import tsmapi.AccountException;

/**
 * A card operation the TSM server drives: a session is opened for the card, the server sends
 * batches of command APDUs, the handler runs each batch on the card's secure element and hands the
 * answers back until the server sends no more. Card kinds override the operations they offer; the
 * others answer ERROR_NOT_SUPPORTED.
 */
public class BusinessTypeHandler {
    /** Result code of an operation the card kind does not offer. */
    public static final int ERROR_NOT_SUPPORTED = 1001;

    /** Whether a sync session runs its commands after it is opened (the server says per session). */
    public static final AtomicBoolean syncRequired = new AtomicBoolean(true);
    /** Whether a new card or key is checked against the area the server serves first. */
    public static final AtomicBoolean sAreaCheckEnabled = new AtomicBoolean(false);
    /** Whether an issue is checked with the server before it starts. */
    public static final AtomicBoolean preCheckRequired = new AtomicBoolean(true);

    protected final SessionApi sessionApi = new SessionApi();

    /** Puts the shared flags back to their defaults (on an account change). */
    public static void reset() {
        syncRequired.set(true);
        sAreaCheckEnabled.set(false);
        preCheckRequired.set(true);
    }

    protected ServiceResult notSupported(String operationName) {
        return new ServiceResult(ERROR_NOT_SUPPORTED,
                getClass().getSimpleName() + " does not support " + operationName, new Object[0]);
    }

    public ServiceResult openCard(Context context, CardInfo cardInfo, Bundle bundle) {
        return notSupported("openCard");
    }

    public ServiceResult closeCard(Context context, CardInfo cardInfo, Bundle bundle) {
        return notSupported("closeCard");
    }

    public ServiceResult queryCard(Context context, CardInfo cardInfo, Bundle bundle) {
        return notSupported("queryCard");
    }

    public ServiceResult syncCard(Context context, CardInfo cardInfo, Bundle bundle) {
        return notSupported("syncCard");
    }

    public ServiceResult resetCard(Context context, CardInfo cardInfo, Bundle bundle) {
        return notSupported("resetCard");
    }

    public ServiceResult transferCard(Context context, CardInfo cardInfo, Bundle bundle) {
        return notSupported("transferCard");
    }

    public ServiceResult deleteCard(Context context, CardInfo cardInfo, Bundle bundle) {
        return notSupported("deleteCard");
    }

    public ServiceResult terminateCard(Context context, CardInfo cardInfo, Bundle bundle) {
        return notSupported("terminateCard");
    }

    public ServiceResult createKey(Context context, CardInfo cardInfo, Bundle bundle) {
        return notSupported("createKey");
    }

    public ServiceResult terminateKey(Context context, CardInfo cardInfo, Bundle bundle) {
        return notSupported("terminateKey");
    }

    public ServiceResult executeCommands(Context context, CardInfo cardInfo, Bundle bundle) {
        return notSupported("executeCommands");
    }

    public ServiceResult isServiceAvailable(Context context, CardInfo cardInfo, Bundle bundle) {
        return notSupported("isServiceAvailable");
    }

    public ServiceResult issueCard(Context context, CardInfo cardInfo, Bundle bundle) {
        return notSupported("issueCard");
    }

    /**
     * Opens a session with the server for the card (its id and type go with the element's
     * description).
     */
    public TsmRpcModels.TsmSessionInfo startSession(Context context, CardInfo cardInfo, Bundle bundle)
            throws IOException, AccountException, InterruptedException {
        return sessionApi.createSession(context, cardInfo, "OPERATE");
    }

    /**
     * Opens a session with the server for the given operation on the card, started from the app.
     */
    public TsmRpcModels.TsmSessionInfo createSessionInfo(Context context, CardInfo cardInfo,
                                                         CardOperation.OperationType operationType)
            throws AccountException {
        return createSessionInfoWithFlag(context, cardInfo, operationType, false);
    }

    /**
     * Opens a session for the operation; fromServerPush marks an operation the server asked for
     * (its commands pushed to the phone) rather than one the user started in the app.
     */
    public TsmRpcModels.TsmSessionInfo createSessionInfoWithFlag(Context context, CardInfo cardInfo,
                                                                 CardOperation.OperationType operationType,
                                                                 boolean fromServerPush)
            throws AccountException {
        CardOperation.getInstance().hold(cardInfo, operationType);
        return sessionApi.createSession(context, cardInfo, operationType.name(), fromServerPush
                ? TsmRpcModels.ActionSource.SERVER_PUSH : TsmRpcModels.ActionSource.APP_CLIENT);
    }

    /**
     * Opens a sync session; the server's answer says whether there is anything to sync
     * (result 0 and a session id) and sets syncRequired.
     */
    public TsmRpcModels.TsmSessionInfo startSyncSession(Context context, CardInfo cardInfo, Bundle bundle)
            throws IOException, AccountException, InterruptedException {
        TsmRpcModels.TsmSessionInfo session = sessionApi.createSession(context, cardInfo, "SYNC");
        syncRequired.set(session.getResult() == 0 && session.hasSessionId() && !session.getSessionId().isEmpty());
        return session;
    }

    /**
     * Runs the session's commands: the first batch is asked for with no answers, then each batch's
     * answers fetch the next one.
     */
    public ServiceResult executeSyncSession(Context context, CardInfo cardInfo,
                                            TsmRpcModels.TsmSessionInfo sessionInfo, Bundle bundle)
            throws IOException, AccountException, InterruptedException {
        return continueSession(context, cardInfo, sessionInfo, bundle);
    }

    /**
     * Asks the server for the session's next batch and runs it on the card's element.
     */
    public ServiceResult continueSession(Context context, CardInfo cardInfo,
                                         TsmRpcModels.TsmSessionInfo sessionInfo, Bundle bundle)
            throws IOException, AccountException, InterruptedException {
        TsmRpcModels.TsmAPDUCommand first = sessionApi.processSeResponse(context, sessionInfo,
                new ArrayList<TsmRpcModels.SeAPDUResponseItem>());
        if (first == null) {
            return new ServiceResult(16);
        }
        return executeTerminalCommand(context, cardInfo, sessionInfo, first);
    }

    /**
     * Runs an operation the server drives by business type (a digital purse's security domain
     * install or delete) with its parameters (JSON) on the phone's element: a session is opened for
     * the type and its batches are run until the server sends no more. A refused session or an
     * element that cannot be reached ends it with the code it gave.
     */
    public ServiceResult process(Context context, String businessType, String params)
            throws AccountException, ApiException, InterruptedException {
        TsmRpcModels.TsmSessionInfo session = sessionApi.createBusinessSession(context, businessType, params);
        int code = ErrorCodeMapper.mapErrorCode(session.getResult());
        if (code != 0) {
            return new ServiceResult(code, session.getErrorDesc(), new Object[0]);
        }
        try {
            return continueSession(context, new CardInfo("DUMMY"), session, null);
        } catch (IOException e) {
            throw new ApiException(2, e.getMessage());
        }
    }

    /**
     * Asks the server whether the applets of this kind of secure element (seType) have a newer
     * version; on success data[0] is the server's CheckSeUpgradeResponse (whether to upgrade, and
     * the page's config).
     */
    public ServiceResult checkUpgrade(Context context, int seType) {
        try {
            TsmRpcModels.CheckSeUpgradeResponse answer = sessionApi.checkUpgrade(context, seType);
            int code = ErrorCodeMapper.mapErrorCode(answer.getResult());
            return code == 0 ? new ServiceResult(0, "", answer)
                    : new ServiceResult(code, answer.getErrorDesc(), new Object[0]);
        } catch (AccountException e) {
            return new ServiceResult(e.getErrorCode(), e.getMessage(), new Object[0]);
        }
    }

    /**
     * Upgrades the applets of this kind of secure element: the server opens an upgrade session and
     * its batches are run on the element until it sends no more.
     */
    public ServiceResult upgrade(Context context, int seType) {
        try {
            return runSession(context, sessionApi.createPurposeSession(context, "UPGRADE",
                    "seType", String.valueOf(seType), null));
        } catch (AccountException e) {
            return new ServiceResult(e.getErrorCode(), e.getMessage(), new Object[0]);
        }
    }

    /**
     * Asks the server to authorise the operations of the business type for this account and
     * element; the server's refusal comes back with its code and description.
     */
    public ServiceResult authorize(Context context, int businessType) {
        try {
            TsmRpcModels.TsmSessionInfo answer = sessionApi.authorize(context, businessType);
            int code = ErrorCodeMapper.mapErrorCode(answer.getResult());
            return code == 0 ? new ServiceResult(0) : new ServiceResult(code, answer.getErrorDesc(), new Object[0]);
        } catch (AccountException e) {
            return new ServiceResult(e.getErrorCode(), e.getMessage(), new Object[0]);
        }
    }

    /**
     * Runs an operation another app asked for through the open SE service: the server opens a
     * session for the app's session and authorisation (the extras, as JSON) and its batches are
     * run on the element; data[0] is the value the last batch answers with, if any.
     */
    public ServiceResult executeSeOperation(Context context, Bundle extras) {
        try {
            return runSession(context, sessionApi.createPurposeSession(context, "SE_OPEN",
                    "sessionId", extras == null ? null : extras.getString("sessionId"), toJson(extras)));
        } catch (AccountException e) {
            return new ServiceResult(e.getErrorCode(), e.getMessage(), new Object[0]);
        }
    }

    /**
     * The result of an operation run through the open SE service (its session in the extras), as
     * the JSON the service hands back: resultCode, resultMsg and data (the server's value).
     */
    public String getOperationResult(Context context, Bundle extras) throws ApiException, AccountException {
        String sessionId = extras == null ? null : extras.getString("sessionId");
        if (sessionId == null || sessionId.isEmpty()) {
            throw new ApiException(ErrorMessages.ERROR_INVALID_PARAM, "no sessionId");
        }
        TsmRpcModels.TsmAPDUCommand answer = sessionApi.queryOperationResult(context, sessionId, toJson(extras));
        JsonObject json = new JsonObject();
        json.addProperty("resultCode", ErrorCodeMapper.mapErrorCode(answer.getResult()));
        json.addProperty("resultMsg", answer.getErrorDesc());
        json.addProperty("data", answer.hasRespValue() ? answer.getRespValue() : null);
        return json.toString();
    }

    private ServiceResult runSession(Context context, TsmRpcModels.TsmSessionInfo session) throws AccountException {
        int code = ErrorCodeMapper.mapErrorCode(session.getResult());
        if (code != 0) {
            return new ServiceResult(code, session.getErrorDesc(), new Object[0]);
        }
        try {
            return continueSession(context, new CardInfo("DUMMY"), session, null);
        } catch (IOException e) {
            return new ServiceResult(ErrorMessages.ERROR_IO, e.getMessage(), new Object[0]);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new ServiceResult(ErrorMessages.ERROR_INTERRUPTED, e.getMessage(), new Object[0]);
        }
    }

    private static String toJson(Bundle extras) {
        JsonObject json = new JsonObject();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                json.addProperty(key, value == null ? null : value.toString());
            }
        }
        return json.toString();
    }

    /**
     * Checks with the server that the card's area is served; a refusal comes back with the
     * server's code and description.
     */
    public ServiceResult checkAreaInfo(Context context, CardInfo cardInfo,
                                       TsmRpcModels.TsmSessionInfo sessionInfo, Bundle bundle)
            throws IOException, AccountException, InterruptedException {
        TsmRpcModels.TsmSessionInfo answer = sessionApi.checkArea(context, cardInfo, sessionInfo);
        int code = ErrorCodeMapper.mapErrorCode(answer.getResult());
        return code == 0 ? new ServiceResult(0) : new ServiceResult(code, answer.getErrorDesc(), new Object[0]);
    }

    /**
     * Runs the batch on the card's element (opened for the exchange and closed after it).
     */
    protected ServiceResult executeTerminalCommand(Context context, CardInfo cardInfo,
                                                   TsmRpcModels.TsmSessionInfo session,
                                                   TsmRpcModels.TsmAPDUCommand apduCommand)
            throws IOException, InterruptedException, AccountException {
        IScTerminal terminal = cardInfo.getTerminal();
        try {
            terminal.open();
            return processApdu(context, terminal, session, apduCommand);
        } finally {
            terminal.close();
        }
    }

    /**
     * The exchange on an open element: each batch's answers go back to the server, whose next
     * batch is run in turn; a batch without commands ends it with its (mapped) result. A non-zero
     * result is thrown as AccountException.
     */
    protected ServiceResult processApdu(Context context, IScTerminal terminal,
                                        TsmRpcModels.TsmSessionInfo session,
                                        TsmRpcModels.TsmAPDUCommand apduCommand)
            throws IOException, InterruptedException, AccountException {
        TsmRpcModels.TsmAPDUCommand command = apduCommand;
        while (true) {
            int code = ErrorCodeMapper.mapErrorCode(command.getResult());
            if (code != 0) {
                throw new AccountException(code, command.getErrorDesc());
            }
            if (command.getApdusCount() == 0) {
                return command.hasRespValue()
                        ? new ServiceResult(0, "", new Object[]{command.getRespValue()}) : new ServiceResult(0);
            }
            List<TsmRpcModels.SeAPDUResponseItem> responses = new ArrayList<>();
            executeApdus(context, terminal, command.getApdusList(), responses);
            // The step-through (when one is registered) lets the answers go to the server and
            // the server's next batch be taken, or aborts the session.
            ExtAppConfigResponse asserter = ApduAssertHelper.getAsserter();
            if (asserter != null) {
                asserter.assertApduResponseStart();
            }
            command = sessionApi.processSeResponse(context, session, responses);
            if (asserter != null) {
                asserter.assertApduResponseEnd();
            }
            if (command == null) {
                return new ServiceResult(16);
            }
        }
    }

    /**
     * Same as executeApdus.
     */
    protected void transmitApdus(Context context, IScTerminal terminal, List<TsmRpcModels.TsmCAPDU> apdus,
                                 List<TsmRpcModels.SeAPDUResponseItem> responses)
            throws IOException, InterruptedException {
        executeApdus(context, terminal, apdus, responses);
    }

    /**
     * Sends the commands in order and adds each answer (data and status word) to responses. The
     * batch stops after the first answer whose status word does not match the command's expected
     * pattern (9000 when it names none), so the server sees where it failed. A registered
     * step-through is told of the list and asked before and after each command.
     */
    protected void executeApdus(Context context, IScTerminal terminal, List<TsmRpcModels.TsmCAPDU> apdus,
                                List<TsmRpcModels.SeAPDUResponseItem> responses)
            throws IOException, InterruptedException {
        ExtAppConfigResponse asserter = ApduAssertHelper.getAsserter();
        if (asserter != null) {
            asserter.assertApduListStart(apdus, false);
        }
        try {
            for (TsmRpcModels.TsmCAPDU capdu : apdus) {
                if (asserter != null) {
                    asserter.assertApduStart(capdu);
                }
                ScResponse response = terminal.transmit(capdu.getApdu().toByteArray());
                if (asserter != null) {
                    asserter.assertApduEnd(capdu);
                }
                String sw = Coder.bytesToHexString(response.getStatus()).toUpperCase();
                responses.add(TsmRpcModels.SeAPDUResponseItem.newBuilder()
                        .setIndex(capdu.getIndex())
                        .setRapdu(ByteString.copyFrom(response.toBytes()))
                        .setSw(sw)
                        .build());
                String expected = capdu.hasExpectSwRegex() && !capdu.getExpectSwRegex().isEmpty()
                        ? capdu.getExpectSwRegex() : "9000";
                if (!Pattern.compile(expected, Pattern.CASE_INSENSITIVE).matcher(sw).matches()) {
                    Logger.warn("apdu " + capdu.getIndex() + " answered " + sw + ", expected " + expected);
                    return;
                }
            }
        } finally {
            if (asserter != null) {
                asserter.assertApduListEnd();
            }
        }
    }

    /**
     * The TSM server's session calls.
     */
    protected static class SessionApi extends TsmApiClient {

        TsmRpcModels.TsmSessionInfo createSession(Context context, CardInfo cardInfo, String purpose)
                throws AccountException {
            return createSession(context, cardInfo, purpose, TsmRpcModels.ActionSource.APP_CLIENT);
        }

        TsmRpcModels.TsmSessionInfo createSession(Context context, CardInfo cardInfo, String purpose,
                                                  TsmRpcModels.ActionSource source) throws AccountException {
            TsmRpcModels.TsmStartActionInfo info = TsmRpcModels.TsmStartActionInfo.newBuilder()
                    .setSeInfo(seInfo(context).toBuilder().setActionSource(source))
                    .setParams(cardInfo == null || cardInfo.getCardId() == null ? "" : cardInfo.getCardId())
                    .build();
            return call(context, "api/%s/se/createSession", info, TsmRpcModels.TsmSessionInfo.parser(),
                    "purpose", purpose, "cardType", cardInfo == null ? null : cardInfo.mCardType);
        }

        TsmRpcModels.TsmSessionInfo createBusinessSession(Context context, String businessType, String params)
                throws AccountException {
            TsmRpcModels.TsmStartActionInfo info = TsmRpcModels.TsmStartActionInfo.newBuilder()
                    .setSeInfo(seInfo(context))
                    .setParams(params == null ? "" : params)
                    .build();
            return call(context, "api/%s/se/createSession", info, TsmRpcModels.TsmSessionInfo.parser(),
                    "purpose", "BUSINESS", "businessType", businessType);
        }

        TsmRpcModels.TsmSessionInfo createPurposeSession(Context context, String purpose, String name,
                                                         String value, String params) throws AccountException {
            TsmRpcModels.TsmStartActionInfo info = TsmRpcModels.TsmStartActionInfo.newBuilder()
                    .setSeInfo(seInfo(context))
                    .setParams(params == null ? "" : params)
                    .build();
            return call(context, "api/%s/se/createSession", info, TsmRpcModels.TsmSessionInfo.parser(),
                    "purpose", purpose, name, value);
        }

        TsmRpcModels.CheckSeUpgradeResponse checkUpgrade(Context context, int seType) throws AccountException {
            TsmRpcModels.TsmStartActionInfo info = TsmRpcModels.TsmStartActionInfo.newBuilder()
                    .setSeInfo(seInfo(context))
                    .build();
            return call(context, "api/%s/se/checkUpgrade", info, TsmRpcModels.CheckSeUpgradeResponse.parser(),
                    "seType", String.valueOf(seType));
        }

        TsmRpcModels.TsmSessionInfo authorize(Context context, int businessType) throws AccountException {
            TsmRpcModels.TsmStartActionInfo info = TsmRpcModels.TsmStartActionInfo.newBuilder()
                    .setSeInfo(seInfo(context))
                    .build();
            return call(context, "api/%s/se/authorize", info, TsmRpcModels.TsmSessionInfo.parser(),
                    "businessType", String.valueOf(businessType));
        }

        TsmRpcModels.TsmAPDUCommand queryOperationResult(Context context, String sessionId, String params)
                throws AccountException {
            TsmRpcModels.TsmStartActionInfo info = TsmRpcModels.TsmStartActionInfo.newBuilder()
                    .setSeInfo(seInfo(context))
                    .setParams(params)
                    .build();
            return call(context, "api/%s/se/queryOperationResult", info, TsmRpcModels.TsmAPDUCommand.parser(),
                    "sessionId", sessionId);
        }

        TsmRpcModels.TsmSessionInfo checkArea(Context context, CardInfo cardInfo,
                                              TsmRpcModels.TsmSessionInfo session) throws AccountException {
            TsmRpcModels.TsmStartActionInfo info = TsmRpcModels.TsmStartActionInfo.newBuilder()
                    .setSeInfo(seInfo(context))
                    .setParams(cardInfo == null || cardInfo.getCardId() == null ? "" : cardInfo.getCardId())
                    .build();
            return call(context, "api/%s/se/checkAreaInfo", info, TsmRpcModels.TsmSessionInfo.parser(),
                    "sessionId", session == null ? null : session.getSessionId());
        }
    }
}
