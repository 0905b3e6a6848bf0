// Stands in for the wallet/TSM backend: the applet upgrades of a kind of secure element (se/checkUpgrade, UPGRADE sessions).
package stubs.backend;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.miui.tsmclient.seitsm.TsmRpcModels;

import stubs.backend.BackendServer.Call;
import stubs.backend.BackendServer.Reply;

/**
 * An upgrade is what the operator offers (a test's call): for a kind of element (seType) the
 * applet (AID) that has a newer version, with the page's config (JSON) the app shows. checkUpgrade
 * answers needUpgrade while the element the request's CPLC names has not run that upgrade. An
 * UPGRADE session (createSession, param seType) deletes the applet and installs its new version;
 * once the element answered the batch, the upgrade is recorded as done for that CPLC.
 */
public final class AppletUpgradeHandlers {
    /** The client configuration group of the offered upgrades: key seType, item AID, content config. */
    public static final String GROUP = "APPLET_UPGRADE";

    private AppletUpgradeHandlers() {
    }

    static void register(BackendServer server) {
        server.handle("api/%s/se/checkUpgrade", AppletUpgradeHandlers::checkUpgrade);
    }

    /** Offers a newer version of the applet for this kind of element, with the page's config. */
    public static void offer(State state, int seType, String aid, String frontConfig) {
        state.addConfig(GROUP, String.valueOf(seType), aid, frontConfig);
    }

    /** The offer for the kind of element (seType), AID and config, or null. */
    private static String[] offerFor(State state, String seType) {
        for (String[] item : state.getConfigs(GROUP)) {
            if (item[0].equals(seType)) {
                return new String[] {item[1], item[2]};
            }
        }
        return null;
    }

    private static String doneKey(String cplc, String seType) {
        return "appletUpgrade/" + cplc + "/" + seType;
    }

    static Reply checkUpgrade(Call call) {
        TsmRpcModels.CheckSeUpgradeResponse.Builder answer = TsmRpcModels.CheckSeUpgradeResponse.newBuilder();
        TsmRpcModels.TsmStartActionInfo info;
        try {
            info = TsmRpcModels.TsmStartActionInfo.parseFrom(call.protoParam("req"));
        } catch (InvalidProtocolBufferException | IllegalArgumentException e) {
            return Reply.proto(answer.setResult(TsmSessionHandlers.RESULT_BAD_REQUEST).setErrorDesc("unreadable req").build());
        }
        String seType = call.param("seType", "");
        String cplc = TsmSessionHandlers.hex(info.getSeInfo().getCplc());
        String[] offer = offerFor(call.state, seType);
        boolean need = offer != null && call.state.getKeyValue(doneKey(cplc, seType)) == null;
        answer.setResult(TsmSessionHandlers.RESULT_OK).setNeedUpgrade(need);
        if (need) {
            answer.setFrontConfig(offer[1]);
        }
        return Reply.proto(answer.build());
    }

    /** Opens the UPGRADE session of the kind of element (param seType), or refuses when none is offered. */
    static Reply createSession(Call call, String cplc) {
        String seType = call.param("seType", "");
        String[] offer = offerFor(call.state, seType);
        TsmRpcModels.TsmSessionInfo.Builder info = TsmRpcModels.TsmSessionInfo.newBuilder();
        if (offer == null) {
            return Reply.proto(info.setResult(TsmSessionHandlers.RESULT_BAD_REQUEST)
                    .setErrorDesc("no upgrade for seType " + seType).build());
        }
        State.Session session = call.state.openSession("UPGRADE", cplc, seType + "," + offer[0]);
        return Reply.proto(info.setResult(TsmSessionHandlers.RESULT_OK).setErrorDesc("").setSessionId(session.sessionId).build());
    }

    /**
     * The session's batches: first the issuer security domain deletes the applet (it may be absent)
     * and installs the new version; answered as expected, the upgrade is done for the element.
     */
    static Reply process(Call call, State.Session session, TsmRpcModels.SeAPDUResponse response) {
        String[] typeAndAid = session.params.split(",", 2);
        String aid = typeAndAid[1];
        for (TsmRpcModels.SeAPDUResponseItem item : response.getResponseList()) {
            boolean deleted = item.getIndex() == 1 && "6A88".equalsIgnoreCase(item.getSw());
            if (!"9000".equalsIgnoreCase(item.getSw()) && !deleted) {
                call.state.closeSession(session.sessionId);
                return Reply.proto(TsmRpcModels.TsmAPDUCommand.newBuilder().setResult(TsmSessionHandlers.RESULT_SE_ERROR)
                        .setErrorDesc("APDU " + item.getIndex() + " answered " + item.getSw()).build());
            }
        }
        session.round++;
        if (session.round == 1) {
            String len = String.format("%02X", aid.length() / 2);
            String delete = "4F" + len + aid;
            String body = len + aid + len + aid + len + aid + "0100" + "02C900" + "00";
            return Reply.proto(TsmRpcModels.TsmAPDUCommand.newBuilder()
                    .setResult(TsmSessionHandlers.RESULT_OK).setHasMore(true).setAid(aid)
                    .addApdus(capdu(0, "00A4040008A000000151000000", "9000"))
                    .addApdus(capdu(1, "80E40000" + String.format("%02X", delete.length() / 2) + delete, "9000|6A88"))
                    .addApdus(capdu(2, "80E60C00" + String.format("%02X", body.length() / 2) + body, "9000"))
                    .build());
        }
        call.state.closeSession(session.sessionId);
        call.state.putKeyValue(doneKey(session.cplc, typeAndAid[0]), aid);
        return Reply.proto(TsmRpcModels.TsmAPDUCommand.newBuilder()
                .setResult(TsmSessionHandlers.RESULT_OK).setHasMore(false).setRespValue(aid).build());
    }

    private static TsmRpcModels.TsmCAPDU capdu(int index, String hex, String expected) {
        return TsmRpcModels.TsmCAPDU.newBuilder().setIndex(index)
                .setApdu(ByteString.copyFrom(TsmSessionHandlers.bytes(hex))).setExpectSwRegex(expected).build();
    }
}
