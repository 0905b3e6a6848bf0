/*
 * Loads the selectable province and city list, loads the map of cities with issued cards, and
 * applies a city the user picks, on top of the RF handling inherited from CityConfigModel.
 * fetchCities enqueues an asynchronous group-config request and parses its first content string as
 * JSON. fetchIssuedCardCitiesList and setCity run blocking work on RxJava background schedulers
 * and call their listeners on the main thread. Their subscriptions go into mSubscriptions, which
 * exists only after onInit, so onInit must run before either is called. A successful setCity also
 * uploads the chosen city with the last known location, and onRelease cancels the pending config
 * request and drops outstanding subscriptions.
 */
package com.miui.tsmclient.model;

import android.location.Location;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.miui.tsmclient.R;
import com.miui.tsmclient.common.net.HttpClient;
import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.tsmclient.common.task.SimpleSubscriber;
import com.miui.dalmedor.entity.CityInfo;
import com.miui.dalmedor.entity.GroupCityInfo;
import com.miui.dalmedor.entity.GroupConfigInfo;
import com.miui.dalmedor.entity.ProvinceEntity;
import tsm.request.GroupConfigRequest;
import com.miui.tsmclient.net.request.IssuedCardCityInfoRequest;
import com.miui.tsmclient.net.request.UploadChooseCityRequest;
import com.miui.dalmedor.util.LogUtils;
import com.miui.tsmclient.util.ObjectUtils;
import com.miui.dalmedor.util.LocationHelper;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class ChooseCityModel extends CityConfigModel {
    /**
     * Holds only the most recent request, since each fetchCities call replaces it, so onRelease
     * can cancel just that one.
     */
    private GroupConfigRequest mConfigListRequest;

    /**
     * Unsubscribing this in onRelease stops results that arrive later from reaching listeners
     * after the model is released.
     */
    private CompositeSubscription mSubscriptions;

    @Override
    protected void onInit() {
        super.onInit();
        mSubscriptions = new CompositeSubscription();
    }

    /**
     * An empty content list still reports success, with an empty list, so callers must treat an
     * empty result as "no cities" rather than as an error.
     */
    public void fetchCities(final ResponseListener<List<ProvinceEntity>> listener) {
        mConfigListRequest = new GroupConfigRequest(null, "ALL_CITY_LIST",
                new ResponseListener<GroupConfigInfo>() {
                    @Override
                    public void onSuccess(GroupConfigInfo groupConfigInfo) {
                        // Only the first content string is parsed; any further entries are
                        // ignored, e.g. for ["[{...}]", "x"] only "[{...}]" is read.
                        List<String> contents = groupConfigInfo.getContentList("ALL", "ALL_CITY_LIST");
                        LogUtils.i("GroupConfigInfo: " + groupConfigInfo);
                        LogUtils.i("contents: " + contents);
                        if (contents.size() > 0) {
                            Gson gson = new GsonBuilder().create();
                            // The anonymous TypeToken subclass keeps the generic type
                            // List<ProvinceEntity>, so Gson builds ProvinceEntity elements instead
                            // of generic maps.
                            Type type = new TypeToken<List<ProvinceEntity>>() {
                            }.getType();
                            List<ProvinceEntity> provinceEntities = gson.fromJson(contents.get(0), type);
                            listener.onSuccess(provinceEntities);
                        } else {
                            listener.onSuccess(new ArrayList<ProvinceEntity>());
                        }
                    }

                    @Override
                    public void onFailed(int errCode, String msg, GroupConfigInfo extKey) {
                        // A null or empty server message is replaced by the localized network
                        // error text, so the listener always gets something to show.
                        listener.onFailed(errCode, TextUtils.isEmpty(msg) ? getContext().getString(R.string.error_network) : msg,
                                null);
                    }
                });
        // If enqueueing throws, the error is only logged and the listener is never called.
        try {
            HttpClient.getInstance(getContext()).enqueue(mConfigListRequest);
        } catch (Exception e) {
            LogUtils.e("Request city list failed", e);
        }
    }

    public void fetchIssuedCardCitiesList(final ResponseListener<Map<String, List<CityInfo>>> listener) {
        // The query blocks on a synchronous network call, so it runs on a new thread, and delivery
        // is switched back to the main thread for the listener.
        Subscription subscription = Observable.fromCallable(new Callable<Map<String, List<CityInfo>>>() {
            @Override
            public Map<String, List<CityInfo>> call() throws Exception {
                return queryIssuedCardCityInfoList();
            }
        })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SimpleSubscriber<Map<String, List<CityInfo>>>() {
                    @Override
                    public void onNext(Map<String, List<CityInfo>> cityInfoMap) {
                        // A null map, which queryIssuedCardCityInfoList returns on IOException,
                        // and an empty map are both reported as failure code -1.
                        if (ObjectUtils.isCollectionEmpty(cityInfoMap)) {
                            if (listener != null) {
                                listener.onFailed(-1, getContext().getString(R.string.error_network), null);
                            }
                        } else {
                            if (listener != null) {
                                listener.onSuccess(cityInfoMap);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Runs SimpleSubscriber's own handling first, then reports the error to
                        // the listener with code -1.
                        super.onError(e);
                        if (listener != null) {
                            listener.onFailed(-1, getContext().getString(R.string.error_network), null);
                        }
                    }
                });
        mSubscriptions.add(subscription);
    }

    /**
     * Wraps the blocking inherited setCity for UI callers; on success the listener receives the
     * same city object that was passed in.
     */
    public void setCity(final ProvinceEntity.CityEntity city, final ResponseListener<ProvinceEntity.CityEntity> listener) {
        Subscription subscription = Observable.fromCallable(new Callable<ServiceResult>() {
            @Override
            public ServiceResult call() throws Exception {
                // Resolves to the one-argument CityConfigModel.setCity, not to this method,
                // because the argument count differs.
                return setCity(city);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new SimpleSubscriber<ServiceResult>("setCity is completed", "setCity error occurred") {
                            @Override
                            public void onNext(ServiceResult baseResponse) {
                                if (baseResponse.isSuccess()) {
                                    // The upload is enqueued before the listener is told of
                                    // success, and its failure does not change the reported
                                    // outcome.
                                    uploadChosenCity(city);
                                    if (listener != null) {
                                        listener.onSuccess(city);
                                    }
                                } else {
                                    if (listener != null) {
                                        // The service result code is passed through unchanged,
                                        // e.g. 2 when fetching the city's RF config failed with an
                                        // IOException.
                                        listener.onFailed(baseResponse.code,
                                                TextUtils.isEmpty(baseResponse.message) ? getContext().getString(R.string.error_network) : baseResponse.message,
                                                null);
                                    }
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                super.onError(e);
                                if (listener != null) {
                                    listener.onFailed(-1, getContext().getString(R.string.error_network), null);
                                }
                            }
                        });

        mSubscriptions.add(subscription);
    }

    private void uploadChosenCity(@NonNull ProvinceEntity.CityEntity city) {
        // Sends the city name and code with the longitude and latitude of the last location
        // LocationHelper reports.
        Location location = LocationHelper.getInstance(getContext()).getLastLocation();
        UploadChooseCityRequest uploadChooseCityRequest = new UploadChooseCityRequest(
                city.getCity(),
                city.getCode(),
                location.getLongitude(),
                location.getLatitude(),
                null
        );
        try {
            HttpClient.getInstance(getContext()).enqueue(uploadChooseCityRequest);
        } catch (Exception e) {
            LogUtils.e("Upload chosen city failed", e);
        }
    }

    @Override
    protected void onRelease() {
        // Subclass cleanup runs before super.onRelease, which releases and clears the service
        // manager.
        HttpClient.getInstance(getContext()).cancel(mConfigListRequest);
        // The null check covers onRelease being called without a prior onInit.
        if (mSubscriptions != null) {
            mSubscriptions.unsubscribe();
        }
        super.onRelease();
    }

    private Map<String, List<CityInfo>> queryIssuedCardCityInfoList() {
        IssuedCardCityInfoRequest issuedCardCityInfoRequest = new IssuedCardCityInfoRequest();
        GroupCityInfo cityInfo = null;
        try {
            // A synchronous execute: IOException is logged and turned into null, while other
            // exceptions propagate to the Rx chain's onError.
            cityInfo = HttpClient.getInstance(getContext()).execute(issuedCardCityInfoRequest)
                    .getResult();
            return cityInfo.getGroupCityInfo();
        } catch (IOException e) {
            LogUtils.e("querying of issued card city info occurs exception" + e);
            return null;
        }
    }
}
