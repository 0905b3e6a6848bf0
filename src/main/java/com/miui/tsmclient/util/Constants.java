/*
 * Gathers shared constants: intent actions, extra and preference keys, package and class names,
 * URIs, transit record codes and status codes. A TrafficType enum maps two-character trade type
 * codes to string resource names. The class holds no state and cannot be instantiated. The nested
 * Permission and NfcEEStatus classes group permission names and NFC status codes.
 */
package com.miui.tsmclient.util;

import android.content.Context;
import com.miui.dalmedor.util.ResourceUtils;

public class Constants {


    /**
     * Action strings use two different prefixes, so senders and receivers must use the exact
     * constant rather than rebuild the string.
     */
    public static final String ACTION_CLEAR_CARDS = "com.miui.tsmclient.action.CLEAR_CARDS";
    public static final String ACTION_QUERY_CARDS = "com.miui.tsmclient.action.QUERY_CARDS";
    public static final String ACTION_UPDATE_CARD_INFO = "com.xiaomi.dalmedor.action.UPDATE_CARD_INFO";
    public static final String ACTION_FINISH = "com.xiaomi.dalmedor.action.FINISH";
    public static final String ACTION_UPDATE_CARD_LIST = "com.xiaomi.dalmedor.action.UPDATE_CARD_LIST";
    public static final String ACTION_CACHE_CARD_ART = "com.miui.tsmclient.action.CACHE_CARD_ART";

    /**
     * Intent extra keys. A value is found only when the writer and the reader use the same key.
     */
    public static final String EXTRA_CARD_TYPE = "card_type";
    public static final String EXTRA_ACCOUNT_CARDS_TYPE = "account_cards_type";
    public static final String EXTRA_CARD_INFO = "card_info";
    public static final String EXTRA_RETURN_CARD_AUTO_RETURN = "return_card_auto_return";
    public static final String EXTRA_CARD_LIST = "card_list";
    public static final String EXTRA_AUTHENTICATION_CODE = "authentication_code";
    public static final String EXTRA_DATA = "extra_data";
    public static final String EXTRA_RESULT = "result";
    public static final String EXTRA_BUSINESS_ID = "business_id";
    public static final String EXTRA_VERSION_CONTROL_ID = "version_control_id";
    public static final String EXTRA_RESULT_CODE = "result_code";
    public static final String EXTRA_RESULT_MSG = "result_msg";
    public static final String EXTRA_VALUE_ACCOUNT_TRANSIT_CARDS = "account_transit_cards";
    public static final String EXTRA_FROM_COMMUNITY_APPLY = "from_community_apply";
    public static final String EXTRA_PRE_LOAD = "pre_load";
    public static final String EXTRA_DO_RECHARGE = "do_recharge";
    public static final String EXTRA_TIME = "extra_time";
    public static final String EXTRA_APPLY_REFUND_AMOUNT = "apply_refund_amount";
    public static final String EXTRA_RECHARGE_AMOUNT = "recharge_amount";

    public static final String EXTRA_DOOR_CARD_BUSINESS_ID = "door_card_business_id";

    public static final String EXTRA_SP_TOKEN = "extra_sp_token";

    public static final String EXTRA_LOADING_CACHE_ON_ACTIVITY = "loading_cache_on_activity";

    public static final String EXTRA_CALLER_PACKAGE_NAME = "callerPackageName";


    public static final String EXTRA_OUT_OPERATION = "out_operation";


    /**
     * Key names used as they stand. The value of KET_SWITCH_PAGE_DATA is "switch_page_data".
     */
    public static final String KET_SWITCH_PAGE_DATA = "switch_page_data";
    public static final String KEY_ENCRYPT_CARDINFO = "key_encrypt_card_info";

    private Constants() {
    }

    // ACTION
    public static final String ACTION_NOTIFY_PAY_RESULT = "com.miui.tsmclient.action.NOTIFY_PAY_RESULT";
    public static final String ACTION_PAY_TOOL = "com.miui.tsmclient.action.PAY_TOOL";
    public static final String ACTION_REQUEST_INAPP_TRANSACTION = "com.miui.tsmclient.action.REQUEST_INAPP_TRANSACTION";
    public static final String ACTION_REQUEST_PIN = "com.miui.tsmclient.action.REQUEST_PIN";

