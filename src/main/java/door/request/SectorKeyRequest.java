/*
 * GET request that fetches sector keys for a refId and parses them into SectorKeyListResponse. The
 * parent's extra parameters are not added. Only cplc is added, read from the stored card.
 */
package door.request;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.MifareCardInfo;

import app.evreza.response.SectorKeyListResponse;
import network.ResultCallback;
import request.GsonRequest;

import java.io.IOException;

public class SectorKeyRequest extends GsonRequest<SectorKeyListResponse> {

    /**
     * Card whose terminal supplies cplc when extra parameters are built. It is the MifareCardInfo
     * passed in, not a new CardInfo.
     */
    private CardInfo mCardInfo;

    public SectorKeyRequest(String refId, MifareCardInfo mifareCardInfo, ResultCallback<SectorKeyListResponse> callback) {
        super("GET", "api/%s/doorCardPro/getSectorKey", SectorKeyListResponse.class, callback);
        mCardInfo = mifareCardInfo;
        addParam("refId", refId);
    }

    @Override
    public void addExtraParams() throws IOException {
        try {
            addParam("cplc", mCardInfo.getTerminal().getCPLC());
        } catch (IOException | InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("PullSectorKeyRequest getExtraParams failed", e);
        }
    }
}
