/*
 * Builds product queries for the car-key catalogue. Every constructor posts a queryType plus a
 * dkfVersionCode, which is the installed version code of a fixed package. The first constructor
 * passes the caller's queryType straight to the v1 endpoint with no callback. The second always
 * asks the v1 endpoint for CCC_BY_BRAND. The third targets v2 and turns a query family plus an
 * optional brand map into either a plain query or a by-brand query.
 */
package evreza.request;

import android.content.Context;
import android.text.TextUtils;

import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.DeviceUtils;

import network.ResultCallback;
import evreza.response.ProductInfoResponse;
import request.GsonRequest;

import java.util.Map;

public class CarKeyProductsRequest extends GsonRequest<ProductInfoResponse> {

    public CarKeyProductsRequest(Context context, String queryType) {
        super("POST", "api/%s/carKey/v1/products", ProductInfoResponse.class, null);

        addParam("queryType", queryType);
        addParam("dkfVersionCode", String.valueOf(DeviceUtils.getVersionCode(context, "com.xiaomi.evreza")));
    }

    public CarKeyProductsRequest(Context context, String brandName, String brandId,
                                 ResultCallback<ProductInfoResponse> callback) {
        super("POST", "api/%s/carKey/v1/products", ProductInfoResponse.class, callback);

        addParam("queryType", "CCC_BY_BRAND");
        // Empty or null brand values are left out rather than sent blank; with both empty the
        // request still says CCC_BY_BRAND.
        if (!TextUtils.isEmpty(brandName)) {
            addParam("cccVehicleBrandName", brandName);
        }
        if (!TextUtils.isEmpty(brandId)) {
            addParam("cccVehicleBrandId", brandId);
        }
        addParam("dkfVersionCode", String.valueOf(DeviceUtils.getVersionCode(context, "com.xiaomi.evreza")));
    }

    public CarKeyProductsRequest(Context context, String queryType, Map<String, String> brand,
                                 ResultCallback<ProductInfoResponse> callback) {
        super("POST", "api/%s/carKey/v2/products", ProductInfoResponse.class, callback);
        // Switching on a null queryType throws NullPointerException, and any value other than
        // ICCOA_V2 or CCC adds no queryType, only dkfVersionCode. For example, CCC with a brand
        // map holding only cccVehicleBrandName X sends queryType CCC_BY_BRAND and
        // cccVehicleBrandName X, with no brand id.
        switch (queryType) {
            case "ICCOA_V2":
                if (CollectionUtils.isMapEmpty(brand)) {
                    addParam("queryType", "ICCOA_V2");
                } else {
                    addParam("queryType", "ICCOA_V2_BY_BRAND");
                    // Each brand key is read separately, so a map holding only the brand id still
                    // yields a by-brand query carrying just that id.
                    String oemId = brand.get("iccoaV2VehicleOEMId");
                    if (!TextUtils.isEmpty(oemId)) {
                        addParam("iccoaV2VehicleOEMId", oemId);
                    }
                    String brandId = brand.get("iccoaV2VehicleBrandId");
                    if (!TextUtils.isEmpty(brandId)) {
                        addParam("iccoaV2VehicleBrandId", brandId);
                    }
                }
                break;
            case "CCC":
                if (CollectionUtils.isMapEmpty(brand)) {
                    addParam("queryType", "CCC");
                } else {
                    addParam("queryType", "CCC_BY_BRAND");
                    String brandName = brand.get("cccVehicleBrandName");
                    if (!TextUtils.isEmpty(brandName)) {
                        addParam("cccVehicleBrandName", brandName);
                    }
                    String brandId = brand.get("cccVehicleBrandId");
                    if (!TextUtils.isEmpty(brandId)) {
                        addParam("cccVehicleBrandId", brandId);
                    }
                }
                break;
        }
        addParam("dkfVersionCode", String.valueOf(DeviceUtils.getVersionCode(context, "com.xiaomi.evreza")));
    }
}
