/*
 * Wraps the OneTrack analytics SDK behind static methods that share one lazily created instance.
 * `getTrackInstance` builds it once an application context exists, then runs `setupTrack`. That
 * step registers the DAU hook, applies stored consent and device properties, starts account
 * binding and installs `InterfaceTracker`. `init` only stores the mode and, until consent is
 * stored, waits for a local broadcast that accepts the privacy policy. The mode is read when the
 * instance is built, so `init` must come first to take effect. Timed events use a shared map of
 * `EventTimer` keyed by event name.
 */
package tracking;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.miui.dalmedor.util.AppEnvironment;
import com.miui.dalmedor.util.DeviceUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.PreferenceUtils;
import com.xiaomi.onetrack.Configuration;
import com.xiaomi.onetrack.DefaultEventHook;
import com.xiaomi.onetrack.OneTrack;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import auth.Account2;
import auth.AccountManager;
import fold.FoldStateHelper;
import request.RequestTrackerRegistry;

public class OneTrackHelper {
    /**
     * Volatile so the double-checked locking in `getTrackInstance` publishes a fully created
     * instance to other threads.
     */
    private static volatile OneTrack track;
    /**
     * Created only in `setupTrack`. Keys are event names, so a second start for the same name
     * replaces the first timer.
     */
    private static Map<String, EventTimer> timers;
    private static TrackMode mode = TrackMode.APP;
    /**
     * The event hook reports these names as custom daily-active-user events.
     */
    public static final String[] dauEvents = new String[]{"tsm_dalmeDorFragment", "tsm_switchFragment", "tsm_tapSetting", "tsm_tsmWebsite"};

    //ctaReceiver
    private static BroadcastReceiver ctaReceiver = new BroadcastReceiver() {
        // Runs on the in-process CTA confirmation broadcast, accepts the privacy policy, then
        // unregisters itself so it fires once.
        @Override
        public void onReceive(Context context, Intent intent) {
            //cta确认-->协议确认
            applyPrivacyPolicy(true);
            unregisterCta(AppEnvironment.getContext());
        }
    };

    static void applyPrivacyPolicy(boolean accepted) {
        setPrivacyPolicyAccepted(accepted);
    }

    /**
     * Logs the SDK in with the id as a XIAOMI user id, but only once the "key_cards_cached"
     * preference is true and the id is non-empty. Failures are logged, not thrown.
     */
    public static void bindAccount(Context context, String id) {
        boolean cardsCached = PreferenceUtils.getBoolean(context, "key_cards_cached", false);
        if(!cardsCached) {
            return;
        }
        try {
            if(TextUtils.isEmpty(id)) {
                return;
            }
            OneTrack track = getTrackInstance();
            if(track == null) {
                return;
            }
            track.login(id, OneTrack.UserIdType.XIAOMI, null, true);
        }catch (Exception e) {
            Logger.error("bind Account Id error", e);
        }
    }

    /**
     * Returns 0 on non-foldable devices. On foldable devices it returns 2 when open or
     * large-screen, otherwise 1.
     */
    public static int getAccessState(Activity activity) {
        int state;
        state = 1;
        if(FoldStateHelper.isFoldableDevice()) {
            boolean isOpen = DeviceUtils.isFlipDeviceOpen(activity);
            if(isOpen || DeviceUtils.isLargeScreen(activity)) {
                state = 2;
            }
        } else {
            state = 0;
        }
        return state;
    }


    public static void init(Context context, TrackMode mode) {
        OneTrackHelper.mode = mode;
        if (!PreferenceUtils.isCtaConfirmed(context)) {
            //监听CTA合规事件，发送至统计服务
            registerCtaReceiver(context);
        }
    }

    /**
     * Runs inside `getTrackInstance` after `track` is assigned, so its own `getTrackInstance`
     * calls return that instance rather than creating another.
     */
    private static void setupTrack(Context context) {
        OneTrack track = getTrackInstance();
        if (track == null) {
            return;
        }
        timers = new ConcurrentHashMap<>();

        track.setEventHook(new DefaultEventHook() {
            @Override
            public boolean isCustomDauEvent(String event) {
                return Arrays.asList(OneTrackHelper.dauEvents).contains(event);
            }
        });
        OneTrack.setTestMode(AppEnvironment.isPreviewMode());
        OneTrack.setDebugMode(AppEnvironment.isPreviewMode());
        setPrivacyPolicyAccepted(PreferenceUtils.isCtaConfirmed(context));
        setDeviceProperties(context);
        bindAccountAsync(context);
        track.clearCommonProperty();
        RequestTrackerRegistry.getInstance().setRequestTracker(new InterfaceTracker());
    }

