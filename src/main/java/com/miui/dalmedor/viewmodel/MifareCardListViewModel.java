/*
 * Loads the door-card product list and the cloud Mifare card list as two concurrent requests,
 * combines them into a two-section list, and publishes a CardListResult. loadMifareCards zips both
 * requests, so the merge runs only after both succeed; if either request fails, the whole load
 * fails. CardListResult.fromError turns that exception into an error code. The subscription is
 * kept so that onCleared can cancel an unfinished load.
 */
package com.miui.dalmedor.viewmodel;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import tsm.request.CloudMifareCardListRequest;
import tsm.request.CloudMifareCardListRequest.CloudMifareCardListResponse;
import tsm.request.DoorCardProductListRequest;

import callback.LoggingObserver;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.DoorCardGroupInfo;
import com.miui.dalmedor.entity.DoorCardProduct;
import com.miui.dalmedor.entity.DoorCardProductGroup;
import com.miui.dalmedor.entity.DoorCardProductResult;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.Logger;

import tsm.error.ErrorCodeException;

import network.RequestException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import network.ErrorInfo;
import network.RequestManager;

import request.GsonRequest;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MifareCardListViewModel extends AndroidViewModel {

    private MutableLiveData<CardListResult> cardListResult = new MutableLiveData<>();
    private Context context;
    /**
     * Holds only the most recent load, since each call to loadMifareCards overwrites it; onCleared
     * cancels that one.
     */
    private Subscription subscription;

    public MifareCardListViewModel(@NonNull Application application) {
        super(application);
        this.context = application;
    }

    @Override
    protected void onCleared() {
        if (subscription != null) {
            subscription.unsubscribe();
        }
        super.onCleared();
    }

    public LiveData<CardListResult> getCardList() {
        return cardListResult;
    }

    /**
     * Builds the result shape: index 0 holds cloud cards and index 1 door cards, and each
     * non-empty section starts with a header DoorCardProduct that carries only a group title. For
     * example, 2 cloud cards and no door cards give [[header, c1, c2], []]. If both sections are
     * empty, the outer list itself is empty.
     */
    private List<List<DoorCardProduct>> mergeProducts(DoorCardProductResult doorCardProductResult,
                                                      CloudMifareCardListResponse cloudMifareCardListResponse) {
        List<DoorCardProduct> allList = new ArrayList<>();
        List<DoorCardProduct> cloudRecommendCards = new ArrayList<>();
        List<DoorCardProduct> doorCardProducts = new ArrayList<>();

        if (cloudMifareCardListResponse != null) {
            // Null entries are skipped, and every kept entry is flagged as a cloud card before it
            // is grouped.
            for (DoorCardProduct product : cloudMifareCardListResponse.getCloudCards()) {
                if (product != null) {
                    product.setCloudCard(true);
                    cloudRecommendCards.add(product);
                }
            }
        }

        if (doorCardProductResult != null) {
            for (DoorCardGroupInfo doorCardProduct : doorCardProductResult.getDoorCardGroupInfoList()) {
                if (doorCardProduct != null) {
                    // Each non-null group contributes the product it wraps, in server order.
                    doorCardProducts.add(doorCardProduct.getDoorCardProduct());
                }
            }
        }

        if (!CollectionUtils.isListEmpty(doorCardProducts)) {
            DoorCardProduct doorCardProduct = new DoorCardProduct();
            doorCardProduct.setCardTypeGroup(context.getString(R.string.nextpay_door_card_title));
            // The header is inserted at index 0 only after the items are collected, so it always
            // comes first in its section.
            doorCardProducts.add(0, doorCardProduct);
        }

        if (!CollectionUtils.isListEmpty(cloudRecommendCards)) {
            DoorCardProduct doorCardProduct = new DoorCardProduct();
            doorCardProduct.setCardTypeGroup(context.getString(R.string.mifare_cloud_card));
            cloudRecommendCards.add(0, doorCardProduct);
        }

        allList.addAll(doorCardProducts);

        List<List<DoorCardProduct>> products = new ArrayList<>();
        // Both sections are added together when either has content, so one of them may be an empty
        // list.
        if (!CollectionUtils.isListEmpty(cloudRecommendCards)
                || !CollectionUtils.isListEmpty(allList)) {
            products.add(cloudRecommendCards);
            products.add(allList);
        }
        return products;
    }

    /**
     * Blocks on the request future, so it must run off the main thread; loadMifareCards calls it
     * on an IO scheduler. Failure is read from the request after the response arrives, and the
     * error code and description come from the response body.
     */
    private DoorCardProductResult fetchDoorCardProductResult() throws Exception {
        GsonRequest<DoorCardProductGroup> request = new DoorCardProductListRequest(null);
        DoorCardProductGroup group = RequestManager.getInstance(context).sendRequest(request).get();
        if (!request.isSuccess()) {
            throw new ErrorCodeException(group.getErrorCode(), group.getErrorDesc());
        }
        return group.getDoorCardProductResult();
    }

    private CloudMifareCardListResponse fetchCloudCardList() throws Exception {
        CloudMifareCardListRequest request = new CloudMifareCardListRequest(null);
        CloudMifareCardListResponse response = RequestManager.getInstance(context).sendRequest(request).get();
        // Unlike the door-card request, the error details here come from the request's own
        // response object.
        if (!request.isSuccess()) {
            ErrorInfo errorInfo = request.getResponse().getError();
            throw new ErrorCodeException(errorInfo.code, errorInfo.message);
        }
        return response;
    }

    public void loadMifareCards() {
        // Each source subscribes on an IO thread, so the two requests run concurrently. zip calls
        // mergeProducts once both have emitted, and an exception from either source goes straight
        // to onError.
        subscription = Observable.zip(
                Observable.fromCallable(() -> fetchDoorCardProductResult()).subscribeOn(Schedulers.io()),
                Observable.fromCallable(() -> fetchCloudCardList()).subscribeOn(Schedulers.io()),
                (doorCardProductResult, cloudMifareCardListResponse) -> mergeProducts(doorCardProductResult, cloudMifareCardListResponse)
        )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoggingObserver<List<List<DoorCardProduct>>>() {
                    @Override
                    public void onNext(List<List<DoorCardProduct>> products) {
                        cardListResult.setValue(CardListResult.success(products));
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Logger.error("getMifareCardList with exception:", throwable);
                        cardListResult.setValue(CardListResult.fromError(throwable));
                    }

                });
    }

    /**
     * Holds either the products with code 0 or null products with an error code and message.
     */
    public static class CardListResult {
        private final List<List<DoorCardProduct>> cardProducts;
        private final Integer errorCode;
        private String errorMessage;

        private CardListResult(List<List<DoorCardProduct>> cardProducts, int errorCode, String errorMessage) {
            this.cardProducts = cardProducts;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        /**
         * Checks exception types in order: RequestException gives its status code, IOException
         * gives 2, and ErrorCodeException gives its code and message. Any other exception gives -1
         * with an empty message.
         */
        public static CardListResult fromError(Throwable throwable) {
            int errorCode = -1;
            String errorMessage = "";

            if (throwable instanceof RequestException) {
                errorCode = ((RequestException) throwable).getStatusCode();
            } else if (throwable instanceof IOException) {
                errorCode = 2;
            } else if (throwable instanceof ErrorCodeException) {
                errorCode = ((ErrorCodeException) throwable).getErrorCode();
                errorMessage = ((ErrorCodeException) throwable).getMessage();
            }
            return new CardListResult(null, errorCode, errorMessage);
        }

        public static CardListResult success(List<List<DoorCardProduct>> products) {
            return new CardListResult(products, 0, "");
        }

        public List<List<DoorCardProduct>> getCardProducts() {
            return cardProducts;
        }

        /**
         * The message shown is resolved by ErrorMessages from the stored code and any server
         * message.
         */
        public String getErrorMessage(Context context) {
            return ErrorMessages.getMessage(context, errorCode, errorMessage);
        }

        /**
         * Success is decided by the code alone; success() always stores 0.
         */
        public boolean isSuccess() {
            return errorCode == 0;
        }

    }

}
