package com.miui.dalmedor.viewmodel;

import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.DoorCardProduct;
import com.miui.dalmedor.entity.ICCOACarKeyCardInfo;
import com.miui.dalmedor.entity.carkey.GroupTitle;
import com.miui.dalmedor.entity.carkey.IUICarKeyProduct;
import com.miui.dalmedor.entity.carkey.UIBannerProduct;
import com.miui.dalmedor.entity.carkey.UICarKeyProduct;
import com.miui.dalmedor.entity.carkey.UIShareCarKeyProduct;
import com.miui.dalmedor.entity.carkey.UITraditionalCarKeyProduct;
import com.miui.dalmedor.entity.evreza.ProductList;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.Logger;

import callback.LoggingObserver;
import app.carkey.ProductQueryService;
import tsmapi.AccountException;
import exception.RequestException;
import rx.Subscription;
import network.RequestManager;
import network.ResultCallback;
import product.ProductSummaryResponse;
import tsm.request.BannerRequest;
import tsm.request.ReceivedShareInvitationListRequest;
import tsm.request.ShareInvitationRejectRequest;
import response.BaseResponse;
import app.net.response.ShareInvitationsResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Holds the car-key list screen state. The published list is rebuilt from three parts:
 * cardProducts (product cards plus banner), displayedProducts (visible OEM entries) and
 * groupTitles.
 */
public class OemCarKeyListViewModel extends AndroidViewModel {
    private final ProductQueryService productManager;
    private final MutableLiveData<List<IUICarKeyProduct>> products;
    private final MutableLiveData<ServiceResult> loadState;
    private final MutableLiveData<ServiceResult> bindState;
    private BannerRequest bannerRequest;
    private ShareInvitationRejectRequest bindRequest;
    private final List<Subscription> subscriptions;
    private final List<IUICarKeyProduct> oemProducts;
    private final List<IUICarKeyProduct> cardProducts;
    private final List<IUICarKeyProduct> displayedProducts;
    private final List<IUICarKeyProduct> groupTitles;

    public OemCarKeyListViewModel(@NonNull Application application) {
        super(application);
        products = new MutableLiveData<>();
        loadState = new MutableLiveData<>();
        bindState = new ControlledLiveData<>();
        productManager = ProductQueryService.create(application);

        subscriptions = new ArrayList<>();
        oemProducts = new ArrayList<>();
        cardProducts = new ArrayList<>();
        groupTitles = new ArrayList<>();
        displayedProducts = new ArrayList<>();
    }

    /**
     * Order is fixed: cards first, then the visible OEM entries, then the group title. A banner
     * added later to cardProducts still comes before the OEM section.
     */
    private void publishList() {
        List<IUICarKeyProduct> result = new ArrayList<>(cardProducts);
        result.addAll(displayedProducts);
        result.addAll(groupTitles);
        products.setValue(result);
    }

