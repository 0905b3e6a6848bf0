/*
 * Prepares the pay applet for a card and pulls personal data into it, each time calling
 * DalmeDorServiceManager inside execute. It also relays bank authorization status responses to a
 * registered callback. Preparation answers 20 on success or 21 with the error code and message,
 * and the data pull answers 24 or 25. payAppletState remembers a successful preparation, so later
 * calls answer 20 without calling the service again, and getState exposes that state. onDestroy
 * releases the service manager and unregisters the status listener.
 */
package app.bankcard;

import android.os.Bundle;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.model.ModelBase;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.tsmclient.model.DalmeDorServiceManager;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.dalmedor.util.Logger;

import network.ResultCallback;
import network.RequestManager;

import tsm.request.BankAuthorizationStatusRequest;

public class PayAppletModel extends ModelBase {

    private BankAuthorizationStatusRequest callbackListener;

    private DalmeDorServiceManager model;

    // 1 once the pay applet is prepared, -1 after a failed attempt
    private int payAppletState = 0;

    private Bundle resultBundle;


    /**
     * Code 20 is also sent without touching the service when the user is not logged in, and
     * payAppletState stays unchanged then. A state of -1 does not block a new attempt.
     */
    private void preparePayApplet(CardInfo card) {
        if (this.payAppletState == 1 || !AppEnvironment.isLoggedIn()) {
            sendCode(20);
            return;
        }
        // The same resultBundle goes to the service and, on failure, carries the error fields sent
        // with 21.
        ServiceResult result = this.model.preparePayApplet(card, this.resultBundle);
        if (result.isSuccess()) {
            this.payAppletState = 1;
            sendCode(20);
        } else {
            this.payAppletState = -1;
            this.resultBundle.putInt("model_result_code", result.code);
            this.resultBundle.putString("model_result_message", result.message);
            sendResult(21, this.resultBundle);
        }
    }

    private void pullPersonData(CardInfo card, Bundle params) {
        ServiceResult result = this.model.payApplet(card, params);
        if (result.isSuccess()) {
            sendCode(24);
        } else {
            Logger.error("pullPersonData failed! errorCode:" + result.code + ", errorMsg:" + result.message);
            this.resultBundle.putInt("model_result_code", result.code);
            this.resultBundle.putString("model_result_message", result.message);
            sendResult(25, this.resultBundle);
        }
    }

    @Override
    protected void init() {
        super.init();
        this.model = new DalmeDorServiceManager(getContext());
    }

    @Override
    protected void onDestroy() {
        this.model.release();
        if (this.callbackListener != null) {
            RequestManager.getInstance(getContext()).unregister(this.callbackListener);
            this.callbackListener = null;
        }
        super.onDestroy();
    }

    public int getState() {
        return this.payAppletState;
    }

    public void startPreparePayApplet(final CardInfo card) {
        Logger.info("preparePayApplet");
        this.resultBundle = new Bundle();
        execute(() -> PayAppletModel.this.preparePayApplet(card));
    }

    public void startPullPersonData(final CardInfo card, final Bundle params) {
        this.resultBundle = new Bundle();
        execute(() -> PayAppletModel.this.pullPersonData(card, params));
    }

    /**
     * The previous status request is unregistered before the new one is registered, so repeated
     * calls replace the listener rather than adding more.
     */
    public void registerListener(ResultCallback<BankAuthorizationStatusRequest.BankAuthorizationStatusResponse> resultCallback) {
        RequestManager.getInstance(getContext()).unregister(this.callbackListener);
        this.callbackListener = new BankAuthorizationStatusRequest(resultCallback);
        RequestManager.getInstance(getContext()).register(this.callbackListener);
    }
}
