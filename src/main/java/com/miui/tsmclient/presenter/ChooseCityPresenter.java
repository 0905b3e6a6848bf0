/*
 * Loads the list of cities for a city picker and hands it to a ChooseCityView. init stores the
 * context and creates the CityModel. fetchCities then asks that model for cities, and its callback
 * either splits the result map into hot cities and all cities or reports an error. The other
 * lifecycle overrides only pass through to the base presenter.
 */
package com.miui.tsmclient.presenter;

import android.content.Context;
import android.os.Bundle;

import com.miui.dalmedor.entity.CityInfo;
import com.miui.dalmedor.model.CityModel;
import com.miui.dalmedor.model.ModelBase;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.Logger;

import network.ResultCallback;
import mvp.BaseModel;
import mvp.BaseView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChooseCityPresenter extends BaseTsmPresenter<ChooseCityView> implements CityPresenter {

    private CityModel mChooseCityModel;

    @Override
    public void attach(BaseView view) {
        super.attach(view);
    }

    @Override
    public void subscribe(BaseModel model) {
        super.subscribe(model);
    }

    @Override
    public void unsubscribe(BaseModel model) {
        super.unsubscribe(model);
    }

    @Override
    public void init(Context context, Bundle savedInstanceState, Bundle extras) {
        // init sets up its state itself instead of calling super.init. The model exists only once
        // this has run, and fetchCities depends on it.
        mContext = context;
        mChooseCityModel = ModelBase.createInstance(context, CityModel.class);
    }

    @Override
    public void detach() {
        super.detach();
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public void fetchCities() {
        mChooseCityModel.loadIssuedCities(new ResultCallback<Map<String, List<CityInfo>>>() {
            @Override
            public void onSuccess(Map<String, List<CityInfo>> responseData) {
                Logger.e("fetchIssuedCardCitiesList success");
                // The response can arrive after the view is gone, so the view is checked before
                // any use; both callbacks do this.
                if (null == getView()) {
                    return;
                }
                // A null or empty map counts as failure and shows the error state, not empty
                // lists.
                if (CollectionUtils.isMapEmpty(responseData)) {
                    getView().showCityListError();
                    return;
                }
                // Defaults are empty lists, so a missing key still yields a list. A map with only
                // "cities" gives showCities(empty, cities).
                List<CityInfo> hotCities = new ArrayList<>();
                List<CityInfo> cities = new ArrayList<>();
                if (responseData.containsKey("hotCities")) {
                    hotCities = responseData.get("hotCities");
                }
                if (responseData.containsKey("cities")) {
                    cities = responseData.get("cities");
                }
                getView().showCities(hotCities, cities);
            }

            @Override
            public void onFailed(int errorCode, String message, Map<String, List<CityInfo>> responseData) {
                Logger.e("fetchIssuedCardCitiesList fail");
                if (null == getView()) {
                    return;
                }
                getView().showCityListError();
            }
        });
    }
}
