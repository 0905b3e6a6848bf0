/*
 * Sends one HTTPS request to a sync server and turns the reply into a SyncOperationResult. request
 * first adds the query parameters with appendUrl and joinMap, then loops: makeConn opens a
 * connection (sending the header map as a Cookie line built by makeCookie), request sets headers
 * and writes the body, then branches on the status code. A 503 or a retriable I/O failure returns
 * a RETRIABLE_ERROR result; 301/302/307 loop again with the Location URL; any other status reads
 * the body as JSON and maps it through convertErrorCode. Other failures become a SyncException.
 */
package com.xiaomi.opensdk.pdc;

import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.opensdk.exception.RetriableException;
import com.xiaomi.opensdk.pdc.Constants.ErrorType;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenPdcRequest {
    private static final String ORIGIN = "Origin";
    private static final String USER_COUNTRY = "X-XIAOMI-USER-COUNTRY";
    private static final String REDIRECT_COUNT = "X-XIAOMI-REDIRECT-COUNT";
    private static final String SUPPORT_REDIRECT = "X-XIAOMI-SUPPORT-REDIRECT";
    private static final String USER_AGENT = "User-Agent";
    private static final String TAG = "OpenPdcRequest";
    private static final String LOCATION = "Location";
    private static final String RETRY_AFTER = "Retry-After";
    private static final String UTF8 = "UTF-8";
    private static final String CONTENT_TYPE = "Content-Type";
    /**
     * Used in makeConn as both the connect timeout and the read timeout, in milliseconds.
     */
    private static final int TIMEOUT = 30000;
    /**
     * Five minutes in milliseconds. Used when the server marks a reply retriable or an I/O error
     * is retriable; it equals the 300-second default that a 503 falls back to.
     */
    private static final int DEFAULT_RETRY_TIME = 300000;

    /**
     * Built in two ways: directly by request for a 503 or retriable I/O failure, where only a few
     * fields are set, or from a parsed JSON reply by the two-argument constructor.
     */
    public static class SyncOperationResult {
        // isSuccess can be used to quickly check if operation is successful.
        public boolean isSuccess;
        public ErrorType errorType;
        // retry time in millisecond if error type is RETRIABLE_ERROR
        public long retryTime;
        /**
         * Stays 0 when the no-argument constructor is used.
         */
        public int responseCode;

        public int code;
        public String result;
        public String description;
        public JSONObject data;

        public SyncOperationResult() {

        }

        /**
         * With a null JSON object only responseCode is set, so isSuccess stays false and errorType
         * stays null.
         */
        public SyncOperationResult(int responseCode, JSONObject responseJSON) throws JSONException {
            this.responseCode = responseCode;
            if (responseJSON != null) {
                result = responseJSON.optString("reason");
                description = responseJSON.optString("description");
                // A reply without "code" gives -1, which matches no listed case and so reaches the
                // default branches in convertErrorCode.
                code = responseJSON.optInt("code", -1);
                errorType = convertErrorCode(responseCode, code);
                isSuccess = errorType == ErrorType.OK;
                // isSuccess was already taken from the mapped type, so a 200 reply with
                // "retriable" true keeps isSuccess true while errorType becomes RETRIABLE_ERROR.
                if (responseJSON.optBoolean("retriable")) {
                    errorType = ErrorType.RETRIABLE_ERROR;
                    retryTime = DEFAULT_RETRY_TIME;
                }
                data = responseJSON.optJSONObject("data");
            }
        }

    }

    /**
     * Returns only from the 503, non-redirect or retriable I/O branches; redirects repeat the
     * loop. Parameters are appended once before the loop, so a redirect uses the Location URL as
     * given.
     */
    public static SyncOperationResult request(OpenPdcSyncServerAdapter.Environment environment, String url,
                                              String method, Map<String, String> params,
                                              Map<String, String> header,
                                              String postBody) throws SyncException {
        // Counts redirects followed; from the second attempt on it is sent in the redirect-count
        // header.
        int redirectTime = 0;
        HttpsURLConnection conn = null;
        Log.v(TAG, "request started at " + url + " as " + method);
        url = appendUrl(url, params);
        while (true) {
            try {
                conn = makeConn(url, header);
                conn.setRequestMethod(method);
                // Redirects are handled by hand so the new host can be recorded in the environment
                // and the number of hops limited.
                conn.setInstanceFollowRedirects(false);
                conn.setRequestProperty(SUPPORT_REDIRECT, Boolean.TRUE.toString());
                conn.setRequestProperty(ORIGIN, "Default");
                conn.setRequestProperty(CONTENT_TYPE, "application/json");
                if (redirectTime > 0) {
                    conn.setRequestProperty(REDIRECT_COUNT, String.valueOf(redirectTime));
                }
                if (environment != null) {
                    conn.setRequestProperty(USER_COUNTRY, environment.getUserCountry());
                    if (environment.getUserAgent() != null) {
                        conn.setRequestProperty(USER_AGENT, environment.getUserAgent());
                    }
                }
                conn.connect();
                // A null or empty body sends nothing; otherwise the body is written as UTF-8 and
                // the stream is closed before the status is read.
                if (!TextUtils.isEmpty(postBody)) {
                    OutputStream os = conn.getOutputStream();
                    BufferedOutputStream bos = new BufferedOutputStream(os);
                    try {
                        bos.write(postBody.getBytes(UTF8));
                    } finally {
                        try {
                            bos.close();
                        } catch (IOException e1) {
                        }
                    }
                }
                int resCode = conn.getResponseCode();
                switch (resCode) {
                    case 503: { // 503 Service Unavailable
                        // Seconds. A missing or non-numeric Retry-After header keeps 300; for
                        // example "Retry-After: 120" gives retryTime 120000.
                        int retryAfter = 300;
                        String retryAfterStr = conn.getHeaderField(RETRY_AFTER);
                        if (!TextUtils.isEmpty(retryAfterStr)) {
                            try {
                                retryAfter = Integer.valueOf(retryAfterStr);
                            } catch (NumberFormatException e) {
                            }

                        }
                        Log.w(TAG, "Got retry after " + retryAfter + " seconds");
                        SyncOperationResult result = new SyncOperationResult();
                        result.errorType = ErrorType.RETRIABLE_ERROR;
                        result.retryTime = retryAfter * 1000;
                        return result;
                    }
                    case 301: // 301 Moved Permanently
                    case 302: // 302 Found
                    case 307: // 307 Temporary Redirect
                        // The host is stored and the count raised only when an environment is
                        // given and Location parses as a URI, so the 15-hop limit applies only
                        // then. The sixteenth redirect throws.
                        url = conn.getHeaderField(LOCATION);
                        Log.w(TAG, "Got " + resCode + " redirection to " + url);
                        if (environment != null) {
                            try {
                                URI uri = new URI(url);
                                environment.setHost(uri.getHost());
                                redirectTime++;
                                if (redirectTime > 15) {
                                    throw (new SyncException("Redirect Times Exceed 15"));
                                }
                            } catch (URISyntaxException e) {
                                // Ignore
                            }
                        }
                        // Leaves the switch, not the loop; the finally block disconnects this
                        // connection before the next pass opens one for the new URL.
                        break;
                    default: {
                        // A non-200 status reads the error stream, since the input stream is not
                        // used for error replies.
                        InputStream is = resCode == HttpsURLConnection.HTTP_OK ? conn.getInputStream()
                                : conn.getErrorStream();
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] buf = new byte[1024];
                        for (int len; (len = is.read(buf)) != -1;) {
                            baos.write(buf, 0, len);
                        }
                        byte[] data = baos.toByteArray();
                        String jsonData = new String(data, UTF8);
                        // The body must be one JSON object; anything else raises JSONException,
                        // which becomes a SyncException.
                        JSONObject responseJSON = new JSONObject(jsonData);
                        SyncOperationResult result = new SyncOperationResult(resCode, responseJSON);
                        if (!result.isSuccess) {
                            Log.w(TAG, "Got error: status " + resCode + " with body "
                                    + jsonData, new Throwable());
                        }
                        return result;
                    }
                }
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "request error", e);
                throw new SyncException(e);
            } catch (IOException e) {
                Log.e(TAG, "request error", e);
                // Retriable I/O failures come back as a result with the default retry time instead
                // of an exception.
                if (RetriableException.isRetriableException(e)) {
                    SyncOperationResult result = new SyncOperationResult();
                    result.isSuccess = false;
                    result.errorType = ErrorType.RETRIABLE_ERROR;
                    result.result = "error";
                    result.retryTime = DEFAULT_RETRY_TIME;
                    return result;
                } else {
                    throw new SyncException(e);
                }
            } catch (JSONException e) {
                Log.e(TAG, "request error", e);
                throw new SyncException(e);
            } finally {
                // Runs on every pass, including redirects and early returns.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }

    /**
     * A 200 status gives OK whatever the body code. 400 gives NEED_RESYNC only for code 11003, and
     * 401 or 403 gives AUTH_FAILED only for 96008; other codes under those statuses give
     * UNRETRIABLE_ERROR. 500 and 501 are retriable, and any other status is unretriable; for
     * example 403 with 96008 gives AUTH_FAILED, while 404 gives UNRETRIABLE_ERROR.
     */
    private static ErrorType convertErrorCode(int resCode, int code) {
        switch (resCode) {
            case HttpsURLConnection.HTTP_OK:
                return ErrorType.OK;
            case HttpsURLConnection.HTTP_BAD_REQUEST:
                switch (code) {
                    // BAD_REQUEST, input data is invalid.
                    case 11000:
                    case 11001:
                    case 11002:
                    case 11004:
                        return ErrorType.UNRETRIABLE_ERROR;
                    case 11003:
                        return ErrorType.NEED_RESYNC;
                    case 14001:
                    case 14002:
                    case 14003:
                    case 14004:
                    case 14005:
                    default:
                        return ErrorType.UNRETRIABLE_ERROR;
                }
            case HttpsURLConnection.HTTP_UNAUTHORIZED:
            case HttpsURLConnection.HTTP_FORBIDDEN:
                switch (code) {
                    case 96008:
                        return ErrorType.AUTH_FAILED;
                    case 96001:
                    case 96002:
                    case 96003:
                    case 96004:
                    case 96005:
                    case 96007:
                    case 96010:
                    case 96011:
                    case 96012:
                    case 96013:
                    default:
                        return ErrorType.UNRETRIABLE_ERROR;
                }
            case HttpsURLConnection.HTTP_INTERNAL_ERROR:
            case 501:
                return ErrorType.RETRIABLE_ERROR;
            default:
                return ErrorType.UNRETRIABLE_ERROR;
        }
    }

    /**
     * The map is sent as a single Cookie header; a null map adds no header.
     */
    protected static HttpsURLConnection makeConn(String url, Map<String, String> cookie)
            throws IOException {
        HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
        conn.setInstanceFollowRedirects(false);
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setUseCaches(false);
        if (cookie != null) {
            conn.setRequestProperty("Cookie", makeCookie(cookie));
        }
        return conn;
    }

    /**
     * Appends key=value pairs in the map's iteration order, putting link between them, and
     * URL-encodes both sides when encodeJoin is set. For example {a:"1", b:"x y"} with "&" and
     * encoding gives "a=1&b=x+y". A null map appends nothing.
     */
    private static void joinMap(Map<String, String> map, String link, boolean encodeJoin, StringBuilder out) {
        if (map == null) {
            return;
        }
        int index = 0;
        Set<Map.Entry<String, String>> items = map.entrySet();
        for (Map.Entry<String, String> entry : items) {
            if (index > 0) {
                out.append(link);
            }
            try {
                String key = encodeJoin ? URLEncoder.encode(entry.getKey(), UTF8)
                        : entry.getKey();
                String value = encodeJoin ? URLEncoder.encode(entry.getValue(), UTF8)
                        : entry.getValue();
                out.append(key).append("=").append(value);
                // index counts only pairs actually written, so a pair that fails to encode adds no
                // text of its own.
                index++;
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Cannot encode map values!");
            }
        }
    }

    private static String appendUrl(String url, Map<String, String> parameters) {
        if (TextUtils.isEmpty(url)) {
            throw new NullPointerException("origin is not allowed null");
        }
        if (parameters.isEmpty()) {
            return url;
        }
        StringBuilder out = new StringBuilder(url);
        if (!url.contains("?")) {
            out.append("?");
        } else {
            out.append("&");
        }
        joinMap(parameters, "&", true, out);
        return out.toString();
    }

    /**
     * Values are not encoded; {a:"1", b:"2"} gives "a=1; b=2", and an empty map gives an empty
     * string.
     */
    private static String makeCookie(Map<String, String> cookie) {
        StringBuilder out = new StringBuilder();
        joinMap(cookie, "; ", false, out);
        return out.toString();
    }

}
