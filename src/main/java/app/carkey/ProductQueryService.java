/*
 * Issues product queries through the RequestManager fetched in init. The synchronous methods block
 * the calling thread, while the Async variants enqueue a request and report only through the
 * supplied ResultCallback. create returns an instance already attached to the context.
 */
package app.carkey;

import android.content.Context;

import com.miui.dalmedor.model.ModelBase;
import com.miui.dalmedor.util.Logger;

import network.ResultCallback;
import network.RequestManager;

import evreza.response.ProductInfoResponse;
import product.ProductSummaryResponse;

import evreza.request.CarKeyProductsRequest;
import evreza.request.ProductListRequest;

import request.GsonRequest;

import java.io.IOException;
import java.util.Map;

public class ProductQueryService extends ModelBase {
    private RequestManager requestManager;

    public static ProductQueryService create(Context context) {
        ProductQueryService service = new ProductQueryService();
        service.attach(context, null);
        return service;
    }

    @Override
    protected void init() {
        super.init();
        requestManager = RequestManager.getInstance(getContext());
    }

    /**
     * Returns null both when the request reports failure and when an IOException is caught, so
     * callers cannot tell the two cases apart.
     */
    public ProductInfoResponse.Data queryProductByParams(String productType,
            Map<String, String> params) {
        GsonRequest<ProductInfoResponse> request =
                new CarKeyProductsRequest(getContext(), productType, params, null);
        try {
            ProductInfoResponse productInfoResponse =
                    requestManager.execute(request).getResult();
            if (request.isSuccess()) {
                return productInfoResponse.getData();
            }
        } catch (IOException ioException) {
            Logger.error("query product list by special params, ", ioException);
        }
        return null;
    }

    /**
     * Unlike queryProductByParams, IOExceptions propagate to the caller and the request's success
     * flag is not checked before the result is returned.
     */
    public ProductSummaryResponse queryProductSummary() throws IOException {
        ProductListRequest productListRequest = new ProductListRequest(getContext(), null);
        return requestManager.execute(productListRequest).getResult();
    }

    /**
     * The two async methods differ only in passing an account-info string or a params map to the
     * request. Nothing is returned, and results arrive through the callback.
     */
    public void queryProductsAsync(String productType,
            String accountInfo, ResultCallback<ProductInfoResponse> callback) {
        CarKeyProductsRequest request = new CarKeyProductsRequest(getContext(), productType, accountInfo, callback);
        requestManager.enqueue(request);
    }

    public void queryProductsByParamsAsync(String productType,
            Map<String, String> params, ResultCallback<ProductInfoResponse> callback) {
        CarKeyProductsRequest request = new CarKeyProductsRequest(getContext(), productType, params, callback);
        requestManager.enqueue(request);
    }
}
