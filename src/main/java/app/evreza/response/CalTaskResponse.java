/*
 * Gson-mapped response that reads the JSON "data" field into a CalTaskData, on top of the base
 * response fields.
 */
package app.evreza.response;

import com.google.gson.annotations.SerializedName;
import com.miui.dalmedor.entity.doorcardv3.CalTaskData;

public class CalTaskResponse extends response.BaseResponse {
    @SerializedName("data")
    private CalTaskData data;

    public CalTaskData getData() {
        return data;
    }
}
