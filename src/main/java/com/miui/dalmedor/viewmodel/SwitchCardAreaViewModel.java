/*
 * Supplies the tip for switching the card area from a copy cached in preferences as JSON with its
 * update time. The server is asked only when the device is online and the cache is over a day old
 * or empty. Each answer, including null for no data or a failed request, is posted to areaInfo.
 * Only the latest request is kept in areaTask; a new load cancels the previous one, and onCleared
 * cancels the last.
 */
package com.miui.dalmedor.viewmodel;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NetworkUtils;
import com.miui.dalmedor.util.PreferenceUtils;

import network.ResultCallback;
import network.RequestManager;

import tsm.request.SwitchCardAreaRequest;
import tsm.request.SwitchCardAreaRequest.TipInfo;
import tsm.request.SwitchCardAreaRequest.TipResponse;

public class SwitchCardAreaViewModel extends AndroidViewModel {
    private MutableLiveData<TipInfo> areaInfo = new MutableLiveData<>();
    private SwitchCardAreaRequest areaTask;

    public SwitchCardAreaViewModel(@NonNull Application application) {
        super(application);
    }

    private TipInfo readCachedAreaInfo(Context context) {
        String jsonString = PreferenceUtils.getString(context, "switch_card_area_info", "");
        // Missing or empty JSON yields null.
        if (TextUtils.isEmpty(jsonString)) {
            return null;
        } else {
            return TipInfo.fromJson2(jsonString);
        }
    }

    public void loadAreaInfo() {
        Context context = getApplication();
        if (!NetworkUtils.isNetworkAvailable(context)) {
            // Offline, the cache is posted even when null, and no request is made.
            TipInfo tipInfo = readCachedAreaInfo(context);
            areaInfo.setValue(tipInfo);
            return;
        }
        // With no stored time the default is now, so the age is 0 and the cache is tried; an empty
        // cache falls through to a request.
        long updateTime = PreferenceUtils.getLong(context, "switch_card_area_info_update_time", System.currentTimeMillis());
        // Cached info is used for one day
        if (System.currentTimeMillis() - updateTime <= 86400000) {
            TipInfo tipInfo = readCachedAreaInfo(context);
            if (tipInfo != null) {
                areaInfo.setValue(tipInfo);
                return;
            }
        }

        // Reached when the cache is stale or empty; for example, an update 25 hours old is
        // 90000000 ms, above 86400000.
        RequestManager.getInstance(context).cancel(areaTask);
        areaTask = new SwitchCardAreaRequest(new ResultCallback<TipResponse>() {
            @Override
            public void onFailed(int errorCode, String errorMsg, TipResponse response) {
                Logger.log("querySwitchCardAreaInfo onFail called! errorMsg:" + errorMsg + " errorCode:" + errorCode);
                // Failure posts null rather than the cached copy.
                areaInfo.setValue(null);
            }

            @Override
            public void onSuccess(TipResponse response) {
                TipInfo tipInfo = response.getData();

                // Success stores the JSON and a new timestamp, restarting the one-day window.
                PreferenceUtils.putString(context, "switch_card_area_info",
                        tipInfo.toJson2());
                PreferenceUtils.putLong(context, "switch_card_area_info_update_time",
                        System.currentTimeMillis());

                areaInfo.setValue(tipInfo);
            }
        });
        RequestManager.getInstance(context).enqueue(areaTask);
    }

    @Override
    protected void onCleared() {
        if (areaTask != null) {
            RequestManager.getInstance(getApplication()).cancel(areaTask);
            areaTask = null;
        }
        super.onCleared();
    }

    public LiveData<TipInfo> getAreaInfoLiveData() {
        return areaInfo;
    }
}
