package tsmapi;

/**
 * A TSM API call for the account that failed: the server refused it (its result code and
 * description), the account is missing, or the reply could not be used. getErrorCode is the code
 * the callers map to a message.
 */
public class AccountException extends Exception {
    public int mErrorCode;
    public String mErrorMsg;

    public AccountException(int errorCode) {
        this(errorCode, null);
    }

    public AccountException(int errorCode, String errorMsg) {
        super(errorMsg);
        this.mErrorCode = errorCode;
        this.mErrorMsg = errorMsg;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    @Override
    public String toString() {
        return "AccountException{code=" + mErrorCode + ", msg=" + mErrorMsg + "}";
    }
}
