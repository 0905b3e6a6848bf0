/*
 * Carries the error code, message and optional extra info of a failed API call; each constructor
 * sets only the fields it takes, leaving the rest at 0 or null.
 */
package card.api;

public class ApiException extends Exception {
    /**
     * BaseApiService stores the reply's errInfo value here.
     */
    public Object mErrorInfo;
    public int mErrorCode;
    public String mErrorMsg;
    public ApiException() {
    }
    public ApiException(int errorCode) {
        this.mErrorCode = errorCode;
    }
    public ApiException(int errorCode, String errorMsg) {
        this.mErrorCode = errorCode;
        this.mErrorMsg = errorMsg;
    }
    public ApiException(int errorCode, String errorMsg, Object errorInfo) {
        this.mErrorCode = errorCode;
        this.mErrorMsg = errorMsg;
        this.mErrorInfo = errorInfo;
    }
}
