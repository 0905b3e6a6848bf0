package com.miui.tsmclient.common.net;

/**
 * Told when each request goes out and when its exchange ends, with the HTTP status (or -1 when
 * the server could not be reached).
 */
public interface IHttpLifecycleListener {
    void onStart(String url);

    void onStop(String url, int code);
}
