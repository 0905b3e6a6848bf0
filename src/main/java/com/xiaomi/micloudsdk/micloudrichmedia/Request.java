/*
 * Builds, signs, sends and decodes rich-media HTTP requests, leaving the HTTP method and base
 * parameter list to subclasses. request() gets the signed parameter list from
 * getParamsWithSignature, builds the URL from getBaseUrl and getTargetUrl, and opens the
 * connection through getConn. On HTTP 200 it hands off to connect(), which reads and decodes the
 * body and follows any redirect host, calling itself with a rising count. The security key of the
 * auth token both signs the parameters and decodes the response. Two cache-file helpers keep
 * downloaded bytes between runs, and reading one deletes its file.
 */
package com.xiaomi.micloudsdk.micloudrichmedia;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.micloudsdk.data.ExtendedAuthToken;
import com.xiaomi.micloudsdk.exception.CloudServerException;
import com.xiaomi.micloudsdk.request.utils.CloudUtils;
import com.xiaomi.micloudsdk.utils.CloudCoder;
import com.xiaomi.micloudsdk.utils.MiCloudConstants;
import com.xiaomi.micloudsdk.utils.MiCloudLog;
import com.xiaomi.micloudsdk.utils.RegexUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

abstract class Request {
    private static final String TAG = "MiCloudSDKRequest";
    
    /**
     * Used for both the connect and the read timeout, so a stalled host can take up to 30 seconds
     * at each stage.
     */
    public static final int HTTP_REQUEST_TIMEOUT_MS = 30 * 1000;
    public static final int CHUNK_SIZE_2G = 20 * 1024;
    public static final int CHUNK_SIZE_3G = 50 * 1024;
    public static final int CHUNK_SIZE_WIFI = 100 * 1024;
    public static final int HTTP_REQUEST_DELAY_MS = 5000;
    
    /**
     * Default base URL, used whenever mUrl is null or empty.
     */
    protected final static String USER_FULL_URL = MiCloudConstants.URL.URL_RICH_MEDIA_BASE
            + "/mic/file/v2/user/full";
    
    abstract protected String getHttpMethod();
    
    protected String mUrl = null;
    /**
     * Extra parameters set through addParam; their values are encoded with the key only at signing
     * time, and a repeated name replaces the earlier value.
     */
    private final Map<String, String> mExtParams = new HashMap<String, String>();
    
    /**
     * Returns null for an empty url. A malformed URL or an I/O failure is logged rather than
     * thrown, so the result can also be null or a connection that was only partly set up.
     */
    protected HttpURLConnection getConn(String url, String cookie, int redirectCount)
            throws CloudServerException {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // The host is rewritten before logging, so the log shows the address actually used.
        if (CloudUtils.shouldUpdateHost()) {
            url = CloudUtils.updateRequestHost(url, false);
        }
        MiCloudRichMediaManager2.log("The connection url is:" + url);
        HttpURLConnection conn = null;
        try {
            // connection
            URL sUrl = new URL(url);
            conn = (HttpURLConnection) sUrl.openConnection();

            // header
            conn.setReadTimeout(HTTP_REQUEST_TIMEOUT_MS);
            conn.setConnectTimeout(HTTP_REQUEST_TIMEOUT_MS);
            conn.setRequestMethod(getHttpMethod());

            // Cookie
            if (!TextUtils.isEmpty(cookie)) {
                conn.setRequestProperty("Cookie", cookie);
            }

            // User-Agent
            conn.setRequestProperty("User-Agent", CloudUtils.getUserAgent());
            // Only redirected hops (count > 0) carry the count header; the first request leaves it
            // out.
            if (redirectCount > 0) {
                conn.setRequestProperty("X-XIAOMI-REDIRECT-COUNT", "" + redirectCount);
            }

            conn.setRequestProperty("X-XIAOMI-SUPPORT-REDIRECT", "true");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            MiCloudLog.w(TAG, RegexUtils.hideIP(e.toString()));
        }
        return conn;
    }
    
