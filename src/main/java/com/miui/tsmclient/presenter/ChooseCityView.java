/*
 * Callbacks for a city picker: hot and full city lists on success, or an error state.
 */
package com.miui.tsmclient.presenter;

import com.miui.dalmedor.entity.CityInfo;

import mvp.BaseView;

import java.util.List;

public interface ChooseCityView extends BaseView {

    void showCities(List<CityInfo> hotCities, List<CityInfo> allCities);
    void showCityListError();
}
