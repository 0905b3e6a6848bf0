/*
 * Queries position information for given coordinates with a GET and keeps the last successful raw
 * reply in preferences. readStringResponse parses the body through the superclass and then caches
 * it. getCachedPositionInfo reads that stored text back and parses it again. setTimeout applies
 * one value to both connect and read.
 */
package tsm.request;

import android.content.Context;

import com.google.gson.Gson;
import com.miui.dalmedor.entity.MyPositionInfo;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.PreferenceUtils;

import java.io.IOException;

import request.BaseRequest;
import request.BaseRequest.SecurityLevel;
import request.GsonRequest;
import network.ResultCallback;
import network.RpcResult;

public class MyPositionRequest extends GsonRequest<MyPositionInfo> {
    public MyPositionRequest(ResultCallback<MyPositionInfo> callback, double latitude, double longitude) {
        super("GET", "api/geography/queryMyInfo", MyPositionInfo.class, callback);

        // addParam returns the request, so calls can be chained; la is latitude and lo is
        // longitude.
        addParam("la", String.valueOf(latitude)).addParam("lo", String.valueOf(longitude));
        securityLevel = SecurityLevel.NORMAL;
    }

    /**
     * Stores the raw body under the key my_position_info, but only when the parsed result has data
     * that reports success.
     */
    private void cacheResponse(String response) throws IOException {
        Context context = AppEnvironment.getContext();
        // Without an application context, nothing is cached and no error is raised.
        if (context == null) {
            return;
        }
        RpcResult<MyPositionInfo> result = this.getResponse();
        if (result != null && result.hasData() && result.getData().isSuccess()) {
            PreferenceUtils.putString(context, "my_position_info", response);
            Logger.debug("myPositionInfo is cached: " + response);
        }
    }

    @Override
    public BaseRequest<MyPositionInfo> readStringResponse(boolean success, String body) throws IOException {
        // Parsing comes first because cacheResponse checks the parsed result through getResponse.
        BaseRequest<MyPositionInfo> request = super.readStringResponse(success, body);
        cacheResponse(body);
        return request;
    }

    /**
     * Returns null when there is no context or nothing has been cached yet; otherwise it parses
     * the stored JSON with a new Gson instance.
     */
    public MyPositionInfo getCachedPositionInfo() {
        Context context = AppEnvironment.getContext();
        if (context == null) {
            return null;
        }
        String cachedInfo = PreferenceUtils.getString(context, "my_position_info", null);
        if (cachedInfo == null) {
            return null;
        }
        return new Gson().fromJson(cachedInfo, MyPositionInfo.class);
    }

    /** The time allowed to connect and then to read the reply, each. */
    public void setTimeout(int timeoutMs) {
        setConnectTimeout(timeoutMs);
        setReadTimeout(timeoutMs);
    }
}
