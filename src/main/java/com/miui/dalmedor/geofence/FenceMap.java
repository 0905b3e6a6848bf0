/*
 * Keeps the fences of each aid as FenceRecord lists and persists the whole map as JSON in
 * preferences under "key_fences". Each change pairs a FenceStore call on the affected record (add,
 * register or unregister) with save. save rewrites the JSON and refreshes the "geo_fence_count"
 * preference. Records are matched through Fence.equals within the fence's aid list, so addFence
 * refuses duplicates. load builds a map from preferences, and restoreTo hands the current map to a
 * store.
 */
package com.miui.dalmedor.geofence;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.LogUtil;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.dalmedor.util.PreferenceUtils;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FenceMap {

    @SerializedName("m")
    protected Map<String, List<FenceRecord>> fencesByAid = new HashMap<>();

    /**
     * Takes the map key only to match the Function shape that computeIfAbsent expects; the key is
     * ignored.
     */
    private static List createRecordList(String unused) {
        return new ArrayList<FenceRecord>();
    }

    @NonNull
    static FenceMap load(Context context) {
        String data = PreferenceUtils.getString(context, "key_fences", null);
        LogUtil.info("FenceMap PREF_KEY_FENCES:" + data);
        // Transient fields such as FenceRecord.handle are skipped, so only requestId and fence
        // survive a save and reload.
        FenceMap fencesbyNi = new GsonBuilder()
                .excludeFieldsWithModifiers(Modifier.TRANSIENT | Modifier.STATIC)
                .create().fromJson(data, FenceMap.class);
        // With no stored value Gson yields null, and an empty map is returned instead, so callers
        // never get null.
        return fencesbyNi == null ? new FenceMap() : fencesbyNi;
    }

    /**
     * Sums every list and skips null ones. Example: two aids with 2 and 3 records store 5. Nothing
     * is written when AppEnvironment has no context.
     */
    private void updateFenceCount() {
        int count = 0;
        for (List<FenceRecord> each : fencesByAid.values()) {
            if (each != null) {
                count += each.size();
            }
        }
        Context context = AppEnvironment.getContext();
        if (context != null) PreferenceUtils.putInt(context, "geo_fence_count", count);
    }

    public boolean addFence(Context context, FenceStore fenceStore, @NonNull Fence fence) {
        if (findRecord(fence) != null) {
            return false;
        }

        FenceRecord record = new FenceRecord(fence);
        // The store is told first; then the record is listed and the map saved.
        record.register(fenceStore);

        // Creates the aid's list on first use.
        List<FenceRecord> list = fencesByAid.computeIfAbsent(fence.getAid(), FenceMap::createRecordList);
        list.add(record);

        save(context);

        return true;
    }

    public boolean addOrUpdateFence(Context context, FenceStore fenceStore, @NonNull Fence fence) {
        if (findRecord(fence) != null) {
            return updateFence(context, fenceStore, fence);
        } else {
            return addFence(context, fenceStore, fence);
        }
    }

    /**
     * Unregisters every record from the store before dropping them all, then saves the empty map.
     */
    public void removeAll(Context context, FenceStore fenceStore) {
        for (List<FenceRecord> each : fencesByAid.values()) {
            if (CollectionUtils.isListEmpty(each)) {
                continue;
            }

            for (FenceRecord each1 : each) {
                each1.unregister(fenceStore);
            }
        }

        fencesByAid.clear();

        save(context);
    }

    public void removeFence(Context context, FenceStore fenceStore, @NonNull Fence fence) {
        List<FenceRecord> list = fencesByAid.get(fence.getAid());
        if (list == null) {
            return;
        }

        // findRecord searches the same aid list fetched above, so any match it returns is in list.
        FenceRecord record = findRecord(fence);
        if (record != null) {
            record.unregister(fenceStore);
            list.remove(record);
            save(context);
        }
    }

    public FenceRecord findRecord(@NonNull Fence fence) {
        List<FenceRecord> list = fencesByAid.get(fence.getAid());
        if (CollectionUtils.isListEmpty(list)) {
            return null;
        }

        FenceRecord ret = null;

        for (FenceRecord each : list) {
            if (fence.equals(each.fence)) {
                ret = each;
                break;
            }
        }
        return ret;
    }

    public List<Fence> getFencesByAid(String aid) {
        List<Fence> fences = new ArrayList<>();
        List<FenceRecord> list = fencesByAid.get(aid);
        if (list != null) {
            for (FenceRecord each : list) {
                fences.add(each.fence);
            }
        }
        return fences;
    }

    /**
     * requestId is compared with both the persisted requestId and the transient handle, so a
     * handle object can be passed here too. The break leaves only the inner loop: the scan goes on
     * through the remaining aid lists, and a match in a later list replaces an earlier one.
     */
    public Fence findByRequestId(Object requestId) {
        Fence ret = null;

        Collection<List<FenceRecord>> lists = fencesByAid.values();
        for (List<FenceRecord> list : lists) {
            for (FenceRecord each : list) {
                Fence fence = each.fence;
                if (fence == null) {
                    continue;
                }

                if (Objects.equals(each.requestId, requestId) || Objects.equals(each.handle, requestId)) {
                    ret = fence;
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Uses the same scan as findByRequestId, matching on name instead.
     */
    public Fence findByName(String name) {
        Fence ret = null;

        Collection<List<FenceRecord>> lists = fencesByAid.values();
        for (List<FenceRecord> list : lists) {
            for (FenceRecord each : list) {
                Fence fence = each.fence;
                if (fence == null) {
                    continue;
                }

                if (TextUtils.equals(fence.getName(), name)) {
                    ret = fence;
                    break;
                }
            }
        }

        return ret;
    }

    public boolean isEmpty() {
        for (List<FenceRecord> each : fencesByAid.values()) {
            if (!CollectionUtils.isListEmpty(each)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Only the store is told and the count refreshed; nothing is written back to preferences.
     */
    public void restoreTo(@NonNull FenceStore fenceStore) {
        fenceStore.restore(fencesByAid);

        updateFenceCount();
    }

    public void save(Context context) {
        // Without a context nothing is saved and the count is not refreshed.
        if (context == null) return;
        String data = new GsonBuilder()
                .excludeFieldsWithModifiers(Modifier.TRANSIENT | Modifier.STATIC)
                .create().toJson(this);
        PreferenceUtils.putString(context, "key_fences", data);
        updateFenceCount();
    }

    public boolean updateFence(Context context, FenceStore fenceStore, @NonNull Fence fence) {
        FenceRecord record = findRecord(fence);
        if (record != null) {
            List<FenceRecord> list = fencesByAid.get(fence.getAid());
            if (list == null) {
                return false;
            }
            // The new fence equals the old one by Fence.equals. For a fence with poiId only the
            // poiId has to match, so the other fields, radius included, come from the new fence
            // before the store registers it again.
            record.fence = fence;
            record.update(fenceStore);
            save(context);
            return true;
        }
        return false;
    }
}
