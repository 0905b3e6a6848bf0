/*
 * Sends a DELETE to the caller's mailbox URL, carrying the request id and device claim as headers,
 * with no JSON fields.
 */
package evreza.request;

import response.BaseResponse;

public class DeleteMailboxRequest extends JsonBodyRequest<BaseResponse> {

    public DeleteMailboxRequest(String deviceClaim, String url, String requestId) {
        super("DELETE", url, BaseResponse.class);
        addFormParam("Mailbox-Request-ID", requestId);
        addFormParam("Device-Claim", deviceClaim);
    }

    @Override
    public String getRequestUrl() {
        return url;
    }
}
