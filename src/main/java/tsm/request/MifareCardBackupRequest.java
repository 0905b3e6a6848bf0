/*
 * Requests backup commands for a door card, either by CPLC or by card id and aid. addExtraParams
 * attaches the CPLC before sending. The reply decodes into BackupCommandData, and toApduCommand
 * converts it into a protobuf TsmAPDUCommand holding one command per received APDU, in received
 * order.
 */
package tsm.request;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.google.protobuf.ByteString;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.tsmclient.seitsm.TsmRpcModels;
import com.miui.dalmedor.util.Logger;
import com.dalmedor.smartcard.Coder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import request.GsonRequest;

public class MifareCardBackupRequest extends GsonRequest<MifareCardBackupRequest.BackupCommandData> {
    public MifareCardBackupRequest(String sessionId) {
        // Only sessionId is added here; the cplc is added later by addExtraParams.
        super("POST", "api/%s/v2/doorcards/backupByCplc", BackupCommandData.class);
        addParam("sessionId", sessionId);
    }

    public MifareCardBackupRequest(String sessionId, String cid, String aid) {
        super("POST", "api/%s/v2/doorcards/backupByCid", BackupCommandData.class);
        addParam("sessionId", sessionId);
        addParam("cid", cid);
        addParam("aid", aid);
    }

    @Override
    public void addExtraParams() throws IOException {
        super.addExtraParams();

        try {
            // The cplc is attached only when non-empty. An InterruptedException is only logged, so
            // the request still goes out without cplc.
            CardInfo cardInfo = new CardInfo("DUMMY");
            String cplc = cardInfo.getTerminal().getCPLC();
            if (!TextUtils.isEmpty(cplc)) {
                addParam("cplc", cplc);
            }
        } catch (InterruptedException e) {
            Logger.error("MifareCardBackupRequest, get cplc failed.", e);
        }
    }

    /**
     * Gson target for the backup reply: a list of APDU items and an optional aid.
     */
    public static class BackupCommandData {
        @SerializedName("apdus")
        private List<ApduItem> apdus;

        @SerializedName("aid")
        private String aid;

        /**
         * Builds one TsmCAPDU per item, hex-decoding the APDU text; for example, "00A40400"
         * becomes the four bytes 00 A4 04 00. The apdus list must be non-null, because the loop
         * iterates it directly.
         */
        public TsmRpcModels.TsmAPDUCommand toApduCommand() {
            List<TsmRpcModels.TsmCAPDU> capdus = new ArrayList<>();
            for (ApduItem item : getApdus()) {
                TsmRpcModels.TsmCAPDU capdu = TsmRpcModels.TsmCAPDU.newBuilder()
                        .setApdu(ByteString.copyFrom(Coder.hexStringToBytes(item.getApdu())))
                        .setExpectSwRegex(item.getExpectStatusWordRegex())
                        .setIndex(item.getIndex())
                        .build();
                capdus.add(capdu);
            }
            // Marks the batch as complete with result 0 and no further commands. A null or empty
            // aid is sent as "", because protobuf setters reject null.
            return TsmRpcModels.TsmAPDUCommand.newBuilder()
                    .setResult(0)
                    .setHasMore(false)
                    .addAllApdus(capdus)
                    .setAid(TextUtils.isEmpty(aid) ? "" : aid)
                    .build();
        }

        public List<ApduItem> getApdus() {
            return apdus;
        }
    }

    /**
     * One command from the reply: hex APDU text, an expected status-word regex and its index,
     * which is 0 when absent.
     */
    public static class ApduItem {
        @SerializedName("apdu")
        private String apdu;
        @SerializedName("expectStatusWordRegex")
        private String expectStatusWordRegex;
        @SerializedName("index")
        private int index;

        public String getApdu() {
            return apdu;
        }

        public String getExpectStatusWordRegex() {
            return expectStatusWordRegex;
        }

        public int getIndex() {
            return index;
        }
    }
}
