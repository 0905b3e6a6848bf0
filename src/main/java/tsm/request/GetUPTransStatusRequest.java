package tsm.request;

import request.BaseRequest2;

public class GetUPTransStatusRequest extends BaseRequest2<UPTransStatusResponse> {

    public GetUPTransStatusRequest(String tokenId, String qrCode) {
        super("POST", "api/%s/se/getUPTransStatus", UPTransStatusResponse.class);
        // The tokenId is sent under the key "vcRefId".
        addParam("vcRefId", tokenId);
        addParam("qrCode", qrCode);
    }
}
