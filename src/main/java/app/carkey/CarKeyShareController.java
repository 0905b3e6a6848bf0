/*
 * Serves the car key share API by running blocking work on an Rx background scheduler and posting
 * each ServiceResult into the caller's MutableLiveData on the main thread. Card lookups go through
 * CardInfoManager, which refreshes the CCC card group when the card is not cached. Share queries
 * first obtain the key configuration and then the merged shared list from SharedCarKeyQuery. A key
 * invitation is handed to EvreZaClient; when its status is "dk_inactive_tracked", the cards for
 * that vehicle OEM are refreshed and the key id is reported. releaseServices releases both helper
 * models and then this one.
 */
package app.carkey;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;

import callback.LoggingObserver;

import com.miui.dalmedor.evreza.ccc.api.EvreZaClient;
import com.miui.dalmedor.evreza.ccc.api.EvreZaData;
import com.miui.dalmedor.evreza.ccc.api.EvreZaException;
import com.miui.dalmedor.evreza.ccc.api.ResultCallback;
import com.miui.dalmedor.entity.CarKeyCardInfo;
import com.miui.dalmedor.entity.CardGroupType;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.NfcConfigsResponse;
import com.miui.dalmedor.model.ModelBase;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.tsmclient.model.SubscriptionModel;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.Logger;

