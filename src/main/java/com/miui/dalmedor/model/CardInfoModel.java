/*
 * Fetches a response synchronously through one reused request object, cancelling any earlier run
 * of that same request before executing it again, and cancels it once more when the model is
 * destroyed.
 */
package com.miui.dalmedor.model;

import java.io.IOException;

import network.RequestManager;
import tsm.request.CloseAccountRequest;
import app.net.response.PrivacyFailingReasonsResponse;

public class CardInfoModel extends ModelBase {
    private CloseAccountRequest request;

    public PrivacyFailingReasonsResponse fetchCardInfo() throws IOException {
        if (null == request) {
            request = new CloseAccountRequest(null);
        }
        RequestManager.getInstance(getContext()).cancel(request);
        return RequestManager.getInstance(getContext()).execute(request).getResult();
    }

    @Override
    protected void onDestroy() {
        RequestManager.getInstance(getContext()).cancel(request);
    }
}
