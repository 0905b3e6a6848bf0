/*
 * Drives binding a bank card with token2 support. Most public calls forward to one of six models
 * created in onInit. The models' results come back as numbered ids in onChildModelChanged, which
 * maps each id to one view callback. Id 15 is different: it records an init result code and
 * message, which checkBasicFunction later reads to tell the view whether the basic function is
 * ready. enrollUPBankCard chooses between enrolling and preparing the pay applet from login and
 * token state, and onRelease unsubscribes all the models.
 */
package com.miui.tsmclient.presenter;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.miui.tsmclient.R;
import com.miui.tsmclient.entity.ApplyTokenCollection;
import com.miui.tsmclient.entity.BankAuthorizationStatus;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.BindBankCardToken2;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.ErrorInfo;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.tsmclient.seitsm.TsmRpcModels;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.CardUpdateManager;

import app.bankcard.ApplyTokenModel;
import app.bankcard.BindBankCardNumberModel;
import app.bankcard.BindBankCardTokenModel;
import app.bankcard.PayAppletModel;
import app.bankcard.RealNameModel;
import app.bankcard.UPBankCardEnrollModel;
import network.ResultCallback;
import tsm.request.BankAuthorizationStatusRequest;

import java.util.concurrent.atomic.AtomicInteger;

public class Token2BindBankCardPresenter extends BaseTsmPresenter<BindBankCardView2> implements BindBankCardPresenter2 {

    /**
     * These models exist only between onInit and onRelease; every method that uses one assumes
     * onInit has run.
     */
    private BindBankCardNumberModel mModel;
    private PayAppletModel mToken2BindBankCardCommonModel;
    private RealNameModel mToken2BindBankCardRealNameModel;
    private ApplyTokenModel mToken2BindBankCardApplyTokenModel;
    private UPBankCardEnrollModel mToken2BindBankCardEnrollUpBankModel;
    /**
     * Written by queryBankAuthorizationStatus on success; holds the last status data received.
     */
    private BankAuthorizationStatus mAuthorizationStatus;
    private BindBankCardTokenModel mBankCardIntroModel;

