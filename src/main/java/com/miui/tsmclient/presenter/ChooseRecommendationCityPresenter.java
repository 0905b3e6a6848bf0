/*
 * Fetches the cities where cards have been issued and splits them into hot cities and the full
 * list for the chooser view. init sets the context and creates the model, so it must run before
 * fetchCities, which uses that model. Both listener callbacks return without effect when no view
 * is attached.
 */
package com.miui.tsmclient.presenter;

import android.content.Context;
import android.os.Bundle;

import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.dalmedor.entity.CityInfo;
import mvp.BaseModel;
import com.miui.tsmclient.model.ChooseCityModel;
import com.miui.dalmedor.util.LogUtils;
import com.miui.tsmclient.util.ObjectUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChooseRecommendationCityPresenter extends BasePresenter<ChooseRecommendationCityContract.View> implements ChooseRecommendationCityContract.Presenter {
    /**
     * Keys of the map returned by the model: one for the hot list and one for the full list.
     */
    private static final String HOTCITIES = "hotCities";
    private static final String CITIES = "cities";

    private ChooseCityModel mChooseCityModel;


    @Override
    public void init(Context context, Bundle bundle) {
        // The arguments bundle is ignored; only the context is kept.
        mContext = context;
        mChooseCityModel = BaseModel.create(mContext, ChooseCityModel.class);
    }

    @Override
    public void fetchCities() {
        mChooseCityModel.fetchIssuedCardCitiesList(new ResponseListener<Map<String, List<CityInfo>>>() {
            @Override
            public void onSuccess(Map<String, List<CityInfo>> cities) {
                LogUtils.d("fetchIssuedCardCitiesList success");
                if (getView() == null) {
                    return;
                }
                // Only an empty map counts as failure; a missing key leaves that list empty, so a
                // map holding only "cities" yields an empty hot list and a filled city list.
                if (ObjectUtils.isCollectionEmpty(cities)) {
                    getView().fetchCitiesFail();
                } else {
                    List<CityInfo> hotCities = new ArrayList<>();
                    List<CityInfo> cityList = new ArrayList<>();
                    if (cities.containsKey(HOTCITIES)) {
                        hotCities = cities.get(HOTCITIES);
                    }
                    if (cities.containsKey(CITIES)) {
                        cityList = cities.get(CITIES);
                    }
                    getView().fetchCitiesSuccess(hotCities, cityList);
                }
            }

            @Override
            public void onFailed(int errorCode, String errorMsg, Map errorData) {
                LogUtils.d("fetchIssuedCardCitiesList fail");
                if (getView() == null) {
                    return;
                }
                getView().fetchCitiesFail();
            }
        });
    }
}
