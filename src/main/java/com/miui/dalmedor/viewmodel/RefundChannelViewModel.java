/*
 * Drives a card refund screen. It queries refund channels and refund details through CardService
 * on IO threads, and reads refund fee notes from a config request. Results flow into four LiveData
 * fields: error text, the chosen channel, the raw detail result, and the fee-notes string. Rx
 * subscriptions are collected in one CompositeSubscription and the config request is kept in a
 * field, so onCleared can cancel both and then release the DalmeDorServiceManager.
 */
package com.miui.dalmedor.viewmodel;

import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.ConfigInfo;
import com.miui.dalmedor.entity.RefundChannelInfo;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.tsmclient.model.DalmeDorServiceManager;
import com.miui.dalmedor.util.CollectionUtils;

import callback.LoggingObserver;
import card.api.CardService;
import network.RequestManager;
import network.ResultCallback;
import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;
import tsm.request.QueryConfigRequest;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

public class RefundChannelViewModel extends AndroidViewModel {
    /**
     * Created in the constructor; in this class it is used only for release in onCleared.
     */
    private DalmeDorServiceManager channelRepository;
    private MutableLiveData<String> errorMessageLiveData = new MutableLiveData<>();
    private MutableLiveData<RefundChannelInfo> channelLiveData = new MutableLiveData<>();
    private MutableLiveData<ServiceResult> resultLiveData = new ControlledLiveData<>();
    private MutableLiveData<String> feeNotesLiveData = new MutableLiveData<>();
    private QueryConfigRequest refundConfigRequest;
    /**
     * Collects the subscriptions from loadRefundDetail and loadRefundChannels. A later load does
     * not cancel an earlier one; all are cut together in onCleared.
     */
    private CompositeSubscription disposables = new CompositeSubscription();

    static MutableLiveData getFeeNotesState(RefundChannelViewModel viewModel) {
        return viewModel.feeNotesLiveData;
    }

    static MutableLiveData getChannelState(RefundChannelViewModel viewModel) {
        return viewModel.channelLiveData;
    }

    static MutableLiveData getErrorState(RefundChannelViewModel viewModel) {
        return viewModel.errorMessageLiveData;
    }

    static MutableLiveData getResultState(RefundChannelViewModel viewModel) {
        return viewModel.resultLiveData;
    }

    /**
     * Builds a fresh CardService for each call; loadRefundChannels runs it on the IO scheduler.
     */
    private ServiceResult queryRefundChannels(CardInfo cardInfo) throws Exception {
        CardService cardService = new CardService();
        return cardService.getRefundChannels(getApplication(), cardInfo);
    }

    public RefundChannelViewModel(@NonNull Application application) {
        super(application);
        this.channelRepository = new DalmeDorServiceManager(getApplication());
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        CompositeSubscription disposables = this.disposables;
        if (disposables != null) {
            // Once unsubscribed, a CompositeSubscription also unsubscribes anything added to it
            // afterwards, so loads started after clearing are cut at once.
            disposables.unsubscribe();
        }
        QueryConfigRequest queryConfigRequest = this.refundConfigRequest;
        if (queryConfigRequest != null) {
            RequestManager.getInstance(getApplication()).remove(queryConfigRequest);
            // Nulling the field keeps a second onCleared pass from removing the same request
            // again.
            this.refundConfigRequest = null;
        }
        DalmeDorServiceManager dalmeDorServiceManager = this.channelRepository;
        if (dalmeDorServiceManager != null) {
            dalmeDorServiceManager.release();
        }
    }

    public void loadRefundDetail(final CardInfo cardInfo, final Bundle bundle) {
        Subscription subscription = Observable.fromCallable(new Callable<ServiceResult>() {
            @Override
            public ServiceResult call() {
                CardService cardService = new CardService();
                return cardService.getRefundDetail(getApplication(), cardInfo, bundle);
            }
        }).subscribeOn(Schedulers.io())
       .observeOn(AndroidSchedulers.mainThread())
       .subscribe(new LoggingObserver<ServiceResult>() {
            @Override
            public void onNext(ServiceResult serviceResult) {
                // Publishes the detail result as it is, whether it succeeded or failed. Only
                // onNext is overridden, so errors go to LoggingObserver's own onError.
                RefundChannelViewModel.getResultState(RefundChannelViewModel.this).setValue(serviceResult);
            }
        });
        disposables.add(subscription);
    }