    /**
     * Replaces the cached cards and OEM products. The group title is added to cards after
     * cardProducts has been copied. So it reaches the caller's list and groupTitles but not
     * cardProducts, and publishList adds it back from groupTitles.
     */
    private void applyOemProducts(List<IUICarKeyProduct> cards, List<IUICarKeyProduct> oems) {
        cardProducts.clear();
        cardProducts.addAll(cards);
        oemProducts.clear();
        oemProducts.addAll(oems);

        // Only the first OEM product is shown; it is marked expandable when more are available.
        if (!CollectionUtils.isListEmpty(cards) && !CollectionUtils.isListEmpty(oems)) {
            IUICarKeyProduct product = oems.get(0);
            if (oems.size() > 1) {
                product.setMore(true);
            }
            displayedProducts.add(product);

            IUICarKeyProduct groupTitle = new GroupTitle(getApplication(), 2, R.string.car_key_oem_list_group_title);
            cards.add(groupTitle);
            groupTitles.add(groupTitle);
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        productManager.release();
        RequestManager.getInstance(getApplication()).cancel(bannerRequest);
        RequestManager.getInstance(getApplication()).cancel(bindRequest);
        for (Subscription subscription : subscriptions) {
            subscription.unsubscribe();
        }
    }

    public LiveData<List<IUICarKeyProduct>> getProducts() {
        return products;
    }

    public LiveData<ServiceResult> getLoadState() {
        return loadState;
    }

    public MutableLiveData<ServiceResult> getBindState() {
        return bindState;
    }

    /**
     * Cancels any previous banner request before starting a new one. A response with items appends
     * one banner to cardProducts and republishes the list.
     */
    public void loadBanner() {
        if (bannerRequest != null) {
            RequestManager.getInstance(getApplication()).cancel(bannerRequest);
        }

        bannerRequest = new BannerRequest(getApplication(), "CAR_KEY_OEM_LIST_BANNER_KEY", null, new ResultCallback<BannerRequest.BannerResponse>() {
            @Override
            public void onFailed(int stateCode, String error, BannerRequest.BannerResponse cache) {
                Logger.i("getBanner errorCode: " + stateCode + ", errorMsg:" + error);
            }

            @Override
            public void onSuccess(BannerRequest.BannerResponse result) {
                List<BannerRequest.BannerItem> items = result.getData();
                if (!CollectionUtils.isListEmpty(items)) {
                    UIBannerProduct banner = new UIBannerProduct(items);
                    cardProducts.add(banner);
                    publishList();
                }
            }
        });
        RequestManager.getInstance(getApplication()).submit(bannerRequest);
    }

    /**
     * Received share invitations become the OEM products. An IOException or an unsuccessful
     * response gives an empty list instead of failing the whole load, and then no OEM section is
     * shown.
     */
    private List<IUICarKeyProduct> loadShareProducts() {
        List<IUICarKeyProduct> result = new ArrayList<>();
        ReceivedShareInvitationListRequest request = new ReceivedShareInvitationListRequest(1);
        try {
            RequestManager.getInstance(getApplication()).execute(request);
            if (request.isSuccess()) {
                ShareInvitationsResponse response = request.getResult();
                List<ICCOACarKeyCardInfo> datas = response.getData();
                if (!CollectionUtils.isListEmpty(datas)) {
                    for (ICCOACarKeyCardInfo data : datas) {
                        result.add(new UIShareCarKeyProduct(data));
                    }
                }
            }
        } catch (IOException e) {
            Logger.w("occur an error for getting share data of iccoa.");
        }
        return result;
    }

    /**
     * Throws AccountException with the server's code when the summary fails, or with -1 when it
     * carries no data. loadProducts maps these into loadState.
     */
    private List<IUICarKeyProduct> fetchProducts() throws Exception {
        ProductSummaryResponse productSummary = productManager.queryProductSummary();
        if (!productSummary.isSuccess()) {
            throw new AccountException(productSummary.getErrorCode(), productSummary.getErrorDesc());
        }

        ProductSummaryResponse.ProductSummary data = productSummary.getData();
        if (data == null) {
            throw new AccountException(-1);
        }

        List<IUICarKeyProduct> carKeyProducts = new ArrayList<>();
        List<DoorCardProduct> doorCardProductList = data.getDoorCards();
        List<ProductList.ProductInfo> productInfos = data.getProductInfos();
        carKeyProducts.addAll(UITraditionalCarKeyProduct.convert(doorCardProductList));
        // Product infos go in front of the door cards: door cards [D1, D2] and infos [P1] give
        // [P1, D1, D2].
        carKeyProducts.addAll(0, UICarKeyProduct.convert(productInfos));
        List<IUICarKeyProduct> shareCarKeyProducts = loadShareProducts();

        applyOemProducts(carKeyProducts, shareCarKeyProducts);
        return carKeyProducts;
    }

    /**
     * The subscription is kept so onCleared can unsubscribe it.
     */
    public void loadProducts() {
        Subscription subscription = Observable.fromCallable(this::fetchProducts)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoggingObserver<List<IUICarKeyProduct>>() {
                    @Override
                    public void onNext(List<IUICarKeyProduct> result) {
                        super.onNext(result);
                        // The list is published from the cached fields, not from result. The
                        // banner is requested only after the products load, so it lands behind
                        // them.
                        publishList();
                        loadBanner();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        ServiceResult result = new ServiceResult();
                        // Request errors map to 14 and I/O errors to 12. Any other throwable
                        // leaves the ServiceResult's default code.
                        if (e instanceof AccountException) {
                            result.code = ((AccountException) e).getErrorCode();
                            result.message = e.getMessage();
                        } else if (e instanceof RequestException) {
                            result.code = 14;
                        } else if (e instanceof IOException) {
                            result.code = 12;
                        }
                        loadState.setValue(result);
                    }
                });
        subscriptions.add(subscription);
    }

    /**
     * With more than one OEM product there are two cases. When collapsed (top marked more), the
     * top is dropped and the next one shown, still marked more if others remain: three become two
     * and the new top keeps the flag. When expanded, only the entry with a matching id leaves the
     * displayed list. With one or no OEM product, the whole OEM section, title included, is
     * removed.
     */
    public void removeProductById(String id) {
        if (oemProducts.size() > 1) {
            IUICarKeyProduct top = displayedProducts.get(0);
            if (!top.isMore()) {
                for (int i = 0; i < displayedProducts.size(); i++) {
                    IUICarKeyProduct product = displayedProducts.get(i);
                    if (TextUtils.equals(id, product.getId())) {
                        displayedProducts.remove(i);
                        break;
                    }
                }
            } else {
                displayedProducts.clear();
                oemProducts.remove(top);
                IUICarKeyProduct current = oemProducts.get(0);
                current.setMore(oemProducts.size() > 1);
                displayedProducts.add(current);
            }
        } else {
            oemProducts.clear();
            displayedProducts.clear();
            groupTitles.clear();
        }
        publishList();
    }

    /**
     * Success posts code 0 with groupId as the only extra. Failure posts the server code and
     * message with no extras.
     */
    public void bindCard(String invitationId, String groupId) {
        bindRequest = new ShareInvitationRejectRequest(invitationId, groupId, new ResultCallback<BaseResponse>() {
            @Override
            public void onFailed(int errorCode, String errorMsg, BaseResponse response) {
                bindState.setValue(new ServiceResult(errorCode, errorMsg, new Object[]{}));
            }

            @Override
            public void onSuccess(BaseResponse response) {
                bindState.setValue(new ServiceResult(0, "", new Object[]{groupId}));
            }
        });
        RequestManager.getInstance(getApplication()).submit(bindRequest);
    }

    /**
     * Expands the OEM section to show every OEM product. Needs at least one OEM product, since
     * get(0) throws otherwise.
     */
    public void resetSelection() {
        oemProducts.get(0).setMore(false);
        displayedProducts.clear();
        displayedProducts.addAll(oemProducts);
        publishList();
    }
}
