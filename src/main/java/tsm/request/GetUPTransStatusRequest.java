package tsm.request;

import request.GsonRequest;

public class GetUPTransStatusRequest extends GsonRequest<UPTransStatusResponse> {

    public GetUPTransStatusRequest(String tokenId, String qrCode) {
        super("POST", "api/%s/se/getUPTransStatus", UPTransStatusResponse.class);
        // The tokenId is sent under the key "vcRefId".
        addParam("vcRefId", tokenId);
        addParam("qrCode", qrCode);
    }
}
