/*
 * Backs the automatic-deduction screens with several operations, each of which posts its result or
 * error to its own LiveData. Operations that make a single request follow one pattern. The earlier
 * request of the same kind is cancelled and replaced. The new request's ResultCallback turns a
 * failure into a response carrying errorCode and errorDesc, and the request is then enqueued. The
 * channel query and the user-deduct save instead run Rx chains that share one subscription field.
 * onCleared cancels every tracked request, stops that chain and releases the deduct service.
 */
package com.miui.dalmedor.viewmodel;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.DeductChannelInfo;
import com.miui.dalmedor.entity.DeductChannelResponseInfo;
import com.miui.dalmedor.entity.DeductInfo;
import com.miui.dalmedor.entity.DeductRequestResponseInfo;
import com.miui.dalmedor.entity.CalneRelConfigResponseInfo;
import com.miui.dalmedor.entity.PaymentToolsResponseInfo;
import com.miui.dalmedor.entity.SignedContractResponseInfo;
import com.miui.dalmedor.model.DeductInfoModel;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.util.Logger;

import callback.LoggingObserver;

import response.BaseResponse;

import callback.BulletinCallback;

import network.RequestManager;
import network.ResultCallback;

import rx.Observable;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.functions.Func2;

import rx.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import tsm.request.CancelDeductContractRequest;
import tsm.request.MerchantCalneRelRequest;
import tsm.request.SpPaymentToolsRequest;
import tsm.request.QuerySignConfigRequest;
import tsm.request.QuerySignedContractRequest;
import tsm.request.SaveContractRequest;
import tsm.request.SaveUserDeductInfoRequest;
import tsm.request.SupportedDeductChannelsRequest;

public class DeductViewModel extends AndroidViewModel {

    private final MutableLiveData<CalneRelConfigResponseInfo> signConfigsLiveData = new MutableLiveData<>();
    private final MutableLiveData<DeductRequestResponseInfo> deductRequestLiveData = new MutableLiveData<>();
    private final MutableLiveData<BaseResponse> cancelContractLiveData = new MutableLiveData<>();
    private final MutableLiveData<SignedContractResponseInfo> signedContractLiveData = new MutableLiveData<>();
    private final MutableLiveData<BaseResponse> saveSettingLiveData = new MutableLiveData<>();
    private final MutableLiveData<DeductChannelResponseInfo> deductChannelsLiveData = new MutableLiveData<>();
    private final MutableLiveData<BaseResponse> saveUserDeductLiveData = new MutableLiveData<>();
    private final MutableLiveData<ServiceResult> deductServiceLiveData = new MutableLiveData<>();

    private QuerySignedContractRequest signedContractRequest;

    private CancelDeductContractRequest cancelContractRequest;

    private QuerySignConfigRequest signConfigRequest;

    /**
     * Created lazily by the first queryDeductService call, then reused for later calls; released
     * in onCleared.
     */
    private DeductInfoModel deductService;

    /**
     * Shared by queryDeductChannels and saveUserDeductInfo, and only the latest chain is kept.
     * Starting either method therefore unsubscribes whichever chain is still running.
     */
    private Subscription subscription;

    private MerchantCalneRelRequest signParamRequest;

    private SaveContractRequest saveSettingRequest;

    public DeductViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * Blocking call, run on a worker thread inside queryDeductChannels. An IOException from
     * execute propagates and fails the zipped stream.
     */
    private PaymentToolsResponseInfo queryPaymentTools(Context context) throws IOException {
        SpPaymentToolsRequest request = new SpPaymentToolsRequest(null, null);
        return RequestManager.getInstance(context).execute(request).getResult();
    }

