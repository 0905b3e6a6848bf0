/*
 * Builds a GET to the banner query batch path with the installed version codes of two packages and
 * caller-supplied card parameters. It decodes the data object into a map of resource lists per
 * page.
 */
package tsm.request;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.miui.dalmedor.entity.SwipeCardPageResourcesInfo;
import com.miui.dalmedor.util.DeviceUtils;

import java.util.List;
import java.util.Map;

import response.BaseResponse;
import request.GsonRequest;
import network.ResultCallback;

public class SwipeCardBannerRequest extends GsonRequest<SwipeCardBannerRequest.SwipeCardBannerResponse> {
    public SwipeCardBannerRequest(Context context, String cardParams, ResultCallback<SwipeCardBannerResponse> callback){
        super("GET", "api/%s/banner/query/batch", SwipeCardBannerResponse.class, callback);
        // The version codes are sent as decimal text of whatever DeviceUtils.getVersionCode
        // returns for each package name.
        addParam("nextPayVersionCode", String.valueOf(DeviceUtils.getVersionCode(context, "com.miui.nextpay")));
        addParam("unionPayVersionCode", String.valueOf(DeviceUtils.getVersionCode(context, "com.unionpay.tsmservice.mi")));
        addParam("cardParams", cardParams);
    }

    public static class SwipeCardBannerResponse extends BaseResponse {

        /**
         * The data object maps each page key to its list of page resources.
         */
        @SerializedName("data")
        private Map<String, List<SwipeCardPageResourcesInfo>> resourcesByPage;

        public Map<String, List<SwipeCardPageResourcesInfo>> getResourcesByPage() {
            return resourcesByPage;
        }
    }
}
