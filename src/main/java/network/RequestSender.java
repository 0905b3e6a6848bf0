package network;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import sdk.support.TextCipher;

/**
 * Sends HTTP requests with HttpURLConnection and returns the status and the body as text.
 */
public final class RequestSender {
    private static final int DEFAULT_TIMEOUT_MS = 10000;

    private RequestSender() {
    }

    /**
     * Status, headers and body of one exchange.
     */
    public static final class Response {
        private final int status;
        private final String body;
        private final Map<String, List<String>> headers;

        Response(int status, String body, Map<String, List<String>> headers) {
            this.status = status;
            this.body = body;
            this.headers = headers;
        }

        public int getStatus() {
            return status;
        }

        public boolean isOk() {
            return status >= 200 && status < 300;
        }

        public String getBody() {
            return body;
        }

        public Map<String, List<String>> getHeaders() {
            return headers;
        }
    }

    /**
     * Sends one request as given and returns whatever status the server answered; only a
     * failure to reach the server throws. PATCH, which HttpURLConnection cannot send, goes as
     * POST with X-HTTP-Method-Override.
     */
    public static Response send(String method, String url, Map<String, String> headers,
                                String contentType, String body, int connectTimeoutMs, int readTimeoutMs)
            throws IOException {
        return send(method, url, headers, contentType, body, connectTimeoutMs, readTimeoutMs, null);
    }

    /**
     * As send; with a target file, a 2xx body is written to that file as it comes (the
     * response's body is then empty).
     */
    public static Response send(String method, String url, Map<String, String> headers,
                                String contentType, String body, int connectTimeoutMs, int readTimeoutMs,
                                File downloadTarget)
            throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(connectTimeoutMs);
            conn.setReadTimeout(readTimeoutMs);
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(true);
            String m = method.toUpperCase();
            if ("PATCH".equals(m)) {
                conn.setRequestMethod("POST");
                conn.setRequestProperty("X-HTTP-Method-Override", "PATCH");
            } else {
                conn.setRequestMethod(m);
            }
            conn.setRequestProperty("Accept", "application/json, */*");
            if (headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    conn.setRequestProperty(e.getKey(), e.getValue());
                }
            }
            if (body != null && !"GET".equals(m) && !"DELETE".equals(m)) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                conn.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int status = conn.getResponseCode();
            if (downloadTarget != null && status >= 200 && status < 300) {
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(downloadTarget)) {
                    copy(in, out);
                }
                return new Response(status, "", conn.getHeaderFields());
            }
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = in == null ? "" : readAll(in);
            return new Response(status, text, conn.getHeaderFields());
        } finally {
            conn.disconnect();
        }
    }

    /**
     * POSTs the parameters as a form, with the cookies, for the account whose security token
     * signs them (when encrypt is set and there is a token). A cipher, when given, encodes each
     * value and decodes the reply.
     */
    public static Response sendRequest(String url, Map<String, String> params, Map<String, String> cookies,
                                       boolean encrypt, String securityToken, TextCipher cipher, Integer timeoutMs,
                                       Map<String, String> headers)
            throws AccessDeniedException, AuthenticationFailureException, InvalidResponseException,
            CryptoException, IOException {
        return exchange("POST", url, params, cookies, encrypt, securityToken, cipher, timeoutMs, headers);
    }

    /**
     * The same exchange as sendRequest, as a GET with the parameters in the query.
     */
    public static Response sendAltRequest(String url, Map<String, String> params, Map<String, String> cookies,
                                          boolean encrypt, String securityToken, TextCipher cipher, Integer timeoutMs,
                                          Map<String, String> headers)
            throws AccessDeniedException, AuthenticationFailureException, InvalidResponseException,
            CryptoException, IOException {
        return exchange("GET", url, params, cookies, encrypt, securityToken, cipher, timeoutMs, headers);
    }

    private static Response exchange(String method, String url, Map<String, String> params,
                                     Map<String, String> cookies, boolean encrypt, String securityToken,
                                     TextCipher cipher, Integer timeoutMs, Map<String, String> headers)
            throws AccessDeniedException, AuthenticationFailureException, InvalidResponseException,
            CryptoException, IOException {
        Map<String, String> sent = new LinkedHashMap<>();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (e.getValue() != null) {
                    sent.put(e.getKey(), cipher == null ? e.getValue() : cipher.encode(e.getValue()));
                }
            }
        }
        if (encrypt && !TextUtils.isEmpty(securityToken)) {
            sent.put("_nonce", UUID.randomUUID().toString());
            sent.put("signature", sign(method, Uri.parse(url).getPath(), sent, securityToken));
        }
        Map<String, String> allHeaders = new LinkedHashMap<>();
        if (headers != null) {
            allHeaders.putAll(headers);
        }
        if (cookies != null && !cookies.isEmpty()) {
            StringBuilder c = new StringBuilder();
            for (Map.Entry<String, String> e : cookies.entrySet()) {
                if (c.length() > 0) {
                    c.append("; ");
                }
                c.append(e.getKey()).append('=').append(e.getValue());
            }
            allHeaders.put("Cookie", c.toString());
        }
        String form = encodeForm(sent);
        int timeout = timeoutMs == null ? DEFAULT_TIMEOUT_MS : timeoutMs;
        Response response;
        if ("GET".equals(method)) {
            String full = form.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + form;
            response = send(method, full, allHeaders, null, null, timeout, timeout);
        } else {
            response = send(method, url, allHeaders, "application/x-www-form-urlencoded;charset=UTF-8", form,
                    timeout, timeout);
        }
        if (response.getStatus() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            throw new AuthenticationFailureException("authentication failed for " + url);
        }
        if (response.getStatus() == HttpURLConnection.HTTP_FORBIDDEN) {
            throw new AccessDeniedException("access denied for " + url);
        }
        if (!response.isOk()) {
            throw new InvalidResponseException("unexpected status " + response.getStatus() + " for " + url);
        }
        if (cipher != null) {
            return new Response(response.getStatus(), cipher.decode(response.getBody()), response.getHeaders());
        }
        return response;
    }

    /**
     * Base64 of HMAC-SHA1 over "METHOD&path&k1=v1&k2=v2..." with the parameters in key order.
     */
    static String sign(String method, String path, Map<String, String> params, String key) throws CryptoException {
        StringBuilder data = new StringBuilder(method).append('&').append(path == null ? "" : path);
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            data.append('&').append(e.getKey()).append('=').append(e.getValue());
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] sig = mac.doFinal(data.toString().getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(sig, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new CryptoException("cannot sign request", e);
        }
    }

    static String encodeForm(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(Uri.encode(e.getKey())).append('=').append(Uri.encode(e.getValue()));
        }
        return sb.toString();
    }

    private static String readAll(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(is, out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
    }
}