    /**
     * Runs two blocking steps on the IO thread. First it saves the response data, and only when
     * responseStr is non-empty. Then it saves the contract with the contract flag fixed to true.
     * The second step runs only if the first one succeeded or was skipped. The returned response
     * is either the first failure or the contract result.
     */
    private BaseResponse saveUserDeductInfoSync(CardInfo cardInfo, String supportDeductChannels, String payChannel, String cardType, String responseStr) {
        Logger.verbose("responseData=" + responseStr);
        BaseResponse response = new BaseResponse();
        // Preset to success because an empty responseStr skips the first request, and this preset
        // response is then what the success check below sees.
        response.setErrorCode(0);
        if (!TextUtils.isEmpty(responseStr)) {
            try {
                SaveUserDeductInfoRequest request = new SaveUserDeductInfoRequest(cardInfo, responseStr, null);
                response = RequestManager.getInstance(getApplication()).execute(request).getResult();
                if (response.isSuccess()) {
                    Logger.debug("SaveUserDeductInfoRequest Success");
                } else {
                    response.setErrorCode(response.getErrorCode());
                    response.setErrorDesc(response.getErrorDesc());
                }
            } catch (IOException e) {
                Logger.logException("SaveUserDeductInfoRequest Exception", e);
                // Execute threw before reassigning response, so this turns the preset success
                // response into failure code 12. The check below then returns it.
                response.setErrorCode(12);
                response.setErrorDesc(ErrorMessages.getMessage(getApplication(), 12));
            }
        }
        // Stops before the contract save, so a failed data save never goes on to create a
        // contract.
        if (!response.isSuccess()) {
            return response;
        }
        try {
            // Unlike saveDeductSetting, which lets the caller choose, this path always passes true
            // for the contract flag.
            SaveContractRequest request = new SaveContractRequest(cardInfo, supportDeductChannels, payChannel, true, cardType, null);
            response = RequestManager.getInstance(getApplication()).execute(request).getResult();
            if (response.isSuccess()) {
                Logger.debug("saveContract Success");
            } else {
                response.setErrorCode(response.getErrorCode());
                response.setErrorDesc(response.getErrorDesc());
            }
        } catch (IOException e) {
            Logger.logException("saveContract Exception", e);
            // Same mapping as the first step: a transport failure becomes code 12 with the message
            // that ErrorMessages resolves for it.
            response.setErrorCode(12);
            response.setErrorDesc(ErrorMessages.getMessage(getApplication(), 12));
        }
        return response;
    }

    private DeductChannelResponseInfo createErrorChannelResponse() {
        // Generic failure with error code 2 and no description. Both Rx chains use it for their
        // onError path.
        DeductChannelResponseInfo response = new DeductChannelResponseInfo();
        response.setErrorCode(2);
        return response;
    }

    public MutableLiveData<SignedContractResponseInfo> getSignedContractLiveData() {
        return signedContractLiveData;
    }

    public MutableLiveData<DeductChannelResponseInfo> getDeductChannelsLiveData() {
        return deductChannelsLiveData;
    }

    public void queryDeductService(CardInfo cardInfo) {
        // Lazy creation means repeated queries reuse one model instead of building one per call.
        if (deductService == null) {
            deductService = DeductInfoModel.create2(getApplication());
        }
        deductService.queryDeductServiceAsync(cardInfo, new BulletinCallback() {
            @Override
            public void onFailed(int errorCode, String errorMsg, Object... extras) {
                Logger.error("queryDeductServiceByAsync errorCode " + errorCode + " errorMsg " + errorMsg);
                // Failures become a ServiceResult carrying the service's own code and message,
                // with no data attached.
                ServiceResult response = new ServiceResult(errorCode, errorMsg);
                deductServiceLiveData.setValue(response);
            }

            @Override
            public void onSuccess(int callbackId, Object... extras) {
                Logger.debug("queryDeductServiceByAsync onSuccess");
                // On success the DeductInfo arrives in extras[0]. It is wrapped in an array of one
                // element and set as the result data, with code 0.
                DeductInfo[] result = new DeductInfo[]{(DeductInfo)extras[0]};
                ServiceResult response = new ServiceResult(0);
                response.data = result;
                deductServiceLiveData.setValue(response);
            }
        });
    }

