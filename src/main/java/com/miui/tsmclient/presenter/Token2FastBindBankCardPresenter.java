/*
 * Drives a bank card binding flow through four models: the pay applet model, a batch apply model,
 * a real-name model and an enrollment model. Each view request is forwarded to one model. The
 * models report back through onChildModelChanged, which turns an event key and its result Bundle
 * into one Token2BindBankCardView callback. The models are subscribed in onInit and unsubscribed
 * in onRelease, which also releases the CardUpdateManager instance.
 */
package com.miui.tsmclient.presenter;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import app.bankcard.BatchApplyModel;
import app.bankcard.PayAppletModel;
import app.bankcard.RealNameModel;
import app.bankcard.UPBankCardEnrollModel;

import com.miui.tsmclient.entity.ApplyTokenCollection;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.ErrorInfo;
import com.miui.dalmedor.entity.GroupConfigInfo;
import com.miui.tsmclient.seitsm.TsmRpcModels;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.tsmclient.util.EnvironmentConfig;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.CardUpdateManager;

import network.ResultCallback;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Token2FastBindBankCardPresenter extends BaseTsmPresenter<Token2BindBankCardView> implements Token2BindBankCardContract {
    /**
     * Its state decides whether enrollment can start on an NFC-capable device; it also prepares
     * the applet and pulls personal data.
     */
    private PayAppletModel mModel;
    private BatchApplyModel mToken2QuickBindBankCardListModel;
    private RealNameModel mToken2BindBankCardRealNameModel;
    private UPBankCardEnrollModel mToken2BindBankCardEnrollUpBankModel;

    @Override
    protected void onInit() {
        super.onInit();
        subscribe(mModel = new PayAppletModel());
        subscribe(mToken2QuickBindBankCardListModel = new BatchApplyModel());
        subscribe(mToken2BindBankCardRealNameModel = new RealNameModel());
        subscribe(mToken2BindBankCardEnrollUpBankModel = new UPBankCardEnrollModel());
    }

    @Override
    protected void onRelease() {
        unsubscribe(mModel);
        unsubscribe(mToken2QuickBindBankCardListModel);
        unsubscribe(mToken2BindBankCardRealNameModel);
        unsubscribe(mToken2BindBankCardEnrollUpBankModel);
        CardUpdateManager.getInstance().release();
        super.onRelease();
    }

    /**
     * Reads each payload from the result Bundle. Error keys pass the model_result_code and
     * model_result_message entries, and key 31 also passes the model_result_error_info parcel.
     * Keys not listed are ignored once the base class has seen them.
     */
    @Override
    protected void onChildModelChanged(int key, Bundle result) {
        super.onChildModelChanged(key, result);
        switch (key) {
            case 24:
                getView().onLoading();
                break;
            case 30:
                getView().onBatchApplyTokenResult((ApplyTokenCollection) result.getParcelable("batchApplyToken"));
                break;
            case 50:
                getView().onRealNameStart();
                break;
            case 25:
                getView().onRealNameError(result.getInt("model_result_code"),
                        result.getString("model_result_message"));
                break;
            case 21:
                getView().onEnrollUpBankError(result.getInt("model_result_code"),
                        result.getString("model_result_message"));
                break;
            case 61:
                getView().onQuickBindError(result.getInt("model_result_code"),
                        result.getString("model_result_message"));
                break;
            case 20:
                getView().onConfigLoaded();
                break;
            case 60:
                getView().onEnrollSuccess((BankCardInfo) result.getParcelable("enrollUPBankCard"));
                break;
            case 51:
                getView().onEnrollError(result.getInt("model_result_code"),
                        result.getString("model_result_message"));
                break;
            case 31:
                ErrorInfo errorInfo = result.getParcelable("model_result_error_info");
                getView().onBindError(result.getInt("model_result_code"),
                        result.getString("model_result_message"),
                        errorInfo);
                break;
        }
    }

    @Override
    public void queryBatchApplyToken(BankCardInfo card, TsmRpcModels.CardNumSource cardNumSource) {
        mToken2QuickBindBankCardListModel.startBatchApply(card, cardNumSource);
    }

    @Override
    public void startRealName(Activity activity, String cardTokenId) {
        startRealNameVerify(activity, cardTokenId);
    }

    /**
     * With NFC supported and the pay applet model in state 1, enrollment starts at once. With NFC
     * supported and any other state, only applet preparation starts, and the SMS code and card
     * number source go unused on that call. Without NFC, enrollment starts at once, and every
     * enrollment passes the fixed type string 11.
     */
    @Override
    public void enrollUPBankCard(BankCardInfo bankCardInfo, String smsCode, TsmRpcModels.CardNumSource cardNumSource) {
        if (EnvironmentConfig.isSupportNfc()) {
            if (mModel.getState() == 1) {
                mToken2BindBankCardEnrollUpBankModel.enrollUPBankCard(bankCardInfo, "11", smsCode, cardNumSource);
            } else {
                mModel.startPreparePayApplet(bankCardInfo);
            }
        } else {
            mToken2BindBankCardEnrollUpBankModel.enrollUPBankCard(bankCardInfo, "11", smsCode, cardNumSource);
        }
    }

    /**
     * Called by startRealName; it hands the activity and the string to the real-name model's
     * queryBankIdentify.
     */
    private void startRealNameVerify(Activity activity, String currentSupportedTokenType) {
        mToken2BindBankCardRealNameModel.queryBankIdentify(activity, currentSupportedTokenType);
    }

    @Override
    public void confirmProtocolVersion(long version) {
        // No callback is passed, so the outcome of confirming the version is not reported here.
        CardUpdateManager.getInstance().confirmProtocolVersion(mContext, version, null);
    }

    /**
     * Requests the group config under the fixed TOKEN2_FAST_BIND_BANK_CARD key with an empty
     * BankCardInfo, and a failure shows null tips. On success only the first content entry is
     * read, as JSON: its message field is shown, or an empty string when the field is absent. An
     * empty list or an empty first entry shows nothing, and a parse failure is only logged.
     */
    @Override
    public void queryConfig() {
        BankCardInfo card = new BankCardInfo();
        mToken2QuickBindBankCardListModel.requestApplyToken(card, "TOKEN2_FAST_BIND_BANK_CARD", new ResultCallback<GroupConfigInfo>() {
            @Override
            public void onFailed(int errorCode, String errorMsg, GroupConfigInfo data) {
                Logger.d("queryConfig onFailed called. errorCode:" + errorCode + ", errorMsg:" + errorMsg);
                getView().showTips(null);
            }

            @Override
            public void onSuccess(GroupConfigInfo groupConfig) {
                Logger.d("queryConfig onSuccess called.");
                List<String> contentList = groupConfig.getContentList(null, "TOKEN2_FAST_BIND_BANK_CARD");
                if (!contentList.isEmpty() && !TextUtils.isEmpty(contentList.get(0))) {
                    String jsonTips = contentList.get(0);
                    try {
                        JSONObject json = new JSONObject(jsonTips);
                        getView().showTips(json.optString("message"));
                    } catch (JSONException e) {
                        Logger.e("parse json fail ", e);
                    }
                }
            }
        });
    }

    @Override
    public void preparePayApplet(CardInfo cardInfo) {
        // Forwarded unchanged to the pay applet model, as pullPersonData is below.
        mModel.startPreparePayApplet(cardInfo);
    }

    @Override
    public void pullPersonData(CardInfo cardInfo, Bundle data) {
        mModel.startPullPersonData(cardInfo, data);
    }
}
