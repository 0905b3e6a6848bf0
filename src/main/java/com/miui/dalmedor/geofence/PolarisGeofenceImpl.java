/*
 * Keeps geofences for saved fence records in the geofence service obtained from PolarisManager,
 * tracking each one by the request id the service returns and stores on the record. loadFenceMap
 * connects in up to four attempts ten seconds apart, registers a component to receive events, then
 * loads the saved FenceMap and restores it into this store. register, unregister, add and restore
 * do nothing while the service field is null, and they log an AppException from the service
 * instead of throwing it. getFenceStatuses asks the service which fences contain the device, and
 * falls back to local computation when the service package is too old.
 */
package com.miui.dalmedor.geofence;

import polarisgeofence.PolarisGeofenceService;

import app.exception.AppException;

import polaris.PolarisManager;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;

import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.CoordinateConverter;
import com.miui.dalmedor.util.DeviceUtils;
import com.miui.dalmedor.util.Logger;
import com.xiaomi.gnss.polaris.geofence.MiGeofence;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PolarisGeofenceImpl implements FenceStore {
    /**
     * Weak, so the store does not keep the context alive; loadFenceMap returns null once it has
     * been cleared.
     */
    private WeakReference<Context> contextRef;
    /**
     * Null until a loadFenceMap attempt obtains it; register, unregister, add and restore return
     * early while it is null.
     */
    private PolarisGeofenceService polarisService;
    private PolarisManager polarisManager;

    public PolarisGeofenceImpl(Context context) {
        this.contextRef = new WeakReference<>(context);
        // The manager is taken from the context just passed in, which the caller still holds
        // strongly at this point.
        this.polarisManager = PolarisManager.getInstance(contextRef.get());
    }

    @Override
    public void register(FenceRecord record) {
        try {
            if (polarisService == null) {
                return;
            }

            // Only a record that add already gave a request id can be updated. The geofence is
            // changed in place under the same id rather than deleted and re-added.
            if (!TextUtils.isEmpty(record.requestId)) {
                MiGeofence miGeofence = new MiGeofence();
                miGeofence.setLatitude(record.fence.getLatitude());
                miGeofence.setLongitude(record.fence.getLongitude());
                miGeofence.setRadius(record.fence.getRadius());
                // Uses the same transition type and dwell time values as add, so an updated
                // geofence keeps the settings a new one gets.
                miGeofence.setTransitionType(3);
                miGeofence.setDwellTime(3);
                miGeofence.setGeofenceId(record.requestId);

                polarisService.updateGeofence(miGeofence);
                Logger.d("update miGeofence:" + miGeofence + ", fence:" + record.fence.getName());
            }
        } catch (AppException e) {
            Logger.e("polaris service update miGeofence id:" + record.requestId + " with exception:", e);
        }
    }

    @Override
    public List<Tracker> getFenceStatuses(Context ctx, FenceMap fenceMap, double[] coordinate, Fence matchFence) {
        try {
            // Status queries need the service package at version 14007 or later. Below that,
            // statuses are computed locally by Tracker, as IzatGeofenceImpl always does.
            int version = DeviceUtils.getVersionCode(ctx, "com.xiaomi.gnss.polaris");
            if (version < 14007) {
                Logger.i(String.format("polaris version %s is less than inside fence min support version", version));
                return Tracker.queryStatuses(fenceMap, coordinate, matchFence);
            }

            Bundle bundle = polarisService.getAllInsideFenceStatus();
            if (bundle == null) {
                Logger.i("getAllInsideFenceStatus is null");
                return null;
            }

            Map<String, Integer> statusMap = null;
            // API 33 added the typed getSerializable; older releases need the untyped call and an
            // unchecked cast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                statusMap = bundle.getSerializable("mapStatus", HashMap.class);
            } else {
                statusMap = (Map<String, Integer>) bundle.getSerializable("mapStatus");
            }

            // Null covers a missing bundle, a missing or empty map, and an AppException. An empty
            // list means the service answered but no known fence had status 1.
            if (CollectionUtils.isMapEmpty(statusMap)) {
                Logger.i("PolarisGeofenceImpl all Geofence status is null");
                return null;
            }

            List<Tracker> list = new ArrayList<>();
            Iterator<String> it = statusMap.keySet().iterator();
            while (it.hasNext()) {
                String requestId = it.next();
                int status = statusMap.get(requestId);
                // Only status 1 entries become trackers; ids the local FenceMap does not know are
                // skipped.
                if (status == 1) {
                    Fence fence = fenceMap.findByRequestId(requestId);
                    if (fence == null) {
                        continue;
                    }

                    // coordinate holds latitude then longitude, in the same argument order as the
                    // fence's own position.
                    double distance = CoordinateConverter.calculateDistance(coordinate[0], coordinate[1], fence.getLatitude(), fence.getLongitude());
                    Logger.i("PolarisGeofenceImpl getDistance fence:" + fence + " distance:" + distance);
                    list.add(new Tracker(fence, status, distance));
                }
            }

            return list;

        } catch (AppException e) {
            Logger.w("polaris getAllInsideFenceStatus with exception:" + e);
            return null;
        }
    }

    @Override
    public void unregister(FenceRecord record) {
        try {
            if (polarisService == null) {
                return;
            }

            if (!TextUtils.isEmpty(record.requestId)) {
                polarisService.deleteGeofence(record.requestId);
            }
        } catch (AppException e) {
            Logger.e("polaris service delete miGeofence id:" + record.requestId + " with exception:", e);
        }
    }

    @Override
    public void add(FenceRecord record) {
        try {
            if (polarisService == null) {
                return;
            }

            MiGeofence miGeofence = new MiGeofence();
            miGeofence.setLatitude(record.fence.getLatitude());
            miGeofence.setLongitude(record.fence.getLongitude());
            miGeofence.setRadius(record.fence.getRadius());
            miGeofence.setTransitionType(3);
            miGeofence.setDwellTime(3);

            // The returned id is what register, unregister and restore use later. On an
            // AppException the record keeps its earlier id.
            record.requestId = polarisService.addGeofence(miGeofence, 0);
            Logger.d("add miGeofence:" + miGeofence + ", fence:" + record.fence.getName());
        } catch (AppException e) {
            Logger.w("polaris service add miGeofence with exception:" + e);
        }
    }

    @Override
    public void restore(Map<String, List<FenceRecord>> map) {
        try {
            if (polarisService == null) {
                return;
            }

            // Every geofence the service holds. This may be null, which counts as none.
            List<MiGeofence> matchedList = polarisService.getAllGeofences();
            List<MiGeofence> fullList = new ArrayList<>();
            for (Map.Entry<String, List<FenceRecord>> entry : map.entrySet()) {
                List<FenceRecord> records = entry.getValue();
                if (records == null) {
                    continue;
                }

                for (FenceRecord record : records) {
                    boolean isMiGfExist = false;
                    if (matchedList != null) {
                        for (MiGeofence miGeofence : matchedList) {
                            // TextUtils.equals treats two nulls as equal, so a record without an
                            // id matches a service geofence without one.
                            if (TextUtils.equals(miGeofence.getGeofenceId(), record.requestId)) {
                                fullList.add(miGeofence);
                                isMiGfExist = true;
                                break;
                            }
                        }
                    }

                    Logger.d("recover mMainId fence:" + record.requestId + ", isFenceExist:" + isMiGfExist);
                    if (!isMiGfExist) {
                        // The service does not hold this record's geofence, so the record is asked
                        // to register with this store again.
                        record.register(this);
                    }
                }
            }

            if (!CollectionUtils.isListEmpty(matchedList)) {
                // Drops the matched geofences from the fetched list by equals. Only geofences that
                // no record claimed remain, and these are removed from the service.
                matchedList.removeAll(fullList);
                for (MiGeofence miGeofence : matchedList) {
                    polarisService.removeGeofence(miGeofence);
                }
            }

        } catch (AppException e) {
            Logger.d("polaris recover fence with exception:" + e);
        }
    }

    /**
     * Nothing to set up: loadFenceMap connects without waiting on any broadcast.
     */
    @Override
    public void init(Context context) {

    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public FenceMap loadFenceMap() {
        FenceMap fenceMap = null;
        Context context = contextRef.get();
        if (context == null) {
            return null;
        }

        if (!isEnabled()) {
            return null;
        }

        // Four attempts, each repeating connect, service lookup, component registration, load and
        // restore; the first success breaks out of the loop.
        for (int i = 0; i < 4; i++) {
            try {
                ComponentName componentName;
                this.polarisManager.connect();
                this.polarisService = (PolarisGeofenceService) this.polarisManager.getService(PolarisManager.ServiceType.Geofence);
                if (this.polarisService == null) {
                    throw new IllegalStateException("mPolarisGeofenceService is null");
                }
                // A component already registered with the service is kept. Otherwise this app's
                // receiver is registered, so events have a target either way.
                ComponentName fcName = this.polarisService.getRegisteredComponent();
                if (fcName == null) {
                    componentName = new ComponentName(context, PolarisBroadcastReceiver.class);
                } else {
                    componentName = fcName;
                }

                this.polarisService.registerComponent(componentName);
                fenceMap = FenceMap.load(context);
                fenceMap.restoreTo(this);
                Logger.i("polaris sdk version:" + this.polarisManager.getSdkVersion() + ", serverVersion:" + this.polarisManager.getServerVersion());
                break;
            } catch (Exception e) {
                Logger.e("Polaris connecting geo fence service failed count:" + i, e);
                // Sleeps 10 s only after the first three failures. Example: if all four attempts
                // fail, the sleeps total about 30 s.
                if (i + 1 < 4) {
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException interruptedException) {
                        Logger.i("Polaris sleep is interrupted:" + interruptedException);
                        // Keeps the interrupt flag set, so later sleeps throw at once and the
                        // remaining attempts run without delay.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }

        // Null when every attempt failed before FenceMap.load returned.
        return fenceMap;
    }

    @Override
    public boolean isEnabled() {
        // Needs the manager and its geofence service both to report support, and the system
        // property not to equal the one excluded mode value.
        return this.polarisManager.isSupported() && this.polarisManager.isServiceSupported(PolarisManager.ServiceType.Geofence) && !"hdbd".equals(DeviceUtils.getProperty("persist.sys.gnss.mode"));
    }
}
