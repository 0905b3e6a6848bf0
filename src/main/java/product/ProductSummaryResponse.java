package product;

import com.google.gson.annotations.SerializedName;
import com.miui.dalmedor.entity.DoorCardProduct;
import com.miui.dalmedor.entity.evreza.ProductList;

import java.util.List;

import response.BaseResponse;

/**
 * Every car-key product the server offers, in one answer: {"data": {"products": [...],
 * "doorCards": [...]}}. The products are the digital keys (CCC, ICCOA_V2, BLE), the door cards the
 * proprietary NFC car keys.
 */
public class ProductSummaryResponse extends BaseResponse {
    @SerializedName("data")
    private ProductSummary mData;

    public ProductSummary getData() {
        return mData;
    }

    public static class ProductSummary {
        @SerializedName("products")
        private List<ProductList.ProductInfo> mProductInfos;

        @SerializedName("doorCards")
        private List<DoorCardProduct> mDoorCards;

        public List<ProductList.ProductInfo> getProductInfos() {
            return mProductInfos;
        }

        public List<DoorCardProduct> getDoorCards() {
            return mDoorCards;
        }
    }
}
