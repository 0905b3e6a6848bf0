/*
 * Picks a city through a ChooseCityModel and is shared as a lazily created singleton. setSwipeCity
 * fetches the province list, searches the cities of every province for an exact name match and
 * passes the first match to the model's setCity. When nothing matches, it falls back to a
 * placeholder city with id "-1". fetchCities only relays the fetched list or the failure. Both
 * fetch methods create a fresh model and store it in a shared field that the callbacks and
 * setDummyCity later read.
 */
package com.miui.tsmclient.util;

import android.content.Context;

import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.dalmedor.entity.ProvinceEntity;
import mvp.BaseModel;
import com.miui.tsmclient.model.ChooseCityModel;

import java.util.List;
import com.miui.dalmedor.util.LogUtils;

public class SwitchDefaultCardHelper {

    private ChooseCityModel mChooseCityModel;

    private SwitchDefaultCardHelper() {
    }

    /**
     * volatile together with the second null check under the lock keeps double-checked locking
     * from publishing a partly built instance or creating two.
     */
    private volatile static SwitchDefaultCardHelper mHelper = null;

    public static SwitchDefaultCardHelper getInstance() {
        if (mHelper == null) {
            synchronized (SwitchDefaultCardHelper.class) {
                if (mHelper == null) {
                    mHelper = new SwitchDefaultCardHelper();
                }
            }
        }
        return mHelper;
    }

    public void setSwipeCity(Context context, String city, final ResponseListener<ProvinceEntity.CityEntity> listener) {
        // The field is overwritten on every call, so a later call replaces the model that an
        // earlier callback reads.
        mChooseCityModel = BaseModel.create(context, ChooseCityModel.class);
        mChooseCityModel.fetchCities(new ResponseListener<List<ProvinceEntity>>() {
            @Override
            public void onSuccess(List<ProvinceEntity> data) {
                LogUtils.d("queryPosition setSwipeCity success");
                for (int i = 0; i < data.size(); i++) {
                    List<ProvinceEntity.CityEntity> cityEntities = data.get(i).getCities();
                    for (ProvinceEntity.CityEntity entity : cityEntities) {
                        // The names are compared with equals, so the match is exact and
                        // case-sensitive.
                        if (entity.getCity().equals(city)) {
                            mChooseCityModel.setCity(entity, listener);
                            // Returning on the first match skips any later provinces and the
                            // placeholder fallback.
                            return;
                        }
                    }
                }

                setDummyCity(city, listener);
            }

            @Override
            public void onFailed(int errorCode, String errorMsg, List<ProvinceEntity> responseBody) {
                // The failure body has a different element type from the caller's listener, so
                // null is passed in its place.
                listener.onFailed(errorCode, errorMsg, null);
            }
        });
    }

    public void setDummyCity(String city, ResponseListener<ProvinceEntity.CityEntity> listener) {
        ProvinceEntity.CityEntity cityEntity = new ProvinceEntity.CityEntity();
        // The id "-1" marks a city that was not found in the fetched list.
        cityEntity.setCityEntity("-1", city);
        // This depends on a model set by an earlier fetch call on this instance; before any such
        // call the field is null.
        mChooseCityModel.setCity(cityEntity, listener);
    }

    public void fetchCities(Context context, final ResponseListener<List<ProvinceEntity>> listener) {
        mChooseCityModel = BaseModel.create(context, ChooseCityModel.class);
        mChooseCityModel.fetchCities(new ResponseListener<List<ProvinceEntity>>() {
            @Override
            public void onSuccess(List<ProvinceEntity> data) {
                listener.onSuccess(data);
            }

            @Override
            public void onFailed(int errorCode, String errorMsg, List<ProvinceEntity> responseBody) {
                listener.onFailed(errorCode, errorMsg, responseBody);
            }
        });

    }
}
