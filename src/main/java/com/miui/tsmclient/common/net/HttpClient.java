package com.miui.tsmclient.common.net;

import android.content.Context;

import java.io.IOException;

import network.RequestManager;
import network.RpcResult;
import request.BaseRequest;

/**
 * The name the com.miui.tsmclient code uses for RequestManager.
 */
public class HttpClient {
    private static volatile HttpClient sInstance;

    private final RequestManager manager;

    private HttpClient(Context context) {
        manager = RequestManager.getInstance(context);
    }

    public static HttpClient getInstance(Context context) {
        if (sInstance == null) {
            synchronized (HttpClient.class) {
                if (sInstance == null) {
                    sInstance = new HttpClient(context);
                }
            }
        }
        return sInstance;
    }

    public <T> RpcResult<T> execute(BaseRequest<T> request) throws IOException {
        return manager.execute(request);
    }

    public <T> RpcResult<T> enqueue(BaseRequest<T> request) {
        return manager.enqueue(request);
    }

    public void cancel(BaseRequest<?> request) {
        manager.cancel(request);
    }
}
