/*
 * Response whose data object carries the verify key, identity URL and underage flag; each getter
 * returns null or false when data is missing.
 */
package gartaza;

import com.google.gson.annotations.SerializedName;

import response.BaseResponse;

public class UnderageVerifyResponse extends BaseResponse {

    @SerializedName("data")
    private VerifyData verifyData;

    public String getUnderageVerifyKey() {
        return verifyData == null ? null : verifyData.underageVerifyKey;
    }

    public String getIdentityUrl() {
        return verifyData == null ? null : verifyData.identityUrl;
    }

    public boolean isUnderageAccount() {
        return verifyData != null && verifyData.underageAccount;
    }

    /**
     * Also requires the data object, so a base success without data counts as failure.
     */
    @Override
    public boolean isSuccess() {
        return super.isSuccess() && verifyData != null;
    }

    /**
     * Fields are filled from JSON by Gson using the SerializedName keys.
     */
    public static class VerifyData {
        @SerializedName("underageVerifyKey")
        private String underageVerifyKey;

        @SerializedName("identityUrl")
        private String identityUrl;

        @SerializedName("underageAccount")
        private boolean underageAccount;
    }

}
