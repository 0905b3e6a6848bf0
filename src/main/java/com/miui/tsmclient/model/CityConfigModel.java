/*
 * Keeps a DalmeDorServiceManager for the model's lifetime and applies a city's RF configuration
 * through it, saving the city in preferences only when that succeeds. setCity asks
 * CityConfigManager for the city's config and passes its selected URL to the service manager.
 * Failures map to result codes: 2 when the config fetch throws IOException, and -1 when the
 * manager has been released. A NfcFeatureException or a returned code 17 becomes
 * UnSupportedException, which setCity turns into code 0, the same code used for a city with no
 * config.
 */
package com.miui.tsmclient.model;

import errors.NfcFeatureException;
import mvp.BaseModel;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.miui.dalmedor.entity.ProvinceEntity;
import com.miui.dalmedor.util.LogUtils;
import com.miui.dalmedor.util.PrefUtils;
import com.miui.tsmclientsdk.UnSupportedException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the DalmeDorServiceManager between onInit and onRelease and stores the current city in
 * prefs.
 */
public class CityConfigModel extends BaseModel {

    public static final String PREF_KEY_CURRENT_CITY_ID = "key_switch_current_city_id";
    public static final String PREF_KEY_CURRENT_CITY_NAME = "key_switch_current_city_name";
    /**
     * setCity writes this with the same city name as PREF_KEY_CURRENT_CITY_NAME; nothing in this
     * class reads it.
     */
    public static final String PREF_KEY_CACHE_CITY_NAME = "key_switch_cache_city_name";

    /**
     * Null before onInit and after onRelease; setRfConfig then leaves its default code -1 in
     * place.
     */
    private DalmeDorServiceManager mDalmeDorServiceManager;

    @Override
    protected void onInit() {
        super.onInit();
        mDalmeDorServiceManager = new DalmeDorServiceManager(getContext());
    }

    @Override
    protected void onRelease() {
        if (mDalmeDorServiceManager != null) {
            mDalmeDorServiceManager.release();
            mDalmeDorServiceManager = null;
        }
        super.onRelease();
    }

    // should not call this method on main thread
    public ServiceResult setCity(ProvinceEntity.CityEntity city) {
        // The RF path may fetch config over the network and call the service, so this blocks; an
        // unsupported RF config becomes ServiceResult(0).
        ServiceResult response;

        try {
            response = setRfConfigByCity(city.getCode());
        } catch (UnSupportedException e) {
            LogUtils.e("rfConfig is not supported on setCity", e);
            // treated as success
            response = new ServiceResult(0);
        }

        // The preferences are written only on success, so a failed attempt leaves the previously
        // saved city in place.
        if (response.isSuccess()) {
            PrefUtils.putString(getContext(), PREF_KEY_CURRENT_CITY_ID, city.getCode());
            PrefUtils.putString(getContext(), PREF_KEY_CURRENT_CITY_NAME, city.getCity());
            PrefUtils.putString(getContext(), PREF_KEY_CACHE_CITY_NAME, city.getCity());
        }

        return response;
    }

    public String getCurrentCityId() {
        // Returns null when no city has ever been saved successfully.
        return PrefUtils.getString(getContext(), PREF_KEY_CURRENT_CITY_ID, null);
    }

    public ProvinceEntity.CityEntity getCurrentCity(@NonNull ArrayList<ProvinceEntity> provinceEntities) {
        // If no city is saved, the id is null, and TextUtils.equals then matches only a city whose
        // code is also null.
        String currentCityId = getCurrentCityId();
        ProvinceEntity.CityEntity currentCity = null;
        for (ProvinceEntity provinceEntity : provinceEntities) {
            List<ProvinceEntity.CityEntity> cityEntities = provinceEntity.getCities();
            for (ProvinceEntity.CityEntity cityEntity : cityEntities) {
                if (TextUtils.equals(currentCityId, cityEntity.getCode())) {
                    currentCity = cityEntity;
                    // break leaves only the inner loop, so later provinces are still scanned, and
                    // if a code appears in two provinces the last match is returned.
                    break;
                }
            }
        }
        return currentCity;
    }

    /**
     * The parameter receives a city code, not a name, as setCity passes city.getCode().
     */
    private ServiceResult setRfConfigByCity(String city) throws UnSupportedException {
        CityConfigManager.CityConfig cityConfig;
        try {
            cityConfig = CityConfigManager.getInstance().getCityConfig(getContext(), city, false);
        } catch (IOException e) {
            LogUtils.e("setRfConfig cityId: " + city + ", get rfConfigUrl failed");
            // network request for the rf config failed
            return new ServiceResult(2);
        }

        // A city with no config returns code 0, so the caller's success path treats it like a
        // successful setup.
        if (cityConfig == null) { // city not configured
            return new ServiceResult(0);
        } else {
            return setRfConfig(cityConfig);
        }
    }

    private ServiceResult setRfConfig(@NonNull CityConfigManager.CityConfig cityConfig) throws UnSupportedException {
        // Stays -1 when the manager is null, i.e. when setCity runs after onRelease or before
        // onInit.
        ServiceResult response = new ServiceResult(-1);
        if (mDalmeDorServiceManager != null) {
            try {
                response = mDalmeDorServiceManager.setRfConfig(cityConfig.selectUrl());
            } catch (NfcFeatureException e) {
                response = new ServiceResult(17);
            }
            // 17: interface not supported by the service
            if (response.code == 17) {
                throw new UnSupportedException("DalmeDorServiceManager setRfConfig not support");
            }
        }
        return response;
    }
}
