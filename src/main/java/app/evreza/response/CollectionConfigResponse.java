/*
 * Gson-mapped response that reads the JSON "data" field into a CollectionDataConfig, on top of the
 * base response fields.
 */
package app.evreza.response;

import com.google.gson.annotations.SerializedName;
import com.miui.dalmedor.entity.doorcardv3.CollectionDataConfig;

public class CollectionConfigResponse extends response.BaseResponse {
    @SerializedName("data")
    private CollectionDataConfig data;

    public CollectionDataConfig getData() {
        return data;
    }
}
