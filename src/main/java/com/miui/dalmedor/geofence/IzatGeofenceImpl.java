/*
 * Keeps geofences for saved fence records in the geofence service reached through IZatManager, and
 * stores each service handle back on its record. loadFenceMap connects in up to four attempts,
 * registers a logging callback and a broadcast PendingIntent, then loads the saved FenceMap and
 * restores it into this store. Between failed attempts it waits on a semaphore that the receiver
 * installed by init releases, so init must run before loadFenceMap for a broadcast to cut a wait
 * short. add, restore and unregister of a handled record need the service field, which only
 * loadFenceMap sets.
 */
package com.miui.dalmedor.geofence;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.DeviceUtils;
import com.qti.location.sdk.IZatGeofenceService;
import com.qti.location.sdk.IZatManager;
import com.dalmedor.smartcard.util.PendingIntentUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class IzatGeofenceImpl implements FenceStore {
    /**
     * Waits before the second, third and fourth attempts: up to 15 s, 15 s, then 210 s, so a run
     * with no broadcast spends at most 240 s waiting.
     */
    private static final long[] RETRY_DELAYS_MS = new long[]{
            15_000, 15_000, 210_000
    };
    /**
     * One attempt more than there are delays: four attempts, with a wait after each failure except
     * the last.
     */
    private static final int MAX_RETRY_COUNT = RETRY_DELAYS_MS.length + 1;
    /**
     * Lower-cased Build.DEVICE values that isEnabled accepts without checking the system property.
     */
    private static final HashSet<String> SUPPORTED_DEVICES = new HashSet<>();

    /**
     * Starts with no permits and gains one for each received broadcast. A permit released before
     * loadFenceMap starts waiting is taken by its first wait, which then returns at once.
     */
    private final Semaphore semaphore = new Semaphore(0);
    /**
     * Weak, so the store does not keep the context alive; loadFenceMap returns null once it has
     * been cleared.
     */
    private final WeakReference<Context> contextRef;

    /**
     * Set at the start of each loadFenceMap attempt; the other methods call it without a null
     * check, so they need a completed connect first.
     */
    private IZatGeofenceService geofenceService;
    private IzatGeofenceCallback callback;

    static {
        SUPPORTED_DEVICES.add("umi");
        SUPPORTED_DEVICES.add("lmi");
        SUPPORTED_DEVICES.add("cmi");
    }

    public IzatGeofenceImpl(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    public void register(FenceRecord record) {
        // Removing first means a record that already has a handle gets its geofence replaced
        // rather than a second one added to the service.
        unregister(record);
        add(record);
    }

    @Override
    public List<Tracker> getFenceStatuses(Context ctx, FenceMap fenceMap, double[] coordinate, Fence matchFence) {
        return Tracker.queryStatuses(fenceMap, coordinate, matchFence);
    }

    @Override
    public void unregister(FenceRecord record) {
        // A record without a handle was never added, so there is nothing to remove. The handle is
        // not cleared here; add overwrites it.
        if (record.handle != null) {
            geofenceService.removeGeofence(record.handle);
        }
    }

    @Override
    public void add(FenceRecord record) {
        IZatGeofenceService.IzatGeofence geofence = new IZatGeofenceService.IzatGeofence(
                record.fence.getLatitude(),
                record.fence.getLongitude(),
                record.fence.getRadius());

        geofence.setTransitionTypes(IZatGeofenceService.IzatGeofenceTransitionTypes.ENTERED_AND_EXITED);
        geofence.setConfidence(IZatGeofenceService.IzatGeofenceConfidence.HIGH);
        geofence.setNotifyResponsiveness(3000);

        // The fence travels as a Parcelable inside the context Bundle. restore reads it back under
        // the same key to match recovered geofences to records.
        Bundle context = new Bundle(Fence.class.getClassLoader());
        context.putParcelable("key_fence", record.fence);

        // The returned handle is what unregister and restore later use to identify this geofence.
        record.handle = geofenceService.addGeofence(context, geofence);
        Logger.d("add mGfHandle:" + record.handle + ", fence:" + record.fence.getName());
    }

    @Override
    public void restore(Map<String, List<FenceRecord>> map) {
        // Geofences the service still holds, keyed by handle. This may be null, which the loops
        // below treat as no geofences.
        Map<IZatGeofenceService.IZatGeofenceHandle, IZatGeofenceService.IzatGeofence> geofences
                = geofenceService.recoverGeofences();

        // Handles claimed by some record, so they survive the cleanup at the end.
        List<IZatGeofenceService.IZatGeofenceHandle> list = new ArrayList<>();
        for (Map.Entry<String, List<FenceRecord>> entry : map.entrySet()) {
            List<FenceRecord> records = entry.getValue();
            if (records == null) {
                continue;
            }

            for (FenceRecord record : records) {
                boolean isFenceExist = false;
                if (geofences != null) {
                    for (IZatGeofenceService.IZatGeofenceHandle handle : geofences.keySet()) {
                        Object value = handle.getContext();
                        if (value instanceof Bundle) {
                            Bundle context = (Bundle) value;
                            // Without the app's class loader the Bundle cannot unparcel a Fence.
                            // The match uses Fence.equals, so a record whose fence changed counts
                            // as missing.
                            context.setClassLoader(Fence.class.getClassLoader());
                            Fence fence = context.getParcelable("key_fence");
                            if (fence != null && fence.equals(record.fence)) {
                                record.handle = handle;
                                list.add(handle);
                                isFenceExist = true;
                                break;
                            }
                        }
                    }
                }

                Logger.d("recover mGfHandle fence:" + record.fence.getName() + ", isFenceExist:" + isFenceExist);
                // No recovered geofence matched, so the record is asked to register with this
                // store again.
                if (!isFenceExist) {
                    record.register(this);
                }
            }
        }

        // Recovered geofences that no record claimed are removed from the service. Example: three
        // recovered and two matched gives one removeGeofence call.
        if (!CollectionUtils.isMapEmpty(geofences)) {
            for (IZatGeofenceService.IZatGeofenceHandle handle : list) {
                geofences.remove(handle);
            }

            for (IZatGeofenceService.IZatGeofenceHandle handle : geofences.keySet()) {
                geofenceService.removeGeofence(handle);
            }
        }
    }

    @Override
    public void init(Context context) {
        // Registers an exported receiver that only senders holding the given permission can reach.
        // Each notify broadcast releases one semaphore permit for loadFenceMap's waits.
        ContextCompat.registerReceiver(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.i("Geo fence boot service start finish");
                semaphore.release();
            }
        }, new IntentFilter("com.xiaomi.polaris.GEO_NOTIFY"), "com.xiaomi.permission.GEOFENCE_BOOT_COMPLETE", null, ContextCompat.RECEIVER_EXPORTED);
    }

    @Override
    public FenceMap loadFenceMap() {
        FenceMap fenceMap = null;
        Context ctx = contextRef.get();
        if (ctx == null) {
            return null;
        }

        if (!isEnabled()) {
            return null;
        }

        // Each attempt repeats the full setup: connect, callback, PendingIntent, load and restore.
        // A throw at any step leads to a fresh attempt from the start.
        IZatManager ptManager = IZatManager.getInstance(ctx);
        for (int i = 0; i < MAX_RETRY_COUNT; i++) {
            try {
                geofenceService = ptManager.connectGeofenceService();
                callback = new IzatGeofenceCallback();
                geofenceService.registerForGeofenceCallbacks(callback);

                Intent intent = new Intent(ctx, GeoBroadcastReceiver.class);
                // FLAG_UPDATE_CURRENT with request code 0 makes repeated attempts update one
                // PendingIntent rather than create new ones; the helper supplies the mutability
                // flag.
                PendingIntent pIntent = PendingIntent.getBroadcast(ctx, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntentUtils.getMutablePendingIntentFlag());
                geofenceService.registerPendingIntent(pIntent);

                fenceMap = FenceMap.load(ctx);
                fenceMap.restoreTo(this);
                Logger.i("Geo fence version: " + ptManager.getVersion());
                return fenceMap;
            } catch (Exception e) {
                Logger.e("connecting geo fence service failed count:" + (i + 1), e);
            }

            // No wait follows the fourth attempt.
            if (i < MAX_RETRY_COUNT - 1) {
                try {
                    // Waits up to the delay for a boot broadcast. Example: after a failure at i =
                    // 0, a broadcast at 5 s sets i to 2 and the loop increment makes it 3. The
                    // final attempt then runs at once, skipping the 15 s and 210 s waits.
                    if (semaphore.tryAcquire(RETRY_DELAYS_MS[i], TimeUnit.MILLISECONDS)) {
                        // boot notification received: one last attempt right away
                        i = MAX_RETRY_COUNT - 2;
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; tryAcquire then throws at once on later waits,
                    // so the remaining attempts run back to back.
                    Thread.currentThread().interrupt();
                }
            }
        }

        // Reached only when every attempt threw.
        return fenceMap;
    }

    @Override
    public boolean isEnabled() {
        // Listed devices are always enabled; other devices need the boolean system property set.
        if (!SUPPORTED_DEVICES.contains(Build.DEVICE.toLowerCase())) {
            if (!DeviceUtils.getBooleanProperty("persist.sys.gps.fence")) {
                Logger.i("geo fence service is not supported");
                return false;
            }
        }
        return true;
    }

    /**
     * Only logs engine status, failed requests and transitions; it changes no state in this store.
     */
    public static class IzatGeofenceCallback implements IZatGeofenceService.IZatGeofenceCallback {
        @Override
        public void onEngineReportStatus(int event, Location location) {
            Logger.i("GeofenceCallback onEngineReportStatus: status=" + event);
        }

        @Override
        public void onRequestFailed(IZatGeofenceService.IZatGeofenceHandle handle, int event, int errorCode) {
            Logger.i("GeofenceCallback onEngineReportStatus: event=" + event + ", errorCode=" + errorCode);
        }

        @Override
        public void onTransitionEvent(IZatGeofenceService.IZatGeofenceHandle handle, int event, Location location) {
            Logger.i("GeofenceCallback onTransitionEvent: event=" + event);
        }
    }
}
