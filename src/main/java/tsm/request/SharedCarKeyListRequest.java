/*
 * Lists the shares of a car key in two forms. The first constructor builds a GET with the query
 * type. The second builds a POST that also sends the modified timestamp of an encrypted share key,
 * unencrypted data and an optional reason. Both keep the card, so addExtraParams reads the CPLC
 * from that card's terminal.
 */
package tsm.request;

import androidx.annotation.Nullable;

import com.miui.dalmedor.entity.CarKeyCardInfo;

import java.io.IOException;

import app.net.response.CarKeyListResponse;
import network.ResultCallback;
import request.GsonRequest;

public class SharedCarKeyListRequest extends GsonRequest<CarKeyListResponse> {
    /**
     * Held so that addExtraParams reads the CPLC from this key's own terminal rather than a DUMMY
     * card.
     */
    private CarKeyCardInfo carKeyCard;

    public SharedCarKeyListRequest(CarKeyCardInfo carKeyCardInfo, String str, ResultCallback<CarKeyListResponse> resultCallback) {
        super("GET", "api/%s/ccc/key/share/list", CarKeyListResponse.class, resultCallback);
        this.carKeyCard = carKeyCardInfo;
        addParam("keyId", carKeyCardInfo.getKeyId());
        addParam("queryType", str);
    }

    @Override // request.GsonRequest
    public void addExtraParams() throws IOException {
        try {
            addParam("cplc", this.carKeyCard.getTerminal().getCPLC());
        } catch (IOException | InterruptedException e) {
            Thread.currentThread().interrupt();
            // This override does not call super.addExtraParams, so cplc is the only extra
            // parameter it adds.
            throw new IOException("SharedCarKeyRequest getExtraParams failed", e);
        }
    }

    /**
     * modifyReason may be null and is passed to addParam as it is; the timestamp is sent as text.
     */
    public SharedCarKeyListRequest(CarKeyCardInfo carKeyCardInfo, CarKeyListResponse.EncryptedShareKey encryptedShareKey, String str, String str2, @Nullable String str3, ResultCallback<CarKeyListResponse> resultCallback) {
        super("POST", "api/%s/ccc/key/share/list", CarKeyListResponse.class, resultCallback);
        this.carKeyCard = carKeyCardInfo;
        addParam("keyId", carKeyCardInfo.getKeyId());
        addParam("modifiedTimestamp", String.valueOf(encryptedShareKey.getModifiedTimestamp()));
        addParam("unencryptedData", str);
        addParam("queryType", str2);
        addParam("modifyReason", str3);
    }
}
