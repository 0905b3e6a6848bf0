/*
 * Response whose "data" field Gson maps onto an ApplyRecord, which the single getter returns
 * unchanged or null if the field was absent.
 */
package com.miui.tsmclient.net.doorcardv3.response;

import com.google.gson.annotations.SerializedName;
import com.miui.tsmclient.common.data.CommonResponseInfo;
import com.miui.dalmedor.entity.doorcardv3.ApplyRecord;

public class FlowControlResponse extends CommonResponseInfo {
    @SerializedName("data")
    private ApplyRecord mApplyRecord;

    public ApplyRecord getApplyRecord() {
        return mApplyRecord;
    }
}
