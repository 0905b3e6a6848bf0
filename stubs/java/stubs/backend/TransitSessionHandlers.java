// Stands in for the wallet/TSM backend: the TSM sessions of transit and door cards, the area check and the invoice query.
package stubs.backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.protobuf.InvalidProtocolBufferException;
import com.miui.tsmclient.seitsm.TsmRpcModels;

import stubs.backend.BackendServer.Call;
import stubs.backend.BackendServer.Reply;

/**
 * createSession opens a session for an operation on a card (params purpose and cardType, the
 * TsmStartActionInfo in "req"): an issue (INSTALL, OUT_INSTALL) installs the card's applet, a
 * return (INTERNAL_RETURN, OUT_RETURN) deletes it, a move-out (TRANSFER_OUT) deletes it and keeps
 * the card in the cloud, a move-in (TRANSFER_IN) installs it and takes it from the cloud, a
 * recharge (RECHARGE) loads its paid order's amount into the purse, other operations select it
 * and read its data. The session runs through se/processSeResponse like a
 * held task whose id is the session's. A SYNC session runs the task the server holds for the card
 * on the element (an APDU fix), if any, and otherwise answers with no session. A bank card's
 * sessions are its pay applet's (BankCardHandlers).
 */
final class TransitSessionHandlers {

    private TransitSessionHandlers() {
    }

    static void register(BackendServer server) {
        server.handle("api/%s/se/createSession", TransitSessionHandlers::createSession);
        server.handle("api/%s/se/checkAreaInfo", TransitSessionHandlers::checkArea);
        server.handle("api/%s/se/queryOperationResult", TransitSessionHandlers::operationResult);
        server.handle("api/%s/invoice/queryStatus", TransitSessionHandlers::invoiceStatus);
    }

    static Reply createSession(Call call) {
        TsmRpcModels.TsmStartActionInfo info;
        try {
            info = TsmRpcModels.TsmStartActionInfo.parseFrom(call.protoParam("req"));
        } catch (InvalidProtocolBufferException | IllegalArgumentException e) {
            return session(TsmSessionHandlers.RESULT_BAD_REQUEST, "unreadable req", null);
        }
        String purpose = call.param("purpose", "");
        String cardType = call.param("cardType");
        String cplc = TsmSessionHandlers.hex(info.getSeInfo().getCplc());
        if ("SYNC".equals(purpose)) {
            // A task the server holds for this card on the element (an APDU fix) runs as the sync.
            for (String[] t : call.state.getPendingTasks(cplc)) {
                if (t[3].equals(cardType)) {
                    return session(TsmSessionHandlers.RESULT_OK, "", call.state.openSession(t[4], cplc, t[0] + "," + t[3]).sessionId);
                }
            }
            return session(TsmSessionHandlers.RESULT_OK, "", null);
        }
        if ("SE_OPEN".equals(purpose)) {
            return seOpen(call, info, cplc);
        }
        if ("UPGRADE".equals(purpose)) {
            return AppletUpgradeHandlers.createSession(call, cplc);
        }
        if (cardType == null || cardType.isEmpty()) {
            return session(TsmSessionHandlers.RESULT_BAD_REQUEST, "cardType is required", null);
        }
        if ("BANKCARD".equals(cardType)) {
            return BankCardHandlers.createSession(call, purpose, cplc, info.getParams());
        }
        String taskId = call.state.nextId("T");
        // The phone a card leaves for the cloud is the one it was last used on.
        call.state.putKeyValue("device/" + cplc, info.getSeInfo().getDeviceInfo().getDeviceModel());
        State.Session session = call.state.openSession(actionOf(purpose), cplc, taskId + "," + cardType);
        if (info.getParams().matches("[0-9A-Fa-f]{10,32}")) {
            // The card the session is for, by its own AID.
            call.state.putKeyValue("session:aid:" + session.sessionId, info.getParams());
        }
        return session(TsmSessionHandlers.RESULT_OK, "", session.sessionId);
    }

    /**
     * An operation a partner app asks for through the open SE service, under the session its own
     * server gave it (param sessionId): the operation the params name (INSTALL installs the app's
     * applet, DELETE deletes it, any other selects it and reads its data) runs as a session whose
     * outcome se/queryOperationResult answers for that session id.
     */
    private static Reply seOpen(Call call, TsmRpcModels.TsmStartActionInfo info, String cplc) {
        String opened = call.param("sessionId");
        JsonObject params;
        try {
            params = JsonParser.parseString(info.getParams()).getAsJsonObject();
        } catch (RuntimeException e) {
            params = new JsonObject();
        }
        if (opened == null || opened.isEmpty() || !params.has("packageName")) {
            return session(TsmSessionHandlers.RESULT_BAD_REQUEST, "sessionId and the calling app are required", null);
        }
        String operation = params.has("operation") ? params.get("operation").getAsString() : "";
        State.Session session = call.state.openSession(actionOf(operation), cplc,
                opened + "," + params.get("packageName").getAsString() + ",SE_OPEN");
        return session(TsmSessionHandlers.RESULT_OK, "", session.sessionId);
    }

    /** The outcome of the open-SE operation run under the session id, as its last batch ended. */
    static Reply operationResult(Call call) {
        String outcome = call.state.getKeyValue("operation/" + call.param("sessionId", ""));
        if (outcome == null) {
            return Reply.proto(TsmRpcModels.TsmAPDUCommand.newBuilder()
                    .setResult(TsmSessionHandlers.RESULT_NO_SESSION).setErrorDesc("no operation under this session").build());
        }
        String[] codeAndText = outcome.split(",", 2);
        int code = Integer.parseInt(codeAndText[0]);
        TsmRpcModels.TsmAPDUCommand.Builder answer = TsmRpcModels.TsmAPDUCommand.newBuilder().setResult(code);
        return Reply.proto((code == 0 ? answer.setRespValue(codeAndText[1]) : answer.setErrorDesc(codeAndText[1])).build());
    }

    /** Every area is served by the stand-in. */
    static Reply checkArea(Call call) {
        return session(TsmSessionHandlers.RESULT_OK, "", call.param("sessionId", ""));
    }

    /** Service invoices are not offered for any card: status code 0 and no link. */
    static Reply invoiceStatus(Call call) {
        String cardName = call.param("cardName");
        if (cardName == null || cardName.isEmpty()) {
            return Reply.error(TsmSessionHandlers.RESULT_BAD_REQUEST, "cardName is required");
        }
        JsonObject info = new JsonObject();
        info.addProperty("code", 0);
        info.addProperty("desc", "no service invoice for " + cardName);
        info.addProperty("url", "");
        return Reply.data(info);
    }

    private static String actionOf(String purpose) {
        switch (purpose) {
            case "INSTALL":
            case "OUT_INSTALL":
                return "ISSUE";
            case "INTERNAL_RETURN":
            case "OUT_RETURN":
                return "DELETE";
            default:
                return purpose;
        }
    }

    private static Reply session(int result, String desc, String sessionId) {
        TsmRpcModels.TsmSessionInfo.Builder info = TsmRpcModels.TsmSessionInfo.newBuilder()
                .setResult(result).setErrorDesc(desc);
        if (sessionId != null) {
            info.setSessionId(sessionId);
        }
        return Reply.proto(info.build());
    }
}
