/*
 * Fetches the "BANK_TRADING_RECORD_STATE" group config through the shared HttpClient and hands the
 * first BankTradingConfigInfo entry to the caller's listener. Only one request is kept: each query
 * cancels the previous one before enqueuing its own, and onRelease cancels the last one. When the
 * server returns no entries, the listener still gets onSuccess with a default-constructed info. On
 * failure it gets the code and message with a null result. Instances are built by create(), which
 * calls init with the context.
 */
package com.miui.tsmclient.model.bankcard;

import mvp.BaseModel;

import android.content.Context;

import com.miui.tsmclient.common.net.HttpClient;
import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.tsmclient.entity.BankTradingConfigInfo;
import com.miui.dalmedor.entity.GroupConfigInfo;
import mvp.BaseModel;
import tsm.request.GroupConfigRequest;
import com.miui.dalmedor.util.LogUtils;

import java.util.List;

public class BankTradingConfigModel extends BaseModel {

    /**
     * The most recently enqueued request, kept so it can be cancelled by the next query or on
     * release.
     */
    private GroupConfigRequest mConfigListRequest;

    /**
     * Fallback returned when the config list is missing or empty. The same object is handed out on
     * every such call.
     */
    private BankTradingConfigInfo mDefaultBankTradeConfigInfo = new BankTradingConfigInfo();

    @Override
    protected void onRelease() {
        HttpClient.getInstance(getContext()).cancel(mConfigListRequest);
        super.onRelease();
    }

    public static BankTradingConfigModel create(Context context) {
        BankTradingConfigModel bankTradingConfigModel = new BankTradingConfigModel();
        // init supplies the context that getContext() returns to the request methods.
        bankTradingConfigModel.init(context, null);
        return bankTradingConfigModel;
    }

    public void queryBankTradeConfigInfo(ResponseListener<BankTradingConfigInfo> responseListener) {
        // Cancelling the previous request first means only the newest listener should receive a
        // result.
        HttpClient.getInstance(getContext()).cancel(mConfigListRequest);
        mConfigListRequest = new GroupConfigRequest(null, "BANK_TRADING_RECORD_STATE", new ResponseListener<GroupConfigInfo>() {
            @Override
            public void onSuccess(GroupConfigInfo response) {
                LogUtils.t("queryBankTradeConfigInfo onSuccess");
                // The same key used in the request selects the entries. Only the first entry is
                // delivered, even when more are returned.
                List<BankTradingConfigInfo> configInfoList = response.getInfoList(null, "BANK_TRADING_RECORD_STATE", BankTradingConfigInfo.class);
                if (configInfoList != null && !configInfoList.isEmpty()) {
                    LogUtils.t("queryBankTradeConfigInfo: " + configInfoList.get(0));
                    responseListener.onSuccess(configInfoList.get(0));
                } else {
                    responseListener.onSuccess(mDefaultBankTradeConfigInfo);
                }
            }

            @Override
            public void onFailed(int code, String message, GroupConfigInfo result) {
                LogUtils.t("queryBankTradeConfigInfo onFailed");
                LogUtils.e(message);
                // The server's GroupConfigInfo is dropped, and the caller receives null as the
                // result.
                responseListener.onFailed(code, message, null);
            }
        });

        HttpClient.getInstance(getContext()).enqueue(mConfigListRequest);
    }
}
