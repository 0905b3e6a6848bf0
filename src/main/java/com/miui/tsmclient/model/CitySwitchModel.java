/*
 * Switches the phone's current transit city: it loads the city's RF configuration, applies it
 * through a service manager when NFC is on, and on success stores the city ID, name and config
 * version in preferences. The lookups below read back those stored values, so they reflect the
 * last successful switch only. The service manager is made in init and released in onDestroy, and
 * applyRfConfig can only apply a config between those two calls.
 */
package com.miui.tsmclient.model;

import com.miui.dalmedor.model.ModelBase;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.miui.dalmedor.entity.ProvinceEntity;
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.dalmedor.util.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import errors.NfcFeatureException;

public class CitySwitchModel extends ModelBase {
    /**
     * Null before init and after onDestroy; applyRfConfig then returns the -1 result without
     * touching NFC.
     */
    private DalmeDorServiceManager rfConfigHelper;

    public static String getCurrentCityName(Context context) {
        return PreferenceUtils.getString(context, "key_switch_current_city_name", "");
    }

    private ServiceResult applyRfConfig(@NonNull CityConfigManager.CityConfig cityConfig) throws NfcFeatureException {
        ServiceResult result = new ServiceResult(-1);
        if (rfConfigHelper != null) {
            result = rfConfigHelper.setRfConfig(cityConfig.selectUrl());
            // Code 17 is turned into an exception so the caller can tell an unsupported feature
            // from other failures; setRfConfig then treats it as a success with code 0.
            if (result.code == 17) {
                throw new NfcFeatureException("DalmeDorServiceManager setRfConfig not support");
            }
        }
        return result;
    }

    private ServiceResult setRfConfig(ProvinceEntity.CityEntity cityEntity) {
        CityConfigManager.CityConfig cityConfig;
        try {
            cityConfig = CityConfigManager.getInstance().getCityConfig(getContext(), cityEntity.getCode(), false);
        } catch (IOException e) {
            LogUtil.warn("setRfConfig cityId: " + cityEntity.getCode() + ", get rfConfigUrl failed");
            // A failed config fetch returns code 2 before NFC is even checked.
            return new ServiceResult(2);
        }
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getContext());
        // With no adapter or NFC off, nothing is applied or stored and code 31 is returned.
        if (adapter != null && adapter.isEnabled()) {
            ServiceResult result;
            // A city with no config still counts as a success, so its ID and name are saved and
            // the stored version becomes "".
            if (cityConfig == null) {
                result = new ServiceResult(0);
            } else {
                try {
                    result = applyRfConfig(cityConfig);
                } catch (NfcFeatureException e2) {
                    LogUtil.error("rfConfig is not supported on setCity", e2);
                    result = new ServiceResult(0);
                }
            }
            if (result.isSuccess()) {
                PreferenceUtils.putString(getContext(), "key_switch_current_city_id", cityEntity.getCode());
                PreferenceUtils.putString(getContext(), "key_switch_current_city_name", cityEntity.getCity());
                // This stored version is what isRfConfigUpdateAvailable compares against later.
                PreferenceUtils.putString(getContext(), "key_current_rf_config_version", cityConfig == null ? "" : cityConfig.getVersion());
            }
            return result;
        }
        return new ServiceResult(31);
    }

    @Override
    protected void init() {
        super.init();
        this.rfConfigHelper = new DalmeDorServiceManager(getContext());
    }

    @Override
    protected void onDestroy() {
        if (this.rfConfigHelper != null) {
            this.rfConfigHelper.release();
            this.rfConfigHelper = null;
        }
        super.onDestroy();
    }

    public boolean isRfConfigUpdateAvailable(ProvinceEntity.CityEntity cityEntity) throws IOException {
        Context context = getContext();
        CityConfigManager.CityConfig cityConfig = CityConfigManager.getInstance().getCityConfig(context, cityEntity.getCode(), true);
        // Example: after switching to a city with no config the stored version is "", so a later
        // fetch giving version "3" differs and true is returned; a null config never reports an
        // update.
        if (cityConfig == null || TextUtils.equals(cityConfig.getVersion(), PreferenceUtils.getString(context, "key_current_rf_config_version", ""))) {
            return false;
        }
        return true;
    }

    public ProvinceEntity.CityEntity findCurrentCity(@NonNull ArrayList<ProvinceEntity> provinces) {
        ProvinceEntity.CityEntity currentCity = null;
        // Null when no city has been switched to yet; then only a city whose code is also null
        // would match.
        String currentCityId = getCurrentCityId();
        Iterator<ProvinceEntity> it = provinces.iterator();
        // every province is searched, so a match in a later province wins
        while (it.hasNext()) {
            for (ProvinceEntity.CityEntity cityEntity : it.next().getCities()) {
                if (TextUtils.equals(currentCityId, cityEntity.getCode())) {
                    currentCity = cityEntity;
                    break;
                }
            }
        }
        return currentCity;
    }

    public String getCurrentCityId() {
        return PreferenceUtils.getString(getContext(), "key_switch_current_city_id", null);
    }

    public ProvinceEntity.CityEntity getCurrentCity() {
        ProvinceEntity.CityEntity cityEntity = new ProvinceEntity.CityEntity();
        // The defaults "-1" and "" give a placeholder entity when nothing is stored, rather than
        // null.
        cityEntity.setCityEntity(PreferenceUtils.getString(getContext(), "key_switch_current_city_id", "-1"), PreferenceUtils.getString(getContext(), "key_switch_current_city_name", ""));
        return cityEntity;
    }

    public ServiceResult switchCity(ProvinceEntity.CityEntity cityEntity) {
        return setRfConfig(cityEntity);
    }
}
