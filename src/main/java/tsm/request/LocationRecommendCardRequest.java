/*
 * Posts the device location to get recommended card products, sending type 1 with latitude as la
 * and longitude as lo, both in degrees as Location reports them.
 */
package tsm.request;

import android.location.Location;

import androidx.annotation.NonNull;

import com.miui.dalmedor.entity.CardListResponse;

import request.GsonRequest;
import network.ResultCallback;

public class LocationRecommendCardRequest extends GsonRequest<CardListResponse> {
    public LocationRecommendCardRequest(@NonNull Location location, ResultCallback<CardListResponse> callback) {
        super("POST", "api/%s/spcard/getLocationRecommendCardProducts", CardListResponse.class, callback);
        addParam("type", String.valueOf(1));
        addParam("la", String.valueOf(location.getLatitude()));
        addParam("lo", String.valueOf(location.getLongitude()));
    }

}
