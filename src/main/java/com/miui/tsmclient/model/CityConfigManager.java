/*
 * Loads per-city configuration records from a server request, saves the response JSON in
 * preferences as a fallback, and keeps the parsed records in memory keyed by city id.
 * getCityConfig goes through getConfigMap, which holds a lock while it fetches or reuses the map,
 * and then asks each record to pick its URL. CityConfig.selectUrl reads a key from the NFC
 * operation once and caches it on the singleton. It then matches the key against the record's
 * RfConfigRule ranges.
 */
package com.miui.tsmclient.model;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.miui.dalmedor.entity.GroupConfigInfo;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.LogUtil;
import com.miui.dalmedor.util.PreferenceUtils;

import network.RequestManager;
import request.GsonRequest;
import app.nfc2.Constants;
import app.nfc2.NfcOperatorFactory;
import tsm.request.GroupConfigRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class CityConfigManager {
    /**
     * volatile so that the double-checked creation in getInstance publishes a fully built object
     * to other threads.
     */
    private static volatile CityConfigManager instance;
    private final ReentrantLock lock = new ReentrantLock();
    private byte[] cachedKey;
    /**
     * Stays null until a fetch yields records; a fetch that throws leaves the previous map in
     * place.
     */
    private Map<String, CityConfig> configMap;

    private CityConfigManager() {
    }


    /**
     * A response from the network is used whenever one arrives, even if the request reports
     * failure. Only a successful request saves it under "key_city_config". If the request throws
     * or returns nothing, the saved JSON is parsed instead. When neither source gives data, this
     * throws IOException if the request failed, and returns null if it succeeded.
     */
    private Map<String, CityConfig> fetchCityConfigs(Context context) throws IOException {
        int errorCode = 1;
        GroupConfigInfo configInfo = null;
        Map<String, CityConfig> map = null;
        GsonRequest<GroupConfigInfo> request = new GroupConfigRequest(null, "CITY_CONFIG", null);
        try {
            GroupConfigInfo info = RequestManager.from(context).send(request).get();
            if (request.isSuccessful()) {
                PreferenceUtils.putString(context, "key_city_config", new Gson().toJson(info));
                errorCode = 0;
            }
            configInfo = info;
        } catch (IOException e) {
            LogUtil.e("ConfigListRequest Exception occurred on CityConfigManager", e);
        }
        if (configInfo == null) {
            String configStr = PreferenceUtils.getString(context, "key_city_config", null);
            if (!TextUtils.isEmpty(configStr)) {
                configInfo = new Gson().fromJson(configStr, GroupConfigInfo.class);
            }
        }
        if (configInfo != null) {
            List<CityConfig> configList = configInfo.getInfoList("CITY_CONFIG", CityConfig.class, new Gson());
            map = new HashMap<>();
            // A duplicate cityId keeps the record that appears last in the list.
            for (CityConfig config : configList) {
                map.put(config.cityId, config);
            }
        } else if (errorCode != 0) {
            LogUtil.i("fetchCityConfigMap failed");
            throw new IOException("network error occurred when fetch city config");
        }
        return map;
    }

    /**
     * The lock serializes fetching and reading. A null result stays null in the field, so the next
     * call fetches again, while this call gets an empty map on which every lookup misses.
     */
    private Map<String, CityConfig> getConfigMap(Context context, boolean forceUpdate) throws IOException {
        lock.lock();
        try {
            if (configMap == null || forceUpdate) {
                configMap = fetchCityConfigs(context);
            }
            if (configMap == null) {
                return Collections.emptyMap();
            }
            return configMap;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Reads the firmware version on the first call; later calls return the same array.
     */
    private byte[] readKey() {
        if (cachedKey != null) {
            return cachedKey;
        }
        return cachedKey = NfcOperatorFactory.getOperation().getFwVersion();
    }

    public static CityConfigManager getInstance() {
        if (instance == null) {
            synchronized (CityConfigManager.class) {
                if (instance == null) {
                    instance = new CityConfigManager();
                }
            }
        }
        return instance;
    }

    /**
     * Falls back to the "DEFAULT_CONFIG" record when the city has no record or its URL is empty.
     * Returns null when that record also gives no URL. Calling selectUrl here computes and caches
     * the URL of each record it checks.
     */
    public CityConfig getCityConfig(Context context, String cityId, boolean forceUpdate) throws IOException {
        Map<String, CityConfig> configMap = getConfigMap(context, forceUpdate);
        CityConfig config = configMap.get(cityId);
        if (config == null || TextUtils.isEmpty(config.selectUrl())) {
            config = configMap.get("DEFAULT_CONFIG");
        }
        if (config == null || TextUtils.isEmpty(config.selectUrl())) {
            return null;
        }
        return config;
    }

    public static final class CityConfig {

        @SerializedName("cityId")
        private String cityId;
        @SerializedName("rfConfigUrl")
        private String rfConfigUrl;
        @SerializedName("rfConfigList")
        private List<RfConfigRule> rfConfigList;
        private String selectedUrl;
        @SerializedName("version")
        private String version = "";

        public String getVersion() {
            return version;
        }

        /**
         * The result is fixed after the first call, an empty string included, until a refetch
         * builds new records. Example: key bytes {3, 1, 7}, rule A (major [1,4], minor [1], rom
         * [0,9], priority 2) and rule B (major [3], minor [0,2], rom [7], priority 5) both match,
         * so B's URL is chosen.
         */
        public String selectUrl() {
            if (selectedUrl != null) {
                return selectedUrl;
            }

            byte[] key = getInstance().readKey();
            // For the Constants.EMPTY_BYTES instance, the plain rfConfigUrl is used without any
            // rule matching.
            if (Constants.EMPTY_BYTES == key) {
                return selectedUrl = rfConfigUrl;
            }
            if (CollectionUtils.isListEmpty(rfConfigList)) {
                return selectedUrl = "";
            }
            List<RfConfigRule> filteredRules = new ArrayList<>();
            for (int i = 0; i < rfConfigList.size(); i++) {
                final RfConfigRule rule = rfConfigList.get(i);
                // The key must hold at least three bytes: index 0 is checked as major, 1 as minor
                // and 2 as rom.
                if (rule.majorInRange(key[0]) && rule.minorInRange(key[1]) && rule.romInRange(key[2])) {
                    filteredRules.add(rule);
                }
            }
            if (CollectionUtils.isListEmpty(filteredRules)) {
                return selectedUrl = "";
            }
            // Sorts by descending priority. Collections.sort is stable, so among equal priorities
            // the rule listed first wins.
            Collections.sort(filteredRules, new Comparator<RfConfigRule>() {
                @Override // java.util.Comparator
                public int compare(RfConfigRule rule1, RfConfigRule rule2) {
                    return rule2.getPriority() - rule1.getPriority();
                }
            });
            return selectedUrl = filteredRules.get(0).getUrl();
        }
    }

    public static final class RfConfigRule {

        @SerializedName("major")
        private int[] majorRange;

        @SerializedName("minor")
        private int[] minorRange;

        @SerializedName("priority")
        private int priority;

        @SerializedName("rom")
        private int[] romRange;

        @SerializedName("url")
        private String url;


        /**
         * A null range never matches. With two or more elements, the first two are inclusive
         * bounds, so [2,5] accepts 2 through 5 and any later elements are ignored. With one
         * element only that value matches, so [4] accepts only 4. A non-null array needs at least
         * one element.
         */
        private boolean majorInRange(int value) {
            if (majorRange == null) {
                return false;
            }
            boolean z = false;
            if (majorRange.length > 1) {
                if (value >= majorRange[0] && value <= majorRange[1]) {
                    z = true;
                }
                return z;
            }
            if (value == majorRange[0]) {
                z = true;
            }
            return z;
        }

        /**
         * Same rule as majorInRange, applied to the minor array.
         */
        private boolean minorInRange(int value) {
            if (minorRange == null) {
                return false;
            }
            boolean z = false;
            if (minorRange.length > 1) {
                if (value >= minorRange[0] && value <= minorRange[1]) {
                    z = true;
                }
                return z;
            }
            if (value == minorRange[0]) {
                z = true;
            }
            return z;
        }

        /**
         * Same rule as majorInRange, applied to the rom array.
         */
        private boolean romInRange(int value) {
            if (romRange == null) {
                return false;
            }
            boolean z = false;
            if (romRange.length > 1) {
                if (value >= romRange[0] && value <= romRange[1]) {
                    z = true;
                }
                return z;
            }
            if (value == romRange[0]) {
                z = true;
            }
            return z;
        }

        private String getUrl() {
            return url;
        }

        public int getPriority() {
            return priority;
        }
    }
}
