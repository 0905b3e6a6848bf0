/*
 * Builds a POST to the doorcards restore path and reuses MifareCardBackupRequest.BackupCommandData
 * as the reply type, so the result converts through toApduCommand. addExtraParams attaches the
 * CPLC when one can be read.
 */
package tsm.request;

import android.text.TextUtils;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.util.Logger;

import java.io.IOException;

import request.GsonRequest;

public class MifareCardDownloadRequest extends GsonRequest<MifareCardBackupRequest.BackupCommandData> {
    public MifareCardDownloadRequest(String sessionId, String cid, String applyChannel) {
        super("POST", "api/%s/v2/doorcards/restore", MifareCardBackupRequest.BackupCommandData.class);
        addParam("cid", cid);
        addParam("sessionId", sessionId);
        // A null or empty channel falls back to "dalmedor".
        addParam("applyChannel", TextUtils.isEmpty(applyChannel) ? "dalmedor" : applyChannel);
    }

    @Override
    public void addExtraParams() throws IOException {
        super.addExtraParams();

        try {
            // An empty CPLC is left out. An InterruptedException is only logged, so the restore
            // request is still sent.
            CardInfo cardInfo = new CardInfo("DUMMY");
            String cplc = cardInfo.getTerminal().getCPLC();
            if (!TextUtils.isEmpty(cplc)) {
                addParam("cplc", cplc);
            }
        } catch (InterruptedException e) {
            Logger.error("MifareCardDownloadRequest get cplc failed.", e);
        }
    }
}