    /**
     * A new bundle on each call, flagging token2 support; used by preparePayApplet and by the
     * fallback in enrollUPBankCard.
     */
    private Bundle createToken2Bundle() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isSupportToken2", true);
        return bundle;
    }

    public static final int BASIC_FUNCTION_READY = 1;

    /**
     * Stays 0 until model id 15 reports a result code, and checkBasicFunction treats only exactly
     * 1 as ready. It is atomic and volatile so the value written in onChildModelChanged is visible
     * to whichever thread calls checkBasicFunction.
     */
    private AtomicInteger mUpIsInit = new AtomicInteger(0);
    private volatile String mUpInitFailedMsg;

    @Override
    public boolean checkBasicFunction() {
        int result = mUpIsInit.get();
        Logger.i("Token2BindBankCardPresenter checkBasicFunction result:" + result + " BASIC_FUNCTION_READY:" + BASIC_FUNCTION_READY);
        String title = "";
        String message = "";
        // Any code below 1, including the initial 0 and negative codes, builds an alert. With a
        // stored message "m" the text becomes the unavailable text, a newline, then "m". A code
        // above 1 leaves title and message empty yet still returns false.
        if(result < BASIC_FUNCTION_READY) {
            if(TextUtils.isEmpty(mUpInitFailedMsg)) {
                message = getContext().getString(R.string.alert_msg_up_service_unavailable);
            } else {
                message = getContext().getString(R.string.alert_msg_up_service_unavailable) + '\n' + mUpInitFailedMsg;
            }
            title = getContext().getString(R.string.alert_title_up_service_unavailable);
        }
        // The view is told in every case; the return value then lets the caller stop when the
        // function is not ready.
        getView().onBasicFunctionChecked(result, title, message);
        return result == BASIC_FUNCTION_READY;
    }

    /**
     * Receives the outcome of queryBankAuthorizationStatus: status and account id on success, or
     * the error with the raw response.
     */
    public interface AuthorizationCallback {
        void onFail(int errorCode, String message, BankAuthorizationStatusRequest.BankAuthorizationStatusResponse response);
        void onSuccess(int status, String accountId);
    }

    @Override
    public void preparePayApplet() {
       mModel.preparePayApplet(createToken2Bundle());
    }

    @Override
    public void setCardInfo(BankCardInfo cardInfo) {
       mModel.setCardInfo(cardInfo);
    }

    @Override
    public void queryPan(Bundle extras) {
       mModel.queryPan(extras);
    }

    @Override
    public void startRealName(Activity activity, String cardNumber) {
        mToken2BindBankCardRealNameModel.queryBankIdentify(activity, cardNumber);
    }

    @Override
    public void initUpTsmAddon() {
       mModel.initUpTsmAddon();
    }

    @Override
    public void releaseUpTsmAddon() {
       mModel.releaseUpTsmAddon();
    }

    @Override
    public void checkRealNameIdentity() {
        mModel.prepareVerifyIdentity();
    }

    @Override
    protected void onChildModelChanged(int modelId, Bundle data) {
        super.onChildModelChanged(modelId, data);
        switch (modelId) {
            case 40:
                getView().onTokenApplied((ApplyTokenCollection) data.getParcelable("applyToken"));
                break;
            case 11:
            case 12:
                // Ids 11 and 12 share one path, wrapping code, message, card info and error info
                // into a ServiceResult.
                getView().onQueryResult(new ServiceResult(data.getInt("model_result_code"), data.getString("model_result_message"), data.getParcelable("card_info"), data.getParcelable("model_result_error_info")));
                break;
            case 17:
                getView().onQueryFailed(data.getInt("model_result_code"), data.getString("model_result_message"));
                break;
            case 13:
                // Code 0 passes the whole bundle into the ServiceResult so the view can read its
                // extra data; other codes carry only the message.
                if (data.getInt("model_result_code") == 0) {
                     getView().onBindResult(new ServiceResult(data.getInt("model_result_code"), data));
                } else {
                     getView().onBindResult(new ServiceResult(data.getInt("model_result_code"), data.getString("model_result_message")));
                }
                break;
            case 14:
                getView().onCardInfoLoaded(new ServiceResult(data.getInt("model_result_code"), data.getString("model_result_message")));
                break;
            case 15:
                // No view call here: the code and message are only stored for checkBasicFunction,
                // so a failed init shows up when that check runs.
                final int resultCode = data.getInt("model_result_code");
                mUpIsInit.set(resultCode);
                mUpInitFailedMsg = data.getString("model_result_message");
                break;
            case 41:
                getView().onErrorInfo(data.getInt("model_result_code"),
                        data.getString("model_result_message"),
                        (ErrorInfo) data.getParcelable("model_result_error_info"));
                break;
            case 102:
                getView().onBindTokenReceived((BindBankCardToken2) data.getParcelable("new_bind_bank_card_data"));
                break;
            case 51:
                getView().onRefreshFailed(data.getInt("model_result_code"), data.getString("model_result_message"));
                break;
            case 103:
                getView().onTokenFailed(data.getInt("model_result_code"), data.getString("model_result_message"));
                break;
            // 50: the real-name check passed; the flow goes on where it started it.
            case 50:
                getView().onCardListEmpty();
                break;
            // 24: the holder's data is in the applet, the card is bound.
            case 24:
                getView().onBindStarted();
                break;
            case 25:
                getView().onBindFailed(data.getInt("model_result_code"), data.getString("model_result_message"));
                break;
            case 60:
                getView().onBankCardSet((BankCardInfo) data.getParcelable("enrollUPBankCard"));
                break;
            case 61:
                getView().onEnrollFailed(data.getInt("model_result_code"),data.getString("model_result_message"));
                break;
            // 16: the pay applet is ready for the token round.
            case 16:
                getView().onBindSucceeded();
                break;

        }
    }

    @Override
    protected void onInit() {
        super.onInit();
        // The six models are subscribed here and unsubscribed in onRelease in the same order.
        subscribe(mModel = new BindBankCardNumberModel());
        subscribe(mToken2BindBankCardCommonModel = new PayAppletModel());
        subscribe(mToken2BindBankCardRealNameModel = new RealNameModel());
        subscribe(mToken2BindBankCardApplyTokenModel = new ApplyTokenModel());
        subscribe(mToken2BindBankCardEnrollUpBankModel = new UPBankCardEnrollModel());
        subscribe(mBankCardIntroModel = new BindBankCardTokenModel());
    }

    @Override
    protected void onRelease() {
        unsubscribe(mModel);
        unsubscribe(mToken2BindBankCardCommonModel);
        unsubscribe(mToken2BindBankCardRealNameModel);
        unsubscribe(mToken2BindBankCardApplyTokenModel);
        unsubscribe(mToken2BindBankCardEnrollUpBankModel);
        unsubscribe(mBankCardIntroModel);
        // The shared CardUpdateManager instance is released here too, before the base release.
        CardUpdateManager.getInstance().release();
        super.onRelease();
    }

    @Override
    public void pullPersonData(CardInfo cardInfo, Bundle extras) {
        mToken2BindBankCardCommonModel.startPullPersonData(cardInfo, extras);
    }

    @Override
    public void queryApplyToken(BankCardInfo cardInfo, TsmRpcModels.CardNumSource WatchChannelID) {
        // The "10" argument is fixed for every call; enrollUPBankCard passes the same value.
        mToken2BindBankCardApplyTokenModel.startApplyToken(cardInfo, "10", WatchChannelID);
    }

    @Override
    public void queryBindBankCardListV2() {
        mBankCardIntroModel.startIssueToken();
    }

    public void queryBankAuthorizationStatus(final AuthorizationCallback authorizationCallback) {
        // Only registers a listener on the pay applet model; nothing here starts a request, so
        // results arrive whenever that model reports one.
        mToken2BindBankCardCommonModel.registerListener(new ResultCallback<BankAuthorizationStatusRequest.BankAuthorizationStatusResponse>() {
            @Override
            public void onSuccess(BankAuthorizationStatusRequest.BankAuthorizationStatusResponse result) {
                // The response data is kept in mAuthorizationStatus before its status and account
                // id are passed on.
                mAuthorizationStatus = result.getData();
                authorizationCallback.onSuccess(mAuthorizationStatus.getStatus(), mAuthorizationStatus.getAccountId());
            }

            @Override
            public void onFailed(int errorCode, String message, BankAuthorizationStatusRequest.BankAuthorizationStatusResponse result) {
                Logger.e("queryBankAuthorizationStatus fails");
                authorizationCallback.onFail(errorCode, message, result);
            }
        });
    }

    @Override
    public void confirmProtocolVersion(long version) {
        // Delegates to the shared CardUpdateManager with the stored context and no callback, so
        // the outcome is not reported back to this presenter.
        CardUpdateManager.getInstance().confirmProtocolVersion(mContext, version, null);
    }

    @Override
    public void enrollUPBankCard(BankCardInfo bankCardInfo, String customerId, TsmRpcModels.CardNumSource WatchChannelID) {
        // Three paths. Logged in with token state 1 enrolls. Logged in with any other state
        // prepares the pay applet with the token2 bundle and does not enroll in this call. Not
        // logged in enrolls without checking token state.
        if (AppEnvironment.isLoggedIn()) {
            if (mModel.getTokenState() == 1) {
                mToken2BindBankCardEnrollUpBankModel.enrollUPBankCard(bankCardInfo, "10", customerId, WatchChannelID);
            } else {
                mModel.preparePayApplet(createToken2Bundle());
            }
        } else {
            mToken2BindBankCardEnrollUpBankModel.enrollUPBankCard(bankCardInfo, "10", customerId, WatchChannelID);
        }
    }
}
