/*
 * Terminates a card off the main thread and posts the outcome to a ControlledLiveData, so an
 * observer added later does not see an earlier result. On failure the outcome carries readable
 * error text. Digital car key cards are deleted through CardInfoManager. Every other card goes
 * through TsmApiClient's asynchronous terminate, which the worker thread waits for on a
 * CountDownLatch.
 */
package com.miui.dalmedor.viewmodel;

import carkey.ErrorCodes;
import carkey.ErrorMessages;

import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import app.remote.DkfResult;

import callback.LoggingObserver;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.util.Logger;

import evreza.iccoa.ResultCallback;
import evreza.iccoa.TsmApiClient;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import java.util.concurrent.CountDownLatch;

public class TerminateCardViewModel extends AndroidViewModel {
    private MutableLiveData<ServiceResult> result = new ControlledLiveData<>();

    public TerminateCardViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * Blocks its thread until the outcome is known; terminate calls it on an io thread.
     */
    private ServiceResult terminateCard(final CardInfo info) {
        if (info.isDigitalCarKeyCard()) {
            return CardInfoManager.getInstance(getApplication()).deleteCard(info, new Bundle());
        } else {
            final ServiceResult serviceResult = new ServiceResult();
            Bundle terminateParams = new Bundle();
            terminateParams.putString("terminationType", "LOCAL");
            // onResult or onError counts the latch down, which releases await and turns the
            // callback into a return value.
            final CountDownLatch latch = new CountDownLatch(1);
            TsmApiClient.getInstance(getApplication()).terminate(info.getCardId(), terminateParams, new ResultCallback<String>() {
                @Override
                public void onResult(String data) {
                    // Success only sets code 0; the message stays as constructed.
                    serviceResult.code = 0;
                    latch.countDown();
                }

                @Override
                public void onError(String error) {
                    // The error string is parsed as JSON into DkfResult, whose code and message
                    // become the result.
                    DkfResult dkfResult = DkfResult.fromJson(error);
                    serviceResult.code = dkfResult.getResultCode();
                    serviceResult.message = dkfResult.getResultMsg();
                    latch.countDown();
                }

                @Override
                public void notifyError(int errCode, String packageName, String isvPkgName) {

                }
            });
            try {
                latch.await();
            } catch (InterruptedException e) {
                // An interrupted wait restores the thread's interrupt flag and reports code 11.
                Thread.currentThread().interrupt();
                serviceResult.code = 11;
            }
            return serviceResult;
        }
    }

    public void terminate(final CardInfo info) {
        Observable.fromCallable(() -> terminateCardSafely(info))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoggingObserver<ServiceResult>() {
                    @Override
                    public void onNext(final ServiceResult serviceResult) {
                        // Messages change only on failure: digital keys map the code alone, while
                        // other cards also pass the callback's message to resolveErrorText.
                        if (!serviceResult.isSuccess()) {
                            if (info.isDigitalCarKeyCard()) {
                                serviceResult.message = ErrorCodes.getErrorText(getApplication(), serviceResult.code);
                            } else {
                                serviceResult.message = ErrorMessages.resolveErrorText(getApplication(), serviceResult.code,
                                        serviceResult.message);
                            }
                        }
                        result.setValue(serviceResult);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // An exception from the callable posts code -1, so the observer still gets
                        // a result.
                        Logger.log("terminate car key on error");
                        ServiceResult serviceResult = new ServiceResult(-1);
                        result.setValue(serviceResult);
                    }
                });
    }

    private ServiceResult terminateCardSafely(CardInfo info) throws Exception {
        return terminateCard(info);
    }

    public MutableLiveData<ServiceResult> getResultLiveData() {
        return result;
    }
}
