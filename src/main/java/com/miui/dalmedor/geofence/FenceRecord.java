/*
 * Ties one Fence to its registration: a persisted requestId and a platform handle. The handle is
 * transient, so it is lost when FenceMap is saved and reloaded. register, update and unregister
 * forward to the store's add, register and unregister, and register and update skip a null fence.
 */
package com.miui.dalmedor.geofence;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.miui.dalmedor.util.LogUtil;
import com.qti.location.sdk.IZatGeofenceService;

public class FenceRecord {
    public transient IZatGeofenceService.IZatGeofenceHandle handle;

    @SerializedName("b")
    public String requestId;

    @SerializedName("f")
    public Fence fence;

    public FenceRecord(@NonNull Fence fence) {
        this.fence = fence;
    }

    public void register(FenceStore fenceStore) {
        if (fence == null) {
            LogUtil.warn("add fence record, but fence is null!");
            return;
        }

        fenceStore.add(this);
    }

    public void unregister(@NonNull FenceStore fenceStore) {
        fenceStore.unregister(this);
    }

    public void update(FenceStore fenceStore) {
        if (fence == null) {
            LogUtil.debug("update fence record, but fence is null!");
            return;
        }

        fenceStore.register(this);
    }
}
