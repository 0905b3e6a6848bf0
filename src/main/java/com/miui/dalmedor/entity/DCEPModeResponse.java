/*
 * Wraps a pair of mode flags under the JSON key data in a BaseResponse, and reports success only
 * when the base check passes and that object was present.
 */
package com.miui.dalmedor.entity;

import com.google.gson.annotations.SerializedName;

import response.BaseResponse;

public class DCEPModeResponse extends BaseResponse {
    public static final String PARAM_DIGITAL_WALLET = "DIGITAL_WALLET";

    public static final String PARAM_IS_ACCOUNT_MODE = "ACCOUNT_MODE";

    public static final String PARAM_IS_VALUE_MODE = "WORTH_MODE";

    @SerializedName("data")
    private DCEPMode mDCEPMode;

    public DCEPMode getDcepMode() {
        return mDCEPMode;
    }

    @Override
    public boolean isSuccess() {
        return super.isSuccess() && mDCEPMode != null;
    }

    /**
     * Gson binds the two booleans to the ACCOUNT_MODE and WORTH_MODE keys through the constants; a
     * missing key leaves false.
     */
    public class DCEPMode {
        @SerializedName(PARAM_IS_ACCOUNT_MODE)
        private boolean isAccountMode;

        @SerializedName(PARAM_IS_VALUE_MODE)
        private boolean isValueMode;

        public boolean isAccountMode() {
            return isAccountMode;
        }

        public boolean isValueMode() {
            return isValueMode;
        }
    }
}
