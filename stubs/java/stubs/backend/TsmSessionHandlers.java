// Stands in for the wallet/TSM backend: the TSM sessions (protobuf messages, base64 in parameter "req").
package stubs.backend;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.miui.tsmclient.seitsm.TsmRpcModels;

import java.util.Locale;

import stubs.backend.BackendServer.Call;
import stubs.backend.BackendServer.Reply;

/**
 * A session starts with startAction: the server answers with a session id and a batch of command
 * APDUs (select the applet, read its data). processSeResponse takes the element's answers: all
 * of them 9000 finishes the action (the card or key is recorded as issued to the CPLC) and ends
 * the session with no more commands; anything else ends it with an error result.
 */
final class TsmSessionHandlers {
    static final int RESULT_OK = 0;
    static final int RESULT_BAD_REQUEST = 3;
    static final int RESULT_NO_SESSION = 10;
    static final int RESULT_SE_ERROR = 11;
    /** The sessions that suspend, resume or terminate a key the server keeps. */
    private static final String KEY_STATE = ".*_(SUSPEND|RESUME|TERMINATE)_KEY";

    private TsmSessionHandlers() {
    }

    static void register(BackendServer server) {
        server.handle("api/%s/ccc/se/startAction", TsmSessionHandlers::startAction);
        server.handle("api/%s/iccoa/v2/se/startAction", TsmSessionHandlers::startAction);
        server.handle("api/%s/ccc/se/processSeResponse", TsmSessionHandlers::processSeResponse);
        server.handle("api/%s/iccoa/v2/se/processSeResponse", TsmSessionHandlers::processSeResponse);
        server.handle("api/%s/se/queryPendingTasks", TsmSessionHandlers::pendingTasks);
        server.handle("api/%s/se/startSeOperation", TsmSessionHandlers::startTask);
        server.handle("api/%s/se/processSeResponse", TsmSessionHandlers::processTaskResponse);
        server.handle("api/%s/se/pb/getUPQrTokenId", TsmSessionHandlers::qrTokenId);
    }

    /** The tasks the server holds for the element whose CPLC the request's SeInfo names. */
    static Reply pendingTasks(Call call) {
        TsmRpcModels.SeInfo seInfo;
        try {
            seInfo = TsmRpcModels.SeInfo.parseFrom(call.protoParam("req"));
        } catch (InvalidProtocolBufferException | IllegalArgumentException e) {
            return Reply.proto(TsmRpcModels.TsmPendingTaskList.newBuilder()
                    .setResult(RESULT_BAD_REQUEST).setErrorDesc("unreadable req").build());
        }
        TsmRpcModels.TsmPendingTaskList.Builder list = TsmRpcModels.TsmPendingTaskList.newBuilder().setResult(RESULT_OK);
        for (String[] t : call.state.getPendingTasks(hex(seInfo.getCplc()))) {
            list.addTsmPendingTask(TsmRpcModels.TsmPendingTask.newBuilder()
                    .setTaskId(t[0]).setCardType(t[2]).setCardName(t[3]).setActionType(t[4]));
        }
        return Reply.proto(list.build());
    }

