package network;

/**
 * Why a request failed: the server's errCode/errDesc, or an RpcResult code for a failure on the
 * way (network, HTTP status, unreadable reply).
 */
public class ErrorInfo {
    public final int code;
    public final String message;

    public ErrorInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "ErrorInfo{code=" + code + ", message=" + message + "}";
    }
}
