/*
 * Lists all car-key products with a POST whose only own parameter is dkfVersionCode, the installed
 * version code of a fixed package; the callback is passed to the base request.
 */
package evreza.request;

import android.content.Context;

import com.miui.dalmedor.util.DeviceUtils;

import network.ResultCallback;
import product.ProductSummaryResponse;
import request.GsonRequest;

/**
 * 获取所有数字车钥匙产品信息
 */
public class ProductListRequest extends GsonRequest<ProductSummaryResponse> {
    public ProductListRequest(Context context, ResultCallback<ProductSummaryResponse> callback) {
        super("POST", "api/%s/carKey/product/list", ProductSummaryResponse.class, callback);

        addParam("dkfVersionCode", String.valueOf(DeviceUtils.getVersionCode(context, "com.xiaomi.evreza")));
    }
}
