/*
 * Exposes the app's geofences through one shared client that picks a FenceStore and worker class
 * by SDK level and holds the loaded FenceMap. init starts a background thread that loads the map
 * from the store. Until that thread finishes, calls that need the map block in getLoadedFenceMap
 * and wake on notifyAll when loading ends. The load result reaches one weakly held FenceCallback,
 * once, on the main thread. Mutations and lookups are delegated to FenceMap with the store, and
 * their failures are logged and turned into false, null or empty results.
 */
package com.miui.dalmedor.geofence;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;

import com.miui.dalmedor.service.DaemonService;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.LogUtil;
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.dalmedor.worker.GeoFenceEventWorker;
import com.miui.dalmedor.worker.PolarisEventWorker;
import app.card.select.SelectCardPreferenceUtil;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

public class GeoFencingClient {

    private static volatile GeoFencingClient instance;
    private final FenceStore store;
    /**
     * Returned by getWorkerClass and chosen together with the store.
     */
    private final Class<? extends ListenableWorker> workerClass;

    /**
     * Held weakly, so methods fetch the context each time, and some return early or skip work when
     * it is gone.
     */
    private final WeakReference<Context> context;
    private WeakReference<FenceCallback> callbackRef;
    private FenceMap fenceMap;
    private boolean initialized;

    /**
     * Volatile, so readers outside the lock, such as countFences and the posted callback, see the
     * flag set by the loader thread.
     */
    private volatile boolean loaded;

    private GeoFencingClient(Context context) {
        this.context = new WeakReference<>(context);
        if (isPolarisSupported()) {
            store = new PolarisGeofenceImpl(context);
            workerClass = PolarisEventWorker.class;
        } else {
            store = new IzatGeofenceImpl(context);
            workerClass = GeoFenceEventWorker.class;
        }
    }

    /**
     * Double-checked locking: instance is volatile, so a fully constructed client is published.
     * The context comes from AppEnvironment at first call.
     */
    public static GeoFencingClient getInstance() {
        if (instance == null) {
            synchronized (GeoFencingClient.class) {
                if (instance == null) {
                    instance = new GeoFencingClient(AppEnvironment.getContext());
                }
            }
        }
        return instance;
    }

    private static int compareByDistance(Tracker t1, Tracker t2) {
        return Double.compare(t1.getDistance(), t2.getDistance());
    }

    private boolean isLoaded() {
        return loaded;
    }

    private boolean isPolarisSupported() {
        // Build.VERSION_CODES.S is API 31, so the Polaris store is used from API 32 on.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.S;
    }

    /**
     * Runs on the loader thread. The first check returns when loading is already done, but the
     * store read itself runs outside the lock.
     */
    private void loadFences() {
        synchronized (this) {
            if (loaded) {
                return;
            }
        }

        // fenceMap is assigned before loaded is set under the lock below, so threads woken by
        // notifyAll see it.
        fenceMap = store.loadFenceMap();

        Context context = this.context.get();
        // With no fences left, the remembered entered-location name is cleared and, when smart
        // card picking is on, card info is updated with no fence.
        if (fenceMap != null && fenceMap.isEmpty()) {
            PreferenceUtils.remove(context, "PREF_KEY_ENTER_LOCATION");
            if (SelectCardPreferenceUtil.isSmartPickCardEnabled(context)) {
                DaemonService.updateCardInfo(context, null, false);
            }
        }

        synchronized (this) {
            loaded = true;
            notifyAll();
            notifyCallback();
        }
    }

