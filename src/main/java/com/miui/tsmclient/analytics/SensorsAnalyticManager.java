/*
 * Wraps the Sensors Analytics SDK behind static helpers for setup, user binding, super properties,
 * events and timers. init must run first: it starts the SDK, whose shared instance every other
 * method uses. It also registers device properties, binds the account on a separate thread and
 * installs the HTTP listener, which feeds interface events back through recordEvent and the timer
 * methods. Callers build event properties with SensorsParamsBuilder and pass it in; a null builder
 * makes each method that takes one do nothing.
 */
package com.miui.tsmclient.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.miui.tsmclient.account.AccountInfo;
import com.miui.tsmclient.account.AccountManagerFactory;
import com.miui.tsmclient.common.net.HttpLifecycleManager;
import com.miui.dalmedor.util.DeviceUtils;
import com.miui.dalmedor.util.IntentUtils;
import com.miui.tsmclient.util.VersionUtils;
import com.miui.tsmclient.util.EnvironmentConfig;
import com.miui.dalmedor.util.LogUtils;
import com.miui.dalmedor.util.PrefUtils;
import com.sensorsdata.analytics.android.sdk.SAConfigOptions;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import java.util.Iterator;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class SensorsAnalyticManager {
    public static final String EVENT_NAME_HCI = "tsm_hci";
    public static final String EVENT_NAME_INTERFACE_TRACKING = "tsm_interfaceTracking";
    public static final String EVENT_NAME_INTERFACE_UNREACHABLE = "tsm_interfaceUnreachable";
    public static final String EVENT_NAME_PAGE_CLICK = "tsm_pageClick";
    public static final String EVENT_NAME_SWITCH_CLICK = "tsm_switchClick";
    public static final String EVENT_NAME_SWITCH_FRAGMENT = "tsm_switchFragment";
    public static final String EVENT_NAME_TAP_SETTING = "tsm_tapSetting";
    public static final String EVENT_NAME_DALMEDOR_FRAGMENT = "tsm_dalmeDorFragment";
    public static final String EVENT_PARAMS_KEY_ACTIVE_TIME = "tsm_activeTime";
    public static final String EVENT_PARAMS_KEY_AUTO_AMOUNT = "tsm_autoAmount";
    public static final String EVENT_PARAMS_KEY_CARD_NAME = "tsm_cardName";
    public static final String EVENT_PARAMS_KEY_CARD_TYPE = "tsm_cardType";
    public static final String EVENT_PARAMS_KEY_CHANNEL = "tsm_channel";
    public static final String EVENT_PARAMS_KEY_CLICK_ID = "tsm_clickId";
    public static final String EVENT_PARAMS_KEY_CONFIRM_TYPE = "tsm_confirmType";
    public static final String EVENT_PARAMS_KEY_COUNT_ENCRYPTED_SECTOR = "tsm_countEncryptedSector";
    public static final String EVENT_PARAMS_KEY_DEFAULT_CARD = "tsm_defaultCard";
    public static final String EVENT_PARAMS_KEY_INPUT_TYPE = "tsm_inputType";
    public static final String EVENT_PARAMS_KEY_INTERFACE_NAME = "tsm_interfaceName";
    public static final String EVENT_PARAMS_KEY_INTERFACE_URL = "tsm_interfaceUrl";
    public static final String EVENT_PARAMS_KEY_IS_INPUT_CARD_NO = "tsm_isInputCardNo";
    public static final String EVENT_PARAMS_KEY_IS_INPUT_CVV2 = "tsm_isCVV2";
    public static final String EVENT_PARAMS_KEY_IS_INPUT_EXPIRY_DAT = "tsm_isInputExpiryDat";
    public static final String EVENT_PARAMS_KEY_IS_INPUT_ID = "tsm_isInputID";
    public static final String EVENT_PARAMS_KEY_IS_INPUT_NUM = "tsm_isInputNum";
    public static final String EVENT_PARAMS_KEY_IS_INPUT_PIN = "tsm_isInputPIN";
    public static final String EVENT_PARAMS_KEY_IS_INPUT_PW = "tsm_isInputPW";
    public static final String EVENT_PARAMS_KEY_IS_REFUND = "tsm_isRefund";
    public static final String EVENT_PARAMS_KEY_IS_SMART_CARD = "tsm_isSmartCard";
    public static final String EVENT_PARAMS_KEY_IS_TIME_SET = "tsm_isTimeSet";
    public static final String EVENT_PARAMS_KEY_LOCATION_NUMBER = "tsm_locationNumber";
    public static final String EVENT_PARAMS_KEY_MERCHANT = "tsm_merchant";
    public static final String EVENT_PARAMS_KEY_MIFARE_CARD_NUMBER = "tsm_mifareCardNumber";
    public static final String EVENT_PARAMS_KEY_MIPAY_CARD_TYPE = "tsm_mipayCardType";
    public static final String EVENT_PARAMS_KEY_MIPAY_NUMBER = "tsm_mipayNumber";
    public static final String EVENT_PARAMS_KEY_NFC_STATUS = "tsm_nfcStatus";
    public static final String EVENT_PARAMS_KEY_NUM_INPUT_TYPE = "tsm_numInputType";
    public static final String EVENT_PARAMS_KEY_PAY_CHANNEL = "tsm_payChannel";
    public static final String EVENT_PARAMS_KEY_PROBLEM_CHECK = "tsm_problemCheck";
    public static final String EVENT_PARAMS_KEY_PROBLEM_FAILED = "tsm_problemFailed";
    public static final String EVENT_PARAMS_KEY_PROBLEM_SUCCESS = "tsm_problemSuccess";
    public static final String EVENT_PARAMS_KEY_PRODUCT_NAME = "tsm_productName";
    public static final String EVENT_PARAMS_KEY_RECHARGE_SOURCE = "tsm_recharge_source";
    public static final String EVENT_PARAMS_KEY_RETURN_CARD_INCONFORMITY = "tsm_inconformity";
    public static final String EVENT_PARAMS_KEY_RETURN_CARD_IS_CONFIRM_ALIPAY = "tsm_isConfirmAlipay";
    public static final String EVENT_PARAMS_KEY_RETURN_CARD_REASON = "tsm_reason";
    public static final String EVENT_PARAMS_KEY_RETURN_CARD_RESULT = "tsm_refundResult";
    public static final String EVENT_PARAMS_KEY_SCREEN_NAME = "tsm_screenName";
    public static final String EVENT_PARAMS_KEY_SMART_CARD_PERMIT = "tsm_smartCardPermit";
    public static final String EVENT_PARAMS_KEY_SOURCE = "tsm_source";
    public static final String EVENT_PARAMS_KEY_SOURCE_CHANNEL = "tsm_sourceChannel";
    public static final String EVENT_PARAMS_KEY_TO_DO_TASK = "tsm_toDoTask";
    public static final String EVENT_PARAMS_KEY_TRADE_AMOUNT = "tsm_tradeAmount";
    public static final String EVENT_PARAMS_KEY_TRADE_TIME = "tsm_tradeTime";
    public static final String EVENT_PARAMS_VALUE_ALIPAY_INFO = "alipayInfo";
    public static final String EVENT_PARAMS_VALUE_REFUND_CARD = "refundCard";
    public static final String EVENT_PARAMS_VALUE_REFUND_FINISH = "refundFinish";
    public static final String EVENT_PARAMS_VALUE_SUBMIT_ALIPAY = "submitAlipay";
    private static final String SENSORS_SERVER_URL_ONLINE = "https://data.analytics.example/sa?project=online_test";
    private static final String SENSORS_SERVER_URL_STAGING = "https://data.analytics.example/sa?project=default";

    /**
     * Order matters: startWithConfigOptions must come before any sharedInstance call, and super
     * properties are cleared before the common ones are registered so only those registered here
     * remain. Account binding is queued next, and the listener is set last.
     */
    public static void init(Context context) {
        String serverURL;
        if (EnvironmentConfig.isStaging()) {
            serverURL = SENSORS_SERVER_URL_STAGING;
        } else {
            serverURL = SENSORS_SERVER_URL_ONLINE;
        }
        SAConfigOptions options = new SAConfigOptions(serverURL);
        // SDK logging is on only in staging; crash tracking is on in both environments.
        options.enableLog(EnvironmentConfig.isStaging()).enableTrackAppCrash();
        SensorsDataAPI.startWithConfigOptions(context, options);
        SensorsDataAPI.sharedInstance().clearSuperProperties();
        buildCommonProperty(context);
        loadAccountId(context);
        HttpLifecycleManager.getInstance().setHttpLifecycleListener(new HttpLifecycleListener());
    }

    /**
     * Does nothing until the "key_cards_cached" preference is true, so calls made before then bind
     * no user. After that, login runs only for a non-empty user id that differs from the SDK's
     * current distinct id; for example, id "123" with distinct id "123" is skipped.
     */
    public static void bindAccountId(Context context, String userId) {
        if (!PrefUtils.getBoolean(context, "key_cards_cached", false)) {
            return;
        }
        try {
            String distinctId = SensorsDataAPI.sharedInstance().getDistinctId();
            if (TextUtils.isEmpty(userId)) {
                return;
            }
            if (TextUtils.equals(userId, distinctId)) {
                return;
            }
            SensorsDataAPI.sharedInstance().login(userId);
        } catch (Exception e) {
            LogUtils.e("bind Account Id error", e);
        }
    }

    /**
     * The SDK attaches super properties to every later event until they are unregistered.
     */
    public static void registerSuperProperty(SensorsParamsBuilder builder) {
        if (builder == null) {
            return;
        }
        SensorsDataAPI.sharedInstance().registerSuperProperties(builder.create());
    }

    public static void unregisterSuperProperty(SensorsParamsBuilder builder) {
        if (builder == null) {
            return;
        }
        // Only the builder's keys are used and its values are ignored, so a builder with the same
        // keys and any values undoes a registration.
        Iterator<String> i = builder.create().keys();
        while (i.hasNext()) {
            String key = i.next();
            SensorsDataAPI.sharedInstance().unregisterSuperProperty(key);
        }
    }

    /**
     * A null builder records nothing; to send an event with no properties, pass an empty builder.
     */
    public static void recordEvent(String eventName, SensorsParamsBuilder builder) {
        if (builder == null) {
            return;
        }
        SensorsDataAPI.sharedInstance().track(eventName, builder.create());
    }

    /**
     * Starts a timer under the action name; a later trackTimerEnd with the same name sends the
     * event with the elapsed time.
     */
    public static void trackTimerStart(String actionName) {
        SensorsDataAPI.sharedInstance().trackTimerStart(actionName);
    }

    /**
     * A null builder skips trackTimerEnd entirely, so the timer started by trackTimerStart is left
     * running.
     */
    public static void trackTimerEnd(String actionName, SensorsParamsBuilder builder) {
        if (builder == null) {
            return;
        }
        SensorsDataAPI.sharedInstance().trackTimerEnd(actionName, builder.create());
    }

    private static void buildCommonProperty(Context context) {
        SensorsParamsBuilder builder = new SensorsParamsBuilder();
        // Registers ROM version, ROM type and app version name as super properties so every event
        // carries them.
        builder.put("system_version", VersionUtils.getRomVersion()).put("miui_rom_type", IntentUtils.getMiuiRomType(null)).put("dalmedor_version_name", DeviceUtils.getAppVersionName(context));
        registerSuperProperty(builder);
    }

    private static void loadAccountId(final Context context) {
        // Loading account info runs on a new single-thread executor so init returns without
        // waiting for it; binding then happens whenever that load finishes.
        Executors.newSingleThreadExecutor().submit(new Runnable() {
            @Override
            public void run() {
                bindLoadedAccountId(context);
            }
        });
    }

    /**
     * A null account info leaves the SDK's current identity unchanged.
     */
    private static void bindLoadedAccountId(Context context) {
        AccountInfo accountInfo = AccountManagerFactory.createAccountManager().loadAccountInfo(context);
        if (accountInfo != null) {
            bindAccountId(context, accountInfo.getUserId());
        }
    }

    /**
     * Collects event properties in one JSONObject; put returns the builder so calls chain, as in
     * buildCommonProperty.
     */
    public static class SensorsParamsBuilder {
        private JSONObject mProperties = new JSONObject();

        public <T> SensorsParamsBuilder put(String key, T value) {
            try {
                // A JSONException, for example from a null key or a non-finite double, is logged,
                // and that key is skipped while the chain continues.
                this.mProperties.put(key, value);
            } catch (JSONException e) {
                LogUtils.e("SensorsDataAPI record event throw exception", e);
            }
            return this;
        }

        /**
         * Returns the builder's own object, not a copy, so later puts on the same builder change
         * what was returned.
         */
        public JSONObject create() {
            return this.mProperties;
        }
    }
}
