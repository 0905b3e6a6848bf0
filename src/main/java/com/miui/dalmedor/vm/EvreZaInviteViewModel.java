/*
 * Handles accepting a digital car-key invitation from a URI and looking up a key's card info, each
 * on a new background thread with results posted to LiveData on the main thread. startInvite runs
 * queryInvite in four steps: reset IxroFenRuleManager, sync with the card, read the invite's key
 * data from EvreZaClient, then fetch CCC products for the vehicle brand and check that the first
 * one supports the URI's relay host. requestKeyInfo returns a cached card or falls back to a
 * remote CCC list query. Both flows add to one CompositeSubscription, which onCleared unsubscribes
 * along with cancelling the product request.
 */
package com.miui.dalmedor.vm;

import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.carkey.EvreZaRemoteApi;
import app.carkey.EvreZaSessionClient;

import carkey.TlvUtils;

import com.miui.dalmedor.evreza.ccc.api.EvreZaClient;
import com.miui.dalmedor.evreza.ccc.api.EvreZaData;
import com.miui.dalmedor.evreza.ccc.api.EvreZaException;
import com.miui.dalmedor.evreza.ccc.api.ResultCallback;
import com.miui.dalmedor.entity.CarKeyCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.UWBFeature;
import com.miui.dalmedor.entity.evreza.ProductList;
import com.miui.dalmedor.model.IxroFenRuleManager;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.service.DKFRequestService;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.viewmodel.ControlledLiveData;

import evreza.request.CarKeyProductsRequest;

import network.RequestManager;

import callback.LoggingObserver;