    /**
     * Marker string whose value is "no_apdu".
     */
    public final static String NO_APDU = "no_apdu";

    /**
     * Bundle and JSON key names. Several of them, such as "appName", "pkgName" and "tzId", are
     * camelCase, so they must be matched case-sensitively.
     */
    public static final String KEY_APP_NAME = "appName";
    public static final String KEY_BUSINESS_TYPE = "key_business_type";
    public static final String KEY_INTENT_FROM = "key_intent_from";
    public static final String KEY_CASHIER_LIST = "key_cashier_list";
    public static final String KEY_CHANNEL = "key_channel";
    public static final String KEY_CHANNEL_TSM = "dalmedor";
    public static final String KEY_CPU_MODEL = "cpuModel";
    public static final String KEY_DEVICE_MODEL = "deviceModel";
    public static final String KEY_ENTRY = "entry";
    public static final String KEY_EVENT_SOURCE = "event_source";
    public static final String KEY_EVENT_SOURCE_TYPE = "event_source_type";
    public static final String KEY_EXTRA = "extras";
    public static final String KEY_FEATURE_TRANSFER = "feature_transfer";
    public static final String KEY_INTENT = "key_intent";
    public static final String KEY_INTENT_URI = "intentUri";

    public static final String KEY_KEY_ALG = "keyAlg";
    public static final String KEY_ORDER_ID = "order_id";

    public static final String KEY_PACKAGE_NAME = "pkgName";
    public static final String KEY_PKX = "pkX";
    public static final String KEY_PKY = "pkY";
    public static final String KEY_RESPONSE = "key_response";


    public static final String KEY_RESULT = "key_result";
    public static final String KEY_TZID = "tzId";

    public static final String KEY_TYPE = "type";
    public static final String KEY_PAY_AMOUNT = "key_pay_amount";
    public static final String KEY_PAY_ENTRY_STRING = "key_pay_entry_string";
    public static final String KEY_PAY_TITLE = "key_pay_title";
    public static final String KEY_PAY_TYPE = "key_pay_type";

    /**
     * Package name of this client, matching the package of the classes here.
     */
    public static final String PACKAGE_NAME_DALMEDOR = "com.miui.tsmclient";
    public static final String INTENT_ACTION_NFC_SETTINGS = "android.settings.NFC_SETTINGS";


    /**
     * URI_WALLET_HOME carries its page id in the "id" query parameter, the same parameter name as
     * URI_PARAMETER_OCR_KEY_ID.
     */
    public static final String URI_SCHEME = "https";
    public static final String URI_DALMEDOR = "https://client.example";
    public static final String URI_WALLET_HOME = "https://app.wallet.example?id=mipay.home";


    public static final String PREFIX_VAID = "vaid_";

    public static final String PACKAGE_NAME_NEXTPAY = "com.miui.nextpay";
    /**
     * A custom-scheme URI whose type and action query parameters select the bank card list.
     */
    public static final String MIPAY_BANK_CARD_LIST_ACTION = "dalmedor://card?type=BANKCARD&action=mipay_list";
    public static final String PACKAGE_NAME_WALLET = "com.mipay.wallet";
    public static final String MIPAY_WALLET_HOME_PAGE_ACTION = "com.xiaomi.action.VIEW_MIPAY_WALLET";
    public static final String MIPAY_WALLET_HOME_PAGE = "com.mipay.wallet.ui.MipayEntryActivity";

    public static final String PACKAGE_NAME_UNIONPAY = "com.unionpay.tsmservice.mi";

    /**
     * Host part of URI_WALLET_HOME and MIPAY_WALLET_BANK_CARD_LIST_ACTION.
     */
    public static final String URI_AUTHORITY_MIPAY = "app.wallet.example";

    public static final int UNIONPAY_SUPPORT_TRADING_RECORD_VERSION = 18;

    /**
     * Together with PARAM_ACTION_TYPE_ISSUE = 1 and PARAM_ACTION_TYPE_RECHARGE = 2 further down,
     * the three action types have distinct values 1, 2 and 3 for EXTRA_ACTION_TYPE.
     */
    public static final int PARAM_ACTION_TYPE_REMOVE = 0x03;
    public static final String EXTRA_ACTION_TYPE = "action_type";

