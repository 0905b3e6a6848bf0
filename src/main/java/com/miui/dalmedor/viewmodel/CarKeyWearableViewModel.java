/*
 * Gathers car keys of four kinds (traditional proprietary, digital CCC, BLE and ICCOA) from the
 * local card store and from the server, turns them into UI items and publishes them through
 * LiveData. It also checks whether a paired wearable can accept a shared ICCOA key. refreshCarKeys
 * reads the local store on an io thread and hands that list to syncCarKeys. syncCarKeys fetches
 * the server list, rewrites each stored category and falls back to the local list if the fetch
 * fails. Results reach the UI only through setValue on the main thread, and the refresh and sync
 * subscriptions live in one CompositeSubscription that onCleared cancels.
 */
package com.miui.dalmedor.viewmodel;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.wear.WearInfoQuery;

import callback.LoggingObserver;

import com.android.bluetooth.ble.app.minearby.MiuiCarDataInfo;
import com.miui.tsmclient.entity.BLECarKeyInfo;
import com.miui.dalmedor.entity.CarKeyCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.ICCOACarKeyCardInfo;
import com.miui.dalmedor.entity.NfcConfigsResponse;
import com.miui.dalmedor.entity.ProprietaryCarKeyCardInfo;
import com.miui.dalmedor.entity.carkey.IUICarKeyInfo;
import com.miui.dalmedor.entity.carkey.UIBLECarKey;
import com.miui.dalmedor.entity.carkey.UICCCCarKey;
import com.miui.dalmedor.entity.carkey.UIEmptyCarKeyInfo;
import com.miui.dalmedor.entity.carkey.UIErrorCarKeyInfo;
import com.miui.dalmedor.entity.carkey.UIICCOACarKeyInfo;
import com.miui.dalmedor.entity.carkey.UITraditionalCarKeyCard;
import com.miui.dalmedor.entity.evreza.AccessControlResponseInfo;
import com.miui.dalmedor.entity.wear.WearInfoResult;
import com.miui.dalmedor.model.CardOperations;
import com.miui.dalmedor.model.CardProcessorRegistry;
import com.miui.dalmedor.model.IxroFenRuleManager;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.util.BleManager;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.IntentUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NetworkUtils;
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.dalmedor.worker.UploadBleCarKeyStatusWorker;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import network.RequestException;

import request.GsonRequest;

import network.RequestManager;

