/*
 * Gson model that maps the "data" JSON object straight onto a CleanSeMaskInfo entity and returns
 * it unchanged.
 */
package app.net.response;

import com.google.gson.annotations.SerializedName;
import com.miui.dalmedor.entity.CleanSeMaskInfo;

public class CleanSeMaskResponse extends response.BaseResponse {

    @SerializedName("data")
    private CleanSeMaskInfo data;

    public CleanSeMaskInfo getData() {
        return data;
    }
}
