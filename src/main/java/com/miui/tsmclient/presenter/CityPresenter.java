/*
 * Package-private presenter contract whose only request is to fetch cities.
 */
package com.miui.tsmclient.presenter;

import mvp.BasePresenter;

interface CityPresenter extends BasePresenter {
    void fetchCities();
}