    /**
     * Opens a session for a held task (param taskId) on the element the SeInfo names. The first
     * batch selects the issuer security domain and reads the CPLC; the second does the task
     * (ISSUE installs the card's applet and stores its data, TRANSFER_IN too and takes the card
     * from the cloud, DELETE deletes it, TRANSFER_OUT too and keeps the card in the cloud, RECHARGE
     * loads the amount of the card's paid order into its purse, other actions select it); answering
     * both with 9000 finishes the task, and the paid order it carried out.
     */
    static Reply startTask(Call call) {
        TsmRpcModels.TsmStartActionInfo info;
        try {
            info = TsmRpcModels.TsmStartActionInfo.parseFrom(call.protoParam("req"));
        } catch (InvalidProtocolBufferException | IllegalArgumentException e) {
            return Reply.proto(TsmRpcModels.TsmStartActionResponse.newBuilder()
                    .setResult(RESULT_BAD_REQUEST).setErrorDesc("unreadable req").build());
        }
        String cplc = hex(info.getSeInfo().getCplc());
        String taskId = call.param("taskId", info.getParams());
        String[] task = null;
        for (String[] t : call.state.getPendingTasks(cplc)) {
            if (t[0].equals(taskId)) {
                task = t;
            }
        }
        if (task == null) {
            return Reply.proto(TsmRpcModels.TsmStartActionResponse.newBuilder()
                    .setResult(RESULT_NO_SESSION).setErrorDesc("no such task for this element").build());
        }
        State.Session session = call.state.openSession(task[4], cplc, taskId + "," + task[3]);
        TsmRpcModels.TsmAPDUCommand commands = TsmRpcModels.TsmAPDUCommand.newBuilder()
                .setResult(RESULT_OK)
                .setHasMore(true)
                .setAid(ISD)
                .addApdus(capdu(0, select(ISD)))
                .addApdus(capdu(1, "80CA9F7F00"))
                .build();
        return Reply.proto(TsmRpcModels.TsmStartActionResponse.newBuilder()
                .setResult(RESULT_OK)
                .setSessionId(session.sessionId)
                .setApduCommand(commands)
                .build());
    }

