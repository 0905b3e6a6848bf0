/*
 * Builds a GET query asking whether the bus card service is available, sending spId, cardName
 * (from cardType), cplc and actionType, with no callback.
 */
package tsm.request;

import response.BaseResponse;
import request.GsonRequest;

public class BusCardServiceAvailableRequest extends GsonRequest<BaseResponse> {

    public BusCardServiceAvailableRequest(String spId, String cardType, String userCplc, String action){
        super("GET","api/%s/busCard/outApp/serviceAvailable",BaseResponse.class);
        addParam("spId",spId).addParam("cardName",cardType).addParam("cplc",userCplc).addParam("actionType",action);
    }

}
