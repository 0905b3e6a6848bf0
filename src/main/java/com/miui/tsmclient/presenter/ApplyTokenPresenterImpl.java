/*
 * Presenter for the apply-token flow. It creates three child models in onInit and subscribes to
 * them, sends view requests to them, and turns the event codes they post back into calls on
 * ApplyTokenView. startRealName goes to the real-name model and queryApplyToken goes to the
 * apply-token model. Their results come back later through onChildModelChanged, not as return
 * values. The models exist only between onInit and onRelease, so the public methods need onInit to
 * have run.
 */
package com.miui.tsmclient.presenter;

import android.app.Activity;
import android.os.Bundle;

import com.miui.tsmclient.entity.ApplyTokenCollection;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.ErrorInfo;
import com.miui.tsmclient.seitsm.TsmRpcModels;

import tsm.request.BankAuthorizationStatusRequest;
import app.bankcard.ApplyTokenModel;
import app.bankcard.PayAppletModel;
import app.bankcard.RealNameModel;
import network.ResultCallback;

public class ApplyTokenPresenterImpl extends BaseTsmPresenter<ApplyTokenView> implements ApplyTokenPresenter {
    private PayAppletModel mModel;

    //跳转实名认证的 model
    private RealNameModel mToken2BindBankCardRealNameModel;
    private ApplyTokenModel mToken2BindBankCardApplyTokenModel;

    @Override
    protected void onInit() {
        super.onInit();
        // Each model is stored in its field and passed to subscribe, so its events reach
        // onChildModelChanged; onRelease unsubscribes these same three instances.
        this.subscribe(this.mModel = new PayAppletModel());
        this.subscribe(this.mToken2BindBankCardRealNameModel = new RealNameModel());
        this.subscribe(this.mToken2BindBankCardApplyTokenModel = new ApplyTokenModel());
    }
    @Override
    protected void onRelease() {
        this.unsubscribe(this.mModel);
        this.unsubscribe(this.mToken2BindBankCardRealNameModel);
        this.unsubscribe(this.mToken2BindBankCardApplyTokenModel);
        // super.onRelease runs last, after the three models are unsubscribed, which is the reverse
        // of the order in onInit.
        super.onRelease();
    }
    @Override
    protected void onChildModelChanged(int which, Bundle data) {
        super.onChildModelChanged(which, data);
        // event codes sent by the child models of the apply-token flow
        switch (which) {
            case 50:
                this.getView().dismissProgress();
                break;
            case 40:
                // The parcelable under applyToken is cast without a check; if the key is missing,
                // Bundle returns null and the view receives null.
                this.getView().showApplyTokenCollection((ApplyTokenCollection) data.getParcelable("applyToken"));
                break;
            case 51:
                // Code 51 passes only the result code and message to showApplyError, while code 41
                // also passes the ErrorInfo parcelable to showApplyFailure.
                this.getView().showApplyError(data.getInt("model_result_code"), data.getString("model_result_message"));
                break;
            case 41:
                this.getView().showApplyFailure(data.getInt("model_result_code"), data.getString("model_result_message"),
                        (ErrorInfo) data.getParcelable("model_result_error_info"));
                break;
        }
    }
    /**开始结合后台进行实名认证*/
    @Override
    public void startRealName(Activity activity, String srcOrderNo) {
        this.mToken2BindBankCardRealNameModel.queryBankIdentify(activity, srcOrderNo);
    }
    /** 查询到 token 验证方式*/
    @Override
    public void queryApplyToken(BankCardInfo bankCardInfo, TsmRpcModels.CardNumSource cardNumSource) {
        this.mToken2BindBankCardApplyTokenModel.startApplyToken(bankCardInfo, "09", cardNumSource);
    }
    /** 验证当前用户是否完成查询实名*/
    public void queryBankAuthorizationStatus(ResultCallback<BankAuthorizationStatusRequest.BankAuthorizationStatusResponse> callback) {
        // This only hands the callback to the payment applet model's registerListener; nothing
        // here starts a request, so when the callback is invoked depends on that model.
        this.mModel.registerListener(callback);
    }
}
