package evreza.request;

import android.content.Context;

import com.miui.dalmedor.util.DeviceUtils;

import network.ResultCallback;
import carkey.ProductListResponse;
import request.BaseRequest2;

/**
 * 获取所有数字车钥匙产品信息
 */
public class ProductListRequest extends BaseRequest2<ProductListResponse> {
    /**
     * Only dkfVersionCode is sent; the server answers with the full product list.
     */
    public ProductListRequest(Context context, ResultCallback<ProductListResponse> callback) {
        super("POST", "api/%s/carKey/product/list", ProductListResponse.class, callback);

        addParam("dkfVersionCode", String.valueOf(DeviceUtils.getVersionCode(context, "com.xiaomi.evreza")));
    }
}
