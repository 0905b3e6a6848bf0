package com.miui.tsmclient.common.net.request;

import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.tsmclient.common.net.host.Host;

import com.google.gson.reflect.TypeToken;

import endpoint.ResponseParser;
import request.GsonRequest;

/**
 * The com.miui.tsmclient form of a request: the method as a number (0 GET, 1 POST, 2 PUT,
 * 3 DELETE), parameters added with addParams, the host from onCreateHost and the request type.
 */
public abstract class BaseRequest<T> extends GsonRequest<T> {
    public enum RequestType {
        /** Needs no account. */
        NORMAL,
        /** Sent for the signed-in user. */
        SECURE,
        /** Sent for the signed-in user while binding a bank card. */
        BIND_BANK_CARD
    }

    protected RequestType mRequestType = RequestType.SECURE;

    protected BaseRequest(int method, String url, Class<T> responseClass, ResponseListener<T> listener) {
        super(methodName(method), url, responseClass, listener);
    }

    protected BaseRequest(int method, String url, TypeToken<T> responseType, ResponseListener<T> listener) {
        super(methodName(method), url, responseType, listener);
    }

    static String methodName(int method) {
        switch (method) {
            case 0:
                return "GET";
            case 1:
                return "POST";
            case 2:
                return "PUT";
            case 3:
                return "DELETE";
            default:
                throw new IllegalArgumentException("unknown method " + method);
        }
    }

    public BaseRequest<T> addParams(String name, String value) {
        addParam(name, value);
        return this;
    }

    /**
     * The host this request goes to; null keeps the default endpoint.
     */
    public Host onCreateHost() {
        return null;
    }

    @Override
    public ResponseParser createUrlSource() {
        Host host = onCreateHost();
        return host instanceof ResponseParser ? (ResponseParser) host : super.createUrlSource();
    }

    @Override
    public SecurityLevel getSecurityLevel() {
        return mRequestType == RequestType.NORMAL ? SecurityLevel.NORMAL : SecurityLevel.SECURE;
    }
}
