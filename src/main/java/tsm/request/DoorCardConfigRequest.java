/*
 * Reads or updates the door card configuration on one path. The GET constructor only fetches it,
 * and the POST constructor sends a new backupable flag. Both decode the reply into the nested
 * DoorCardConfigResponse.
 */
package tsm.request;

import com.google.gson.annotations.SerializedName;

import request.GsonRequest;
import network.ResultCallback;

public class DoorCardConfigRequest extends GsonRequest<DoorCardConfigRequest.DoorCardConfigResponse> {
    public DoorCardConfigRequest(ResultCallback<DoorCardConfigRequest.DoorCardConfigResponse> callback) {
        super("GET", "api/%s/v2/doorcards/config", DoorCardConfigResponse.class, callback);
    }

    public DoorCardConfigRequest(boolean backupable, ResultCallback<DoorCardConfigResponse> callback) {
        super("POST", "api/%s/v2/doorcards/config", DoorCardConfigResponse.class, callback);
        // String.valueOf gives the text "true" or "false".
        addParam("backupable", String.valueOf(backupable));
    }

    public static class DoorCardConfigResponse {
        /**
         * If the reply has no backupable field, the value stays false.
         */
        @SerializedName("backupable")
        private boolean backupable;

        public boolean isBackupable() {
            return backupable;
        }
    }
}
