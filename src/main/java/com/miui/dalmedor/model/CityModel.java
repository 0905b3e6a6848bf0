/*
 * Loads the province and city list from a group-config request, looks up issued-card cities on a
 * new thread, and switches the chosen city on an io thread, with every result delivered to a
 * callback. The two Rx paths observe on the main thread and keep their subscriptions in one
 * CompositeSubscription. That set is created in init, so init must run before loadIssuedCities or
 * setCity. onDestroy cancels the latest city-list request and unsubscribes everything. After a
 * successful switch, the chosen city is uploaded together with the current location.
 */
package com.miui.dalmedor.model;

import com.miui.tsmclient.model.ServiceResult;
import com.miui.tsmclient.model.CitySwitchModel;
import android.location.Location;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CityInfo;
import com.miui.dalmedor.entity.GroupCityInfo;
import com.miui.dalmedor.entity.GroupConfigInfo;
import com.miui.dalmedor.entity.ProvinceEntity;
import com.miui.dalmedor.util.LocationHelper;
import com.miui.dalmedor.util.Logger;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;
import network.RequestManager;
import network.ResultCallback;
import callback.LoggingObserver;
import tsm.request.AllCityRequest;
import tsm.request.GroupConfigRequest;
import tsm.request.UploadCardLocationRequest;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CityModel extends CitySwitchModel {
    private GroupConfigRequest cityListRequest;
    /**
     * Created in init and unsubscribed in onDestroy, so pending main-thread callbacks from
     * loadIssuedCities and setCity stop firing after the model is destroyed.
     */
    private CompositeSubscription subscriptions;


    /**
     * Fire-and-forget upload of the city's name and code with the longitude and latitude; an
     * enqueue failure is only logged and does not change the result that setCity reports.
     */
    private void uploadChosenCity(@NonNull ProvinceEntity.CityEntity city) {
        Location location = LocationHelper.getInstance(getContext()).getLocation();
        UploadCardLocationRequest uploadCardLocationRequest = new UploadCardLocationRequest(city.getCity(), city.getCode(), location.getLongitude(), location.getLatitude(), null);
        try {
            RequestManager.getInstance(getContext()).enqueue(uploadCardLocationRequest);
        } catch (Exception e) {
            Logger.logException("Upload chosen city failed", e);
        }
    }

    @Override
    protected void init() {
        super.init();
        subscriptions = new CompositeSubscription();
    }

    @Override
    protected void onDestroy() {
        // Only the most recent list request is cancelled, because each loadCityList call replaces
        // this field.
        RequestManager.getInstance(getContext()).cancel(cityListRequest);
        if (subscriptions != null) {
            subscriptions.unsubscribe();
        }
        // The model's own requests and subscriptions are released before the base class tears
        // down.
        super.onDestroy();
    }

    /**
     * Each call builds a new request and overwrites cityListRequest without cancelling the earlier
     * one.
     */
    public void loadCityList(final ResultCallback<List<ProvinceEntity>> callback) {
        cityListRequest = new GroupConfigRequest(null, "ALL_CITY_LIST", new ResultCallback<GroupConfigInfo>() {
            @Override
            public void onFailed(int errorCode, String errorMsg, GroupConfigInfo output) {
                // An empty error message is replaced by the localized network error, and the
                // failed output is never passed on.
                callback.onFailed(errorCode, TextUtils.isEmpty(errorMsg) ? getContext().getString(R.string.error_network) : errorMsg, null);
            }

            @Override
            public void onSuccess(GroupConfigInfo output) {
                // Only the first content string is parsed, as one JSON array of provinces; for
                // example, "[{..},{..}]" yields two ProvinceEntity objects, and any further
                // strings are ignored.
                List<String> contents = output.getContentList("ALL", "ALL_CITY_LIST");
                Logger.info("GroupConfigInfo: " + output);
                Logger.info("contents: " + contents);

                if (contents.size() > 0) {
                    Gson gson = new GsonBuilder().create();
                    // The anonymous TypeToken subclass keeps the generic List<ProvinceEntity>
                    // type, so Gson builds ProvinceEntity elements and not generic maps.
                    Type type = new TypeToken<List<ProvinceEntity>>() {
                    }.getType();
                    List<ProvinceEntity> entities = gson.fromJson(contents.get(0), type);
                    callback.onSuccess(entities);
                } else {
                    // No content counts as success with an empty list, not as a failure.
                    callback.onSuccess(new ArrayList<ProvinceEntity>());
                }
            }
        });
        try {
            RequestManager.getInstance(getContext()).enqueue(cityListRequest);
        } catch (Exception e) {
            // If enqueue throws, the exception is only logged and the callback is never invoked.
            Logger.logException("Request city list failed", e);
        }
    }

    /**
     * Blocking call that runs on the caller's thread; an IOException is logged and turned into
     * null, which loadIssuedCities reports as a failure.
     */
    private Map<String, List<CityInfo>> queryIssuedCities() {
        AllCityRequest allCityRequest = new AllCityRequest();
        try {
            GroupCityInfo cityInfoResponse = RequestManager.getInstance(getContext()).execute(allCityRequest).getResult();
            return cityInfoResponse.getGroupCityInfo();
        } catch (IOException e) {
            Logger.error("querying of issued card city info occurs exception" + e);
            return null;
        }
    }

    public void loadIssuedCities(final ResultCallback<Map<String, List<CityInfo>>> callback) {
        Subscription subscription = Observable.fromCallable(new Callable<Map<String, List<CityInfo>>>() {
            @Override
            public Map<String, List<CityInfo>> call() throws Exception {
                return queryIssuedCities();
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new LoggingObserver<Map<String, List<CityInfo>>>() {
                    @Override
                    public void onNext(Map<String, List<CityInfo>> issuedCities) {
                        // A null map (the query failed) and an empty map are both reported the
                        // same way: code -1 with the network error text.
                        if (issuedCities != null && !issuedCities.isEmpty()) {
                            if (callback != null) {
                                callback.onSuccess(issuedCities);
                            }
                        } else {
                            if (callback != null) {
                                callback.onFailed(-1, getContext().getString(R.string.error_network), null);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // Calling super keeps LoggingObserver's logging before the callback is
                        // told of the failure.
                        super.onError(throwable);
                        if (null != callback) {
                            callback.onFailed(-1, getContext().getString(R.string.error_network), null);
                        }

                    }
                });
        subscriptions.add(subscription);
    }

    /**
     * switchCity runs on an io thread, and its result is handled on the main thread.
     */
    public void setCity(final ProvinceEntity.CityEntity cityEntity,
                        final ResultCallback<ProvinceEntity.CityEntity> callback) {
        Subscription subscription = Observable.fromCallable(new Callable<ServiceResult>() {
            @Override
            public ServiceResult call() throws Exception {
                return switchCity(cityEntity);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new LoggingObserver<ServiceResult>("setCity is completed", "setCity error occurred") {
                    @Override
                    public void onNext(ServiceResult result) {
                        if (result.isSuccess()) {
                            // The upload runs before the callback, so the location report is
                            // queued even if the callback throws.
                            uploadChosenCity(cityEntity);
                            if (callback != null) {
                                callback.onSuccess(cityEntity);
                            }
                        } else {
                            if (callback != null) {
                                // The service's own failure code is passed through, with the
                                // common error text used when it has no message.
                                callback.onFailed(result.code, TextUtils.isEmpty(result.message) ? getContext().getString(R.string.error_common) : result.message, null);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        super.onError(throwable);
                        if (null != callback) {
                            // An exception thrown by switchCity becomes code -1 with the common
                            // error text.
                            callback.onFailed(-1, getContext().getString(R.string.error_common), null);
                        }
                    }
                });
        subscriptions.add(subscription);
    }
}
