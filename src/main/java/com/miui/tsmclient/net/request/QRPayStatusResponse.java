/*
 * Parses the transaction status of a QR payment from the "data" object and reports whether the
 * payment has left the waiting state.
 */
package com.miui.tsmclient.net.request;

import com.google.gson.annotations.SerializedName;
import com.miui.tsmclient.common.data.CommonResponseInfo;

public class QRPayStatusResponse extends CommonResponseInfo {
    @SerializedName("data")
    private Data mData;

    public boolean hasFinishedForPay() {
        return mData.hasFinishedForPay();
    }

    public static class Data {
        /**
         * Only the waiting value is compared; success and failure both count as finished.
         */
        private static final int STATUS_WAITING_FOR_PAY = 0;
        private static final int STATUS_SUCCESS = 1;
        private static final int STATUS_FAILED = 2;

        @SerializedName("transStatus")
        private int mTransStatus;

        public boolean hasFinishedForPay() {
            return mTransStatus != STATUS_WAITING_FOR_PAY;
        }

        /**
         * Applies the same rule to a raw status code, so 2 gives true and 0 gives false.
         */
        public static boolean hasFinishedForPay(int transStatus) {
            return transStatus != STATUS_WAITING_FOR_PAY;
        }
    }
}
