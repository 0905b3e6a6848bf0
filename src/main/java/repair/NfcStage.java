/*
 * Repair stage that always runs and restarts NFC, marking itself failed with a retry message when
 * the restart returns false.
 */
package repair;

import android.content.Context;
import android.nfc.NfcAdapter;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.RepairStageInfo;
import com.miui.dalmedor.util.NfcUtils;

public class NfcStage extends RepairStage {
    private NfcAdapter nfcAdapter;

    public NfcStage(Context context) {
        super(context);
        stageName = restartNfcStage;
    }

    @Override
    public boolean shouldRun() {
        // The adapter is fetched here, so run relies on shouldRun having been called first.
        nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        return true;
    }

    @Override
    public RepairStageInfo run() {
        if (!NfcUtils.restartNfc(nfcAdapter)){
            errorMsgBuilder.append(context.getResources().getString(R.string.error_nfc_retry_open));
            success = false;
        }
        return buildInfo();
    }
}
