/*
 * Defines the geofence backend that GeoFencingClient picks by platform: it loads the saved
 * FenceMap, registers and removes records, and reports which fences hold a point.
 */
package com.miui.dalmedor.geofence;

import android.content.Context;

import java.util.List;
import java.util.Map;

public interface FenceStore {
    void init(Context context);

    void restore(Map<String, List<FenceRecord>> fenceMap);

    void add(FenceRecord record);

    void register(FenceRecord record);

    void unregister(FenceRecord record);

    boolean isEnabled();

    FenceMap loadFenceMap();

    List<Tracker> getFenceStatuses(Context context, FenceMap fences, double[] center, Fence refFence);
}