    public void queryCalneRelConfigs(String channelName) {
        // Cancels any earlier sign-config request before the field is replaced, so only the newest
        // is tracked for onCleared.
        if (signConfigRequest != null) {
            RequestManager.getInstance(getApplication()).cancel(signConfigRequest);
        }
        signConfigRequest = new QuerySignConfigRequest(channelName, new ResultCallback<CalneRelConfigResponseInfo>() {
            @Override
            public void onFailed(int errorCode, String errorMsg, CalneRelConfigResponseInfo result) {
                Logger.warn("queryCalneRelConfigs onFailed:" + errorMsg, " errorCode:" + errorCode);
                // A fresh response is built rather than the result being reused, so only the code
                // and description reach observers on failure.
                CalneRelConfigResponseInfo response = new CalneRelConfigResponseInfo();
                response.setErrorDesc(errorMsg);
                response.setErrorCode(errorCode);
                signConfigsLiveData.setValue(response);
            }

            @Override
            public void onSuccess(CalneRelConfigResponseInfo result) {
                signConfigsLiveData.setValue(result);
            }
        });
        RequestManager.getInstance(getApplication()).enqueue(signConfigRequest);
    }

    public void queryDeductChannels() {
        // Unsubscribing here also stops a running saveUserDeductInfo chain, because both methods
        // store into this field.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        // zip subscribes to both fetches, each on its own new thread so that they run in parallel.
        // It emits once, when both have returned. If either one throws, the combine step is
        // skipped and onError receives the error.
        subscription = Observable.zip(
                Observable.fromCallable(new Callable<DeductChannelResponseInfo>() {
                    @Override
                    public DeductChannelResponseInfo call() throws IOException {
                        SupportedDeductChannelsRequest request = new SupportedDeductChannelsRequest();
                        return RequestManager.getInstance(getApplication()).execute(request).getResult();
                    }
                }).subscribeOn(Schedulers.newThread()),
                Observable.fromCallable(new Callable<PaymentToolsResponseInfo>() {
                    @Override
                    public PaymentToolsResponseInfo call() throws IOException {
                        return queryPaymentTools(getApplication());
                    }
                }).subscribeOn(Schedulers.newThread()),
                new Func2<DeductChannelResponseInfo, PaymentToolsResponseInfo, List<DeductChannelInfo>>() {
                    @Override
                    public List<DeductChannelInfo> call(DeductChannelResponseInfo s1, PaymentToolsResponseInfo s2) {
                        // Example: a channel named "card" is kept when a non-null cashier supports
                        // CalneRel and reports pay type "CARD", and its title becomes that
                        // cashier's title. Each matching cashier adds the channel again, so
                        // several matches give repeated entries, and the title from the last match
                        // wins.
                        List<DeductChannelInfo> availableChannels = new ArrayList<>();
                        // 仅保留收银台支持签约且支付类型一致的渠道
                        for (DeductChannelInfo channel : s1.getDeductChannels()) {
                            for (PaymentToolsResponseInfo.CashierInfo cashierInfo : s2.getCashierList(getApplication())) {
                                if (cashierInfo != null
                                        && cashierInfo.isSupportCalneRel(getApplication())
                                        && TextUtils.equals(channel.getName().toUpperCase(), cashierInfo.getPayType())) {
                                    channel.setTitle(cashierInfo.getTitle());
                                    availableChannels.add(channel);
                                }
                            }
                        }
                        return availableChannels;
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoggingObserver<List<DeductChannelInfo>>() {
                    @Override
                    public void onNext(List<DeductChannelInfo> channels) {
                        DeductChannelResponseInfo response = new DeductChannelResponseInfo();
                        // Reports success with the filtered list, which is empty when no channel
                        // matches.
                        response.setErrorCode(0);
                        response.setDeductChannels(channels);
                        deductChannelsLiveData.setValue(response);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.logException("queryDeductSupportedChannelsAndSpPaymentTools with exception:", e);
                        // A failure in either fetch or in the filter shows up as error code 2. The
                        // original exception detail survives only in the log.
                        deductChannelsLiveData.setValue(createErrorChannelResponse());
                    }
                });
    }

    public void querySignedContract(String channelName) {
        // Same cancel-and-replace pattern: an earlier signed-contract query is cancelled, so only
        // the newest one is tracked.
        if (signedContractRequest != null) {
            RequestManager.getInstance(getApplication()).cancel(signedContractRequest);
        }
        signedContractRequest = new QuerySignedContractRequest(channelName, new ResultCallback<SignedContractResponseInfo>() {
            @Override
            public void onFailed(int errorCode, String errorMsg, SignedContractResponseInfo result) {
                Logger.warn("querySignedContractUnderChannel onFailed:" + errorMsg, " errorCode:" + errorCode);
                // On failure the server result is discarded, and a new response carries only the
                // code and the message.
                SignedContractResponseInfo response = new SignedContractResponseInfo();
                response.setErrorDesc(errorMsg);
                response.setErrorCode(errorCode);
                signedContractLiveData.setValue(response);
            }

            @Override
            public void onSuccess(SignedContractResponseInfo result) {
                Logger.debug("querySignedContractUnderChannel onSuccess:");
                signedContractLiveData.setValue(result);
            }
        });
        RequestManager.getInstance(getApplication()).enqueue(signedContractRequest);
    }

    public void saveDeductSetting(CardInfo cardInfo, String supportChannels, String payChannel, boolean isContract, String cardType) {
        // Sends only the contract setting, with a caller-chosen contract flag. Unlike
        // saveUserDeductInfo, it saves no response data first.
        if (saveSettingRequest != null) {
            RequestManager.getInstance(getApplication()).cancel(saveSettingRequest);
        }
        saveSettingRequest = new SaveContractRequest(cardInfo, supportChannels, payChannel, isContract, cardType, new ResultCallback<BaseResponse>() {
            @Override
            public void onFailed(int errorCode, String errorMsg, BaseResponse result) {
                Logger.warn("saveDeductSetting onFailed:" + errorMsg, " errorCode:" + errorCode);
                // Failures are rebuilt as a plain BaseResponse, so saveSettingLiveData observers
                // read only the code and the description.
                BaseResponse response = new BaseResponse();
                response.setErrorDesc(errorMsg);
                response.setErrorCode(errorCode);
                saveSettingLiveData.setValue(response);
            }

            @Override
            public void onSuccess(BaseResponse result) {
                Logger.debug("saveDeductSetting onSuccess:");
                saveSettingLiveData.setValue(result);
            }
        });
        RequestManager.getInstance(getApplication()).enqueue(saveSettingRequest);
    }

    public void saveUserDeductInfo(final CardInfo cardInfo, final String supportDeductChannels, final String payChannel, final String cardType, final String responseDataEncrypt) {
        // Shares the subscription field, so calling this stops a pending channel query, and a
        // later channel query stops this save.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        // The sync helper is called on the IO thread, and its response, success or failure, is
        // posted to saveUserDeductLiveData on the main thread.
        subscription = Observable.fromCallable(new Callable<BaseResponse>() {
            @Override
            public BaseResponse call() {
                return saveUserDeductInfoSync(cardInfo, supportDeductChannels, payChannel, cardType, responseDataEncrypt);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoggingObserver<BaseResponse>() {
                    @Override
                    public void onNext(BaseResponse baseResponse) {
                        Logger.debug("saveUserDeductInfo onNext called!");
                        saveUserDeductLiveData.setValue(baseResponse);
                    }

                    @Override
                    public void onError(Throwable e) {
                       Logger.error("saveUserDeductInfo onError called!");
                       // Reached only if the sync helper throws an unchecked exception, because it
                       // turns IOExceptions into responses itself. The posted error carries code
                       // 2.
                       saveUserDeductLiveData.setValue(createErrorChannelResponse());
                    }
                });
    }

    @Override
    protected void onCleared() {
        // Each tracked request is cancelled and its field cleared. The shared subscription is then
        // stopped and the deduct service released before the superclass cleanup runs.
        if (signedContractRequest != null) {
            RequestManager.getInstance(getApplication()).cancel(signedContractRequest);
            signedContractRequest = null;
        }
        if (cancelContractRequest != null) {
            RequestManager.getInstance(getApplication()).cancel(cancelContractRequest);
            cancelContractRequest = null;
        }
        if (signConfigRequest != null) {
            RequestManager.getInstance(getApplication()).cancel(signConfigRequest);
            signConfigRequest = null;
        }
        if (signParamRequest != null) {
            RequestManager.getInstance(getApplication()).cancel(signParamRequest);
            signParamRequest = null;
        }
        if (saveSettingRequest != null) {
            RequestManager.getInstance(getApplication()).cancel(saveSettingRequest);
            saveSettingRequest = null;
        }
        if (subscription != null) {
            subscription.unsubscribe();
        }
        if (deductService != null) {
            deductService.release();
        }

        super.onCleared();
    }

    public void cancelContract(String orderId) {
        // Cancels any pending cancel-contract request, so that only the latest order id's request
        // is tracked.
        if (cancelContractRequest != null) {
            RequestManager.getInstance(getApplication()).cancel(cancelContractRequest);
        }
        cancelContractRequest = new CancelDeductContractRequest(orderId, new ResultCallback<BaseResponse>() {
            @Override
            public void onFailed(int errorCode, String errorMsg, BaseResponse result) {
                Logger.warn("cancelContractRequest onFailed:" + errorMsg, " errorCode:" + errorCode);
                BaseResponse response = new BaseResponse();
                response.setErrorDesc(errorMsg);
                response.setErrorCode(errorCode);
                cancelContractLiveData.setValue(response);
            }

            @Override
            public void onSuccess(BaseResponse result) {
                cancelContractLiveData.setValue(result);
            }
        });
        RequestManager.getInstance(getApplication()).enqueue(cancelContractRequest);
    }

    public void generateSignParam(String createOrderId, String operationType, String channelName, String appExtId) {
        // Cancels an earlier sign-parameter request before the field is replaced.
        if (signParamRequest != null) {
            RequestManager.getInstance(getApplication()).cancel(signParamRequest);
        }
        signParamRequest = new MerchantCalneRelRequest(createOrderId, operationType, channelName, appExtId, new ResultCallback<DeductRequestResponseInfo>() {
            @Override
            public void onFailed(int errorCode, String errorMsg, DeductRequestResponseInfo result) {
                Logger.warn("generateSignParamRequest onFailed:" + errorMsg, " errorCode:" + errorCode);
                // Reuses the server's partial result when one came back, so its other fields
                // survive and only the code and description are overwritten. Otherwise an empty
                // response is built.
                DeductRequestResponseInfo response = result;
                if (response == null) {
                    response = new DeductRequestResponseInfo();
                }
                response.setErrorDesc(errorMsg);
                response.setErrorCode(errorCode);
                deductRequestLiveData.setValue(response);
            }

            @Override
            public void onSuccess(DeductRequestResponseInfo result) {
                deductRequestLiveData.setValue(result);
            }
        });
        RequestManager.getInstance(getApplication()).enqueue(signParamRequest);
    }

    public MutableLiveData<BaseResponse> getCancelContractLiveData() {
        return cancelContractLiveData;
    }

    public MutableLiveData<CalneRelConfigResponseInfo> getSignConfigsLiveData() {
        return signConfigsLiveData;
    }

    public MutableLiveData<DeductRequestResponseInfo> getDeductRequestLiveData() {
        return deductRequestLiveData;
    }

    public MutableLiveData<ServiceResult> getDeductServiceLiveData() {
        return deductServiceLiveData;
    }

    public MutableLiveData<BaseResponse> getSaveSettingLiveData() {
        return saveSettingLiveData;
    }

    public MutableLiveData<BaseResponse> getSaveUserDeductLiveData() {
        return saveUserDeductLiveData;
    }
}
