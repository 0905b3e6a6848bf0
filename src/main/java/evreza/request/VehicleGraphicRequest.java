/*
 * Fetches a vehicle graphic by brand id and graphic id with a GET, parses the reply's data into
 * GraphicInfo, and counts the reply as successful only when a graphic URL is present.
 */
package evreza.request;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import network.ResultCallback;
import request.GsonRequest;
import response.BaseResponse;

public class VehicleGraphicRequest extends GsonRequest<VehicleGraphicRequest.VehicleGraphicResponse> {

    public VehicleGraphicRequest(String brandId, String graphicId, ResultCallback<VehicleGraphicResponse> callback) {
        super("GET", "api/%s/ccc/vehicleOEM/graphic", VehicleGraphicResponse.class, callback);
        addParam("vehicleBrandId", brandId);
        addParam("graphicId", graphicId);
    }

    public static class VehicleGraphicResponse extends BaseResponse {
        @SerializedName("data")
        private GraphicInfo data;

        /**
         * The null check runs first, so data.getGraphicUrl is never called on null; a reply whose
         * base status is fine but whose URL is null or empty reports false.
         */
        @Override
        public boolean isSuccess() {
            return super.isSuccess() && data != null && !TextUtils.isEmpty(data.getGraphicUrl());
        }

        public GraphicInfo getData() {
            return data;
        }
    }

    public static class GraphicInfo {
        @SerializedName("graphicUrl")
        private String graphicUrl;

        public String getGraphicUrl() {
            return graphicUrl;
        }
    }
}