import evreza.response.ProductInfoResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;
import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class EvreZaInviteViewModel extends AndroidViewModel {
    private EvreZaSessionClient repository;
    private MutableLiveData<ServiceResult> keyResult = new ControlledLiveData<>();
    private MutableLiveData<ServiceResult> inviteResult = new ControlledLiveData<>();
    /**
     * Built once from the first valid key data, then cancelled and re-executed on later calls.
     */
    private CarKeyProductsRequest keyRequest;
    private final MutableLiveData<Bundle> extraData = new MutableLiveData<>();
    private CompositeSubscription subscriptions = new CompositeSubscription();

    public EvreZaInviteViewModel(@NonNull Application application) {
        super(application);
        repository = new EvreZaSessionClient();
    }

    /**
     * A cached card comes back as a one-element list in a code-0 result. Only a cache miss queries
     * the CCC list remotely, with the key id under cccKeyId.
     */
    private ServiceResult fetchKeyInfo(String keyId) {
        ServiceResult serviceResult;
        CardInfo cardInfo = CardInfoManager.getInstance(getApplication()).getCardInfo(keyId);
        if (cardInfo == null) {
            Map<String, String> params = new HashMap<>();
            params.put("cccKeyId", keyId);
            serviceResult = new EvreZaRemoteApi().getEvreZaList(getApplication(), params, "CCC");
        } else {
            serviceResult = new ServiceResult(0);
            List<CarKeyCardInfo> cards = new ArrayList<>();
            cards.add((CarKeyCardInfo) cardInfo);
            serviceResult.setData(cards);
        }
        return serviceResult;
    }

    private ServiceResult resolveEvreZa(EvreZaData keyData, Uri uri) {
        ServiceResult serviceResult = new ServiceResult();
        // The first call needs key data with a non-empty vehicle brand id, or it returns code 1
        // before any request. Later calls reuse the stored request, so its brand id stays the
        // first one even if keyData differs.
        if (keyRequest == null) {
            if (keyData == null || TextUtils.isEmpty(keyData.getVehicleBrandId())) {
                return new ServiceResult(1);
            } else {
                keyRequest = new CarKeyProductsRequest(getApplication(), "", keyData.getVehicleBrandId(), null);
            }
        } else {
            // A reused request is cancelled before it is executed again.
            RequestManager.getInstance(getApplication()).cancel(keyRequest);
        }

        try {
            ProductInfoResponse productInfoResponse = RequestManager.getInstance(getApplication()).execute(keyRequest).get();
            if(productInfoResponse.isSuccess()) {
                List<ProductList.ProductInfo> cccProducts = productInfoResponse.getProductList().getCccProducts();
                // Code 0 is set first and then replaced by the checks below. A final code 0
                // therefore means a CCC product was found and its relay host matched; an empty
                // list gives 21128.
                serviceResult.code = 0;
                if (!CollectionUtils.isListEmpty(cccProducts)) {
                    ProductList.ProductInfo productInfo = cccProducts.get(0);
                    // The URI host must be a relay host the product supports with CCC. A match
                    // stores the product and key data as result data; a mismatch sends the mailbox
                    // notice and sets code 22051.
                    if (productInfo.isSupportedRelayServerHostWithCCC(uri.getHost())) {
                        // notify uwb feature changed
                        updateUwbFeature(productInfo);
                        serviceResult.setData(productInfo, keyData);
                    } else {
                        // notify dkf to relinquish the mailbox
                        notifyRelinquishMailbox(uri);
                        serviceResult.code = 22051;
                    }
                } else {
                    serviceResult.code = 21128;
                }
            } else {
                serviceResult.code = productInfoResponse.getErrorCode();
                serviceResult.message = productInfoResponse.getErrorDesc();
            }
        } catch (IOException ioException) {
            // An IOException maps to code 2. An unsuccessful response passes its own code and
            // description through.
            serviceResult.code = 2;
        }
        return serviceResult;
    }

    private ServiceResult fetchInviteData(Uri uri) {
        ServiceResult serviceResult = new ServiceResult();
        // The latch turns the asynchronous EvreZaClient callback into a blocking call. The method
        // waits until either callback counts down, so it must run off the main thread. The latch
        // also makes the callback's writes to serviceResult visible after await.
        final CountDownLatch latch = new CountDownLatch(1);
        EvreZaClient.getInstance(getApplication()).getKeyDataByUri(uri, new ResultCallback<EvreZaData>() {
            @Override
            public void onResult(EvreZaData evreZaData) {
                serviceResult.code = 0;
                serviceResult.setData(evreZaData);
                latch.countDown();
            }

            @Override
            public void onError(Throwable throwable) {
                // Only EvreZaException carries a code. Other errors leave the default code of
                // new ServiceResult().
                if(throwable instanceof EvreZaException) {
                    serviceResult.code = ((EvreZaException) throwable).getErrorCode();
                    Logger.log("get invite digital key info, error: " + serviceResult.code);
                }
                latch.countDown();
            }
        });
        try {
            // If the wait is interrupted, the result is returned as it stands, possibly still with
            // the default code.
            latch.await();
        } catch (InterruptedException e) {
            // do nothing
        }
        return serviceResult;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Unsubscribing the composite stops pending background results of both flows from reaching
        // the LiveData.
        subscriptions.unsubscribe();
        RequestManager.getInstance(getApplication()).cancel(keyRequest);
    }

    public void requestKeyInfo(String keyId) {
        // Each call adds another subscription, and results of earlier calls still post unless the
        // ViewModel is cleared.
        subscriptions.add(Observable.fromCallable(() -> loadKeyInfo(keyId))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoggingObserver<ServiceResult>() {
                    @Override
                    public void onNext(ServiceResult serviceResult) {
                        keyResult.setValue(serviceResult);
                    }
                }));
    }

    private ServiceResult loadKeyInfo(String keyId) throws Exception {
        return fetchKeyInfo(keyId);
    }

    private ServiceResult loadInviteInfo(Uri uri) throws Exception {
        return queryInvite(uri);
    }

    public LiveData<ServiceResult> getKeyResult() {
        return keyResult;
    }

    public LiveData<Bundle> getExtraData() {
        return extraData;
    }

    public LiveData<ServiceResult> getInviteResult() {
        return inviteResult;
    }

    /**
     * Every call wraps the flag in a new Bundle under extra_data, so observers are notified even
     * when the flag repeats.
     */
    public void setExtraFlag(boolean extraFlag) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("extra_data", extraFlag);
        extraData.setValue(bundle);
    }

    private void updateUwbFeature(ProductList.ProductInfo productInfo) {
        new UWBFeature().notifyUWBFeatureChanged(getApplication(), productInfo.getVehicleBrandId(), productInfo.isEnableUWB());
    }

    private void notifyRelinquishMailbox(Uri uri) {
        try {
            JSONObject mailboxObj = new JSONObject();
            List<String> pathSegments = uri.getPathSegments();
            // Without path segments there is no mailbox id, so nothing is sent.
            if (CollectionUtils.isListEmpty(pathSegments)) {
                return;
            }
            // The mailbox id is the last path segment, e.g. a path /a/b/box1 gives box1.
            String mailboxId = pathSegments.get(pathSegments.size() - 1);
            mailboxObj.put("mailboxId", mailboxId);
            byte[] jsonBytes = mailboxObj.toString().getBytes();
            // The payload is a TLV: the JSON tag from DKFRequestService, the encoded length of the
            // JSON bytes, then the bytes themselves.
            byte[] payload = TlvUtils.concat3(DKFRequestService.jsonPayloadTag, TlvUtils.encodeLength(jsonBytes.length), jsonBytes);
            // Both outcomes are only logged and do not affect the invite result, which
            // resolveEvreZa sets to 22051 after this call.
            EvreZaClient.getInstance(getApplication()).processData(0x2108, payload, new ResultCallback<byte[]>() {
                @Override
                public void onResult(byte[] response) {
                    Logger.log("notify DKF to relinquish mailbox");
                }

                @Override
                public void onError(Throwable throwable) {
                    Logger.error("remoteException when calling putData,", throwable);
                }
            });
        } catch (JSONException e) {
            Logger.error("occur an error when calling putData", e);
        }
    }

    private ServiceResult queryInvite(Uri uri) {
        IxroFenRuleManager.getInstance().reset();
        // The steps run in order, card sync, invite data, then product resolution, each only if
        // the previous one succeeded, and the first failing result is returned as is. A successful
        // invite lookup with no data gives code 22003.
        ServiceResult serviceResult = repository.syncWithCard(getApplication(), new CarKeyCardInfo());
        if (serviceResult.isSuccess()) {
            serviceResult = fetchInviteData(uri);
            if (serviceResult.isSuccess()) {
                if (serviceResult.data != null && serviceResult.data.length > 0) {
                    serviceResult = resolveEvreZa((EvreZaData) serviceResult.data[0], uri);
                } else {
                    serviceResult.code = 22003;
                }
            }
        }
        return serviceResult;
    }

    public void startInvite(Uri uri) {
        // Unlike requestKeyInfo, this subscribes with a bare Subscriber whose onError is empty, so
        // an exception from queryInvite posts nothing to inviteResult.
        subscriptions.add(Observable.fromCallable(() -> loadInviteInfo(uri))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ServiceResult>() {
                    @Override
                    public void onNext(ServiceResult data) {
                        inviteResult.setValue(data);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onCompleted() {

                    }
                }));
    }
}
