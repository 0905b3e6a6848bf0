package com.miui.tsmclient.common.net;

import network.ResultCallback;

/**
 * The name the com.miui.tsmclient requests use for the callback RequestManager calls: onSuccess
 * with the reply, onFailed with the code, message and reply.
 */
public interface ResponseListener<T> extends ResultCallback<T> {
}
