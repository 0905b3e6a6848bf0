/*
 * Gson-mapped response that reads the JSON "data" field into an ApplyRecord, on top of the base
 * response fields.
 */
package app.evreza.response;

import com.google.gson.annotations.SerializedName;
import com.miui.dalmedor.entity.doorcardv3.ApplyRecord;

public class ApplyRecordResponse extends response.BaseResponse {
    @SerializedName("data")
    private ApplyRecord data;

    public ApplyRecord getData() {
        return data;
    }
}