    protected String getTargetUrl(String baseUrl, String extraParams) {
        if (!TextUtils.isEmpty(extraParams)) {
            return String.format("%s?%s", baseUrl, extraParams);
        }
        return baseUrl;
    }
    
    protected String getBaseUrl() {
        String baseUrl = USER_FULL_URL;
        if (!TextUtils.isEmpty(mUrl)) {
            baseUrl = mUrl;
        }
        return baseUrl;
    }
    
    public Request addParam(String paramName, String paramValue) {
        mExtParams.put(paramName, paramValue);
        // Returns this so calls can be chained.
        return this;
    }
    
    abstract protected List<NameValuePair> getParams(String key)
            throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException;
    
    /**
     * The subclass parameters come first, then the extra parameters with encoded values, and the
     * signature is appended last, so it is never part of its own input.
     */
    public List<NameValuePair> getParamsWithSignature(String key, String httpParams)
            throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException {
        List<NameValuePair> nvps = getParams(key);
        if (nvps == null) {
            nvps = new ArrayList<NameValuePair>();
        }
        if (!mExtParams.isEmpty()) {
            for (Map.Entry<String, String> paramPair : mExtParams.entrySet()) {
                nvps.add(new BasicNameValuePair(paramPair.getKey(), CloudCoder.encodeString(key,
                        paramPair.getValue(), "UTF-8")));
            }
        }
        // Sorting by name makes the signature independent of insertion order; if two entries share
        // a name, only the last value counts toward the signature, but both stay in the returned
        // list.
        TreeMap<String, String> params = new TreeMap<String, String>();
        for (NameValuePair nvp : nvps) {
            params.put(nvp.getName(), nvp.getValue());
        }
        // The base URL is used as a format string with httpParams, so a "%s" in it is replaced; a
        // base with no format specifier passes through unchanged.
        String signature = CloudCoder.generateSignature(getHttpMethod(),
                String.format(getBaseUrl(), httpParams), params, key);
        nvps.add(new BasicNameValuePair("signature", signature));
        return nvps;
    }
    
