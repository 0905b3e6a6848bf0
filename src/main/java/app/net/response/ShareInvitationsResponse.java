/*
 * Gson model for a reply whose data.shareInvitations array is read as ICCOACarKeyCardInfo entries.
 * getData unwraps the private holder, so callers see only the list.
 */
package app.net.response;

import com.google.gson.annotations.SerializedName;
import com.miui.dalmedor.entity.ICCOACarKeyCardInfo;

import java.util.Collections;
import java.util.List;

public class ShareInvitationsResponse extends response.BaseResponse {
    @SerializedName("data")
    private ShareInvitationsData data;

    /**
     * Returns an empty immutable list when data is missing, but null when data exists without
     * shareInvitations.
     */
    public List<com.miui.dalmedor.entity.ICCOACarKeyCardInfo> getData() {
        return data != null ? data.getShareInvitations() : Collections.emptyList();
    }

    private static class ShareInvitationsData {
        @SerializedName("shareInvitations")
        private List<com.miui.dalmedor.entity.ICCOACarKeyCardInfo> shareInvitations;

        public List<com.miui.dalmedor.entity.ICCOACarKeyCardInfo> getShareInvitations() {
            return shareInvitations;
        }
    }
}
