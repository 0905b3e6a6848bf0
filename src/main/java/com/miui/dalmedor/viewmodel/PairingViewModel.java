/*
 * Decides how car key pairing should proceed and publishes the decision as a PairingState. A
 * launch bundle either carries a PairingConfig for the "CCC" protocol, which is used directly, or
 * a vehicle brand id, which is looked up through ProductQueryService. The first product found
 * supplies the config and extras such as card art and the app pairing link. postPairingState then
 * picks the step. Prompt states go to promptState, direct and unsupported states go to
 * pairingState, and query failures go to queryResult. promptState also carries the progress step
 * shown while a query is running.
 */
package com.miui.dalmedor.viewmodel;

import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.carkey.ProductQueryService;

import com.miui.dalmedor.entity.evreza.AppConfigInfo;
import com.miui.dalmedor.entity.evreza.PairingConfig;
import com.miui.dalmedor.entity.evreza.ProductList;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.Logger;

import network.ResultCallback;

import java.util.List;

import evreza.response.ProductInfoResponse;

public class PairingViewModel extends AndroidViewModel {
    /**
     * Unlike the other two fields, this is a plain MutableLiveData. It receives both the progress
     * step and the prompt step.
     */
    private MutableLiveData<PairingState> promptState = new MutableLiveData<>();
    private MutableLiveData<PairingState> pairingState = new ControlledLiveData<>();
    private MutableLiveData<ServiceResult> queryResult = new ControlledLiveData<>();

    private ProductQueryService productService;

    public PairingViewModel(@NonNull Application application) {
        super(application);
        productService = ProductQueryService.create(application);
    }

    /**
     * A null config gives UNSUPPORTED with no config. Wallet pairing with prompt UI gives PROMPT
     * on promptState. Wallet pairing without a prompt gives DIRECT. Any other config gives
     * UNSUPPORTED and keeps the config.
     */
    private void postPairingState(PairingConfig config, Bundle bundle) {
        if (config == null) {
            pairingState.setValue(new PairingState(PairingState.STEP_PAIRING_UNSUPPORTED, null, bundle));
            return;
        }
        if (config.isSupportPairingInWallet()) {
            if (config.isSupportPromptUI()) {
                promptState.setValue(new PairingState(PairingState.STEP_PAIRING_PROMPT, config, bundle));
            } else {
                pairingState.setValue(new PairingState(PairingState.STEP_PAIRING_DIRECT, config, bundle));
            }
        } else {
            pairingState.setValue(new PairingState(PairingState.STEP_PAIRING_UNSUPPORTED, config, bundle));
        }
    }

    public LiveData<PairingState> getPromptState() {
        return promptState;
    }

    public LiveData<ServiceResult> getQueryResult() {
        return queryResult;
    }

    public LiveData<PairingState> getPairingState() {
        return pairingState;
    }

    /**
     * Only the "CCC" protocol proceeds. For example, "CCC" with a config skips the network and
     * posts with null extras, "CCC" without a config queries by brand id, and any other protocol
     * posts UNSUPPORTED with no config or extras.
     */
    public void startPairingFromBundle(Bundle bundle) {
        PairingConfig pairingConfig = bundle.getParcelable("pairingConfig");
        String registryId = bundle.getString("protocolType");
        if (pairingConfig != null && TextUtils.equals(registryId, "CCC")) {
            postPairingState(pairingConfig, null);
        } else if (TextUtils.equals(registryId, "CCC")) {
            String vehicleBrandId = bundle.getString("vehicleBrandId");
            // If the brand id is missing or empty, queryVehicleBrand returns without posting
            // anything.
            queryVehicleBrand(vehicleBrandId);
        } else {
            pairingState.setValue(new PairingState(PairingState.STEP_PAIRING_UNSUPPORTED));
        }
    }

