/*
 * Serves two kinds of remote group configuration, log-capture settings and service whitelists,
 * from in-memory lists backed by JSON strings in shared preferences. The single instance loads
 * every cache once when it is built. After that, getLogCaptureConfigs refreshes from the server at
 * most once per day, and fetchWhitelist refreshes a whitelist when asked. A successful fetch
 * replaces the list in place and writes the server's raw content string back to preferences, where
 * the next start parses it again. The work needs the application context, which is held weakly;
 * once it is gone the other public methods return empty lists or do nothing.
 */
package com.miui.dalmedor.util;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miui.dalmedor.entity.GroupConfigInfo;
import com.miui.dalmedor.entity.LogCaptureConfig;
import com.miui.dalmedor.entity.ServiceWhitelist;

import card.api.ApiException;
import network.RequestManager;
import network.RequestException;
import tsm.request.GroupConfigRequest;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConfigManager {
    /**
     * Copy-on-write, so a list handed to callers can be iterated while a refresh clears and
     * refills it.
     */
    private final List<LogCaptureConfig> logCaptureConfigs = new CopyOnWriteArrayList<>();
    /**
     * Maps a whitelist type to its cached entries. It is filled at construction for the three
     * types that toPreferenceKey knows.
     */
    private final Map<String, List<ServiceWhitelist>> serviceWhitelists = new ConcurrentHashMap<>();
    /**
     * Reused across log-capture refreshes and cancelled before each new send.
     */
    private GroupConfigRequest configRequest;

    private final WeakReference<Context> contextRef;
    /**
     * Wall-clock milliseconds of the last successful log-capture fetch. It is 0 when nothing is
     * stored, which makes the first call fetch.
     */
    private long lastCaptureTime;

    private static volatile ConfigManager instance;

    /**
     * Double-checked locking on a volatile field builds a single instance. Only the application
     * context is kept, so an activity passed in is not retained.
     */
    public static ConfigManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ConfigManager.class) {
                if (instance == null) {
                    instance = new ConfigManager(context.getApplicationContext());
                }
            }
        }

        return instance;
    }

    private ConfigManager(Context context) {
        contextRef = new WeakReference<>(context);
        loadLogCaptureCache();
        loadAllWhitelists();
    }

    /**
     * Maps a whitelist type to its preference key; any other type gives null.
     */
    private String toPreferenceKey(String whitelistType) {
        if (TextUtils.equals(whitelistType, "DKF_SERVICE_WHITELIST")) {
            return "dkf_service_whitelist";
        } else if(TextUtils.equals(whitelistType, "MI_TSM_SERVICE_WHITELIST")) {
            return "mi_tsm_service_whitelist";
        } else if (TextUtils.equals(whitelistType, "ICCOA2_SERVICE_WHITELIST")) {
            return "iccoa_dkf_service_whitelist";
        }
        return null;
    }

    /**
     * Returns the live list from the map, which fetchWhitelist clears and refills in place. An
     * unknown or cleared type gets a new empty list that is not stored.
     */
    private List<ServiceWhitelist> getWhitelist(String whitelistType) {
        if (serviceWhitelists.containsKey(whitelistType)) {
            return serviceWhitelists.get(whitelistType);
        }

        return new ArrayList<>();
    }

    private void loadLogCaptureCache() {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }

        lastCaptureTime = PreferenceUtils.getLong(context, "capture_log_time", 0L);

        String cachedCaptureLogConfigs = PreferenceUtils.getString(context, "capture_log_content", "");

        // Gson gives null for the empty default string, so the emptiness check below guards the
        // addAll.
        List<LogCaptureConfig> cachedConfigs = new Gson().fromJson(cachedCaptureLogConfigs, new TypeToken<List<LogCaptureConfig>>(){}.getType());
        if (!CollectionUtils.isListEmpty(cachedConfigs)) {
            logCaptureConfigs.addAll(cachedConfigs);
        }
    }

    private void loadWhitelist(String whitelistType) {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }

        String cachedSerials = PreferenceUtils.getString(context, toPreferenceKey(whitelistType), null);

        List<ServiceWhitelist> cachedWhitelists = new Gson().fromJson(cachedSerials, new TypeToken<List<ServiceWhitelist>>(){}.getType());
        // Stores a mutable list even when nothing is cached, so a later fetch can fill it in
        // place.
        List<ServiceWhitelist> whitelist = CollectionUtils.isListEmpty(cachedWhitelists) ? new ArrayList<ServiceWhitelist>() : new ArrayList<>(cachedWhitelists);
        serviceWhitelists.put(whitelistType, whitelist);
    }

    private void loadAllWhitelists() {
        loadWhitelist("MI_TSM_SERVICE_WHITELIST");
        loadWhitelist("DKF_SERVICE_WHITELIST");
        loadWhitelist("ICCOA2_SERVICE_WHITELIST");
    }

    public void clearWhitelist(String whitelistType) {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }

        // After removal, getWhitelist falls back to a fresh list until a successful fetch puts one
        // back.
        serviceWhitelists.remove(whitelistType);
        PreferenceUtils.remove(context, toPreferenceKey(whitelistType));
    }

    public List<LogCaptureConfig> getLogCaptureConfigs() {
        Context context = contextRef.get();
        if (context == null) {
            return new CopyOnWriteArrayList<>();
        }

        // 距上次拉取不超过一天时直接使用缓存
        long timeSinceLastCapture = System.currentTimeMillis() - lastCaptureTime;
        // 86400000 ms is 24 hours. For example, if the last fetch was 23 hours ago, the cached
        // list is returned without a request.
        if (timeSinceLastCapture <= 86400000L) {
            return logCaptureConfigs;
        }

        // Cancels any earlier send of the shared request before reusing it.
        RequestManager.getInstance(context).cancel(configRequest);
        if (configRequest == null) {
            configRequest = new GroupConfigRequest(null, "LOG_CAPTURE_CONFIG", null);
        }

        try {
            GroupConfigInfo configInfo = RequestManager.getInstance(context).sendRequest(configRequest).getResult();
            if (configRequest.isSuccess()) {
                // Cleared only after a successful response, so a failed fetch keeps the old
                // entries.
                logCaptureConfigs.clear();
                // Only the first parsed group is used.
                List<List<LogCaptureConfig>> configsList =  configInfo.getInfoList("ALL", "LOG_CAPTURE_CONFIG", new TypeToken<List<LogCaptureConfig>>(){}.getType());
                if (!CollectionUtils.isListEmpty(configsList) && !CollectionUtils.isListEmpty(configsList.get(0))) {
                    logCaptureConfigs.addAll(configsList.get(0));
                }

                // The timestamp moves only on success, so after an IOException the next call tries
                // again instead of waiting a day.
                lastCaptureTime = System.currentTimeMillis();
                PreferenceUtils.putLong(context, "capture_log_time", lastCaptureTime);

                List<String> contentList  = configInfo.getContentList("ALL", "LOG_CAPTURE_CONFIG");
                String captureLogConfigs = CollectionUtils.isListEmpty(contentList) ? "" : contentList.get(0);
                PreferenceUtils.putString(context, "capture_log_content", captureLogConfigs);
            }
        } catch (IOException e) {
            Logger.exception("ConfigListRequest Exception occurred on ConfigUtils", e);
        }

        // Returns the live shared list, not a copy.
        return logCaptureConfigs;
    }

    public List<ServiceWhitelist> fetchWhitelist(boolean needUpdate, String whitelistType) throws ApiException {
        Context context = contextRef.get();
        if (context == null) {
            return new ArrayList<>();
        }

        List<ServiceWhitelist> whitelist = getWhitelist(whitelistType);
        // Without an update, the cached entries are returned as a copy, so callers cannot change
        // the cache.
        if (!needUpdate) {
            return new ArrayList<>(whitelist);
        }

        GroupConfigRequest request = new GroupConfigRequest(null, whitelistType, null);

        try {
            GroupConfigInfo groupConfigInfo = RequestManager.getInstance(context).sendRequest(request).getResult();
            if (request.isSuccess()) {
                // Clears the list held in the map in place. When the type had no entry, this is a
                // new list, which the put below stores.
                whitelist.clear();
                List<List<ServiceWhitelist>> serialsList = groupConfigInfo.getInfoList(whitelistType, new TypeToken<List<ServiceWhitelist>>(){}.getType(), new Gson());
                if (!CollectionUtils.isListEmpty(serialsList)) {
                    whitelist.addAll(serialsList.get(0));
                }

                List<String> contentList  = groupConfigInfo.getContentList(null, whitelistType);
                String newCachedSerials = CollectionUtils.isListEmpty(contentList) ? "" : contentList.get(0);
                PreferenceUtils.putString(context, toPreferenceKey(whitelistType), newCachedSerials);

                serviceWhitelists.put(whitelistType, whitelist);
            } else if (groupConfigInfo != null) {
                throw new ApiException(groupConfigInfo.getErrorCode(), groupConfigInfo.getErrorDesc());
            }
        } catch (RequestException e) {
            Logger.exception("ConfigListRequest InternalIOException occurred on ConfigManager", e);
            // Request errors are rethrown as ApiException with the request's status code. A plain
            // IOException is only logged, and the unchanged list is returned.
            throw new ApiException(e.getStatusCode(), e.getMessage());
        } catch (IOException e) {
            Logger.exception("ConfigListRequest IOException occurred on ConfigManager", e);
        }

        return new ArrayList<>(whitelist);
    }
}
