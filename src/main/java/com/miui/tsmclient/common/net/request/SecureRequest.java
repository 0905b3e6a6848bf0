package com.miui.tsmclient.common.net.request;

import com.google.gson.reflect.TypeToken;
import com.miui.tsmclient.common.net.ResponseListener;

/**
 * A request sent for the signed-in user unless its type is set to NORMAL.
 */
public class SecureRequest<T> extends BaseRequest<T> {
    public SecureRequest(int method, String url, Class<T> responseClass) {
        super(method, url, responseClass, null);
    }

    public SecureRequest(int method, String url, Class<T> responseClass, ResponseListener<T> listener) {
        super(method, url, responseClass, listener);
    }

    public SecureRequest(int method, String url, TypeToken<T> responseType) {
        super(method, url, responseType, null);
    }

    public SecureRequest(int method, String url, TypeToken<T> responseType, ResponseListener<T> listener) {
        super(method, url, responseType, listener);
    }
}
