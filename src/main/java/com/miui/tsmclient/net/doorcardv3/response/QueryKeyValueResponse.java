/*
 * Wraps a response whose "data" field is a plain string, handed back unparsed and null when the
 * field is absent.
 */
package com.miui.tsmclient.net.doorcardv3.response;

import com.google.gson.annotations.SerializedName;
import com.miui.tsmclient.common.data.CommonResponseInfo;

public class QueryKeyValueResponse extends CommonResponseInfo {
    @SerializedName("data")
    private String mData;

    public String getData() {
        return mData;
    }
}
