/*
 * Gson model that maps the "data" JSON array to a list of PrivacyFailingReason entities; the list
 * is null when the array is absent.
 */
package app.net.response;

import com.google.gson.annotations.SerializedName;
import com.miui.dalmedor.entity.PrivacyFailingReason;

import java.util.List;

public class PrivacyFailingReasonsResponse extends response.BaseResponse {
    @SerializedName("data")
    private List<PrivacyFailingReason> data;

    public List<PrivacyFailingReason> getData() {
        return data;
    }
}
