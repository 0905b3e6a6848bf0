/*
 * Gives one shared HttpCallback that ignores every call. Its notification methods are empty, and
 * doGet and doPost return null. The instance is built once in a static field, holds no state, and
 * is handed to every caller by getNoop.
 */
package sdk.support;

import java.util.List;
import java.util.Map;

public class NoopCallbacks {

    private static HttpCallback noop = new HttpCallback() {

        @Override
        public void onHttpStatus(String httpReferrer, int statusCode) {

        }

        // The parameter names here differ from HttpCallback's. Java matches overrides by position,
        // so postParams receives the interface's extraParams.
        @Override
        public String doGet(String reqUrl, Map<String, String> headers,
                            String trustedCerts,
                            Map<String, String> getParams, Map<String, String> postParams) {
            // Callers that use this object must treat a null result from doGet as no response.
            return null;
        }

        @Override
        public void onResponseHeaders(String referer, String reqUrl,
                                      Map<String, List<String>> headers, Map<String, String> postParams) {

        }

        // Here too the names are shifted: postParams receives extraParams and files receives
        // postParams. Nothing is read, and the method returns null.
        @Override
        public String doPost(String reqUrl, Map<String, String> headers,
                             String trustedCerts,
                             Map<String, String> getParams,
                             Map<String, String> postParams,
                             Map<String, String> files) {
            return null;
        }

        @Override
        public void onMessage(String message) {

        }

        @Override
        public void onError(Exception e) {

        }
    };

    public static HttpCallback getNoop() {
        return noop;
    }
}
