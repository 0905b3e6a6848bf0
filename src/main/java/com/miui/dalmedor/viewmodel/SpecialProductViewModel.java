/*
 * Looks up the product of one protocol type through ProductQueryService and publishes the first
 * matching product to a LiveData. queryProduct starts an async query with the caller's parameters.
 * On success it picks the product list that matches the type. On failure it stores a ServiceResult
 * in resultData, with the message resolved by ErrorMessages.
 */
package com.miui.dalmedor.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.carkey.ProductQueryService;

import com.miui.dalmedor.entity.evreza.ProductList;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.Logger;

import network.ResultCallback;

import evreza.response.ProductInfoResponse;

import java.util.List;
import java.util.Map;

public class SpecialProductViewModel extends AndroidViewModel {
    private ProductQueryService repository;
    private MutableLiveData<ProductList.ProductInfo> productData = new MutableLiveData<>();

    private MutableLiveData<ServiceResult> resultData = new ControlledLiveData<>();

    public SpecialProductViewModel(@NonNull Application application) {
        super(application);
        repository = ProductQueryService.create(application);
    }

    public LiveData<ProductList.ProductInfo> getProductData() {
        return productData;
    }

    /**
     * skipQueryProduct suppresses the request entirely, so nothing is posted and the current
     * LiveData values stay as they are.
     */
    public void queryProduct(final String productType, Map<String, String> params, boolean skipQueryProduct) {
        if (skipQueryProduct) {
            return;
        }

        repository.queryProductsByParamsAsync(productType, params, new ResultCallback<ProductInfoResponse>() {
            @Override
            public void onFailed(int errorCode, String errorMsg, ProductInfoResponse response) {
                Logger.log("occurs an error for querying special product, errorCode: " + errorCode + " errorMsg: " + errorMsg);
                ServiceResult result = new ServiceResult(errorCode, ErrorMessages.getMessage(getApplication(), errorCode, errorMsg));
                resultData.setValue(result);
            }

            @Override
            public void onSuccess(ProductInfoResponse response) {
                // A null response or null product list ends the callback silently and leaves
                // productData unchanged.
                if (response == null || response.getProductList() == null) {
                    return;
                }
                List<ProductList.ProductInfo> products = null;
                // Only the two type strings below select a list, e.g. "ICCOA_V2" reads
                // getIccoaV2Products. Any other type leaves products null before the empty check.
                switch (productType) {
                    case "CCC":
                        products = response.getProductList().getCccProducts();
                        break;
                    case "ICCOA_V2":
                        products = response.getProductList().getIccoaV2Products();
                        break;
                }
                if (CollectionUtils.isListEmpty(products)) {
                    return;
                }

                // Only the first product of the list is published; later entries are ignored.
                productData.setValue(products.get(0));
            }
        });
    }


}
