/*
 * Builds a POST to the querySignResult path with a card name and deduct id, decoding into
 * CalneRelResponse.
 */
package tsm.request;

import com.miui.dalmedor.entity.CalneRelResponse;

import request.GsonRequest;
import network.ResultCallback;

public class QueryCalneRelResultRequest extends GsonRequest<CalneRelResponse> {
    public QueryCalneRelResultRequest(String cardName, String deductId, ResultCallback<CalneRelResponse> callback) {
        super("POST", "api/%s/merchantDeduct/querySignResult", CalneRelResponse.class, callback);
        addParam("cardName", cardName);
        addParam("deductId", deductId);
    }
}