    //账号绑定
    private static void bindAccountAsync(Context context) {
        // Moves the account lookup off the caller's thread; a new single-thread executor is
        // created on each call.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                //AccountManager获取account
                Account2 account = AccountManager.getInstance().getAccount(context);
                if(account != null) {
                    //bind account
                    bindAccount(context, account.getUserId());
                }
            }
        });
    }

    //设备属性
    private static void setDeviceProperties(Context context) {
        EventParams eventParams = new EventParams();

        eventParams.putParam("system_version", DeviceUtils.getDeviceVariant())
                .putParam("miui_rom_type", DeviceUtils.getDeviceCode(null))
                .putParam("hyper_os_version", DeviceUtils.getDeviceSku())
                .putParam("hyper_os_rom_type", DeviceUtils.getDeviceName())
                .putParam("dalmedor_version_name", DeviceUtils.getAppVersionName(context));
        setCommonProperties(eventParams);
    }


    /**
     * Returns null while `AppEnvironment` has no context, which is why every caller checks for
     * null and then does nothing.
     */
    private static OneTrack getTrackInstance() {
        if(track == null) {
            synchronized(OneTrack.class) {
                if(track == null) {
                    Context context = AppEnvironment.getContext();
                    if (context != null) {
                        track = OneTrack.createInstance(context, new Configuration.Builder()
                                .setAppId("31000000613")
                                .setChannel(context.getPackageName())
                                .setMode(TrackMode.getOneTrackMode(mode.getType()))
                                .setUseCustomPrivacyPolicy(true)
                                .setExceptionCatcherEnable(true)
                                .build());
                        setupTrack(AppEnvironment.getContext());
                    }
                }
            }
        }
        return track;
    }

    public static void track(String eventName, EventParams eventParams) {
        if (TextUtils.isEmpty(eventName) && eventParams == null) {
            return;
        }
        OneTrack track = getTrackInstance();
        if (track == null) {
            return;
        }
        track.track(eventName, eventParams.getParams());
    }

    private static void registerCtaReceiver(Context context) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.registerReceiver(ctaReceiver, new IntentFilter("com.xiaomi.dalmedor.action.CTA_CONFIRMED"));
    }

    public static void setCommonProperties(EventParams eventParams) {
        if (eventParams == null) {
            return;
        }
        OneTrack track = getTrackInstance();
        if (track == null) {
            return;
        }
        track.setCommonProperty(eventParams.getParams());
    }

    private static void setPrivacyPolicyAccepted(boolean accepted) {
        OneTrack track = getTrackInstance();
        if (track == null) {
            return;
        }
        track.setCustomPrivacyPolicyAccepted(accepted);
    }

    /**
     * Adds the elapsed seconds as "tsm_eventTimerDuration" to the caller's own params map, e.g.
     * "2.345" for 2345 ms, then sends the event. With no matching timer the event goes out without
     * a duration.
     */
    public static void trackTimerEnd(String eventName, EventParams eventParams) {
        if (TextUtils.isEmpty(eventName) && eventParams == null) {
            return;
        }
        OneTrack track = getTrackInstance();
        if (track == null) {
            return;
        }
        try {
            Map<String, Object> params = eventParams.getParams();
            EventTimer timer = timers.get(eventName);
            if (timer != null) {
                // Setting the stop time here makes `formatDuration` measure up to this call.
                timer.setStopTime(SystemClock.elapsedRealtime());
                params.put("tsm_eventTimerDuration", timer.formatDuration());
                // Removing the timer means a repeated end without a new start carries no duration.
                timers.remove(eventName);
            }
            track.track(eventName, params);
        } catch (Exception e) {
            Logger.error("trackTimerEnd: ", e);
        }
    }

    public static void trackTimerStart(String eventName){
        if (TextUtils.isEmpty(eventName)) {
            return;
        }
        try {
            // Always measures in seconds. The `timers` map exists only after SDK setup, and any
            // exception here is logged and swallowed.
            timers.put(eventName, new EventTimer(TimeUnit.SECONDS, SystemClock.elapsedRealtime()));
        } catch (Exception e) {
            Logger.error("trackTimerStart: ", e);
        }
    }

    static void unregisterCta(Context context) {
        unregisterCtaReceiver(context);
    }

    private static void unregisterCtaReceiver(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(ctaReceiver);
    }

    /**
     * Only the keys are used: each is removed from the SDK's common properties and the values are
     * ignored.
     */
    public static void removeCommonProperties(EventParams eventParams) {
        if (eventParams == null) {
            return;
        }
        OneTrack track = getTrackInstance();
        if (track == null) {
            return;
        }

        for (String key : eventParams.getParams().keySet()) {
            track.removeCommonProperty(key);
        }
    }

    public static class EventParams {
        private Map<String, Object> params = new ConcurrentHashMap();

        public Map<String, Object> getParams() {
            return this.params;
        }

        /**
         * Null values are skipped, since `ConcurrentHashMap` rejects them. Returns `this` so calls
         * can be chained.
         */
        public EventParams putParam(String key, Object value) {
            if (value != null) {
                this.params.put(key, value);
            }

            return this;
        }
    }

    public enum TrackMode {
        APP("app"),
        PLUGIN("plugin"),
        SDK("sdk");

        private String mType;

        private TrackMode(String type) {
            this.mType = type;
        }

        /**
         * Compares the type string with each `OneTrack.Mode`'s type; unknown strings fall back to
         * `OneTrack.Mode.APP`.
         */
        public static OneTrack.Mode getOneTrackMode(String type) {
            OneTrack.Mode[] modes = OneTrack.Mode.values();

            for (OneTrack.Mode mode : modes) {
                if (TextUtils.equals(type, mode.getType())) {
                    return mode;
                }
            }

            return OneTrack.Mode.APP;
        }

        public String getType() {
            return this.mType;
        }
    }
}
