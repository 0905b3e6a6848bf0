package com.miui.tsmclient.seitsm;

import android.content.Context;

import tsmapi.AccountException;

/**
 * The UnionPay QR calls of the TSM server that answer in protobuf.
 */
public class TsmRpcClient extends BaseTsmApi {
    /**
     * The QR token id of the virtual card with this reference id.
     */
    public TsmRpcModels.UpQrTokenIdResponse queryUpQrTokenId(Context context, String vcReferenceId)
            throws AccountException {
        return call(context, "api/%s/se/pb/getUPQrTokenId", null, TsmRpcModels.UpQrTokenIdResponse.parser(),
                "vcRefId", vcReferenceId);
    }
}