import tsm.request.CarKeyAccessCheckRequest;
import tsm.request.CarKeyListRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class CarKeyWearableViewModel extends AndroidViewModel {
    /**
     * Holds the card list, or a single UIErrorCarKeyInfo when loading failed. It is a
     * ControlledLiveData in Normal mode, so each observer gets each value at most once and an
     * observer added later gets no earlier value.
     */
    private MutableLiveData<List<IUICarKeyInfo>> carKeyList = new ControlledLiveData<>();
    /**
     * Receives a UIEmptyCarKeyInfo when no card of any kind exists, apart from carKeyList and with
     * the same once-per-observer delivery.
     */
    private ControlledLiveData<UIEmptyCarKeyInfo> emptyState = new ControlledLiveData<>();
    /**
     * Result of the latest wearable check; as a plain MutableLiveData it replays its last value to
     * each new observer.
     */
    private MutableLiveData<ServiceResult> result = new MutableLiveData<>();
    /**
     * Collects the refresh and sync subscriptions so onCleared can cancel work still running.
     */
    private CompositeSubscription disposables = new CompositeSubscription();

    public CarKeyWearableViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * Picks the UI type by asking the card predicates in order (traditional, digital, BLE, ICCOA)
     * and casts to the class that predicate implies; a card matching none is skipped, and input
     * order is kept.
     */
    private List<IUICarKeyInfo> toUiItems(List<CardInfo> cards) {
        List<IUICarKeyInfo> uiList = new ArrayList<>();
        for (CardInfo cardInfo : cards) {
            if (cardInfo.isTraditionalCarKeyCard()) {
                ProprietaryCarKeyCardInfo proprietaryCarKeyCardInfo = (ProprietaryCarKeyCardInfo) cardInfo;
                UITraditionalCarKeyCard traditionalCarKeyCard = new UITraditionalCarKeyCard(proprietaryCarKeyCardInfo);
                uiList.add(traditionalCarKeyCard);
            } else if (cardInfo.isDigitalCarKeyCard()) {
                CarKeyCardInfo carKeyCardInfo = (CarKeyCardInfo) cardInfo;
                UICCCCarKey cccCarKey = new UICCCCarKey(carKeyCardInfo);
                uiList.add(cccCarKey);
            } else if (cardInfo.isBLECarKeyCard()) {
                BLECarKeyInfo carKeyInfo = (BLECarKeyInfo) cardInfo;
                UIBLECarKey bleCarKey = new UIBLECarKey(carKeyInfo);
                uiList.add(bleCarKey);
            } else if (cardInfo.isICCOACarKeyCard()) {
                ICCOACarKeyCardInfo carKeyCardInfo = (ICCOACarKeyCardInfo) cardInfo;
                UIICCOACarKeyInfo iccoaCarKey = new UIICCOACarKeyInfo(carKeyCardInfo);
                uiList.add(iccoaCarKey);
            }
        }
        return uiList;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Unsubscribing drops pending loads and syncs, so their onNext never runs on a cleared
        // ViewModel.
        disposables.unsubscribe();
    }

    /**
     * Runs the check on an io thread and posts its ServiceResult on the main thread; an exception
     * goes to LoggingObserver, which cannot reach the private result, so result keeps its old
     * value.
     */
    public void checkWearable(final CarKeyCardInfo carKeyCardInfo) {
        Observable.fromCallable(() -> checkWearableStatus(carKeyCardInfo))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoggingObserver<ServiceResult>() {
                    @Override
                    public void onNext(final ServiceResult serviceResult) {
                        result.setValue(serviceResult);
                    }
                });
    }

    /**
     * Queries the paired wearables, then, for an ICCOA key only, asks the server for each wearable
     * model whether that model may accept sharing of this key.
     */
    private ServiceResult checkWearableStatus(CarKeyCardInfo carKeyCardInfo) throws Exception {
        Application context = getApplication();
        WearInfoQuery wearInfoQuery = new WearInfoQuery();
        ServiceResult serviceResult = wearInfoQuery.queryWearInfo(context);

        // Non-ICCOA keys and failed wearable queries return the query result as is, with its own
        // code and data.
        if (!carKeyCardInfo.isICCOACarKeyCard() || !serviceResult.isSuccess()) {
            return serviceResult;
        }

        // On success the first data element is read as the list of wearables.
        List<WearInfoResult.WearInfo> wearInfos = (List<WearInfoResult.WearInfo>) serviceResult.data[0];

        // For example, OEM id 12 and brand id 34 give the key id ICCOA_V2_12_34.
        String keyId = "ICCOA_V2_" + carKeyCardInfo.getVehicleOEMId() + "_" + carKeyCardInfo.getVehicleBrandId();
        // Default code -1, returned when the wearable list is empty, every request throws
        // IOException, or no model is accepted.
        serviceResult = new ServiceResult(-1);

        // Succeeds as soon as one wearable accepts the shared key
        for (WearInfoResult.WearInfo wearInfo : wearInfos) {
            GsonRequest<AccessControlResponseInfo> accessRequest = new CarKeyAccessCheckRequest(
                    context, "CAR_KEY_WEARABLE_ACCEPT_SHARING", keyId, wearInfo.getModel(), null
            );
            // An IOException skips only this wearable; the loop goes on with the next model.
            try {
                RequestManager.getInstance(context).execute(accessRequest);
            } catch (IOException e) {
                Logger.logError("check wear status on error", e);
                continue;
            }
            if (accessRequest.isSuccess()) {
                // Code 0 with an empty message and no data marks success; the wearable list is not
                // passed on.
                return new ServiceResult(0, "", new Object[0]);
            }
        }
        return serviceResult;
    }

    public LiveData<List<IUICarKeyInfo>> getCarKeyListLiveData() {
        return carKeyList;
    }

    public LiveData<UIEmptyCarKeyInfo> getEmptyStateLiveData() {
        return emptyState;
    }

    public LiveData<ServiceResult> getResultLiveData() {
        return result;
    }

    /**
     * With sync true and no network, a single UIErrorCarKeyInfo with code 2 is posted and nothing
     * is loaded; with sync false the network is not checked and the load and server sync run as
     * usual.
     */
    public void refreshCarKeys(boolean sync) {
        if (sync && !NetworkUtils.isNetworkAvailable(getApplication())) {
            List<IUICarKeyInfo> carKeyInfos = new ArrayList<>();
            carKeyInfos.add(new UIErrorCarKeyInfo(2));
            carKeyList.setValue(carKeyInfos);
            return;
        }

        // The local list is not posted here; it is passed to syncCarKeys as the fallback for a
        // failed server fetch.
        Subscription subscription = Observable.fromCallable(() -> loadCarKeys())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoggingObserver<List<IUICarKeyInfo>>() {
                    @Override
                    public void onNext(List<IUICarKeyInfo> list) {
                        // loadCarKeys never returns an empty list, so get(0) exists; a lone empty
                        // placeholder becomes an empty fallback, so a failed sync then shows an
                        // error item.
                        if (list.get(0) instanceof UIEmptyCarKeyInfo) {
                            syncCarKeys(Collections.emptyList());
                        } else {
                            syncCarKeys(list);
                        }
                    }
                });
        disposables.add(subscription);
    }

    /**
     * Returns either a single UIEmptyCarKeyInfo or UI items ordered CCC, proprietary, ICCOA, then
     * the BLE keys that pass the car data check.
     */
    private List<IUICarKeyInfo> loadCarKeys() throws Exception {
        List<CardInfo> proprietaryCarKeyInfoList = CardInfoManager.getInstance(getApplication()).getProprietaryCarKeyCards(null);
        List<CardInfo> carKeyInfoList = CardInfoManager.getInstance(getApplication()).getCCCCards(null);
        List<CardInfo> bleCarKeyInfoList = CardInfoManager.getInstance(getApplication()).getBLECarKeyCards(null);
        List<CardInfo> iccoaCarKeyInfoList = CardInfoManager.getInstance(getApplication()).getICCOACarKeyCards(null);

        List<IUICarKeyInfo> carKeyInfos ;
        // When every category is empty the placeholder returns early and no BLE check runs.
        if (CollectionUtils.isEmpty(proprietaryCarKeyInfoList) && CollectionUtils.isEmpty(carKeyInfoList) && CollectionUtils.isEmpty(bleCarKeyInfoList) && CollectionUtils.isEmpty(iccoaCarKeyInfoList)) {
            carKeyInfos = new ArrayList<>();
            carKeyInfos.add(new UIEmptyCarKeyInfo());
            return carKeyInfos;
        }
        List<CardInfo> cardInfos = new ArrayList<>();
        cardInfos.addAll(carKeyInfoList);
        cardInfos.addAll(proprietaryCarKeyInfoList);
        cardInfos.addAll(iccoaCarKeyInfoList);
        if (!CollectionUtils.isEmpty(bleCarKeyInfoList)) {
            // BLE keys no longer known to the car data service are reported as deleted and dropped
            for (Iterator<CardInfo> iterator = bleCarKeyInfoList.iterator(); iterator.hasNext(); ) {
                BLECarKeyInfo carKeyInfo = (BLECarKeyInfo) iterator.next();
                // A key survives only if BleManager has car data for it whose car id equals the
                // card id; for example, card id abc with no car data, or with car id xyz, is
                // removed.
                MiuiCarDataInfo carDataInfo = BleManager.getInstance(getApplication()).getCarData(carKeyInfo.getCardId(), carKeyInfo.getPackageName());
                if (carDataInfo != null && TextUtils.equals(carDataInfo.getCarId(), carKeyInfo.getCardId())) {
                    continue;
                }
                UploadBleCarKeyStatusWorker.scheduleBleCarKeyStatus(getApplication(), "delete", false, carKeyInfo);
                iterator.remove();
            }
        }
        cardInfos.addAll(bleCarKeyInfoList);
        carKeyInfos = new ArrayList<>();
        // Reached with an empty list only when BLE keys were the sole cards and all were pruned;
        // the placeholder is then returned as in the early case.
        if (CollectionUtils.isEmpty(cardInfos)) {
            carKeyInfos.add(new UIEmptyCarKeyInfo());
        } else {
            carKeyInfos = toUiItems(cardInfos);
        }
        return carKeyInfos;
    }

    /**
     * Runs synchronously on the calling thread and posts with setValue, so it must be called on
     * the main thread. Unlike loadCarKeys it skips the BLE check, orders CCC, proprietary, BLE,
     * ICCOA, and posts to emptyState instead of a placeholder.
     */
    public void refreshLocalCarKeys() {
        List<CardInfo> proprietaryCarKeyInfoList = CardInfoManager.getInstance(getApplication()).getProprietaryCarKeyCards(null);
        List<CardInfo> carKeyInfoList = CardInfoManager.getInstance(getApplication()).getCCCCards(null);
        List<CardInfo> bleCarKeyInfoList = CardInfoManager.getInstance(getApplication()).getBLECarKeyCards(null);
        List<CardInfo> iccoaCarKeyInfoList = CardInfoManager.getInstance(getApplication()).getICCOACarKeyCards(null);

        if (CollectionUtils.isEmpty(proprietaryCarKeyInfoList) && CollectionUtils.isEmpty(carKeyInfoList) && CollectionUtils.isEmpty(bleCarKeyInfoList) && CollectionUtils.isEmpty(iccoaCarKeyInfoList)) {
            emptyState.setValue(new UIEmptyCarKeyInfo());
        } else {
            List<CardInfo> cardInfos = new ArrayList<>();
            cardInfos.addAll(carKeyInfoList);
            cardInfos.addAll(proprietaryCarKeyInfoList);
            cardInfos.addAll(bleCarKeyInfoList);
            cardInfos.addAll(iccoaCarKeyInfoList);
            List<IUICarKeyInfo> carKeyInfos = toUiItems(cardInfos);
            carKeyList.setValue(carKeyInfos);
        }
    }

    /**
     * currentItems is what is shown again if the server fetch fails.
     */
    public void syncCarKeys(final List<IUICarKeyInfo> currentItems) {
        Subscription subscription = Observable.fromCallable(() -> syncCardsFromServer())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<CardInfo>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onNext(List<CardInfo> cardInfos) {
                        List<IUICarKeyInfo> carKeyInfos = new ArrayList<>();
                        // An empty server list goes to emptyState and leaves carKeyList at its
                        // previous value.
                        if (CollectionUtils.isEmpty(cardInfos)) {
                            emptyState.setValue(new UIEmptyCarKeyInfo());
                            return;
                        }

                        carKeyInfos.addAll(toUiItems(cardInfos));
                        carKeyList.setValue(carKeyInfos);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // A non-empty fallback list wins. Otherwise an error item carries the
                        // RequestException status code, or 2 for any other throwable, such as the
                        // plain Exception thrown when the response reports failure.
                        if (!CollectionUtils.isEmpty(currentItems)) {
                            carKeyList.setValue(currentItems);
                        } else {
                            int errorCode = 2;
                            if (throwable instanceof RequestException) {
                                RequestException exception = (RequestException) throwable;
                                errorCode = exception.getStatusCode();
                            }

                            List<IUICarKeyInfo> carKeyInfos = new ArrayList<>();
                            carKeyInfos.add(new UIErrorCarKeyInfo(errorCode));
                            carKeyList.setValue(carKeyInfos);
                        }
                    }
                });
        disposables.add(subscription);
    }

    /**
     * Fetches all key kinds in one request. It then replaces the stored cards category by category
     * in the order CCC, proprietary, BLE, ICCOA, and returns them combined in that order.
     */
    private List<CardInfo> syncCardsFromServer() throws Exception {
        Application context = getApplication();
        CarKeyListRequest deviceCardsRequest = new CarKeyListRequest(getApplication(), "ALL");
        CarKeyListRequest.CarKeyListResponse digitalCardsResult =
                RequestManager.getInstance(context).execute(deviceCardsRequest).getResponse();
        // An unsuccessful response aborts before any stored category is touched, with the server's
        // error description as the message.
        if (!deviceCardsRequest.isSuccess()) {
            throw new Exception(digitalCardsResult.getErrorDesc());
        }

        List<CardInfo> cardList = new ArrayList<>();
        List digitalCards = digitalCardsResult.getData().getCccKeys();

        // NFC configs are applied before the cards are stored and returned, so the keep-activated
        // flag is already set on them.
        applyNfcConfigs(getApplication(), digitalCards);
        // Each category is cleared and then refilled from the server list, so cards no longer on
        // the server disappear locally.
        CardInfoManager.getInstance(context).remove("EVREZA");
        if (!CollectionUtils.isEmpty(digitalCards)) {
            cardList.addAll(digitalCards);
            // Each CCC card goes through the EVREZA download with an update_rke operation before
            // the list is stored.
            CardOperations cardOperations = CardProcessorRegistry.getOperations("EVREZA");
            for (int i = 0; i < digitalCards.size(); i++) {
                Bundle params = new Bundle();
                params.putString("operation: ", "update_rke");
                cardOperations.download(context, (CardInfo) digitalCards.get(i), params);
            }
        }

        CardInfoManager.getInstance(context).put(digitalCards);
        List<ProprietaryCarKeyCardInfo> proprietaryCarKeyInfoList = digitalCardsResult.getData().getProprietaryCarKeys();
        applyNfcConfigs(getApplication(), proprietaryCarKeyInfoList);
        CardInfoManager.getInstance(context).remove("TRADITIONALCARKEYCARD");
        CardInfoManager.getInstance(context).put(proprietaryCarKeyInfoList);
        if (!CollectionUtils.isEmpty(proprietaryCarKeyInfoList)) {
            cardList.addAll(proprietaryCarKeyInfoList);
        }

        List<BLECarKeyInfo> bleCarKeyInfoList = digitalCardsResult.getData().getBleKeys();
        // BLE keys get the same car data check as in loadCarKeys, so rejected keys are neither
        // stored nor returned.
        if (!CollectionUtils.isEmpty(bleCarKeyInfoList)) {
            for (Iterator<BLECarKeyInfo> iterator = bleCarKeyInfoList.iterator(); iterator.hasNext(); ) {
                BLECarKeyInfo carKeyInfo = iterator.next();
                MiuiCarDataInfo carDataInfo = BleManager.getInstance(getApplication()).getCarData(carKeyInfo.getCardId(), carKeyInfo.getPackageName());
                if (carDataInfo != null && TextUtils.equals(carDataInfo.getCarId(), carKeyInfo.getCardId())) {
                    continue;
                }
                UploadBleCarKeyStatusWorker.scheduleBleCarKeyStatus(context, "delete", false, carKeyInfo);
                iterator.remove();
            }
        }
        CardInfoManager.getInstance(context).remove("BLECAR");
        CardInfoManager.getInstance(context).put(bleCarKeyInfoList);
        if (!CollectionUtils.isEmpty(bleCarKeyInfoList)) {
            cardList.addAll(bleCarKeyInfoList);
        }

        List<ICCOACarKeyCardInfo> iccoaCarKeyInfoList = digitalCardsResult.getData().getIccoaKeys();
        applyNfcConfigs(getApplication(), iccoaCarKeyInfoList);
        CardInfoManager.getInstance(context).remove("ICCOADIGITALKEY");
        CardInfoManager.getInstance(context).put(iccoaCarKeyInfoList);
        if (!CollectionUtils.isEmpty(iccoaCarKeyInfoList)) {
            cardList.addAll(iccoaCarKeyInfoList);
        }

        // Runs only after all four categories are rewritten; an exception earlier skips it and
        // reaches onError.
        IxroFenRuleManager.getInstance().refresh();
        return cardList;
    }

    /**
     * Reads configs from file first and from the server only when the file gives none; with no
     * configs, or an empty list, the cards are left unchanged.
     */
    private void applyNfcConfigs(Context context, List<? extends CardInfo> cardInfoList) {
        if (CollectionUtils.isEmpty(cardInfoList)) {
            return;
        }

        NfcConfigsResponse.NfcConfigs configs = NfcConfigsResponse.NfcConfigs.createConfigFromFile(context);
        if (configs == null) {
            configs = NfcConfigsResponse.NfcConfigs.fetchNfcConfigFromServer(context);
        }
        if (configs == null) {
            return;
        }

        for (CardInfo cardInfo : cardInfoList) {
            if (cardInfo == null) {
                continue;
            }
            // Each non-null card's keep-activated flag is set from the configs by its AID.
            cardInfo.setKeepActivated(configs.isKeepActivated(cardInfo.mAid));
            if (!cardInfo.isKeepActivated()) {
                continue;
            }
            String key = PreferenceUtils.KEY_PREFIX_KEEP_ACTIVATED + cardInfo.mAid;
            // The stored state is seeded from IntentUtils only while the preference is false or
            // missing; once true it is not overwritten here.
            if (!PreferenceUtils.getBoolean(context, key, false)) {
                PreferenceUtils.putBoolean(context, key, IntentUtils.getKeepActivatedState(context, cardInfo));
            }
        }
    }
}
