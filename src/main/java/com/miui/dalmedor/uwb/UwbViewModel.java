/*
 * Exposes UWB state to screens through three ControlledLiveData fields: a service availability
 * response, the switch state and the result of installing a card. enableUwb and disableUwb store
 * the UWB status through TsmUwbManager, register or unregister the screen receiver and send a
 * switch action to BLEScanService. startInstall runs installCard on a new thread and posts its
 * result on the main thread. Install subscriptions are kept in one CompositeSubscription that
 * onCleared unsubscribes, so pending installs stop delivering results once the view model is
 * cleared.
 */
package com.miui.dalmedor.uwb;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import app.tsm.operation.CardOperation;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.model.CardProcessorRegistry;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.service.BLEScanService;
import com.miui.dalmedor.service.DaemonService;
import com.miui.dalmedor.util.IntentSendUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.viewmodel.ControlledLiveData;

import callback.LoggingObserver;

import response.BaseResponse;

import network.ResultCallback;

import rx.Subscription;

import rx.subscriptions.CompositeSubscription;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class UwbViewModel extends AndroidViewModel {
    /**
     * Receives the response on both success and failure of the availability check, so observers
     * must look inside the response to tell the outcome apart.
     */
    private final ControlledLiveData<BaseResponse> serviceResult = new ControlledLiveData<>();
    private final ControlledLiveData<Boolean> switchState = new ControlledLiveData<>();
    private final ControlledLiveData<ServiceResult> cardResult = new ControlledLiveData<>();
    /**
     * Holds every startInstall subscription so that onCleared can cancel them together.
     */
    private CompositeSubscription disposables = new CompositeSubscription();
    private Context context;

    public UwbViewModel(@NonNull Application application) {
        super(application);
        this.context = getApplication();
    }

    /**
     * Runs on the worker thread from startInstall and throws to that chain, where onError turns
     * any exception into a code -1 result. The processor is picked by the card's mCardType and
     * called with operation 90 and the INSTALL business type.
     */
    private ServiceResult installCard(CardInfo cardInfo) throws Exception {
        Bundle args = new Bundle();
        args.putInt("extras_key_se_operation", 90);
        args.putSerializable(
                "extras_key_business_type", CardOperation.OperationType.INSTALL);

        ServiceResult result = CardProcessorRegistry.getProcessor(cardInfo.mCardType).install(context, cardInfo, args);
        // The card record is updated only after a successful install, and the update's result
        // replaces the install result. A successful install can therefore still be reported as a
        // failure if the update fails.
        if (result.isSuccess()) {
            Bundle extra = new Bundle();
            extra.putBoolean("update_issued_card_extra_data", true);
            result = CardInfoManager.getInstance(context).updateCards(cardInfo, extra);
        }
        return result;
    }

    /**
     * Builds an explicit intent for BLEScanService in this app's own package and passes the action
     * string through IntentSendUtils.
     */
    private void sendServiceAction(Context context, String action) {
        Intent intent = new Intent(context, BLEScanService.class);
        intent.setAction(action);
        intent.setPackage("com.miui.dalmedor");
        IntentSendUtils.startService(context, intent);
    }

    @Override
    protected void onCleared() {
        if (disposables != null) {
            disposables.unsubscribe();
        }
        super.onCleared();
    }

    public void checkServiceAvailable(Context context) {
        UwbEntryPoint.getInstance().checkAndStart(context, new ResultCallback<BaseResponse>() {
            @Override
            public void onSuccess(BaseResponse result) {
                Logger.info("UwbViewModel", "checkServiceAvailable success");
                serviceResult.setValue(result);
            }

            @Override
            public void onFailed(int errorCode, String errorMsg, BaseResponse result) {
                Logger.info("UwbViewModel", "checkServiceAvailable failed, errorCode: " + errorCode + ", errorMsg:" + errorMsg);
                serviceResult.setValue(result);
            }
        });
    }

    /**
     * Only publishes true to observers. Turning UWB on is done separately by enableUwb.
     */
    public void onSwitchOn() {
        switchState.setValue(true);
    }

    /**
     * Clears the switch state once a screen has acted on it, so the value is not handled twice.
     */
    public void resetSwitchState() {
        switchState.setValue(null);
    }

    /**
     * The status is stored first, then the screen receiver is registered, and only then is the
     * service told to switch on. Unlike disableUwb, this does not update switchState.
     */
    public void enableUwb() {
        Application application = getApplication();
        TsmUwbManager.setUwbStatus(application, true);
        DaemonService.registerScreenReceiver(application);
        sendServiceAction(application, "action_uwb_switch_on");
    }

    public ControlledLiveData<Boolean> getSwitchState() {
        return switchState;
    }

    public ControlledLiveData<ServiceResult> getCardResult() {
        return cardResult;
    }

    public ControlledLiveData<BaseResponse> getServiceResult() {
        return serviceResult;
    }

    /**
     * A single ServiceResult is posted to cardResult on the main thread. Each call adds a new
     * subscription, and earlier installs are not cancelled.
     */
    public void startInstall(CardInfo cardInfo) {
        Subscription subscription =
                Observable.fromCallable(() -> installCard(cardInfo))
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                new LoggingObserver<ServiceResult>() {
                                    @Override
                                    public void onNext(ServiceResult result) {
                                        super.onNext(result);
                                        cardResult.setValue(result);
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        // Every failure is reported as code -1 with the generic
                                        // load error text, and the exception is not passed on.
                                        cardResult.setValue(new ServiceResult(-1, context.getString(R.string.error_load)));
                                    }
                                });
        disposables.add(subscription);
    }

    /**
     * Reverses enableUwb: it stores the off status, sends the off action, unregisters the screen
     * receiver and finally publishes false, so observers see the switch off only after all three
     * steps.
     */
    public void disableUwb() {
        // close uwb
        TsmUwbManager.setUwbStatus(context, false);

        sendServiceAction(context, "action_uwb_switch_off");

        DaemonService.unregisterScreenReceiver(context);
        switchState.setValue(false);
    }
}
