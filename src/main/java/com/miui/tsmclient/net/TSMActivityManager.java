/*
 * Asks the activity service to handle a business event for the signed-in account, and maps its
 * JSON reply into an ActivityResponseInfo. Both query overloads go through the four-argument form.
 * That form loads the account, builds an authenticated request from the host set in initHost, and
 * sends it with sendGetRequest. A missing or invalid account, an empty reply, or a service error
 * each come back as null, while IOException and InterruptedException reach the caller.
 */
package com.miui.tsmclient.net;

import android.content.Context;

import com.google.gson.Gson;
import com.miui.tsmclient.account.AccountInfo;
import com.miui.tsmclient.common.net.host.ActivityHost;
import com.miui.dalmedor.entity.ActivityResponseInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.tsmclient.util.EnvironmentConfig;
import com.miui.dalmedor.util.LogUtils;

import java.io.IOException;

import org.json.JSONObject;

public class TSMActivityManager extends BaseAuthManager {

    @Override
    protected void initHost() {
        // The query reads its service id and base address from this host.
        mHost = new ActivityHost();
    }

    public ActivityResponseInfo queryActivityInfoByEventType(Context context, CardInfo cardInfo,
                                                             String eventType)
            throws IOException, InterruptedException {
        // An empty extra is sent when the caller has none.
        return queryActivityInfoByEventType(context, cardInfo, eventType, "");
    }

    public ActivityResponseInfo queryActivityInfoByEventType(Context context, CardInfo cardInfo,
                                                             String eventType, String extra)
            throws IOException, InterruptedException {
        AccountInfo accountInfo = mAccountManager.loadAccountInfo(context,
                mHost.getServiceId());
        if (accountInfo == null || !accountInfo.isValid()) {
            LogUtils.e("queryActivityInfoByEventType failed, account info is null or invalid");
            return null;
        }

        // A null card is replaced by a placeholder CardInfo so the terminal CPLC can still be
        // read.
        if (null == cardInfo) {
            cardInfo = new CardInfo("DUMMY");
        }
        // Without NFC support the cplc parameter is sent as an empty string.
        String cplc = EnvironmentConfig.isSupportNfc() ? cardInfo.getTerminal().getCPLC() : "";

        AuthRequest request = AuthRequest.AuthRequestBuilder
                .newBuilder(accountInfo, mHost,
                        "api/%s/activity/common/handleBizEvent",
                        AuthRequest.RespContentType.json)
                .addParams("userId", accountInfo.getUserId())
                .addParams("cplc", cplc)
                .addParams("eventType", eventType)
                .addParams("extra", extra)
                .create();
        try {
            JSONObject jsonObject = (JSONObject) sendGetRequest(context, accountInfo, request);
            return (jsonObject == null) ? null : new Gson().fromJson(jsonObject.toString(),
                    ActivityResponseInfo.class);
        } catch (AuthApiException e) {
            LogUtils.e("queryActivityInfoByEventType failed with an apiException, code:" + e
                    .mErrorCode + ", msg:" + e.mErrorMsg, e);
            return null;
        }
    }
}