    public static class Permission {

        /**
         * Permission names, kept in their own holder class.
         */
        public static final String HCI_EVENT = "com.miui.nfc.permission.HCI_EVENT";
        public static final String TSM_GROUP = "com.miui.tsmclient.permission.TSM_GROUP";

        private Permission() {
        }
    }

    /**
     * ****************
     * Transit
     * *****************
     */
    //type
    public static final String INBOUNT = "00";
    /**
     * Transit record type codes are the two-character strings "00" to "04", compared as strings,
     * not numbers.
     */
    public static final String OUTBOUUND = "01";
    public static final String ONEWAY = "02";
    public static final String GET_ON = "03";
    public static final String GET_OFF = "04";

    /**
     * Return source type values written in upper case.
     */
    public static final String RETURN_SOURCE_TYPE_RETURN_CARD = "RETURN";
    public static final String RETURN_SOURCE_TYPE_MOVE_CARD_RETURN_CARD = "RETURN_ON_SHIFT";
    public static final String KET_ERROR_CODE = "error_code";

    public static final String KET_ERROR_DESC = "error_desc";

    /**
     * 1000 * 60 * 60 * 3 = 10,800,000 ms, which is three hours. It is computed in int arithmetic,
     * fits in an int and is widened to long.
     */
    public static final long TIME_OFFSET = 1000 * 60 * 60 * 3;
    /**
     * "FF" marks an unknown consumption type, alongside the two-digit codes above.
     */
    public static final String CONSUMPTION_UNKNOWN = "FF";


    public static final int TRANS_CARD_BALANCE_NOTIFICATION_QUOTA = 700;

    /**
     * Lower and upper bounds of a balance threshold, 1 and 100.
     */
    public static final int BALANCE_THRESHOLD_LOWER_LIMIT = 1;
    public static final int BALANCE_THRESHOLD_UPPER_LIMIT = 100;

    public static final String KEY_SIGN = "sign";


    public static final String KEY_CUSTOMER_SERVICE_PHONE = "customer_service_phone";


    public static final String EXTRAS_KEY_WITHDRAW = "extras_key_withdraw";

    /**
     * Android replaces a posted notification that has the same id, so this value must not clash
     * with other notification ids in the app.
     */
    public static final int SERVICE_NOTIFICATION_ID = 1001;


    public static final String EVENT_SOURCE_KEY_RF_ON = "key_rf_on";
    public static final String EVENT_SOURCE_KEY_DOUBLE_CLICK = "key_double_click";
    /**
     * Flag value "01", held as a string.
     */
    public static final String QUICK_ENROLL_CARD_FLAG = "01";


    /**
     * A query parameter pair: key "id", value "mipay.ocr".
     */
    public static final String URI_PARAMETER_OCR_KEY_ID = "id";
    public static final String URI_PARAMETER_OCR_VALUE = "mipay.ocr";

    public static final String MIPAY_USER_TERMS ="http://cdn.wallet.example/bankCard/protocol/privacy_protocol.html";

    public static final String KEY_UPGRADE_FRONT_CONFIG_JSON = "key_upgrade_config_json";

    public static final String KEY_UPGRADE_FLAG = "key_upgrade_flag";

    /**
     * Entry type values "WEB" and "APP", compared as upper-case strings.
     */
    public static final String ENTRY_TYPE_WEB = "WEB";

    public static final String ENTRY_TYPE_APP = "APP";

    public static final String MIPAY_WALLET_BANK_CARD_LIST_ACTION = "https://app.wallet.example?id=mipay.bankCardList&miref=tsm";
    public static final String SETTINGS_PACKAGE = "com.android.settings";

    /**
     * Fully qualified activity class name, for use with SETTINGS_PACKAGE in an explicit component.
     */
    public static final String SETTINGS_FINGERPRINT_CLASS_NAME = "com.android.settings.NewFingerprintActivity";

    /**
     * Intent actions and extra keys for entry points in the com.miui.nextpay package.
     */
    public static final String ACTION_ENTRY_NEXTPAY_HYBRID = "com.miui.nextpay.intent.action.HYBRID";
    public static final String ACTION_ENTRY_NEXTPAY_WEBVIEW = "com.miui.nextpay.intent.action.WEBVIEW";

