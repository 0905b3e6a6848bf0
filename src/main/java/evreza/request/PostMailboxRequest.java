/*
 * Sends a POST to the caller's mailbox URL with the request id and device claim as headers, and
 * parses the reply as QueryMailboxResponse.
 */
package evreza.request;

import evreza.response.QueryMailboxResponse;

public class PostMailboxRequest extends JsonBodyRequest<QueryMailboxResponse> {

    public PostMailboxRequest(String deviceClaim, String url, String requestId) {
        super("POST", url, QueryMailboxResponse.class);
        addFormParam("Mailbox-Request-ID", requestId);
        addFormParam("Device-Claim", deviceClaim);
    }

    @Override
    public String getRequestUrl() {
        return url;
    }
}
