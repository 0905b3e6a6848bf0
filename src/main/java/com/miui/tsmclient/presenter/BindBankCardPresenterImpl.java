/*
 * Drives the bank-card binding screen by forwarding view requests to three models that onInit
 * creates and subscribes, so onInit must run before any other method. Results come back through
 * onChildModelChanged, which maps integer event codes to view callbacks. Event 15 stores the
 * add-on initialisation result in mUpIsInit and mUpInitFailedMsg, and checkBasicFunction later
 * reads both. The atomic and volatile fields keep that result visible if the writer and reader run
 * on different threads. queryAuthStatus is the one path that bypasses onChildModelChanged; its
 * answer arrives through a listener registered on the PayAppletModel.
 */
package com.miui.tsmclient.presenter;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.miui.tsmclient.R;
import com.miui.tsmclient.entity.BankAuthorizationStatus;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.util.CardUpdateManager;
import com.miui.dalmedor.util.Logger;

import app.bankcard.BindBankCardNumberModel;
import app.bankcard.PayAppletModel;
import app.bankcard.RealNameModel;

import network.ResultCallback;

import tsm.request.BankAuthorizationStatusRequest.BankAuthorizationStatusResponse;

import java.util.concurrent.atomic.AtomicInteger;

public class BindBankCardPresenterImpl extends BaseTsmPresenter<BindBankCardView> implements BindBankCardPresenter {
    /**
     * Matches the result code reported with event 15: 0 means the add-on is not yet usable and 1
     * means it is ready.
     */
    public static final int BASIC_FUNCTION_DOING = 0;
    public static final int BASIC_FUNCTION_READY = 1;
    private BindBankCardNumberModel mModel;
    private PayAppletModel mToken2BindBankCardCommonModel;
    private RealNameModel mToken2BindBankCardRealNameModel;
    /**
     * Holds the message sent with the latest event 15. It may be null, and is only shown while the
     * code is below READY.
     */
    private volatile String mUpInitFailedMsg;
    /**
     * Starts at DOING, so checkBasicFunction reports the service as unavailable until event 15
     * delivers a code.
     */
    private AtomicInteger mUpIsInit = new AtomicInteger(BASIC_FUNCTION_DOING);

    @Override
    public boolean checkBasicFunction() {
        int get = this.mUpIsInit.get();
        Logger.i("BindBankCardPresenter checkBasicFunction result:" + get + " BASIC_FUNCTION_READY:" + BASIC_FUNCTION_READY + "");
        String str = "";
        String str2 = str;
        // Any code below 1 builds the unavailable title and message, adding the stored failure
        // text on a new line when present. For example, code 0 with failure text "x" gives the
        // unavailable string, then "\n", then "x". When ready, both strings stay empty.
        if (get < BASIC_FUNCTION_READY) {
            str = TextUtils.isEmpty(this.mUpInitFailedMsg) ? getContext().getString(R.string.alert_msg_up_service_unavailable) : getContext().getString(R.string.alert_msg_up_service_unavailable) + "\n" + this.mUpInitFailedMsg;
            str2 = getContext().getString(R.string.alert_title_up_service_unavailable);
        }
        // The view receives the title as the second argument and the message as the third.
        getView().onBasicFunctionChecked(get, str2, str);
        // A code above READY produces no error strings and still returns false.
        return get == BASIC_FUNCTION_READY;
    }

    @Override
    public void checkRealNameIdentity() {
        this.mModel.prepareVerifyIdentity();
    }

    @Override
    public void confirmProtocolVersion(long newLatestProtocolVersion) {
        // Passes the presenter context and the new version to CardUpdateManager; the third
        // argument is left null.
        CardUpdateManager.getInstance().confirmProtocolVersion(this.mContext, newLatestProtocolVersion, null);
    }

    @Override
    public void encryptPan() {
        this.mModel.encryptPanThenQuery();
    }

    @Override
    public void initUpTsmAddon() {
        this.mModel.initUpTsmAddon();
    }

