/*
 * Builds a POST to one of two wrapSeInfo paths, chosen by the app name, decoding into
 * SeInfoResponse.
 */
package tsm.request;

import com.miui.dalmedor.entity.SeInfoResponse;

import request.GsonRequest;

public class WrapSeInfoRequest extends GsonRequest<SeInfoResponse> {
    public WrapSeInfoRequest(String spId, String appName,String cardName) {
        // Only the exact text MIFARE_ENTRANCE selects the outApp path. Any other name, including
        // null, selects the busCard path.
        super("POST", ("MIFARE_ENTRANCE".equals(appName) ? "api/%s/outApp/wrapSeInfo" : "api/%s/busCard/outApp/wrapSeInfo"), SeInfoResponse.class);

        // The appName argument is sent under the key cardName, and the cardName argument is sent
        // under the key cplc.
        addParam("spId", spId).addParam("cardName", appName).addParam("cplc" , cardName);
    }
}
