/*
 * Builds a secure request that sends a caller-serialized cardsInfo string to the transit-card
 * balance endpoint, using method code 1 and an AuthHost. Just before sending, addExtraParams also
 * attaches the terminal's CPLC when it can be read, and the request goes out without it otherwise.
 */
package com.miui.tsmclient.net.request;

import android.text.TextUtils;

import com.miui.tsmclient.common.data.CommonResponseInfo;
import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.tsmclient.common.net.host.AuthHost;
import com.miui.tsmclient.common.net.host.Host;
import com.miui.tsmclient.common.net.request.BaseRequest;
import com.miui.tsmclient.common.net.request.SecureRequest;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.util.LogUtils;

import java.io.IOException;

public class UploadCardsBalanceRequest extends SecureRequest<CommonResponseInfo> {

    public UploadCardsBalanceRequest(String cardsInfo, ResponseListener<CommonResponseInfo> responseListener) {
        super(1, "api/op/transitCard/saveCardBalance", CommonResponseInfo.class, responseListener);
        mRequestType = BaseRequest.RequestType.NORMAL;
        addParams("cardsInfo", cardsInfo);
    }

    @Override
    public void addExtraParams() throws IOException {
        super.addExtraParams();

        // Reading the CPLC can be interrupted or fail with I/O errors, and either one is only
        // logged, so a failed read never stops the upload.
        try {
            CardInfo cardInfo = new CardInfo("DUMMY");
            String cplc = cardInfo.getTerminal().getCPLC();
            // A null or empty CPLC is left out rather than sent as a blank "cplc" parameter.
            if (!TextUtils.isEmpty(cplc)) {
                addParams("cplc", cplc);
            }
        } catch (InterruptedException | IOException e) {
            LogUtils.e("upload cards' balance, get cplc failed.", e);
        }
    }

    @Override
    public Host onCreateHost() {
        return new AuthHost();
    }
}
