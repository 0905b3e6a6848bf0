package request;

import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import endpoint.RemoteEndpoint;
import endpoint.ResponseParser;
import network.ErrorInfo;
import network.ResultCallback;
import network.RpcResult;
import response.BaseResponse;

/**
 * One call to the wallet server: method, path (under the host its endpoint names), parameters,
 * headers and the callback that gets the outcome. RequestManager sends it; the request reads the
 * reply into its RpcResult.
 *
 * The path may hold one "%s", filled with the endpoint's action. GET and DELETE send the
 * parameters in the query, other methods as a form body (or the body getBody returns).
 */
public abstract class BaseRequest<T> {
    public enum SecurityLevel {
        /** No account is needed; paths without "%s". */
        NORMAL,
        /** Sent for the signed-in user, under the endpoint's action. */
        SECURE
    }

    public static final int DEFAULT_TIMEOUT_MS = 10000;

    protected final String method;
    protected final String path;
    protected SecurityLevel securityLevel = SecurityLevel.SECURE;
    protected String contentType = "application/x-www-form-urlencoded;charset=UTF-8";
    private final Map<String, String> params = new LinkedHashMap<>();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private ResultCallback<T> callback;
    private int connectTimeout = DEFAULT_TIMEOUT_MS;
    private int readTimeout = DEFAULT_TIMEOUT_MS;
    private int retryCount;
    private final AtomicBoolean canceled = new AtomicBoolean();
    private volatile RpcResult<T> response;

    protected BaseRequest(String method, String path, ResultCallback<T> callback) {
        this.method = method;
        this.path = path;
        this.callback = callback;
    }

    /**
     * Null values are left out. Returns this request, so calls chain.
     */
    public BaseRequest<T> addParam(String name, String value) {
        if (name != null && value != null) {
            params.put(name, value);
        }
        return this;
    }

    public BaseRequest<T> addHeader(String name, String value) {
        if (name != null && value != null) {
            headers.put(name, value);
        }
        return this;
    }

    public Map<String, String> getParams() {
        return Collections.unmodifiableMap(params);
    }

    public Map<String, String> getHeaders() {
        return Collections.unmodifiableMap(headers);
    }

    /**
     * Called once on the sending thread just before the request goes out; subclasses add the
     * parameters that need I/O (the CPLC, the account) and call super first.
     */
    public void addExtraParams() throws IOException {
    }

    /**
     * The host this request goes to. Subclasses name another endpoint.
     */
    public ResponseParser createUrlSource() {
        return new RemoteEndpoint();
    }

    public String getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }

    public String getContentType() {
        return contentType;
    }

    public SecurityLevel getSecurityLevel() {
        return securityLevel;
    }

    /**
     * The address without the query: the endpoint's base URL and the path, with "%s" filled by
     * the endpoint's action.
     */
    public String getUrl() {
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return ResponseParser.toLocalBackend(path);
        }
        ResponseParser source = createUrlSource();
        String resolved = path.contains("%s") ? String.format(path, source.getAction()) : path;
        return source.getBaseUrl() + resolved;
    }

    public boolean sendsParamsInQuery() {
        return "GET".equalsIgnoreCase(method) || "DELETE".equalsIgnoreCase(method);
    }

    /**
     * The form-encoded parameters, as sent in the query or the body.
     */
    public String encodeParams() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(Uri.encode(e.getKey())).append('=').append(Uri.encode(e.getValue()));
        }
        return sb.toString();
    }

    /**
     * The body of a POST or PUT: the form parameters unless a subclass sends something else.
     */
    public String getBody() {
        return encodeParams();
    }

    public String getFullUrl() {
        String url = getUrl();
        if (!sendsParamsInQuery() || params.isEmpty()) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + encodeParams();
    }

    /**
     * The file a 2xx reply's body is written to, or null to read it as text.
     */
    public java.io.File getDownloadTarget() {
        return null;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int timeoutMs) {
        this.connectTimeout = timeoutMs;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int timeoutMs) {
        this.readTimeout = timeoutMs;
    }

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * How many more times a request that fails on the network (not one the server answered) is
     * sent again.
     */
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public ResultCallback<T> getCallback() {
        return callback;
    }

    public void setCallback(ResultCallback<T> callback) {
        this.callback = callback;
    }

    public void cancel() {
        canceled.set(true);
    }

    public boolean isCanceled() {
        return canceled.get();
    }

    /**
     * Sending the request again (execute or enqueue) clears an earlier cancel, so that it goes out.
     */
    public void clearCanceled() {
        canceled.set(false);
    }

    /**
     * Reads the server's reply into this request's result; httpOk tells whether the status was
     * 2xx. Subclasses that keep the raw body call super first.
     */
    public BaseRequest<T> readStringResponse(boolean httpOk, String body) throws IOException {
        T data = parseStringResponse(httpOk, body);
        setResponse(RpcResult.of(data));
        return this;
    }

    /**
     * Turns the reply body into the result object.
     */
    public abstract T parseStringResponse(boolean httpOk, String body) throws IOException;

    public RpcResult<T> getResponse() {
        return response;
    }

    public void setResponse(RpcResult<T> response) {
        this.response = response;
    }

    public T getResult() {
        RpcResult<T> r = response;
        return r == null ? null : r.peek();
    }

    /**
     * A reply was read and, when it carries the envelope, its errCode is 0.
     */
    public boolean isSuccess() {
        T result = getResult();
        if (result == null) {
            return false;
        }
        return !(result instanceof BaseResponse) || ((BaseResponse) result).isSuccess();
    }

    /** Same as isSuccess. */
    public boolean isSuccessful() {
        return isSuccess();
    }

    /**
     * The code and message for a request that did not succeed.
     */
    public ErrorInfo getErrorInfo() {
        RpcResult<T> r = response;
        if (r != null && r.getError() != null) {
            return r.getError();
        }
        T result = getResult();
        if (result instanceof BaseResponse) {
            BaseResponse br = (BaseResponse) result;
            return new ErrorInfo(br.getErrorCode(), br.getErrorDesc());
        }
        return new ErrorInfo(RpcResult.ERROR_INVALID_RESPONSE, "invalid response");
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + method + " " + path + "}";
    }

    static boolean isEmpty(String s) {
        return TextUtils.isEmpty(s);
    }
}
