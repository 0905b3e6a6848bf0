package com.miui.dalmedor.viewmodel;

import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.miui.dalmedor.entity.CarKeyCardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.ICCOACarKeyCardInfo;
import com.miui.dalmedor.entity.evreza.ProductList;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.Logger;
import com.dalmedor.smartcard.Coder;

import callback.LoggingObserver;
import app.carkey.ProductQueryService;
import evreza.iccoa.TsmApiClient;
import network.ResultCallback;
import product.ProductInfoResponse;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class EvreZaViewModel extends AndroidViewModel {
    private ProductQueryService productModel;
    private ControlledLiveData<ServiceResult> enableResult;
    private MutableLiveData<ProductList.ProductInfo> specialProduct;

    public EvreZaViewModel(@NonNull Application application) {
        super(application);
        enableResult = new ControlledLiveData<>();
        specialProduct = new MutableLiveData<>();
        productModel = ProductQueryService.create(application);
    }

    // Blocks the calling thread until the callback has filled in the result.
    private ServiceResult enableEvreZa(String aid, byte[] ivm, String deviceId, String accessToken, List<String> issuerPublicKey, String vehicleOemId) throws Exception {
        ServiceResult result = new ServiceResult();
        CountDownLatch latch = new CountDownLatch(1);
        EvreZaCallback callback = new EvreZaCallback(this, vehicleOemId, result, aid, latch);
        // vehicleOemId must be a hex string, as it is converted to bytes here. aid is handed to
        // the callback as the name set on the returned key data.
        TsmApiClient.getInstance(getApplication()).enable(aid, ivm, deviceId, accessToken, issuerPublicKey, Coder.hexStringToBytes(vehicleOemId), callback);
        // The callback fills the shared result before counting down, so it is complete once await
        // returns.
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

    /**
     * When throwException is true nothing runs and no result is posted. A thrown error posts code
     * -1.
     */
    public void enableEvreZaAsync(String vehicleOemId, byte[] ivm, String aid, String deviceId, String accessToken, List<String> issuerPublicKey, boolean throwException) {
        if (throwException) {
            return;
        }
        gc.a_2.n(() -> enableEvreZa(aid, ivm, deviceId, accessToken, issuerPublicKey, vehicleOemId))
                .B(mc.a_2.c())
                .t(ic.a_2.b())
                .z(new LoggingObserver<ServiceResult>() {
                    @Override
                    public void onNext(ServiceResult result) {
                        enableResult.n(result);
                    }

                    @Override
                    public void onError(Throwable e) {
                        ServiceResult result = new ServiceResult(-1);
                        enableResult.n(result);
                    }
                });
    }

    public LiveData<ServiceResult> getEnableResult() {
        return enableResult;
    }

    public LiveData<ProductList.ProductInfo> getSpecialProduct() {
        return specialProduct;
    }

    /**
     * bundle must not be null. A CAR_KEY_BLE_TRADE entry skips the network and posts a product
     * carrying only that flag. Otherwise only the first returned product is posted, and failures
     * or empty results post nothing.
     */
    public void querySpecialProduct(Map<String, String> params, Bundle bundle, boolean throwException) {
        if (throwException) {
            return;
        }
        if (bundle.containsKey("CAR_KEY_BLE_TRADE")) {
            ProductList.ProductInfo info = new ProductList.ProductInfo();
            info.setBLETradeSupported(bundle.getBoolean("CAR_KEY_BLE_TRADE"));
            specialProduct.n(info);
            return;
        }
        productModel.queryProductsByParamsAsync("ICCOA_V2", params, new ResultCallback<ProductInfoResponse>() {
            @Override
            public void onFailed(int errorCode, String error, ProductInfoResponse cache) {
                Logger.d("occurs an error for querying special product, errorCode: " + errorCode + " errorMsg: " + error);
            }

            @Override
            public void onSuccess(ProductInfoResponse result) {
                if (result == null || result.getData() == null) {
                    return;
                }
                List<ProductList.ProductInfo> list = result.getData().getProductInfos();
                if (CollectionUtils.isListEmpty(list)) {
                    return;
                }
                specialProduct.n(list.get(0));
            }
        });
    }
}