    public void queryVehicleBrand(String vehicleBrandId) {
        if (TextUtils.isEmpty(vehicleBrandId)) {
            return;
        }
        // Progress is posted before the async query starts, and a later PROMPT result replaces it
        // on the same LiveData.
        promptState.setValue(new PairingState(PairingState.STEP_PUBLISHING_PROGRESS));
        productService.queryProductsAsync(null, vehicleBrandId, new ResultCallback<ProductInfoResponse>() {
            @Override
            public void onSuccess(ProductInfoResponse result) {
                // A null response posts nothing, so the progress step stays as the last value.
                if (result != null) {
                    List<ProductList.ProductInfo> productList = result.getData().getProductList();
                    Bundle bundle = new Bundle();
                    // An empty product list gives UNSUPPORTED with an empty pairing link and no
                    // config.
                    if (CollectionUtils.isListEmpty(productList)) {
                        bundle.putString("appPairingLink", "");
                        pairingState.setValue(new PairingState(PairingState.STEP_PAIRING_UNSUPPORTED, null, bundle));
                        return;
                    }

                    // Only the first product is used, and any others are ignored.
                    ProductList.ProductInfo productData = productList.get(0);
                    bundle.putString("cardArt", productData.getCardArt());
                    AppConfigInfo appConfig = productData.getAppConfig();
                    if (appConfig != null) {
                        String pkgName = appConfig.getAppPairingLinkPkgName();
                        // The pairing link package name is preferred, and the product's own
                        // package name is used when it is empty.
                        bundle.putString("appPkgName", TextUtils.isEmpty(pkgName)
                                ? productData.getAppPkgName() : pkgName);
                        bundle.putString("appPairingLink", appConfig.getAppPairingLink());
                        bundle.putBoolean("enableNewTask", appConfig.isEnableNewTask());
                    }
                    // The lowest version is added even when appConfig is null, so the bundle
                    // always has card art and this value.
                    bundle.putString("lowestAppVersionCode", productData.getAppLowestVersion());
                    postPairingState(productData.getPairingConfig(), bundle);
                }
            }

            @Override
            public void onFailed(int retCode, String retMsg, ProductInfoResponse result) {
                Logger.error("occurs an error for querying special product, errorCode: " + retCode + " errorMsg: " + retMsg);
                ServiceResult serviceResult = new ServiceResult(retCode,
                        ErrorMessages.getMessage(getApplication(), retCode, retMsg));
                // Failures go to queryResult, not pairingState, with a message that ErrorMessages
                // derives from the code and server message.
                queryResult.setValue(serviceResult);
            }
        });
    }

    /**
     * One pairing decision: a step constant, an optional config and optional extras for the next
     * screen.
     */
    public static class PairingState {
        public static final int STEP_PAIRING_UNSUPPORTED = 1;
        public static final int STEP_PAIRING_PROMPT = 2;
        public static final int STEP_PAIRING_DIRECT = 3;
        public static final int STEP_PUBLISHING_PROGRESS = 4;

        private int step;
        private PairingConfig pairingConfig;
        private Bundle extras;

        /**
         * Leaves config and extras null. It is used for the UNSUPPORTED and progress steps.
         */
        PairingState(int step) {
            this.step = step;
        }

        PairingState(int step, PairingConfig pairingConfig, Bundle extras) {
            this.step = step;
            this.pairingConfig = pairingConfig;
            this.extras = extras;
        }

        /**
         * Copies this state's extras into the given bundle, overwriting keys that are the same.
         * When the argument is null, it returns a new empty bundle without these extras. For
         * example, calling it with null on a state that has card art still returns an empty
         * bundle.
         */
        public Bundle mergeExtras(Bundle bundle) {
            if (this.extras != null && bundle != null) {
                bundle.putAll(this.extras);
            }
            return bundle != null ? bundle : new Bundle();
        }

        public PairingConfig getPairingConfig() {
            return pairingConfig;
        }

        /**
         * False for every step except DIRECT, so the UNSUPPORTED and progress steps fail both this
         * check and isPromptUi.
         */
        public boolean isPairingDirect() {
            return step == STEP_PAIRING_DIRECT;
        }

        public boolean isPromptUi() {
            return step == STEP_PAIRING_PROMPT;
        }
    }
}