import network.RequestException;
import rx.android.schedulers.AndroidSchedulers;
import rx.Observable;
import rx.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CarKeyShareController extends SubscriptionModel implements CarKeyShareApi<CarKeyCardInfo> {
    private SharedCarKeyQuery shareService;
    private CarKeyConfigTask configService;

    /**
     * Both helper models are created from the same context before this model attaches itself.
     */
    public CarKeyShareController(Context context) {
        shareService = ModelBase.createInstance(context, SharedCarKeyQuery.class);
        configService = ModelBase.createInstance(context, CarKeyConfigTask.class);
        attach(context, null);
    }

    static void notifyResult(CarKeyShareController controller,
            EvreZaData keyData, MutableLiveData<ServiceResult> callback) {
        controller.updateCardAndNotify(keyData, callback);
    }

    /**
     * Callers only test isSuccess. The config refresh may throw, and the other branch always
     * yields code 0 with the notification time as data.
     */
    private ServiceResult getKeyConfiguration(CarKeyCardInfo cardInfo)
            throws IOException, RequestException {
        if (cardInfo.isUpdateKeyConfiguration()) {
            // refresh current key config
            return configService.updateKeyConfiguration(cardInfo.getCardId());
        } else {
            // return latest key config time
            return new ServiceResult(0, Long.valueOf(cardInfo.getKeyConfigurationNotificationTime()));
        }
    }

    /**
     * On success, data holds a list of zero or one CarKeyCardInfo. The list is empty when the card
     * is still absent after a successful CCC refresh. A failed refresh copies its code and message
     * instead. The cast assumes any card stored under this id is a CarKeyCardInfo.
     */
    private ServiceResult findCarKeyCard(String cardId) throws Exception {
        CardInfoManager instance = CardInfoManager.getInstance(getContext());
        CardInfo cardInfo = instance.getCardInfo(cardId);
        ServiceResult serviceResult = new ServiceResult();
        if (cardInfo == null) {
            ServiceResult result = instance.updateCards(CardGroupType.CCC);
            if (result.isSuccess()) {
                cardInfo = instance.getCardInfo(cardId);
                List<CarKeyCardInfo> list = new ArrayList<>();
                serviceResult.code = 0;
                if (cardInfo != null) {
                    list.add((CarKeyCardInfo) cardInfo);
                }
                serviceResult.setData(list);
            } else {
                serviceResult.code = result.code;
                serviceResult.message = result.message;
            }
        } else {
            serviceResult.code = 0;
            List<CarKeyCardInfo> list = new ArrayList<>();
            list.add((CarKeyCardInfo) cardInfo);
            serviceResult.setData(list);
        }
        return serviceResult;
    }

    private ServiceResult querySharedCardList(CarKeyCardInfo cardInfo, String pageToken, String sharedId)
            throws Exception {
        ServiceResult serviceResult = new ServiceResult();
        try {
            serviceResult = getKeyConfiguration(cardInfo);
            if (serviceResult.isSuccess()) {
                // clear notification time
                cardInfo.setKeyConfigurationNotificationTime(0L);
                serviceResult = shareService.queryMergedSharedList(cardInfo, pageToken, sharedId);
            }
        } catch (RequestException requestException) {
            Logger.error("query shared card list", requestException);
            serviceResult.code = 14;
        } catch (IOException ioException) {
            Logger.error("query shared card list", ioException);
            serviceResult.code = 2;
        }
        // For example, an IOException while sharedId is "s1" yields code 2 with "s1" as data. An
        // empty or null sharedId leaves the data unchanged.
        if (!serviceResult.isSuccess()
                && !TextUtils.isEmpty(sharedId)) {
            // pass the sharedId back to the caller on failure
            serviceResult.setData(sharedId);
        }
        return serviceResult;
    }

    private ServiceResult updateCardForSharing(EvreZaData keyData) throws Exception {
        // NFC configs are fetched before the cards are updated. The update uses a template card
        // carrying only the vehicle OEM id taken from the key data.
        NfcConfigsResponse.NfcConfigs.fetchNfcConfigFromServer(getContext());
        Logger.info("sharing update card " + keyData.toString());
        CarKeyCardInfo cardInfo = new CarKeyCardInfo();
        cardInfo.setVehicleOEMId(keyData.getVehicleOemId());
        return CardInfoManager.getInstance(getContext()).updateCards(cardInfo);
    }

    /**
     * Update card on background and notify change on main thread.
     */
    private void updateCardAndNotify(EvreZaData keyData, MutableLiveData<ServiceResult> callback) {
        // The work runs on the io scheduler and is not registered with addSubscription. The
        // callback gets a new code 0 result holding the key id from onCompleted, not the
        // ServiceResult that updateCards emits.
        Observable.fromCallable(() -> updateCardForSharing(keyData))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoggingObserver<ServiceResult>() {
                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                        // notify result
                        ServiceResult result = new ServiceResult(0);
                        result.setData(keyData.getKeyId());
                        callback.setValue(result);
                    }
                });
    }

    @Override
    public void releaseServices() {
        // The helper models are released before this model releases itself.
        shareService.release();
        configService.release();
        release();
    }

    @Override
    public void processKeyInvitation(Bundle bundle, final MutableLiveData<ServiceResult> callback) {
        // connectionOk is true only when "pinAttempt" is exactly 2. A missing key reads as 0, so
        // it gives false.
        boolean connectionOk = bundle.getInt("pinAttempt") == 2;
        Uri uri = bundle.getParcelable("extra_data");
        String str = bundle.getString("pin");

        ResultCallback evreZaResultCallback = new ResultCallback<EvreZaData>() {
            @Override
            public void onResult(EvreZaData evreZaData) {
                // Any other status leaves the callback untouched for this result.
                if (TextUtils.equals(evreZaData.getStatus(), "dk_inactive_tracked")) {
                    notifyResult(CarKeyShareController.this, evreZaData, callback);
                }
            }

            @Override
            public void onError(Throwable evreZaException) {
                // Throwables other than EvreZaException post a result whose code is left as the
                // no-argument constructor set it.
                ServiceResult serviceResult = new ServiceResult();
                if (evreZaException instanceof EvreZaException) {
                    serviceResult.code = ((EvreZaException) evreZaException).getErrorCode();
                }
                callback.setValue(serviceResult);
            }
        };

        Context context = getContext();

        EvreZaClient evreZaClient = EvreZaClient.getInstance(context);
        evreZaClient.updateKeyByUri(uri, str, connectionOk, evreZaResultCallback);
    }

    @Override
    public void queryCardInfo(String cardId, MutableLiveData<ServiceResult> callback) {
        // add subscription
        addSubscription(Observable.fromCallable(() -> findCarKeyCard(cardId))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoggingObserver<ServiceResult>() {
                    @Override
                    public void onNext(ServiceResult serviceResult) {
                        ServiceResult result = new ServiceResult();
                        if (serviceResult.isSuccess()) {
                            // data[0] is the list built by findCarKeyCard. For example, a card
                            // still missing after a successful refresh gives an empty list, so the
                            // result has code 1 and no data.
                            Object[] data = serviceResult.data;
                            if (data != null && data.length > 0) {
                                // only the first car key info is returned
                                List<CarKeyCardInfo> list = (List<CarKeyCardInfo>) data[0];
                                if (CollectionUtils.isListEmpty(list)) {
                                    result.code = 1;
                                } else {
                                    result.code = 0;
                                    result.setData(list.get(0));
                                }
                            } else {
                                result.code = 1;
                            }
                        } else {
                            // A failed lookup passes its code and message through without data.
                            result.code = serviceResult.code;
                            result.message = serviceResult.message;
                        }
                        callback.setValue(result);
                    }
                }));
    }

    @Override
    public void queryShares(CarKeyCardInfo cardInfo, String pageToken, String sharedId,
            MutableLiveData<ServiceResult> callback) {
        addSubscription((Observable.fromCallable(() -> querySharedCardList(cardInfo, pageToken, sharedId))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoggingObserver<ServiceResult>() {
                    @Override
                    public void onNext(ServiceResult serviceResult) {
                        // The result is posted unchanged, including the mapped failure codes 14
                        // and 2 and any sharedId echoed back as data.
                        callback.setValue(serviceResult);
                    }
                })));
    }
}
