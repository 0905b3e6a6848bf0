package com.miui.tsmclient.common.net;

/**
 * Holds the one listener RequestManager reports each request's start and end to.
 */
public class HttpLifecycleManager {
    private static final HttpLifecycleManager INSTANCE = new HttpLifecycleManager();

    private volatile IHttpLifecycleListener listener;

    public static HttpLifecycleManager getInstance() {
        return INSTANCE;
    }

    public void setHttpLifecycleListener(IHttpLifecycleListener listener) {
        this.listener = listener;
    }

    public void onStart(String url) {
        IHttpLifecycleListener l = listener;
        if (l != null) {
            l.onStart(url);
        }
    }

    public void onStop(String url, int code) {
        IHttpLifecycleListener l = listener;
        if (l != null) {
            l.onStop(url, code);
        }
    }
}
