/*
 * Receives token application results: a token collection on success, progress dismissal, and
 * errors, where the failure variant also carries an ErrorInfo.
 */
package com.miui.tsmclient.presenter;

import com.miui.tsmclient.entity.ApplyTokenCollection;
import com.miui.dalmedor.entity.ErrorInfo;

import mvp.BaseView;

public interface ApplyTokenView extends BaseView {
    void showApplyTokenCollection(ApplyTokenCollection applyTokenCollection);

    void dismissProgress();

    void showApplyError(int errorCode, String errorMsg);

    void showApplyFailure(int errorCode, String errorMsg, ErrorInfo errorInfo);
}
