/*
 * Hooks the host supplies for HTTP work. doGet and doPost carry out a request and return its
 * result as a String. The on* methods report status codes, response headers, messages and errors.
 * NoopCallbacks gives a shared implementation that ignores every call.
 */
package sdk.support;

import java.util.List;
import java.util.Map;

public interface HttpCallback {
    void onHttpStatus(String httpReferrer, int statusCode);

    String doGet(String reqUrl, Map<String, String> headers, String trustedCerts,
                 Map<String, String> getParams, Map<String, String> extraParams);

    void onResponseHeaders(String referer, String reqUrl,
                           Map<String, List<String>> headers, Map<String, String> extraParams);

    String doPost(String reqUrl, Map<String, String> headers, String trustedCerts,
                  Map<String, String> getParams, Map<String, String> extraParams, Map<String, String> postParams);

    void onMessage(String message);

    void onError(Exception exception);
}
