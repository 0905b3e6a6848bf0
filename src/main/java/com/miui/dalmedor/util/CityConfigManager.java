/*
 * Decides which city's RF configuration applies and whether it is current, then applies a chosen
 * city and waits for NFC. checkCityRfConfig checks permission and then takes one of two paths. It
 * either uses the cached city, or gets a location, resolves it to a city through MyPositionRequest
 * and the city list, and reports through CityCheckCallback. setCityConfigByCity stores a city
 * through CityModel and then waits on NfcEnableWaiter. release tears down the shared pending
 * request, Rx subscriptions and waiter.
 */
package com.miui.dalmedor.util;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.MyPositionInfo;
import com.miui.dalmedor.entity.ProvinceEntity;
import com.miui.dalmedor.model.CityModel;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.dalmedor.model.ModelBase;

import callback.LoggingObserver;
import network.RequestManager;
import network.ResultCallback;
import tsm.request.MyPositionRequest;

import java.util.List;
import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;
import com.miui.tsmclient.util.AppUtils;

public class CityConfigManager {

    private final CityModel cityModel;
    /**
     * Collects version-check subscriptions so release can cancel them together. In RxJava 1, once
     * unsubscribed it at once unsubscribes anything added later, so no version check runs after
     * release.
     */
    private final CompositeSubscription subscriptions;
    /**
     * Created on the first NFC wait and reused; release cancels it.
     */
    private NfcEnableWaiter nfcEnableWaiter;
    private LocationHelper.LocationListener locationListener;
    /**
     * Kept so release can cancel a position query still in flight; each new location query
     * replaces it.
     */
    private MyPositionRequest positionRequest;

    public CityConfigManager(Context context) {
        cityModel = ModelBase.createInstance(context.getApplicationContext(), CityModel.class);
        subscriptions = new CompositeSubscription();
    }

