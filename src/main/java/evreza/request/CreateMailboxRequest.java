/*
 * Builds the POST that creates a relay mailbox for a key. The mailbox payload, notification token,
 * key validity window and right are always sent. Three optional descriptors are sent only when
 * they are non-empty, and the cplc is added during extra-parameter collection.
 */
package evreza.request;

import android.text.TextUtils;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.evreza.NotificationToken;

import evreza.response.CreateMailboxResponse;
import evreza.response.MailboxIdentifier;
import request.GsonRequest;

import java.io.IOException;

public class CreateMailboxRequest extends GsonRequest<CreateMailboxResponse> {
    public CreateMailboxRequest(String deviceClaim, MailboxIdentifier mailboxId, NotificationToken token,
                                String keyId, String keyValidFrom, String keyValidTo,
                                int right, String friendlyName, String receiverType, String deviceType) {
        super("POST", "api/%s/ccc/relay/m", CreateMailboxResponse.class);
        addParam("deviceClaim", deviceClaim);
        // mailboxId and token are dereferenced here, so passing null for either throws
        // NullPointerException while the request is being built.
        addParam("payloadType", mailboxId.getPayloadType());
        addParam("payloadData", mailboxId.getPayloadData());
        addParam("notificationTokenType", token.getType());
        addParam("notificationTokenData", token.getTokenData());
        addParam("keyId", keyId);
        addParam("keyValidFrom", keyValidFrom);
        addParam("keyValidTo", keyValidTo);
        // right goes out as its decimal text, so 3 is sent as "3".
        addParam("right", String.valueOf(right));
        if (!TextUtils.isEmpty(friendlyName)) {
            addParam("friendlyName", friendlyName);
        }
        if (!TextUtils.isEmpty(receiverType)) {
            addParam("receiverType", receiverType);
        }
        if (!TextUtils.isEmpty(deviceType)) {
            // deviceType is sent under the name receiverDeviceType, not deviceType.
            addParam("receiverDeviceType", deviceType);
        }
    }

    /**
     * An interruption while reading cplc restores the interrupt flag and is rethrown as
     * IOException.
     */
    @Override
    public void addExtraParams() throws IOException {
        super.addExtraParams();
        try {
            CardInfo esecureInfo = new CardInfo("DUMMY");
            String cplc = esecureInfo.getTerminal().getCPLC();
            addParam("cplc", cplc);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("CreateMailboxRequest getExtraParams failed", e);
        }
    }
}