    static Reply processTaskResponse(Call call) {
        TsmRpcModels.SeAPDUResponse response;
        try {
            response = TsmRpcModels.SeAPDUResponse.parseFrom(call.protoParam("req"));
        } catch (InvalidProtocolBufferException | IllegalArgumentException e) {
            return Reply.proto(TsmRpcModels.TsmAPDUCommand.newBuilder()
                    .setResult(RESULT_BAD_REQUEST).setErrorDesc("unreadable req").build());
        }
        State.Session session = call.state.getSession(response.getSessionId());
        if (session == null) {
            return Reply.proto(TsmRpcModels.TsmAPDUCommand.newBuilder()
                    .setResult(RESULT_NO_SESSION).setErrorDesc("no such session").build());
        }
        if ("UPGRADE".equals(session.actionName)) {
            return AppletUpgradeHandlers.process(call, session, response);
        }
        if ("BANKCARD".equals(session.actionName)) {
            return BankCardHandlers.process(call, session, response);
        }
        for (TsmRpcModels.SeAPDUResponseItem item : response.getResponseList()) {
            boolean purseRead = "TRANSFER_OUT".equals(session.actionName) && (item.getIndex() == 1 || item.getIndex() == 2);
            if (!"9000".equalsIgnoreCase(item.getSw()) && !purseRead) {
                call.state.closeSession(session.sessionId);
                String desc = "APDU " + item.getIndex() + " answered " + item.getSw();
                call.state.putKeyValue("operation/" + session.params.split(",")[0], RESULT_SE_ERROR + "," + desc);
                return Reply.proto(TsmRpcModels.TsmAPDUCommand.newBuilder()
                        .setResult(RESULT_SE_ERROR)
                        .setErrorDesc(desc)
                        .build());
            }
        }
        // taskId (or the session a partner app's operation runs under), card, and the kind of
        // card an issue records (a transit card unless named).
        String[] taskAndCard = session.params.split(",", 3);
        String kind = taskAndCard.length > 2 ? taskAndCard[2] : "TRANSIT";
        // The card's own AID when the session named one (the card it was opened for), else the product's.
        String aid = call.state.getKeyValue("session:aid:" + session.sessionId);
        aid = aid != null ? aid : CardApiHandlers.aidOf(call.state, taskAndCard[1]);
        State.Order paid = paidOrder(call.state, session, taskAndCard[1]);
        session.round++;
        if (session.round == 1) {
            TsmRpcModels.TsmAPDUCommand.Builder next = TsmRpcModels.TsmAPDUCommand.newBuilder()
                    .setResult(RESULT_OK).setHasMore(true).setAid(aid);
            // Installing and deleting are the issuer security domain's commands: it is selected first.
            if ("ISSUE".equals(session.actionName) || "TRANSFER_IN".equals(session.actionName)) {
                next.addApdus(capdu(0, select(ISD))).addApdus(capdu(1, install(aid, purse(call.state, session, taskAndCard[1], paid))))
                        .addApdus(capdu(2, "80E2900003DF0100"));
            } else if ("TRANSFER_OUT".equals(session.actionName)) {
                // The purse's balance and file 15 (the card's number) go with the card to the cloud:
                // they are read (if the applet has a purse) before the delete.
                next.addApdus(capdu(0, select(aid))).addApdus(capdu(1, "805C000204").toBuilder().setExpectSwRegex(".*"))
                        .addApdus(capdu(2, "00B095001E").toBuilder().setExpectSwRegex(".*"))
                        .addApdus(capdu(3, select(ISD)))
                        .addApdus(capdu(4, delete(aid)));
            } else if ("DELETE".equals(session.actionName)) {
                next.addApdus(capdu(0, select(ISD))).addApdus(capdu(1, delete(aid)));
            } else if (paid != null && "RECHARGE".equals(session.actionName)) {
                // The paid amount is loaded into the purse: INITIALIZE FOR LOAD, then CREDIT FOR LOAD.
                next.addApdus(capdu(0, select(aid))).addApdus(capdu(1, "805000020B01" + String.format("%08X", paid.amount) + "000000000000"))
                        .addApdus(capdu(2, "805200000B" + new java.text.SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT)
                        .format(new java.util.Date()) + "00000000"));
            } else {
                next.addApdus(capdu(0, select(aid))).addApdus(capdu(1, "80CA9F7F00"));
            }
            return Reply.proto(next.build());
        }
        call.state.closeSession(session.sessionId);
        call.state.takePendingTask(taskAndCard[0]);
        call.state.putKeyValue("operation/" + taskAndCard[0], RESULT_OK + "," + session.actionName);
        if (paid != null) {
            paid.status = "finished";
        }
        if (DoorCardHandlers.sessionEnded(call.state, session, aid)) {
            // a door card's issue, backup, restore or delete
        } else if ("ISSUE".equals(session.actionName) || "TRANSFER_IN".equals(session.actionName)) {
            if ("TRANSFER_IN".equals(session.actionName)) {
                for (State.IssuedCard c : call.state.getIssued(null, kind)) {
                    c.status = c.cardId.equals(taskAndCard[1]) && "CLOUD".equals(c.status) ? "MOVED" : c.status;
                }
            }
            call.state.addIssued(session.cplc, kind, taskAndCard[1], "ISSUE", aid);
        } else if ("DELETE".equals(session.actionName) || "TRANSFER_OUT".equals(session.actionName)) {
            for (State.IssuedCard c : call.state.getIssued(session.cplc, null)) {
                if (c.cardId.equals(taskAndCard[1])) {
                    c.status = "DELETE".equals(session.actionName) ? "TERMINATED" : "CLOUD";
                }
            }
            if ("TRANSFER_OUT".equals(session.actionName)) {
                // The order that moves the card in again, on the phone the user picks, and the balance it keeps.
                String key = session.cplc + "/" + taskAndCard[1];
                State.Order shiftIn = call.state.addOrder(taskAndCard[1], session.cplc, "", 0, "SHIFT_IN");
                shiftIn.status = "paid"; // it has no fee to pay
                call.state.putKeyValue("cloudOrder/" + key, shiftIn.orderId);
                for (TsmRpcModels.SeAPDUResponseItem item : response.getResponseList()) {
                    if (item.getIndex() == 1 && item.getRapdu().size() == 6) {
                        call.state.putKeyValue("balance/" + key, String.valueOf(Long.parseLong(hex(item.getRapdu()).substring(0, 8), 16)));
                    }
                    if (item.getIndex() == 2 && item.getRapdu().size() == 32) {
                        call.state.putKeyValue("file15/" + key, hex(item.getRapdu()).substring(0, 60));
                    }
                }
            }
        }
        return Reply.proto(TsmRpcModels.TsmAPDUCommand.newBuilder()
                .setResult(RESULT_OK)
                .setHasMore(false)
                .setRespValue(taskAndCard[0])
                .build());
    }

    /**
     * The card's paid order of the session's kind (ISSUE, RECHARGE; a contract's DEDUCT is a
     * recharge) placed from its element that no session finished, or null.
     */
    private static State.Order paidOrder(State state, State.Session session, String card) {
        for (State.Order o : state.getOrders(card)) {
            if ("paid".equals(o.status) && o.type.replace("DEDUCT", "RECHARGE").equals(session.actionName)
                    && session.cplc.equalsIgnoreCase(o.cplc)) {
                return o;
            }
        }
        return null;
    }

    /** A QR token id derived from the virtual card's reference id. */
    static Reply qrTokenId(Call call) {
        String vcRefId = call.param("vcRefId");
        if (vcRefId == null || vcRefId.isEmpty()) {
            return Reply.proto(TsmRpcModels.UpQrTokenIdResponse.newBuilder()
                    .setResult(RESULT_BAD_REQUEST).setErrorDesc("vcRefId is required").build());
        }
        return Reply.proto(TsmRpcModels.UpQrTokenIdResponse.newBuilder()
                .setResult(RESULT_OK)
                .setQrTokenId("QRT" + Integer.toHexString(vcRefId.hashCode()).toUpperCase(Locale.ROOT))
                .build());
    }

    static final String ISD = "A000000151000000";

    static String select(String aid) {
        return "00A40400" + String.format("%02X", aid.length() / 2) + aid;
    }

    /** DELETE of the applet instance with the AID (tag 4F), sent to the issuer security domain. */
    static String delete(String aid) {
        return "80E40000" + String.format("%02X", aid.length() / 2 + 2) + "4F" + String.format("%02X", aid.length() / 2) + aid;
    }

    /**
     * A transit card's purse as its issuer puts it in the applet: file 15 (no issuer, type 01,
     * version 01, its number from the element it was issued to, valid from today) and its balance:
     * the recharge its issue order paid for; at a move-in the file 15 (when kept) and the balance it
     * kept in the cloud. Null for an applet of another kind.
     */
    private static String purse(State state, State.Session session, String card, State.Order paid) {
        String issuedTo = session.cplc;
        String file15 = null;
        String balance = paid == null ? "0" : String.valueOf(CardApiHandlers.feeOf(state, card, paid.feeId));
        for (State.IssuedCard c : state.getIssued(null, "TRANSIT")) {
            if ("TRANSFER_IN".equals(session.actionName) && c.cardId.equals(card) && "CLOUD".equals(c.status)) {
                issuedTo = c.cplc;
                balance = String.valueOf(state.getKeyValue("balance/" + c.cplc + "/" + card));
                file15 = state.getKeyValue("file15/" + c.cplc + "/" + card);
            }
        }
        return state.getProduct(card) == null ? null : (file15 != null ? file15 : "0000000000000000" + "0101" + "0000"
                + String.format(Locale.ROOT, "%020d", (issuedTo + card).hashCode() & 0x7FFFFFFFL)
                + new java.text.SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new java.util.Date()) + "20991231")
                + String.format("%08X", balance.matches("\\d+") ? Long.parseLong(balance) : 0);
    }

    /**
     * INSTALL [for install and make selectable]: load file, module and application AID (the same
     * AID), and the applet's install parameters (C9): a transit card's purse, if any.
     */
    private static String install(String aid, String purse) {
        String len = String.format("%02X", aid.length() / 2);
        String params = "C9" + (purse == null ? "00" : String.format("%02X", purse.length() / 2) + purse);
        String body = len + aid + len + aid + len + aid + "0100" + String.format("%02X", params.length() / 2) + params + "00";
        return "80E60C00" + String.format("%02X", body.length() / 2) + body;
    }

    static Reply startAction(Call call) {
        TsmRpcModels.TsmStartActionInfo info;
        try {
            info = TsmRpcModels.TsmStartActionInfo.parseFrom(call.protoParam("req"));
        } catch (InvalidProtocolBufferException | IllegalArgumentException e) {
            return Reply.proto(TsmRpcModels.TsmStartActionResponse.newBuilder()
                    .setResult(RESULT_BAD_REQUEST).setErrorDesc("unreadable req").build());
        }
        if (!info.hasActionName() || !info.hasSeInfo()) {
            return Reply.proto(TsmRpcModels.TsmStartActionResponse.newBuilder()
                    .setResult(RESULT_BAD_REQUEST).setErrorDesc("actionName and seInfo are required").build());
        }
        String refusal = CarKeyTaskHandlers.refusal(call.state, info.getActionName().name(), info.getParams(),
                call.param("vehicleOEMId"));
        if (refusal != null) {
            return Reply.proto(TsmRpcModels.TsmStartActionResponse.newBuilder()
                    .setResult(RESULT_BAD_REQUEST).setErrorDesc(refusal).build());
        }
        String cplc = hex(info.getSeInfo().getCplc());
        State.Session session = call.state.openSession(info.getActionName().name(), cplc, info.getParams());
        String aid = aidFor(info.getActionName());
        TsmRpcModels.TsmAPDUCommand commands = TsmRpcModels.TsmAPDUCommand.newBuilder()
                .setResult(RESULT_OK)
                .setHasMore(true)
                .setAid(aid)
                .addApdus(capdu(0, "00A40400" + String.format("%02X", aid.length() / 2) + aid))
                .addApdus(capdu(1, "80CA9F7F00"))
                .build();
        return Reply.proto(TsmRpcModels.TsmStartActionResponse.newBuilder()
                .setResult(RESULT_OK)
                .setSessionId(session.sessionId)
                .setApduCommand(commands)
                .build());
    }

    static Reply processSeResponse(Call call) {
        TsmRpcModels.SeAPDUResponse response;
        try {
            response = TsmRpcModels.SeAPDUResponse.parseFrom(call.protoParam("req"));
        } catch (InvalidProtocolBufferException | IllegalArgumentException e) {
            return Reply.proto(TsmRpcModels.TsmAPDUCommand.newBuilder()
                    .setResult(RESULT_BAD_REQUEST).setErrorDesc("unreadable req").build());
        }
        State.Session session = call.state.getSession(response.getSessionId());
        if (session == null) {
            return Reply.proto(TsmRpcModels.TsmAPDUCommand.newBuilder()
                    .setResult(RESULT_NO_SESSION).setErrorDesc("no such session").build());
        }
        call.state.closeSession(session.sessionId);
        for (TsmRpcModels.SeAPDUResponseItem item : response.getResponseList()) {
            boolean purseRead = "TRANSFER_OUT".equals(session.actionName) && item.getIndex() == 1;
            if (!"9000".equalsIgnoreCase(item.getSw()) && !purseRead) {
                return Reply.proto(TsmRpcModels.TsmAPDUCommand.newBuilder()
                        .setResult(RESULT_SE_ERROR)
                        .setErrorDesc("APDU " + item.getIndex() + " answered " + item.getSw())
                        .build());
            }
        }
        String kind = session.actionName.startsWith("ICCOA_V2") ? "ICCOA_V2" : "CCC";
        if (session.actionName.matches(KEY_STATE) || session.actionName.equals("CCC_CREATE_INSTANCE_CA")) {
            return Reply.proto(TsmRpcModels.TsmAPDUCommand.newBuilder().setResult(RESULT_OK).setHasMore(false)
                    .setRespValue(session.actionName.matches(KEY_STATE) ? CarKeyTaskHandlers.changeKey(call.state, session)
                            : session.sessionId).build());
        }
        String cardId = CarKeyHandlers.sessionKey(call.state, session);
        call.state.addIssued(session.cplc, kind, cardId, session.actionName, session.params);
        return Reply.proto(TsmRpcModels.TsmAPDUCommand.newBuilder()
                .setResult(RESULT_OK)
                .setHasMore(false)
                .setRespValue(cardId)
                .build());
    }

    static TsmRpcModels.TsmCAPDU capdu(int index, String hex) {
        return TsmRpcModels.TsmCAPDU.newBuilder()
                .setIndex(index)
                .setApdu(ByteString.copyFrom(bytes(hex)))
                .setExpectSwRegex("9000")
                .build();
    }

    private static String aidFor(TsmRpcModels.ActionName action) {
        return action.name().startsWith("ICCOA_V2") ? "A000000809434343444B467631" : "A0000008580101";
    }

    static String hex(ByteString bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes.toByteArray()) {
            sb.append(String.format(Locale.ROOT, "%02X", b));
        }
        return sb.toString();
    }

    static byte[] bytes(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }
}