    @Override
    protected void onChildModelChanged(int i, final Bundle bundle) {
        super.onChildModelChanged(i, bundle);
        // Events 11 and 12 both report a bind result. The data array carries the card info at
        // index 0 and the error info at index 1, either of which may be absent from the bundle.
        if (i == 11 || i == 12) {
            getView().onBindCardResult(new ServiceResult(bundle.getInt("model_result_code"), bundle.getString("model_result_message"), new Object[]{bundle.getParcelable("card_info"), bundle.getParcelable("model_result_error_info")}));
        } else if (i == 13) {
            // On success the whole bundle travels as data so the view can read any field. On
            // failure only the code and message are passed, with an empty data array.
            if (bundle.getInt("model_result_code") == 0) {
                getView().onQueryPanResult(new ServiceResult(bundle.getInt("model_result_code"), bundle));
            } else {
                getView().onQueryPanResult(new ServiceResult(bundle.getInt("model_result_code"), bundle.getString("model_result_message"), new Object[0]));
            }
        } else if (i == 14) {
            getView().onVerifyIdentityResult(new ServiceResult(bundle.getInt("model_result_code"), bundle.getString("model_result_message"), new Object[0]));
        } else if (i == 50) {
            getView().onRealNameSuccess();
        } else if (i == 51) {
            getView().onRealNameFailed(bundle.getInt("model_result_code"), bundle.getString("model_result_message"));
        } else if (i == 15) {
            // The code is stored exactly as reported, so only a value of 1 makes
            // checkBasicFunction return true. A later event 15 overwrites both the code and the
            // message.
            this.mUpIsInit.set(bundle.getInt("model_result_code"));
            this.mUpInitFailedMsg = bundle.getString("model_result_message");
        }
    }

    @Override
    protected void onInit() {
        super.onInit();
        this.mModel = new BindBankCardNumberModel();
        this.mToken2BindBankCardRealNameModel = new RealNameModel();
        this.mToken2BindBankCardCommonModel = new PayAppletModel();
        // Subscribing ties each model's change events to onChildModelChanged.
        subscribe(this.mModel);
        subscribe(this.mToken2BindBankCardRealNameModel);
        subscribe(this.mToken2BindBankCardCommonModel);
    }

    @Override
    protected void onRelease() {
        // The two auxiliary models are unsubscribed only if onInit created them. mModel is
        // released instead, after the base release has run.
        RealNameModel realNameModel = this.mToken2BindBankCardRealNameModel;
        if (realNameModel != null) {
            unsubscribe(realNameModel);
        }
        PayAppletModel payAppletModel = this.mToken2BindBankCardCommonModel;
        if (payAppletModel != null) {
            unsubscribe(payAppletModel);
        }
        super.onRelease();
        this.mModel.release();
    }

    @Override
    public void queryAuthStatus() {
        // The status arrives through this listener rather than through onChildModelChanged. Both
        // outcomes end in onAuthStatusQueried.
        this.mToken2BindBankCardCommonModel.registerListener(new ResultCallback<BankAuthorizationStatusResponse>() {
            @Override
            public void onFailed(int errorCode, String errorMsg, BankAuthorizationStatusResponse response) {
                Logger.d(String.format("%s failed, errorCode = %s, errorMsg = %s", new Object[]{"queryBankAuthorizationStatus", Integer.valueOf(errorCode), errorMsg}));
                BindBankCardView view = getView();
                BankAuthorizationStatus bankAuthorizationStatus;
                // A failure may come without a response; the view then receives a null status.
                if (response == null) {
                    bankAuthorizationStatus = null;
                } else {
                    bankAuthorizationStatus = response.getData();
                }
                view.onAuthStatusQueried(bankAuthorizationStatus);
            }

            @Override
            public void onSuccess(BankAuthorizationStatusResponse response) {
                // On success the response is read without a null check.
                getView().onAuthStatusQueried(response.getData());
            }
        });
    }

    @Override
    public void queryPan() {
        this.mModel.queryPanDefault();
    }

    @Override
    public void releaseUpTsmAddon() {
        this.mModel.releaseUpTsmAddon();
    }

    @Override
    public void setCardInfo(BankCardInfo bankCardInfo) {
        this.mModel.setCardInfo(bankCardInfo);
    }

    @Override
    public void startRealName(Activity activity, String returnUrl) {
        // The Activity and return URL are handed unchanged to RealNameModel. The outcome arrives
        // later as event 50 or 51.
        this.mToken2BindBankCardRealNameModel.queryBankIdentify(activity, returnUrl);
    }
}