    public static final String ACTION_ENTRY_NEXTPAY_COMMUNITY_CARD_APPLY = "com.miui.nextpay.intent.action.COMMUNITY_CARD_APPLY";

    /**
     * Keys for the URL, title and title-lock extras of the web view entry.
     */
    public static final String NEXTPAY_WEBVIEW_EXTRA_KEY_SHOW_PROTOCOL = "show_protocol";
    public static final String NEXTPAY_WEBVIEW_EXTRA_URL = "com.miui.nextpay.webView.extra.URL";
    public static final String NEXTPAY_EXTRA_KEY_DEFAULT_TITLE = "default_title";
    public static final String NEXTPAY_EXTRA_KEY_LOCK_DEFAULT_TITLE = "lock_default_title";

    public static final String EXTRA_SOURCE_CHANNEL = "extra_source_channel";

    public static final String EXTRA_SEARCH_LOCATION = "extra_search_location";

    public static final String EXTRA_CITY_ID = "extra_city_id";

    public static final String EXTRA_MIFARE_DOOR_CARD_ISSUER_TOKEN = "extra_mifare_door_card_issuer_token";

    public static final String EXTRA_DOOR_CARD_PRODUCT_ID = "extra_door_card_product_id";

    public static final String EXTRA_MIFARE_CPU_CARD_APPLY_CHANNEL = "extra_mifare_cpu_card_apply_channel";

    public static final String EXTRA_MIFARE_TAG = "extra_mifare_tag";

    public static final String EXTRA_MIFARE_TYPE = "extra_mifare_type";

    /**
     * Issue and recharge action type values. Remove is 3, declared above.
     */
    public static final int PARAM_ACTION_TYPE_ISSUE = 1;
    public static final int PARAM_ACTION_TYPE_RECHARGE = 2;

    /**
     * Service Status - NFC EE
     */
    public static class NfcEEStatus {

        private NfcEEStatus() {
        }

        /**
         * -1 is unknown, 0 is normal, and 1 to 3 name a specific cause, so any value other than 0
         * means the NFC EE is not usable as is.
         */
        public static final int NFC_EE_ERROR_UNKNOWN = -1;
        public static final int NFC_EE_NORMAL = 0;
        public static final int NFC_DISABLED = 1;
        public static final int SE_RESTRICTED = 2;
        public static final int ESE_ROUTE_DISABLED = 3;
    }

    /**
     * Each constant pairs a two-digit code with the name of a string resource. TRAFFIC_UNKNOWN
     * uses "00".
     */
    public static enum TrafficType {
        TRAFFIC_UNKNOWN("00", "trade_type_unknown"), SUBWAY("01", "trade_type_subway"), BUS("02", "trade_type_bus")
        , TRAIN("03", "trade_type_train"), MAGLEV("04", "trade_type_maglev"), LIGHT_RAIL("05",
                "trade_type_light_trail"), TAXI("06", "trade_type_taxi"), FERRYBOAT("07", "trade_type_ferry"),
        BRT("08", "trade_type_brt"), CONVENIENCE_STORE("09", "trade_type_convenience_store");

        private String mType;
        private String mTypeDescResId;

        private TrafficType(String type, String typeDescResId) {
            mType = type;
            mTypeDescResId = typeDescResId;
        }

        /**
         * Linear search over values(). Any code not listed, including null, returns
         * TRAFFIC_UNKNOWN. For example, "02" gives BUS and "0A" gives TRAFFIC_UNKNOWN.
         */
        public static TrafficType getTrafficType(String type) {
            TrafficType[] trafficTypes = TrafficType.values();
            for (TrafficType trafficType : trafficTypes) {
                if (trafficType.getType().equals(type)) {
                    return trafficType;
                }
            }
            return TRAFFIC_UNKNOWN;
        }

        public String getType() {
            return mType;
        }

        /**
         * The description is looked up by resource name at run time through ResourceUtils, not
         * through an R id.
         */
        public String getTypeDesc(Context context) {
            return ResourceUtils.getStringByName(context, mTypeDescResId);
        }
    }

}
