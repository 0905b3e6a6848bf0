package response;

import com.google.gson.annotations.SerializedName;

/**
 * The envelope every JSON reply of the wallet server carries: {"errCode": 0, "errDesc": "", ...}.
 * Subclasses add their "data" field. errCode 0 is success.
 */
public class BaseResponse {
    @SerializedName("errCode")
    protected int mErrorCode;
    @SerializedName("errDesc")
    protected String mErrorDesc;

    public BaseResponse() {
    }

    public BaseResponse(int errorCode, String errorDesc) {
        this.mErrorCode = errorCode;
        this.mErrorDesc = errorDesc;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(int errorCode) {
        this.mErrorCode = errorCode;
    }

    public String getErrorDesc() {
        return mErrorDesc;
    }

    public void setErrorDesc(String errorDesc) {
        this.mErrorDesc = errorDesc;
    }

    public boolean isSuccess() {
        return mErrorCode == 0;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{errCode=" + mErrorCode + ", errDesc=" + mErrorDesc + "}";
    }
}
