package card.api;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import auth.Account2;
import endpoint.AuthEndpoint;
import endpoint.ResponseParser;

/**
 * A call to one of the TSM APIs made for an account: the URL (the endpoint's base URL and the
 * path, its "%s" filled with the endpoint's action), the parameters, the account's cookies and
 * the form the reply comes in: a JSON envelope ({"errCode": 200, "data": ...}) or a protobuf
 * message as base64 text.
 */
public class ApiRequest {
    public enum ResponseFormat {
        json,
        protobuf
    }

    private final String url;
    private final Map<String, String> params;
    private final Map<String, String> cookies;
    private final Map<String, String> headers;
    private final ResponseFormat responseFormat;

    private ApiRequest(String url, Map<String, String> params, Map<String, String> cookies,
                       Map<String, String> headers, ResponseFormat responseFormat) {
        this.url = url;
        this.params = params;
        this.cookies = cookies;
        this.headers = headers;
        this.responseFormat = responseFormat;
    }

    public String getUrl() {
        return url;
    }

    /** Same as getUrl. */
    public String toUrl() {
        return getUrl();
    }

    public Map<String, String> getParams() {
        return params;
    }

    /**
     * A null value is left out.
     */
    public void putParam(String name, String value) {
        if (name != null && value != null) {
            params.put(name, value);
        }
    }

    public Map<String, String> getCookies() {
        return Collections.unmodifiableMap(cookies);
    }

    public Map<String, String> getHeaders() {
        return Collections.unmodifiableMap(headers);
    }

    public ResponseFormat getResponseFormat() {
        return responseFormat;
    }

    public static class RequestBuilder {
        private final Account2 account;
        private final ResponseParser endpoint;
        private final String path;
        private final ResponseFormat format;
        private final Map<String, String> params = new LinkedHashMap<>();
        private final Map<String, String> headers = new LinkedHashMap<>();

        private RequestBuilder(Account2 account, ResponseParser endpoint, String path, ResponseFormat format) {
            this.account = account;
            this.endpoint = endpoint;
            this.path = path;
            this.format = format == null ? ResponseFormat.json : format;
        }

        public static RequestBuilder newBuilder(Account2 account, ResponseParser endpoint, String path,
                                                ResponseFormat format) {
            return new RequestBuilder(account, endpoint, path, format);
        }

        /** On the account-authenticated API host. */
        public static RequestBuilder create(Account2 account, String path, ResponseFormat format) {
            return new RequestBuilder(account, new AuthEndpoint(), path, format);
        }

        public static RequestBuilder create(Account2 account, ResponseParser endpoint, String path,
                                            ResponseFormat format) {
            return new RequestBuilder(account, endpoint, path, format);
        }

        public static RequestBuilder createWithHost(Account2 account, ResponseParser host, String path,
                                                    ResponseFormat format) {
            return new RequestBuilder(account, host, path, format);
        }

        /** A null value is left out. */
        public RequestBuilder addParam(String name, String value) {
            if (name != null && value != null) {
                params.put(name, value);
            }
            return this;
        }

        public RequestBuilder addHeader(String name, String value) {
            if (name != null && value != null) {
                headers.put(name, value);
            }
            return this;
        }

        public ApiRequest build() {
            String resolved = path.contains("%s") ? String.format(path, endpoint.getAction()) : path;
            Map<String, String> cookies = new LinkedHashMap<>();
            if (account != null && !TextUtils.isEmpty(account.getUserId())) {
                cookies.put("userId", Uri.encode(account.getUserId()));
            }
            return new ApiRequest(endpoint.getBaseUrl() + resolved, new LinkedHashMap<>(params), cookies,
                    new LinkedHashMap<>(headers), format);
        }
    }
}
