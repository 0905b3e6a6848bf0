/*
 * Pairs an action string with a Bundle of extras; the constants give the action values and one
 * bundle key for a city name. The one-argument constructor supplies an empty Bundle, so getBundle
 * is never null on that path.
 */
package com.miui.dalmedor.entity.eventbus;

import android.os.Bundle;

public class AutoRepairEvent {
    public static final String AUTO_REPAIR_EVENT_PARAM_CITY_NAME = "auto_repair_event_param_city_name";

    public static final String AUTO_REPAIR_EVENT_RESTART_NFC = "auto_repair_event_restart_nfc";
    public static final String AUTO_REPAIR_EVENT_RETRY_REPAIR_FAILED = "auto_repair_event_repair_failed";
    public static final String AUTO_REPAIR_EVENT_RETRY_SWIPE_CARD = "auto_repair_event_retry_swipe_card";
    public static final String AUTO_REPAIR_EVENT_SHOW_SUBWAY_NOT_FULL_DIALOG = "auto_repair_event_show_subway_not_full_dialog";
    private String mAction;
    private Bundle mBundle;

    public AutoRepairEvent(String action) {
        this(action, new Bundle());
    }

    /**
     * Stores the bundle as given; passing null here makes getBundle return null.
     */
    public AutoRepairEvent(String action, Bundle bundle) {
        mAction = action;
        mBundle = bundle;
    }

    public String getAction() {
        return mAction;
    }

    public Bundle getBundle() {
        return mBundle;
    }

}
