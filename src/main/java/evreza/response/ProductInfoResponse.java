package evreza.response;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.miui.dalmedor.entity.evreza.ProductList;

import java.util.ArrayList;
import java.util.List;

import response.BaseResponse;

/**
 * The car-key products the server offers for a query: {"data": {"products": [...]}}. Each product
 * names its protocol type (CCC, ICCOA_V2, BLE).
 */
public class ProductInfoResponse extends BaseResponse {
    @SerializedName("data")
    private Data mData;

    public Data getData() {
        return mData;
    }

    /** Same as getData. */
    public Data getProductList() {
        return mData;
    }

    public static class Data {
        @SerializedName("products")
        private List<ProductList.ProductInfo> mProducts;

        public List<ProductList.ProductInfo> getProducts() {
            return mProducts;
        }

        /** Same as getProducts. */
        public List<ProductList.ProductInfo> getProductInfos() {
            return mProducts;
        }

        /** Same as getProducts. */
        public List<ProductList.ProductInfo> getProductList() {
            return mProducts;
        }

        public List<ProductList.ProductInfo> getCccProducts() {
            return ofType(ProductList.ProductInfo.CCC_TYPE);
        }

        public List<ProductList.ProductInfo> getIccoaV2Products() {
            return ofType(ProductList.ProductInfo.ICCOA_TYPE);
        }

        private List<ProductList.ProductInfo> ofType(String type) {
            List<ProductList.ProductInfo> list = new ArrayList<>();
            if (mProducts != null) {
                for (ProductList.ProductInfo info : mProducts) {
                    if (TextUtils.equals(info.getProtocolType(), type)) {
                        list.add(info);
                    }
                }
            }
            return list;
        }
    }
}