    /**
     * Sends the signed request and returns the decoded JSON response, or null on failure.
     */
    public JSONObject request(String httpParams, ExtendedAuthToken authToken, String cookie)
            throws CloudServerException {
        HttpURLConnection conn = null;
        String responseString = "";
        try {
            // Signing throws if authToken is null, because its security field is read here.
            List<NameValuePair> nvps = getParamsWithSignature(authToken.security, httpParams);
            String url = getTargetUrl(getBaseUrl(), URLEncodedUtils.format(nvps, "UTF-8"));
            conn = getConn(url, cookie, 0);
            conn.connect();
            int code = conn.getResponseCode();
            // Only 200 goes on to connect(). Codes that CloudServerException recognises are thrown
            // to the caller; other codes are logged and the method returns null.
            if (code == HttpURLConnection.HTTP_OK) {
                // A count of 0 tells connect() that this connection is already open and its status
                // has been checked.
                responseString = connect(conn, authToken, cookie, 0);
                return new JSONObject(responseString);
            } else {
                if (CloudServerException.isMiCloudServerException(code)) {
                    throw new CloudServerException(code, conn);
                }
                MiCloudRichMediaManager2.log(String.format(
                        "The responsed message is %s, code is %d", conn.getResponseMessage(), code));
            }
        } catch (IOException e) {
            MiCloudLog.w(TAG,
                    "failed to request http for " + RegexUtils.hideIP(e.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            Log.d("Request", "Bad base 64 exception: " + getBaseUrl() + " response:" + responseString);
            throw e;
        } finally {
            // Only this first connection is closed here.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }
    
    /**
     * With redictCount 0 the caller has already connected and seen 200. With a higher count the
     * connection is a fresh one from getConn, so this method connects it, lets the subclass send
     * its body and checks the status itself.
     */
    protected String connect(HttpURLConnection conn, ExtendedAuthToken authToken, String cookie, int redictCount)
            throws IOException, IllegalBlockSizeException, BadPaddingException,
            CloudServerException {
        if (redictCount > 0) {
            conn.connect();
            sendDataInRedirect(conn);
            int code = conn.getResponseCode();
            // An empty branch: 200 falls through to read the body.
            if (code == HttpURLConnection.HTTP_OK) {
            } else {
                if (CloudServerException.isMiCloudServerException(code)) {
                    throw new CloudServerException(code, conn);
                }
                MiCloudRichMediaManager2.log(String.format(
                        "The responsed message is %s, code is %d", conn.getResponseMessage(), code));
                return null;
            }
        }
        // Lines are joined without separators, so any newlines in the body are dropped before
        // decoding.
        InputStream iStream = conn.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(iStream));
        StringBuilder response = new StringBuilder();
        String line = "";
        while ((line = reader.readLine()) != null) {
            response.append(line);
        }
        
        String responseString = response.toString();
        // An empty body becomes an IOException, which request() logs before returning null.
        if (TextUtils.isEmpty(responseString)) {
            throw new IOException("empty response is invalid.");
        }

        String decodedData;
        try {
            decodedData = CloudCoder.decodeString(authToken.security, responseString, "UTF-8");
        } catch (IllegalArgumentException e) {
            Log.d("Request", "IllegalArgumentException Response:" + responseString + " url:" + conn.getURL());
            throw e;
        }
        if (!TextUtils.isEmpty(decodedData)) {
            // follow the redirect host named in the response, if any
            String redirectHost = CloudUtils.checkRedirect(decodedData, redictCount);
            if (!TextUtils.isEmpty(redirectHost)) {
                return connect(getConn(redirectHost, cookie, redictCount + 1),
                        authToken, cookie, redictCount + 1);
            }
        }
        return decodedData;
    }
    
    /**
     * Hook for redirected hops that does nothing by default; subclasses can write their request
     * body here, after connect and before the status is read.
     */
    protected void sendDataInRedirect(HttpURLConnection conn) throws IOException, IllegalBlockSizeException, BadPaddingException {
    }
    
    /**
     * Returns null when the cache file is missing. Otherwise the file is copied in 1024-byte reads
     * and deleted afterward even if reading failed, so a read error can return partial data and
     * the file is still gone.
     */
    protected ByteArrayOutputStream getTemporaryDownloadData(Context context, String fileName) {
        File file = new File(context.getCacheDir() + File.separator + fileName);
        ByteArrayOutputStream byteData = null;
        int length = -1;
        if (file.exists()) {
            MiCloudRichMediaManager2.log(String
                    .format("getTemporaryDownloadData:The temporary downloaded file %s exist",
                            file.getName()));
            byteData = null;
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                byteData = new ByteArrayOutputStream();
                int buffSize = 1024;
                byte sBuffer[] = new byte[buffSize];
                while ((length = fis.read(sBuffer)) != -1) {
                    byteData.write(sBuffer, 0, length);
                }
                byteData.flush();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                        fis = null;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Deleting the file makes each saved download usable only once.
                file.delete();
            }
        }
        return byteData;
    }
    
    /**
     * Writes the whole buffer to a cache file under the same name that getTemporaryDownloadData
     * reads, replacing any earlier file; failures are only logged, so the caller cannot tell
     * whether the data was saved.
     */
    protected void saveTemporaryDownloadedData(Context context, ByteArrayOutputStream binaryData,
            String fileName) {
        FileOutputStream fos = null;
        try {
            MiCloudRichMediaManager2.log(String.format(
                    "Save temporary downloaded data to file %s", fileName));
            fos = new FileOutputStream(context.getCacheDir() + File.separator + fileName);
            fos.write(binaryData.toByteArray());
            fos.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
}
