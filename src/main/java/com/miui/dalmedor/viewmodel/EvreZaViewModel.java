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
import com.miui.dalmedor.entity.UWBFeature;
import com.miui.dalmedor.entity.evreza.ProductList;
import com.miui.tsmclient.model.ServiceResult;
import network.RequestManager;
import network.ResultCallback;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.Logger;

import app.carkey.EvreZaSessionClient;
import app.carkey.ProductQueryService;
import evreza.request.VehicleGraphicRequest;
import product.ProductInfoResponse;

import java.util.List;
import java.util.Locale;

/**
 * Backs the digital car-key screens: loads car-key cards, stores a key after pairing, and fetches
 * product and vehicle graphic data, each on its own LiveData.
 */
public class EvreZaViewModel extends AndroidViewModel {

    private EvreZaSessionClient productRepo = new EvreZaSessionClient();
    private MutableLiveData<ServiceResult> productLiveData = new MutableLiveData<>();
    private MutableLiveData<ServiceResult> pairingData = new MutableLiveData<>();
    private MutableLiveData<ServiceResult> updateData = new MutableLiveData<>();
    private MutableLiveData<Intent> intentData = new ControlledLiveData<>();
    private MutableLiveData<VehicleGraphicRequest.VehicleGraphicResponse> uwbData = new MutableLiveData<>();
    private VehicleGraphicRequest productSubscription;
    private ProductQueryService cardInfoManager;
    private nc.b_2 compositeSubscription = new nc.b_2();

    public EvreZaViewModel(@NonNull Application application) {
        super(application);
        cardInfoManager = ProductQueryService.getInstance(application);
    }

    /**
     * A null data still updates the cards with an empty CarKeyCardInfo, and empty fields are left
     * unset. Key id and OEM id are upper-cased with Locale.ROOT so the result does not depend on
     * the device locale; the brand id is stored as given.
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

    private void notifyUWBChanged(ProductList.ProductInfo productInfo) {
        UWBFeature uwbFeature = new UWBFeature();
        uwbFeature.notifyUWBFeatureChanged(getApplication(), productInfo.getVehicleBrandId(), productInfo.isEnableUWB());
    }

    private ServiceResult loadCardKey() {
        return productRepo.queryCarKeyCards(getApplication(), new CarKeyCardInfo());
    }

    @Override
    protected void onCleared() {
        super.onCleared();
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


    public void queryProductList(String brandId, String oemId) {
        // The request is built from the first brandId and oemId only. Later calls resend that same
        // request and ignore any new ids.
        if (productSubscription == null) {
            productSubscription = new VehicleGraphicRequest(brandId, oemId, new ResultCallback<VehicleGraphicRequest.VehicleGraphicResponse>() {
                @Override
                public void onFailed(int code, String message, VehicleGraphicRequest.VehicleGraphicResponse response) {
                    // Observers always receive a non-null response, even on failure.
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

        // Cancelling before sending keeps at most one of these requests in flight.
        RequestManager.getInstance(getApplication()).cancelRequest(productSubscription);
        RequestManager.getInstance(getApplication()).sendRequest(productSubscription);
    }

    public void queryProduct(String brandId) {
        cardInfoManager.queryProduct(null, brandId, new ResultCallback<ProductInfoResponse>() {
            @Override
            public void onFailed(int errorCode, String errorMsg, ProductInfoResponse response) {
                Logger.debug("occurs an error for querying product, errorCode: " + errorCode + " errorMsg: " + errorMsg);
                // On failure the result carries only the error code.
                ServiceResult result = new ServiceResult(errorCode);
                updateData.setValue(result);
            }

            @Override
            public void onSuccess(ProductInfoResponse response) {
                // A null response publishes nothing.
                if (response != null) {
                    List<ProductList.ProductInfo> products = response.getProductList().getProducts();
                    ServiceResult result = new ServiceResult(0);
                    // An empty product list is reported as code -1 with no data. Otherwise only
                    // the first product is used.
                    if (CollectionUtils.isListEmpty(products)) {
                        result.code = -1;
                        updateData.setValue(result);
                    } else {
                        ProductList.ProductInfo productInfo = products.get(0);
                        result.setData(productInfo);
                        // UWB state is announced before observers see the result.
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

        // Errors are swallowed here, so productLiveData gets no value when loading fails.
        compositeSubscription.a(gc.a_2.n(() -> loadCardKey())
                .B(mc.a_2.c())
                .t(ic.a_2.b())
                .z(new gc.e_2<ServiceResult>() {
                    @Override
                    public void a() {

                    }

                    @Override
                    public void b(ServiceResult result) {
                        productLiveData.setValue(result);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                }));
    }

    public void updateCard(EvreZaData data, boolean activatedKey) {

        compositeSubscription.a(gc.a_2.n(() -> updateCardInfo(data))
                .B(mc.a_2.c())
                .t(ic.a_2.b())
                .z(new gc.e_2<ServiceResult>() {
                    @Override
                    public void a() {

                    }

                    @Override
                    public void b(ServiceResult result) {
                        // A copy is published whose data is a bundle holding "carKeyInfo" (the
                        // first card of data[0], if any), "data" and "activated".
                        ServiceResult sr = new ServiceResult(result.code);
                        sr.message = result.message;

                        Bundle bundle = new Bundle();
                        if (result.data != null && result.data.length > 0) {
                            // data[0] must be a List of CarKeyCardInfo, or a ClassCastException
                            // follows.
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
                        // On error the result uses ServiceResult's default code, and the bundle
                        // has no "carKeyInfo" entry.
                        ServiceResult sr = new ServiceResult();
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("data", data);
                        bundle.putBoolean("activated", activatedKey);
                        sr.setData(bundle);
                        pairingData.setValue(sr);
                    }
                }));
    }
}
