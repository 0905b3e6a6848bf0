/*
 * Pairs a city chooser view, which gets hot cities and the full list as separate lists, with a
 * presenter that fetches them.
 */
package com.miui.tsmclient.presenter;

import com.miui.tsmclient.common.mvp.IPresenter;
import com.miui.tsmclient.common.mvp.IView;
import com.miui.dalmedor.entity.CityInfo;

import java.util.List;

public class ChooseRecommendationCityContract {
    public interface View extends IView {
        void fetchCitiesSuccess(List<CityInfo> hotCities, List<CityInfo> cities);

        void fetchCitiesFail();
    }

    interface Presenter extends IPresenter<View> {
        void fetchCities();
    }
}
