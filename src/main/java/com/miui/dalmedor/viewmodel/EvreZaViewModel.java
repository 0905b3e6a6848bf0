/*
 * Backs the car-key pairing flow: it loads the stored car key, saves pairing data as card records,
 * queries vehicle products and graphics, and enables a key through the TSM API client. Blocking
 * work is wrapped in Observable.fromCallable on a new thread and delivered on the main thread.
 * Request-based queries report through ResultCallback instead. Every outcome lands in one of
 * several LiveData fields that the screen observes. Subscriptions from loadCardInfo and updateCard
 * are collected in compositeSubscription, which onCleared unsubscribes along with cancelling the
 * vehicle graphic request.
 */
package com.miui.dalmedor.viewmodel;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.miui.dalmedor.evreza.ccc.api.EvreZaData;
import com.miui.dalmedor.entity.CarKeyCardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.ICCOACarKeyCardInfo;
import com.miui.dalmedor.entity.UWBFeature;
import com.miui.dalmedor.entity.evreza.ProductList;
import com.miui.tsmclient.model.ServiceResult;
import network.RequestManager;
import network.ResultCallback;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.Logger;
import com.dalmedor.smartcard.Coder;

import app.carkey.CarKeyCardProvider;
import app.carkey.ProductQueryService;
import callback.LoggingObserver;
import evreza.iccoa.TsmApiClient;
import evreza.request.VehicleGraphicRequest;
import evreza.response.ProductInfoResponse;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class EvreZaViewModel extends AndroidViewModel {

    private CarKeyCardProvider productRepo = new CarKeyCardProvider();
    private MutableLiveData<ServiceResult> productLiveData = new MutableLiveData<>();
    private MutableLiveData<ServiceResult> pairingData = new MutableLiveData<>();
    private MutableLiveData<ServiceResult> updateData = new MutableLiveData<>();
    private MutableLiveData<Intent> intentData = new ControlledLiveData<>();
    private MutableLiveData<VehicleGraphicRequest.VehicleGraphicResponse> uwbData = new MutableLiveData<>();
    /**
     * A single VehicleGraphicRequest is created on the first queryProductList call and reused
     * afterwards.
     */
    private VehicleGraphicRequest productSubscription;
    /**
     * There are two separate ProductQueryService instances: cardInfoManager serves queryProduct
     * and productModel serves querySpecialProduct.
     */
    private ProductQueryService cardInfoManager;
    private CompositeSubscription compositeSubscription = new CompositeSubscription();
    private ProductQueryService productModel;
    private ControlledLiveData<ServiceResult> enableResult;
    private MutableLiveData<ProductList.ProductInfo> specialProduct;

    public EvreZaViewModel(@NonNull Application application) {
        super(application);
        cardInfoManager = ProductQueryService.create(application);
        enableResult = new ControlledLiveData<>();
        specialProduct = new MutableLiveData<>();
        productModel = ProductQueryService.create(application);
    }

    /**
     * Builds a card record from the pairing data and asks CardInfoManager to update the cards. Key
     * id and OEM id are upper-cased with Locale.ROOT so the result does not depend on the device
     * locale ("ab12" becomes "AB12"), while the brand id is kept as given. Empty fields are left
     * unset, and a null data still sends an empty CarKeyCardInfo.
     */
    private ServiceResult updateCardInfo(EvreZaData data) throws Exception {
        CarKeyCardInfo cardInfo = new CarKeyCardInfo();
        if (data != null) {
            String keyId = data.getKeyId();
            if (!TextUtils.isEmpty(keyId)) {
                cardInfo.setKeyId(keyId.toUpperCase(Locale.ROOT));
            }
            String oemId = data.getVehicleOemId();
            if (!TextUtils.isEmpty(oemId)) {
                cardInfo.setVehicleOEMId(oemId.toUpperCase(Locale.ROOT));
            }
            String brandId = data.getVehicleBrandId();
            if (!TextUtils.isEmpty(brandId)) {
                cardInfo.setVehicleBrandId(brandId);
            }
        }
        return CardInfoManager.getInstance(getApplication()).updateCards(cardInfo);
    }

    /**
     * Passes the product's brand id and UWB flag to UWBFeature; queryProduct calls this before
     * posting the product, so the notice goes out first.
     */
    private void notifyUWBChanged(ProductList.ProductInfo productInfo) {
        UWBFeature uwbFeature = new UWBFeature();
        uwbFeature.notifyUWBFeatureChanged(getApplication(), productInfo.getVehicleBrandId(), productInfo.isEnableUWB());
    }

    /**
     * Queries with an empty CarKeyCardInfo and a null last argument; loadCardInfo runs this off
     * the main thread.
     */
    private ServiceResult loadCardKey() {
        return productRepo.queryCardInfo(getApplication(), new CarKeyCardInfo(), null);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Stops pending loadCardInfo and updateCard work so their callbacks no longer write to
        // LiveData after the view model is cleared.
        compositeSubscription.unsubscribe();
        RequestManager.getInstance(getApplication()).cancelRequest(productSubscription);
    }

    public LiveData<VehicleGraphicRequest.VehicleGraphicResponse> getUwbData() {
        return uwbData;
    }

    public LiveData<Intent> getIntentData() {
        return intentData;
    }

    public LiveData<ServiceResult> getUpdateData() {
        return updateData;
    }

    public LiveData<ServiceResult> getProductData() {
        return productLiveData;
    }

    public LiveData<ServiceResult> getPairingData() {
        return pairingData;
    }


    /**
     * Because the request object is built only once, the brandId and oemId of the first call are
     * the ones every later send uses.
     */
    public void queryProductList(String brandId, String oemId) {
        if (productSubscription == null) {
            productSubscription = new VehicleGraphicRequest(brandId, oemId, new ResultCallback<VehicleGraphicRequest.VehicleGraphicResponse>() {
                @Override
                public void onFailed(int code, String message, VehicleGraphicRequest.VehicleGraphicResponse response) {
                    // A failed call still emits a response, replacing null with an empty
                    // VehicleGraphicResponse, so uwbData observers never receive null from this
                    // path.
                    if (response == null) {
                        response = new VehicleGraphicRequest.VehicleGraphicResponse();
                    }
                    uwbData.setValue(response);
                }

                @Override
                public void onSuccess(VehicleGraphicRequest.VehicleGraphicResponse response) {
                    uwbData.setValue(response);
                }
            });
        }

        // Cancelling before sending keeps at most one copy of this request in flight when
        // queryProductList is called repeatedly.
        RequestManager.getInstance(getApplication()).cancelRequest(productSubscription);
        RequestManager.getInstance(getApplication()).sendRequest(productSubscription);
    }

    public void queryProduct(String brandId) {
        cardInfoManager.queryProductsAsync(null, brandId, new ResultCallback<ProductInfoResponse>() {
            @Override
            public void onFailed(int errorCode, String errorMsg, ProductInfoResponse response) {
                Logger.debug("occurs an error for querying product, errorCode: " + errorCode + " errorMsg: " + errorMsg);
                // A failure posts a result that holds only the error code.
                ServiceResult result = new ServiceResult(errorCode);
                updateData.setValue(result);
            }

            @Override
            public void onSuccess(ProductInfoResponse response) {
                // A null response posts nothing, so observers get no value for that call.
                if (response != null) {
                    List<ProductList.ProductInfo> products = response.getProductList().getProducts();
                    ServiceResult result = new ServiceResult(0);
                    // An empty product list is reported as code -1 with no data. Otherwise only
                    // the first product is used: a list of three products yields products.get(0).
                    if (CollectionUtils.isListEmpty(products)) {
                        result.code = -1;
                        updateData.setValue(result);
                    } else {
                        ProductList.ProductInfo productInfo = products.get(0);
                        result.setData(productInfo);
                        notifyUWBChanged(productInfo);
                        updateData.setValue(result);
                    }
                }
            }
        });
    }

    public void postIntent(Intent intent) {
        intentData.setValue(intent);
    }

    public void loadCardInfo() {

        // The Subscriber's onError is empty, so a failed query posts nothing to productLiveData.
        compositeSubscription.add(Observable.fromCallable(() -> loadCardKey())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ServiceResult>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(ServiceResult result) {
                        productLiveData.setValue(result);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                }));
    }

    public void updateCard(EvreZaData data, boolean activatedKey) {

        compositeSubscription.add(Observable.fromCallable(() -> updateCardInfo(data))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ServiceResult>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(ServiceResult result) {
                        // A fresh ServiceResult keeps the code and message, and its data is
                        // replaced by a Bundle built for the pairing screen.
                        ServiceResult sr = new ServiceResult(result.code);
                        sr.message = result.message;

                        Bundle bundle = new Bundle();
                        // data[0] is taken as a List of CarKeyCardInfo. Only its first card goes
                        // under "carKeyInfo", and an empty or missing list leaves that key out.
                        if (result.data != null && result.data.length > 0) {
                            List<CarKeyCardInfo> cardList = (List<CarKeyCardInfo>) result.data[0];
                            if (!CollectionUtils.isListEmpty(cardList)) {
                                bundle.putParcelable("carKeyInfo", cardList.get(0));
                            }
                        }
                        bundle.putParcelable("data", data);
                        bundle.putBoolean("activated", activatedKey);

                        sr.setData(bundle);
                        pairingData.setValue(sr);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.error("pairing update card error", e);
                        // On an exception, a ServiceResult from the no-argument constructor is
                        // posted with the same "data" and "activated" entries but never with
                        // "carKeyInfo".
                        ServiceResult sr = new ServiceResult();
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("data", data);
                        bundle.putBoolean("activated", activatedKey);
                        sr.setData(bundle);
                        pairingData.setValue(sr);
                    }
                }));
    }

    // Blocks the calling thread until the callback has filled in the result.
    private ServiceResult enableEvreZa(String aid, byte[] ivm, String deviceId, String accessToken, List<String> issuerPublicKey, String vehicleOemId) throws Exception {
        // result and latch are handed to EvreZaCallback. result is returned only after
        // latch.await() returns, so it holds whatever the callback set before the count reached
        // zero.
        ServiceResult result = new ServiceResult();
        CountDownLatch latch = new CountDownLatch(1);
        EvreZaCallback callback = new EvreZaCallback(this, vehicleOemId, result, aid, latch);
        // The vehicle OEM id arrives as a hex string and is converted to bytes for enable, while
        // the callback receives the original string.
        TsmApiClient.getInstance(getApplication()).enable(aid, ivm, deviceId, accessToken, issuerPublicKey, Coder.hexStringToBytes(vehicleOemId), callback);
        // The wait has no timeout; if the latch is never counted down, the worker thread started
        // by enableEvreZaAsync stays blocked.
        latch.await();
        return result;
    }

    /**
     * Stores a new ICCOA card record holding only the vehicle OEM id. Package-private so
     * EvreZaCallback can call it on success.
     */
    void saveVehicleOemId(String vehicleOemId) {
        CardInfoManager manager = CardInfoManager.getInstance(getApplication());
        CarKeyCardInfo data = new ICCOACarKeyCardInfo();
        data.setVehicleOEMId(vehicleOemId);
        manager.update(data, new Bundle());
    }

    public void enableEvreZaAsync(String vehicleOemId, byte[] ivm, String aid, String deviceId, String accessToken, List<String> issuerPublicKey, boolean throwException) {
        // When throwException is true, the method returns at once and enableResult receives no
        // value.
        if (throwException) {
            return;
        }
        // Runs on a new thread because enableEvreZa blocks until the callback finishes; the result
        // is delivered on the main thread.
        Observable.fromCallable(() -> enableEvreZa(aid, ivm, deviceId, accessToken, issuerPublicKey, vehicleOemId))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoggingObserver<ServiceResult>() {
                    @Override
                    public void onNext(ServiceResult result) {
                        enableResult.setValue(result);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Any exception, including an interrupted wait, is reported as code -1.
                        ServiceResult result = new ServiceResult(-1);
                        enableResult.setValue(result);
                    }
                });
    }

    public LiveData<ServiceResult> getEnableResult() {
        return enableResult;
    }

    public LiveData<ProductList.ProductInfo> getSpecialProduct() {
        return specialProduct;
    }

    public void querySpecialProduct(Map<String, String> params, Bundle bundle, boolean throwException) {
        if (throwException) {
            return;
        }
        // If the bundle carries "CAR_KEY_BLE_TRADE", a ProductInfo holding only that BLE flag is
        // posted and no query is made. bundle must therefore be non-null.
        if (bundle.containsKey("CAR_KEY_BLE_TRADE")) {
            ProductList.ProductInfo info = new ProductList.ProductInfo();
            info.setBLETradeSupported(bundle.getBoolean("CAR_KEY_BLE_TRADE"));
            specialProduct.setValue(info);
            return;
        }
        // Otherwise, "ICCOA_V2" products are queried with the given params; a failure is only
        // logged and posts nothing.
        productModel.queryProductsByParamsAsync("ICCOA_V2", params, new network.ResultCallback<ProductInfoResponse>() {
            @Override
            public void onFailed(int errorCode, String error, ProductInfoResponse cache) {
                Logger.d("occurs an error for querying special product, errorCode: " + errorCode + " errorMsg: " + error);
            }

            @Override
            public void onSuccess(ProductInfoResponse result) {
                // A null response, missing data or an empty list posts nothing; otherwise only the
                // first product is posted.
                if (result == null || result.getData() == null) {
                    return;
                }
                List<ProductList.ProductInfo> list = result.getData().getProductInfos();
                if (CollectionUtils.isListEmpty(list)) {
                    return;
                }
                specialProduct.setValue(list.get(0));
            }
        });
    }
}