    /**
     * Runs isCityConfigLatest on the IO scheduler and delivers the result on the main thread.
     * onSuccess gets the entity's own city as currentCity along with the freshness flag. Any
     * exception is reported as code 12.
     */
    private void checkCityConfigVersion(ProvinceEntity.CityEntity cityEntity, final CityCheckCallback callback) {
        Logger.info("check city config version");
        Subscription subscription = Observable.fromCallable(() -> isCityConfigLatest(cityEntity))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoggingObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean value) {
                        callback.onSuccess(cityEntity.getCity(), cityEntity, value);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.error("check city config version, error: " + e);
                        callback.onFail(12, ErrorMessages.getMessage(cityModel.getContext(), 12, ""));
                    }
                });
        subscriptions.add(subscription);
    }

    /**
     * A config is latest when CityModel reports no RF config update for the entity. Its exceptions
     * reach onError.
     */
    private Boolean isCityConfigLatest(ProvinceEntity.CityEntity cityEntity) throws Exception {
        return !cityModel.isRfConfigUpdateAvailable(cityEntity);
    }

    /**
     * Resolves the coordinates to a city name, then compares it with the cached city. If the names
     * match, the cached entity is version-checked. A different name is looked up and reported with
     * isLatest true, with currentCity still the cached name. Request failures pass their code and
     * message through.
     */
    private void queryCityByLocation(Location location, final CityCheckCallback callback) {
        Logger.info("query current city by location");
        positionRequest = new MyPositionRequest(new ResultCallback<MyPositionInfo>() {
            @Override
            public void onFailed(int errorCode, String message, MyPositionInfo data) {
                Logger.info("query current city onFail called! error:" + message);
                callback.onFail(errorCode, message);
            }

            @Override
            public void onSuccess(MyPositionInfo result) {
                Logger.info("query current city onSuccess called!");
                ProvinceEntity.CityEntity cityEntity = cityModel.getCurrentCity();

                Logger.debug("query current city onSuccess called! position " + result.getCity()
                        + ", cache city: " + cityEntity);
                // 如果当前定位城市和本地城市配置相同，直接检查该城市配置是否最新
                if (TextUtils.equals(cityEntity.getCity(), result.getCity())) {
                    checkCityConfigVersion(cityEntity, callback);
                    return;
                }

                queryCityInfoByName(result.getCity(), new CityQueryCallback() {
                    @Override
                    public void onSuccess(ProvinceEntity.CityEntity locatedCityEntity) {
                        callback.onSuccess(cityEntity.getCity(), locatedCityEntity, true);
                    }

                    @Override
                    public void onFail(int errorCode, String message) {
                        callback.onFail(errorCode, message);
                    }
                });
            }
        }, location.getLatitude(), location.getLongitude());

        RequestManager.get(cityModel.getContext()).enqueue(positionRequest);
    }

    /**
     * Scans every province's cities in order and returns the first whose name equals cityName. If
     * nothing matches or the list is empty, it still succeeds with a new entity built from "-1"
     * and the name, so whenever loading succeeds an entity is returned.
     */
    private void queryCityInfoByName(final String cityName, final CityQueryCallback callback) {
        Logger.info("query city info by city name");
        cityModel.loadCityList(new ResultCallback<List<ProvinceEntity>>() {
            @Override
            public void onSuccess(List<ProvinceEntity> data) {
                if (!CollectionUtils.isListEmpty(data)) {
                    for (int i = 0; i < data.size(); i++) {
                        List<ProvinceEntity.CityEntity> entities = data.get(i).getCities();
                        for (ProvinceEntity.CityEntity cityEntity : entities) {
                            if (cityEntity.getCity().equals(cityName)) {
                                callback.onSuccess(cityEntity);
                                return;
                            }
                        }
                    }
                }

                ProvinceEntity.CityEntity cityEntity = new ProvinceEntity.CityEntity();
                cityEntity.setCityEntity("-1", cityName);
                callback.onSuccess(cityEntity);
            }

            @Override
            public void onFailed(int errorCode, String message, List<ProvinceEntity> data) {
                callback.onFail(errorCode, message);
            }
        });
    }

    /**
     * NFC waiting starts only after CityModel accepts the city. A setCity failure goes straight to
     * the callback and no wait begins.
     */
    private void applyCityConfig(ProvinceEntity.CityEntity cityEntity, final NfcCallback callback) {
        cityModel.setCity(cityEntity, new ResultCallback<ProvinceEntity.CityEntity>() {
            @Override
            public void onSuccess(ProvinceEntity.CityEntity provinceEntity) {
                startNfcRestart(callback);
            }

            @Override
            public void onFailed(int errorCode, String message, ProvinceEntity.CityEntity cityEntity) {
                callback.onFail(errorCode, message);
            }
        });
    }

    /**
     * A timeout is reported as code 10 with the NFC error string.
     */
    private void startNfcRestart(final NfcCallback callback) {
        Logger.info("nfc is restarting");
        if (nfcEnableWaiter == null) {
            nfcEnableWaiter = new NfcEnableWaiter();
        }
        nfcEnableWaiter.waitForNfc(cityModel.getContext(), new NfcEnableWaiter.NfcWaitCallback() {
            @Override
            public void onEnabled() {
                callback.onSuccess();
            }

            @Override
            public void onTimeout() {
                callback.onFail(10, cityModel.getContext().getString(R.string.error_nfc_message));
            }
        });
    }

    /**
     * Error codes: 100 when the required permission is missing, 101 when location cannot be used
     * and no city is cached, and 102 when the location request times out.
     */
    public void checkCityRfConfig(final CityCheckCallback callback) {
        Logger.info("check city rf config");
        if (!PermissionUtils.hasPermission(cityModel.getContext(), PermissionUtils.REQUIRED_PERMISSION)) {
            callback.onFail(100, "");
            return;
        }
        // With location off or invisible mode on, the cached city is the only source and no
        // location is requested.
        if (!LocationHelper.getInstance(cityModel.getContext()).isLocationEnabled(cityModel.getContext())
                || AppUtils.isInvisibleModeEnabled(cityModel.getContext())) {
            ProvinceEntity.CityEntity cityEntity = cityModel.getCurrentCity();
            if (TextUtils.isEmpty(cityEntity.getCity())) {
                callback.onFail(101, "");
            } else {
                checkCityConfigVersion(cityEntity, callback);
            }
            return;
        }

        // The listener is built once and reused across calls. A location flagged as unchanged is
        // ignored, so only a changed fix leads to a city query.
        if (locationListener == null) {
            locationListener = new LocationHelper.LocationListener() {
                @Override
                public void onLocation(Location location, boolean isLocationChanged) {
                    Logger.info("query local position called! isLatest: " + isLocationChanged);
                    if (isLocationChanged) {
                        queryCityByLocation(location, callback);
                    }
                }

                @Override
                public void onTimeout() {
                    Logger.info("query local position called! time out");
                    callback.onFail(102, "");
                }
            };
        }
        LocationHelper.getInstance(cityModel.getContext()).requestLocation(locationListener, 5000L);
    }

    /**
     * Passes the city list, or the failure with its code, message and data, straight through.
     */
    public void queryAllProvinces(final ResultCallback<List<ProvinceEntity>> callback) {
        cityModel.loadCityList(new ResultCallback<List<ProvinceEntity>>() {
            @Override
            public void onSuccess(List<ProvinceEntity> data) {
                callback.onSuccess(data);
            }

            @Override
            public void onFailed(int errorCode, String message, List<ProvinceEntity> data) {
                callback.onFailed(errorCode, message, data);
            }
        });
    }

    /**
     * Releases the model, cancels any pending position request, closes the subscription set and
     * cancels the NFC wait.
     */
    public void release() {
        cityModel.release();
        if (positionRequest != null) {
            RequestManager.get(cityModel.getContext()).cancel(positionRequest);
        }
        subscriptions.unsubscribe();
        if (nfcEnableWaiter != null) {
            nfcEnableWaiter.cancel();
        }
    }

    /**
     * Applies the given city directly, without location or version checks.
     */
    public void setCityConfigByCity(ProvinceEntity.CityEntity cityEntity, NfcCallback callback) {
        Logger.info("set city config by city");
        applyCityConfig(cityEntity, callback);
    }

    private interface CityQueryCallback {
        void onSuccess(ProvinceEntity.CityEntity cityEntity);

        void onFail(int errorCode, String message);
    }

    /**
     * currentCity is the cached city name; isLatest tells whether cityEntity's config is current.
     */
    public interface CityCheckCallback {
        void onSuccess(String currentCity, ProvinceEntity.CityEntity cityEntity, boolean isLatest);

        void onFail(int errorCode, String message);
    }

    public interface NfcCallback {
        void onSuccess();

        void onFail(int errorCode, String message);
    }
}
