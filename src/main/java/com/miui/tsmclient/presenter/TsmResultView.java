/*
 * View callbacks that deliver a real-name result bundle, or an error code and message.
 */
package com.miui.tsmclient.presenter;

import android.os.Bundle;

import mvp.BaseView;

public interface TsmResultView extends BaseView {
    void onRealNameResult(Bundle data);

    void showResultError(int errorCode, String errorMessage);
}
