/*
 * Base for community card requests that adds device identity after the parent's own extra
 * parameters: the terminal's CPLC and SE id, the device model and a fixed partner id.
 */
package com.miui.tsmclient.net.doorcardv3.request;

import android.content.Context;

import com.miui.tsmclient.common.data.CommonResponseInfo;
import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.tsmclient.common.net.request.SecureRequest;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.util.DeviceUtils;

import java.io.IOException;

public abstract class CommunityCardBaseRequest<T extends CommonResponseInfo> extends SecureRequest<T> {

    private Context mContext;

    public CommunityCardBaseRequest(Context context, int method, String url, Class<T> responseClass,
            ResponseListener<T> listener) {
        super(method, url, responseClass, listener);
        mContext = context;
    }

    @Override
    public void addExtraParams() throws IOException {
        super.addExtraParams();
        try {
            // Terminal values come from a placeholder CardInfo built here, not from any card
            // passed in.
            CardInfo tsmCardInfo = new CardInfo("DUMMY");
            addParams("cplc", tsmCardInfo.getTerminal().getCPLC());
            addParams("seId", tsmCardInfo.getTerminal().getSeid());
            addParams("deviceModel", DeviceUtils.getDeviceModel(tsmCardInfo));
            addParams("partnerId", "XIAOMI");
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }
}
