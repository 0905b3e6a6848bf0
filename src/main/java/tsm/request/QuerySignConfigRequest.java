/*
 * Builds a POST to the querySignConfig path for one card name, decoding into
 * CalneRelConfigResponseInfo.
 */
package tsm.request;

import com.miui.dalmedor.entity.CalneRelConfigResponseInfo;

import request.GsonRequest;
import network.ResultCallback;

public class QuerySignConfigRequest extends GsonRequest<CalneRelConfigResponseInfo> {
    public QuerySignConfigRequest(String cardName, ResultCallback<CalneRelConfigResponseInfo> callback) {
        super("POST", "api/%s/merchantDeduct/querySignConfig", CalneRelConfigResponseInfo.class, callback);
        addParam("cardName", cardName);
    }
}
