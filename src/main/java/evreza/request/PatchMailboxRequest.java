/*
 * Sends a PATCH to the caller's mailbox URL, carrying the mailbox request id and device claim as
 * headers, with no JSON fields.
 */
package evreza.request;

import response.BaseResponse;

public class PatchMailboxRequest extends JsonBodyRequest<BaseResponse> {

    public PatchMailboxRequest(String deviceClaim, String url, String requestId) {
        super("PATCH", url, BaseResponse.class);
        addFormParam("Mailbox-Request-ID", requestId);
        addFormParam("Device-Claim", deviceClaim);
    }

    @Override
    public String getRequestUrl() {
        return url;
    }
}