    public MutableLiveData<String> getFeeNotesLiveData() {
        return this.feeNotesLiveData;
    }

    public MutableLiveData<RefundChannelInfo> getChannelLiveData() {
        return this.channelLiveData;
    }

    public MutableLiveData<String> getErrorLiveData() {
        return this.errorMessageLiveData;
    }
    public MutableLiveData<ServiceResult> getResultLiveData() {
        return this.resultLiveData;
    }

    public void loadRefundChannels(final CardInfo cardInfo) {
        Subscription subscription = Observable.fromCallable(() -> queryRefundChannels(cardInfo))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new LoggingObserver<ServiceResult>() {
            // Higher priority channels come first
            private int compareByPriority(RefundChannelInfo refundChannelInfo, RefundChannelInfo refundChannelInfo2) {
                // Subtracting in reverse order sorts by descending priority. For example,
                // priorities 1 and 5 give 5 - 1 = 4, which is positive, so the priority-5 channel
                // sorts first.
                return refundChannelInfo2.getMode().getPriority() - refundChannelInfo.getMode().getPriority();
            }

            public void onNext(ServiceResult serviceResult) {
                Object[] objArr = serviceResult.data;
                // A failed result, a null data array or an empty data array all become an error
                // message mapped from the result's code and message.
                if (!serviceResult.isSuccess() || objArr == null || objArr.length <= 0) {
                    RefundChannelViewModel.getErrorState(RefundChannelViewModel.this).setValue(ErrorMessages.getErrorMessage(getApplication(), serviceResult.code, serviceResult.message));
                } else {
                    // The first data element is cast to the channel list without a type check.
                    List<RefundChannelInfo> list = (List<RefundChannelInfo>) objArr[0];
                    // A null or empty list gets the generic server-response error string instead
                    // of a channel.
                    if (CollectionUtils.isListEmpty(list)) {
                        RefundChannelViewModel.getErrorState(RefundChannelViewModel.this).setValue(getApplication().getResources().getString(R.string.error_server_response));
                        return;
                    }
                    // Sorting happens before filtering, so the channels that remain stay in
                    // descending priority order and list.get(0) picks the highest-priority one
                    // that survives.
                    Collections.sort(list, (a, b) -> compareByPriority(a, b));
                    // Removal goes through the Iterator so the list can shrink during the walk
                    // without a ConcurrentModificationException.
                    Iterator it = list.iterator();
                    while (it.hasNext()) {
                        RefundChannelInfo refundChannelInfo = (RefundChannelInfo) it.next();
                        // Keep non-null channels that are not auth mode, or are Alipay
                        if (refundChannelInfo != null && (!refundChannelInfo.isAuthMode() || refundChannelInfo.isAlipay())) {
                            continue;
                        }
                        // Drops null entries and auth-mode channels that the exception above does
                        // not cover.
                        it.remove();
                    }
                    RefundChannelViewModel.getChannelState(RefundChannelViewModel.this).setValue(list.get(0));
                }
            }
        });
        disposables.add(subscription);
    }

    public void fetchRefundFeeNotes(CardInfo cardInfo) {
        // The card type selects which config is queried. The request is stored so that onCleared
        // can remove it.
        this.refundConfigRequest = new QueryConfigRequest(cardInfo.mCardType, new ResultCallback<ConfigInfo>() {
            public void onFailed(int i, String str, ConfigInfo configInfo) {
                // On failure observers receive null, so old notes are not left showing.
                RefundChannelViewModel.getFeeNotesState(RefundChannelViewModel.this).setValue(null);
            }

            public void onSuccess(ConfigInfo configInfo) {
                // Publishes only the content under the fee-notes config key.
                RefundChannelViewModel.getFeeNotesState(RefundChannelViewModel.this).setValue(configInfo.getContentByConfigKey("REFUND_FEE_NOTES"));
            }
        });
        RequestManager.getInstance(getApplication()).add(this.refundConfigRequest);
    }
}
