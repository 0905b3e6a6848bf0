package com.miui.dalmedor.uwb;

import android.content.Context;

import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.PreferenceUtils;

/**
 * Forgets the gate station a UWB card was last seen at (entered, and the station data version),
 * so the next BLE scan looks for an entry gate again.
 */
public final class UwbStationDeleter {
    private static final String TAG = "UwbStationDeleter";
    private static final UwbStationDeleter INSTANCE = new UwbStationDeleter();

    /** Told once the station has been forgotten. */
    public interface Callback {
        void onDeleted(String aid);
    }

    private UwbStationDeleter() {
    }

    public static UwbStationDeleter getInstance() {
        return INSTANCE;
    }

    /** callback may be null. */
    public synchronized void delete(Context context, String aid, Callback callback) {
        Logger.debug(TAG, "delete station of " + aid);
        TsmUwbManager.setUwbEntryStatus(context, false);
        PreferenceUtils.remove(context, "uwb_station_version");
        if (callback != null) {
            callback.onDeleted(aid);
        }
    }
}
