/*
 * Sends a PUT to the caller's mailbox URL. The request id and device claim travel as headers,
 * while Gson serializes the notification token and mailbox identifier into the JSON body, leaving
 * out either one when it is null.
 */
package evreza.request;

import com.miui.dalmedor.entity.evreza.NotificationToken;

import evreza.response.MailboxIdentifier;
import evreza.response.UpdateMailboxResponse;

public class PutMailboxRequest extends JsonBodyRequest<UpdateMailboxResponse> {

    public PutMailboxRequest(String deviceClaim, String url, MailboxIdentifier identifier,
                             String requestId, NotificationToken token) {
        super("PUT", url, UpdateMailboxResponse.class);
        addFormParam("Mailbox-Request-ID", requestId);
        addFormParam("Device-Claim", deviceClaim);
        putField("notificationToken", token);
        putField("payload", identifier);
    }

    @Override
    public String getRequestUrl() {
        return url;
    }
}
