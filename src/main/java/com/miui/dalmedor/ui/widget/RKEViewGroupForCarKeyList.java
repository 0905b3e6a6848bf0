/*
 * Adapts the remote-function group for the car key list screen. It uses its own layout, adapter
 * and background, keeps every function, never hides a card for its status, and does not track BLE
 * status events. Toasts for completed operations appear only while CarKeyListActivity is on top.
 * The span count depends on screen size and function count.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.RKE;
import com.miui.dalmedor.ui.evreza.CarKeyListActivity;
import com.miui.dalmedor.ui.evreza.RkeFunctionAdapter;
import com.miui.dalmedor.util.DeviceUtils;
import com.miui.dalmedor.util.IntentUtils;
import tracking.OneTrackHelper;

import java.util.List;

public class RKEViewGroupForCarKeyList extends RKEViewGroup {
    public RKEViewGroupForCarKeyList(@NonNull Context context) {
        super(context);
    }

    public RKEViewGroupForCarKeyList(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public RKEViewGroupForCarKeyList(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected RkeFunctionAdapter getRKERVAdapter() {
        return new RkeFunctionAdapter(false);
    }

    @Override
    protected int getSpanCount() {
        Context context = getContext();
        if (context == null) {
            return 3;
        }
        int spanCount = DeviceUtils.isLargeScreen(context) ? 4 : 3;
        if (rkeList.size() == spanCount + 1) {
            return spanCount + 1;
        }
        if (rkeList.size() < spanCount) {
            return rkeList.size();
        }
        return spanCount;
    }

    @Override
    protected void addFunctions(List<RKE> rkeFunctions) {
        // No cap of four, so every function left after bind's maxFunCount trim is shown.
        rkeList.addAll(rkeFunctions);
    }

    @Override
    protected void inflateLayout(Context context) {
        LayoutInflater.from(context).inflate(R.layout.car_key_list_rke_group_layout, this);
    }

    @Override
    protected boolean shouldShowToast() {
        Context context = getContext();
        return IntentUtils.isActivityOnTop(context, new Intent(context, CarKeyListActivity.class));
    }

    @Override
    protected boolean isCardDisabled() {
        // Cards with status 14 and an unsupported brand app id are still shown here.
        return false;
    }

    @Override
    protected void reportStatus(String status) {
    }

    @Override
    protected void reportSwitchClick(RKE rke) {
        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
        eventParams.putParam("tsm_screenName", "tsm_carKeyManagement")
                .putParam("tsm_clickId", "RKE")
                .putParam("tsm_carKeyRKE", rke.getDescription());
        OneTrackHelper.track("tsm_pageClick", eventParams);
    }

    @Override
    protected void setBackground() {
        setBackgroundResource(R.drawable.card_drawable_item_bg);
    }
}