    /**
     * Posts to the main looper, and the loaded check runs there. If loading has not finished, the
     * posted task does nothing, and loadFences calls this again when it finishes. Once a callback
     * has been told, its reference is cleared so it is not told twice.
     */
    private void notifyCallback() {
        if (callbackRef == null) {
            return;
        }

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                FenceCallback callback = callbackRef.get();
                if (isLoaded()) {
                    if (callback != null) {
                        if (fenceMap != null) {
                            callback.onSuccess();
                        } else {
                            // A null map after loading means the store returned none, and that is
                            // reported as failure.
                            callback.onFailure();
                        }
                        callbackRef.clear();
                    }
                }
            }
        });
    }

    private void startLoadAsync() {
        LogUtil.debug("Geo fencingClient startLoadAsync");

        synchronized (this) {
            // Reset before the thread starts, so waiters in getLoadedFenceMap block until this
            // load completes.
            loaded = false;
        }

        String name = "Geo fencingClient startLoadAsync";
        new Thread(name) {
            @Override
            public void run() {
                loadFences();
            }
        }.start();
    }

    /**
     * Waits only after init. Each 10-second wait is followed by a new check of loaded inside the
     * loop, so it returns only once loading has finished. Before init it does not wait and throws
     * unless a map is already present, and callers catch that.
     */
    private FenceMap getLoadedFenceMap() {
        LogUtil.debug("Geo fencingClient getFenceMap mLoaded:" + loaded + " mIsInit:" + initialized);
        if (initialized) {
            synchronized (this) {
                while (!loaded) {
                    try {
                        wait(10000);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag that wait cleared.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }

        FenceMap ret = fenceMap;
        if (ret != null) {
            return ret;
        }

        throw new IllegalStateException("Geo fence client is not loaded correctly.");
    }

    public void setFenceEnabled(boolean isEnabled) {
        PreferenceUtils.putBoolean(context.get(), "key_fences_enable", isEnabled);
    }

    private FenceCallback loadListenerCallback;

    /**
     * Tells the listener when the fences are loaded or fail to load; null stops telling.
     */
    public void setGeoFenceLoadListener(final GeoFenceLoadListener listener) {
        // The callback is held weakly, so the wrapper is kept here for as long as it is set.
        loadListenerCallback = listener == null ? null : new FenceCallback() {
            @Override
            public void onSuccess() {
                listener.onLoadSuccess();
            }

            @Override
            public void onFailure() {
                listener.onLoadFailed();
            }
        };
        setCallback(loadListenerCallback);
    }

    /**
     * Replaces any earlier callback; calling notifyCallback here means a callback set after
     * loading is still told.
     */
    public void setCallback(FenceCallback callback) {
        callbackRef = new WeakReference<>(callback);
        notifyCallback();
    }

    public boolean addFence(@NonNull Fence fence) {
        try {
            return getLoadedFenceMap().addFence(context.get(), store, fence);
        } catch (Exception e) {
            LogUtil.error("adding geo failed", e);
        }
        return false;
    }

    public boolean addOrUpdateFence(@NonNull Fence fence) {
        try {
            return getLoadedFenceMap().addOrUpdateFence(context.get(), store, fence);
        } catch (Exception e) {
            LogUtil.error("addOrUpdate geo failed", e);
        }
        return false;
    }

    /**
     * Uses the current map without waiting, so nothing is cleared before loading has finished.
     */
    public void clearFences() {
        if (fenceMap != null) {
            fenceMap.removeAll(context.get(), store);
        }
    }

    public void removeFencesByAid(String aid) {
        // getFencesByAid returns a new list, so removing each fence does not disturb this loop.
        List<Fence> list = getFencesByAid(aid);
        for (Fence each : list) {
            removeFence(each);
        }
    }

    public void removeFence(@NonNull Fence fence) {
        try {
            getLoadedFenceMap().removeFence(context.get(), store, fence);
        } catch (Exception e) {
            LogUtil.error("deleting geo failed", e);
        }
    }

    public List<Fence> getFencesByAid(String aid) {
        try {
            return getLoadedFenceMap().getFencesByAid(aid);
        } catch (Exception e) {
            LogUtil.error("get fence failed", e);
        }
        return Collections.emptyList();
    }

    public Fence getFenceByRequestId(String requestId) {
        Fence ret = null;
        try {
            ret = getLoadedFenceMap().findByRequestId(requestId);
        } catch (Exception e) {
            LogUtil.error("get fence failed", e);
        }

        return ret;
    }

    public Fence getFenceByName(String name) {
        Fence ret = null;
        try {
            ret = getLoadedFenceMap().findByName(name);
        } catch (Exception e) {
            LogUtil.error("get fence failed", e);
        }

        return ret;
    }

    public Fence getInsideFence(double[] center, Fence refFence) {
        Context context = this.context.get();
        if (context == null) {
            LogUtil.debug("the context is null");
            return null;
        }

        // center needs at least two values: latitude, then longitude.
        if (center != null && center.length >= 2) {
            List<Tracker> trackerList = null;
            try {
                // Any failure here, such as the map not being loaded, leaves trackerList null, and
                // the method then returns null.
                trackerList = store.getFenceStatuses(context, getLoadedFenceMap(), center, refFence);
            } catch (Exception ignored) {
                LogUtil.info("get inside fence failed because of the geofencing is not initialized");
            }

            if (CollectionUtils.isListEmpty(trackerList)) {
                LogUtil.debug("fence status list is null");
                return null;
            }

            // A fence of the current RF card's aid wins over nearer fences. Example: with fences
            // of aid A at distance 120 and aid B at 50, card A gives the A fence; with card C,
            // sorting by distance gives the B fence.
            String currentRfAid = PreferenceUtils.getCurrentRfCard(context, false).getAid();

            for (Tracker each : trackerList) {
                Fence fence = each.getFence();
                if (TextUtils.equals(fence.getAid(), currentRfAid)) {
                    LogUtil.debug("getInsideFence fence:" + fence + " rfAid:" + currentRfAid);
                    return fence;
                }
            }

            trackerList.sort(GeoFencingClient::compareByDistance);
            return trackerList.get(0).getFence();
        }

        LogUtil.debug("The latitude or longitude are not valid values");

        return null;
    }

    public boolean hasNoFences() {
        try {
            return getLoadedFenceMap().isEmpty();
        } catch (Exception e) {
            LogUtil.error("counting fence failed", e);
        }
        return true;
    }

    public boolean isFenceEnabled() {
        return PreferenceUtils.getBoolean(context.get(), "key_fences_enable", false);
    }

    /**
     * Returns true only for a fence of the current RF card's aid, and then only when no
     * entered-fence name is stored or the names match.
     */
    public boolean isInTheFence(Fence fence) {
        Context context = this.context.get();
        String enteredFenceName = PreferenceUtils.getString(context, "PREF_KEY_ENTER_LOCATION", null);
        String rfAid = PreferenceUtils.getCurrentRfCard(context, false).getAid();
        if (fence == null) {
            LogUtil.debug("isInTheFence(fence: null)");
            return false;
        }

        LogUtil.debug(String.format("isInTheFence(fence: {aid = %s, name = %s}) rfCardAid = %s, enteredFenceName = %s", fence.getAid(), fence.getName(), rfAid, enteredFenceName));

        if (!TextUtils.equals(fence.getAid(), rfAid)) {
            return false;
        } else {
            return enteredFenceName == null || TextUtils.equals(fence.getName(), enteredFenceName);
        }
    }

    /**
     * Reads preferences directly instead of the in-memory map, so it works before init.
     */
    public boolean shouldLoadFences() {
        return isFenceEnabled() && !FenceMap.load(context.get()).isEmpty();
    }

    public boolean isAvailable() {
        return store.isEnabled();
    }

    /**
     * Before loading finishes, counts from the saved preferences instead of waiting, and returns
     * -1 when there is no context.
     */
    public int countFences(String aid) {
        if (loaded) {
            return getFencesByAid(aid).size();
        }

        int count = -1;

        Context context = this.context.get();
        if (context != null) {
            FenceMap map = FenceMap.load(context);
            count = map.getFencesByAid(aid).size();
        }

        return count;
    }

    public Class<? extends ListenableWorker> getWorkerClass() {
        return workerClass;
    }

    /**
     * Runs once, and only if the store is enabled. initialized is set only after the context check,
     * so it is never true without a load having started. Loading starts before store.init.
     */
    public void init() {
        if (initialized || !store.isEnabled()) {
            return;
        }

        Context context = this.context.get();
        if (context == null) {
            return;
        }

        initialized = true;

        startLoadAsync();
        store.init(context);
    }
}
