package tsm.request;

import com.google.gson.annotations.SerializedName;
import response.BaseResponse;

public class UPTransStatusResponse extends BaseResponse {
    @SerializedName("data")
    private UPTransStatusData data;

    public UPTransStatusData getData() {
        return data;
    }

    /**
     * Reads data without a null check, so it needs a reply that included "data"; otherwise it
     * throws NullPointerException.
     */
    public boolean isTransStatusNonZero() {
        return data.isTransStatusNonZero();
    }

    public static class UPTransStatusData {
        /**
         * Gson leaves this at 0 when the key is absent, and isTransStatusNonZero then reports
         * false.
         */
        @SerializedName("transStatus")
        private int transStatus;

        @SerializedName("qrTransDetail")
        private QrTransDetail qrTransDetail;

        /**
         * True for any value except 0: a status of 0 gives false, while 1 or -1 give true.
         */
        public static boolean isNonZeroStatus(int status) {
            return status != 0;
        }

        public QrTransDetail getQrTransDetail() {
            return qrTransDetail;
        }

        public boolean isTransStatusNonZero() {
            return UPTransStatusData.isNonZeroStatus(transStatus);
        }
    }

    /**
     * Every field, amount included, keeps the reply's string exactly, with no parsing or checking
     * here.
     */
    public static class QrTransDetail {
        @SerializedName("orderNo")
        private String orderNo;

        @SerializedName("tokenId")
        private String tokenId;

        @SerializedName("transactionType")
        private String transactionType;

        @SerializedName("transactionDate")
        private String transactionDate;

        @SerializedName("transactionIdentifier")
        private String transactionIdentifier;

        @SerializedName("amount")
        private String amount;

        @SerializedName("currencyCode")
        private String currencyCode;

        @SerializedName("merchantName")
        private String merchantName;

        @SerializedName("couponInfo")
        private String couponInfo;

        @SerializedName("discountAmount")
        private String discountAmount;

        /**
         * Separate from the integer transStatus in UPTransStatusData; the two are parsed
         * independently and never compared.
         */
        @SerializedName("transStatus")
        private String transStatus;

        public String getAmount() {
            return amount;
        }

        public String getCouponInfo() {
            return couponInfo;
        }

        public String getCurrencyCode() {
            return currencyCode;
        }

        public String getDiscountAmount() {
            return discountAmount;
        }

        public String getMerchantName() {
            return merchantName;
        }

        public String getOrderNo() {
            return orderNo;
        }

        public String getTokenId() {
            return tokenId;
        }

        public String getTransStatus() {
            return transStatus;
        }

        public String getTransactionDate() {
            return transactionDate;
        }

        public String getTransactionIdentifier() {
            return transactionIdentifier;
        }

        public String getTransactionType() {
            return transactionType;
        }
    }
}
