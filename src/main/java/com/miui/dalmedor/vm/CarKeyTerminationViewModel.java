/*
 * Terminates a shared car key and reports the outcome as a ServiceResult through resultData. For
 * digital keys the EvreZaClient callbacks post the result directly. For other cards, terminateCard
 * runs on an io thread and its result is posted on the main thread. terminateCard either resets
 * the card through its type's processor with remote-share extras, or deletes a share invitation
 * through RequestManager and maps the response or exception to a code.
 */
package com.miui.dalmedor.vm;

import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.miui.dalmedor.evreza.ccc.api.EvreZaClient;
import com.miui.dalmedor.evreza.ccc.api.EvreZaException;
import com.miui.dalmedor.evreza.ccc.api.ResultCallback;
import com.miui.dalmedor.entity.CarKeyCardInfo;
import com.miui.dalmedor.entity.ICCOACarKeyCardInfo;
import com.miui.dalmedor.model.CardOperations;
import com.miui.dalmedor.model.CardProcessorRegistry;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.viewmodel.ControlledLiveData;

import response.BaseResponse;

import network.RequestManager;

import network.RequestException;

import callback.LoggingObserver;

import tsm.request.DeleteShareInvitationRequest;

import java.io.IOException;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CarKeyTerminationViewModel extends AndroidViewModel {
    private MutableLiveData<ServiceResult> resultData = new ControlledLiveData<>();

    public CarKeyTerminationViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * Digital car keys go through EvreZaClient callbacks. Every other card runs terminateCard
     * through a chain.
     */
    public void terminate(CarKeyCardInfo cardInfo, CarKeyCardInfo specialCard) {
        // Both arguments must be non-null. In both branches, specialCard.isVirtualCard() chooses
        // the operation.
        if (cardInfo.isDigitalCarKeyCard()) {
            ResultCallback<Void> callback = new ResultCallback<Void>() {
                @Override
                public void onResult(Void aVoid) {
                    // Code 0 marks success, the same code terminateCard sets when the invitation
                    // is deleted.
                    ServiceResult serviceResult = new ServiceResult(0);
                    resultData.setValue(serviceResult);
                }

                @Override
                public void onError(Throwable throwable) {
                    // Errors other than EvreZaException post a result with the default code.
                    ServiceResult serviceResult = new ServiceResult();
                    if (throwable instanceof EvreZaException) {
                        serviceResult.code = ((EvreZaException) throwable).getErrorCode();
                    }
                    resultData.setValue(serviceResult);
                }
            };
            EvreZaClient evreZaClient = EvreZaClient.getInstance(getApplication());
            if (specialCard.isVirtualCard()) {
                // A virtual special card sends its key id as a one-element array alongside
                // cardInfo's key id.
                evreZaClient.setSharedKeys(cardInfo.getKeyId(), new String[]{specialCard.getKeyId()}, callback);
            } else {
                evreZaClient.updateKey(cardInfo.getKeyId(), specialCard.getKeyId(), specialCard.getMailboxID(), specialCard.getStatus(), callback);
            }
        } else {
            // fromCallable allows terminateCard's checked Exception. Any exception goes to the
            // observer's onError rather than onNext, so this path then posts nothing to
            // resultData.
            Observable.fromCallable(() -> terminateCard(cardInfo, specialCard))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new LoggingObserver<ServiceResult>() {
                        @Override
                        public void onNext(ServiceResult serviceResult) {
                            resultData.setValue(serviceResult);
                        }
                    });
        }

    }

    private ServiceResult terminateCard(CarKeyCardInfo cardInfo, CarKeyCardInfo specialCard) throws Exception {
        // The processor is chosen by cardInfo's type, not by specialCard's.
        CardOperations cardProcessor = CardProcessorRegistry.getProcessor(cardInfo.mCardType);
        if (specialCard.isVirtualCard()) {
            Bundle extras = new Bundle();
            // The extras carry specialCard's card id, not its key id, under carKeyId, and mark the
            // reset as a remote-share termination.
            extras.putString("carKeyId", specialCard.getCardId());
            extras.putString("terminationType", "REMOTE_SHARE");
            return cardProcessor.reset(getApplication(), cardInfo, extras);
        } else {
            ServiceResult serviceResult = new ServiceResult();
            // This path requires specialCard to be an ICCOA card; any other subclass throws
            // ClassCastException out of terminateCard.
            DeleteShareInvitationRequest request = new DeleteShareInvitationRequest(specialCard.getVehicleOEMId(), ((ICCOACarKeyCardInfo) specialCard).getShareID());
            try {
                RequestManager.getInstance(getApplication()).execute(request);
                if (request.isSuccess()) {
                    serviceResult.code = 0;
                } else {
                    BaseResponse response = request.getResult();
                    // A missing response maps to code 2 with an empty message. Otherwise the
                    // response's own code and description are copied, e.g. a response with code 5
                    // yields code 5.
                    serviceResult.code = (response == null ? 2 : response.getErrorCode());
                    serviceResult.message = (response == null ? "" : response.getErrorDesc());
                }
            } catch (RequestException e) {
                // RequestException maps to 14 and IOException to 2. Other exceptions leave
                // terminateCard and reach the observer's onError.
                serviceResult.code = 14;
            } catch (IOException e) {
                serviceResult.code = 2;
            }
            return serviceResult;
        }
    }

    public LiveData<ServiceResult> getResultData() {
        return resultData;
    }
}
