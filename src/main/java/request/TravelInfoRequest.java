package request;

import android.content.Context;
import android.location.Location;

import com.google.gson.annotations.SerializedName;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.TravelInfo;

import network.ResultCallback;
import response.BaseResponse;

/**
 * Asks which station a transit tap (the applet's aid and trade id) was at, with the phone's last
 * location when there is one, and whether it starts or ends a trip.
 */
public class TravelInfoRequest extends GsonRequest<TravelInfoRequest.TravelInfoResponse> {
    public TravelInfoRequest(Context context, String aid, String tradeId, CardInfo cardInfo, Location location,
                             ResultCallback<TravelInfoResponse> callback) {
        super("GET", "api/%s/transitCard/querySiteInfo", TravelInfoResponse.class, callback);
        addParam("aid", aid);
        addParam("tradeId", tradeId);
        if (cardInfo != null) {
            addParam("cardName", cardInfo.mCardType);
        }
        if (location != null) {
            addParam("la", String.valueOf(location.getLatitude()));
            addParam("lo", String.valueOf(location.getLongitude()));
        }
    }

    public static class TravelInfoResponse extends BaseResponse {
        @SerializedName("data")
        private TravelInfo travelInfo;

        public TravelInfo getTravelInfo() {
            return travelInfo;
        }

        /** A reply without the trip is no success. */
        @Override
        public boolean isSuccess() {
            return super.isSuccess() && travelInfo != null;
        }
    }
}
