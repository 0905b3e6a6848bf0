/*
 * Gson model for a reply whose data.sharedKeys array is read as ICCOACarKeyCardInfo entries.
 * getData unwraps the private holder, so callers see only the list.
 */
package app.net.response;

import com.google.gson.annotations.SerializedName;
import com.miui.dalmedor.entity.ICCOACarKeyCardInfo;

import java.util.Collections;
import java.util.List;

public class SharedKeysResponse extends response.BaseResponse {
    @SerializedName("data")
    private SharedKeysData data;

    /**
     * Returns an empty immutable list when data is missing, but null when data exists without
     * sharedKeys.
     */
    public List<com.miui.dalmedor.entity.ICCOACarKeyCardInfo> getData() {
        return data != null ? data.getSharedKeys() : Collections.emptyList();
    }

    private static class SharedKeysData {
        @SerializedName("sharedKeys")
        private List<com.miui.dalmedor.entity.ICCOACarKeyCardInfo> sharedKeys;

        public List<com.miui.dalmedor.entity.ICCOACarKeyCardInfo> getSharedKeys() {
            return sharedKeys;
        }
    }
}
