/*
 * Screen callbacks marking a load as started, succeeded, or failed with a code and message.
 */
package com.miui.tsmclient.presenter;

import mvp.BaseView;

public interface LoadView extends BaseView {
    void onLoadSuccess();

    void onLoadFailed(int i, String str);

    void onLoadStarted();
}
