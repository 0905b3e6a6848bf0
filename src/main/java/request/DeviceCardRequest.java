package request;

import com.miui.dalmedor.entity.CardHolderDeviceCardResponseInfo;
import com.miui.dalmedor.entity.CardInfo;

import java.io.IOException;

/**
 * Lists the cards on this phone's secure element as the server knows them; queryAll asks for
 * all of them rather than the first page.
 */
public class DeviceCardRequest extends GsonRequest<CardHolderDeviceCardResponseInfo> {
    public DeviceCardRequest(boolean queryAll) {
        super("GET", "api/%s/cardHolder/queryDeviceCards", CardHolderDeviceCardResponseInfo.class);
        addParam("queryAll", String.valueOf(queryAll));
    }

    @Override
    public void addExtraParams() throws IOException {
        super.addExtraParams();
        try {
            addParam("cplc", new CardInfo("DUMMY").getTerminal().getCPLC());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("DeviceCardRequest getExtraParams failed", e);
        }
    }
}
