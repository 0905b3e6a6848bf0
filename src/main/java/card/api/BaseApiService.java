/*
 * Shared reply parsing for ApiService implementations: a raw body becomes either itself or the
 * data field of a JSON envelope, and errors become ApiException.
 */
package card.api;

import android.text.TextUtils;

import com.miui.dalmedor.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseApiService implements ApiService {
    protected Object parseResponse(String str, ApiRequest.ResponseFormat responseFormat) throws ApiException {
        Object obj;
        // An empty or null body is reported as error code 16.
        if (TextUtils.isEmpty(str)) {
            throw new ApiException(16);
        }
        if (responseFormat == ApiRequest.ResponseFormat.json) {
            try {
                JSONObject json = new JSONObject(str);
                // optInt gives 0 when errCode is missing, so such a reply also throws;
                // {"errCode":200,"data":{...}} returns the data object.
                int errCode = json.optInt("errCode");
                if (errCode != 200) {
                    String errDesc = json.optString("errDesc");
                    obj = json.opt("errInfo");
                    throw new ApiException(errCode, errDesc, obj);
                }
                obj = json.opt("data");
                return obj;
            } catch (JSONException e) {
                Logger.error("failed to parse tsm api response", e);
                throw new ApiException(16);
            }
        }
        // Non-JSON formats return the raw body unchanged.
        return str;
    }
}
