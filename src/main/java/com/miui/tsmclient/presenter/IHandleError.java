/*
 * Callback that reports an error as a numeric code plus message.
 */
package com.miui.tsmclient.presenter;

public interface IHandleError {
    void handleError(int errorCode, String errorMsg);
}
