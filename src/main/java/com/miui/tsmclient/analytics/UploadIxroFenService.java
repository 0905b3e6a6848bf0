/*
 * Records a card trade in the background: uploadHciInfo packs the trade info, card and location
 * into an intent aimed at this service, and onHandleIntent unpacks them on the IntentService
 * worker thread and passes them to uploadRecordInfo. For transit cards the trade is first appended
 * to a JSON list of pending records kept in preferences, then uploaded through CardService, and
 * the list is cleared only on success. Every handled trade then goes to an analytics event, a
 * positional list event and a DMP payload. The preference key is the state shared between calls;
 * sendTradeRecordToDMP reads the map that uploadRecordInfo builds.
 */
package com.miui.tsmclient.analytics;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miui.tsmclient.account.AccountInfo;
import com.miui.tsmclient.account.TSMAccountManager;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.SwipeCardHciTradeInfo;
import com.miui.dalmedor.ixrofen.IxroFenInfo;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.analytics.AnalyticManager;
import com.miui.dalmedor.analytics.TSMDataStatInterface;
import card.api.CardService;
import com.miui.dalmedor.util.LogUtils;
import com.miui.dalmedor.util.NotificationHelper;
import com.miui.dalmedor.util.PrefUtils;
import com.miui.tsmclient.util.ServiceUtils;
import com.miui.dalmedor.util.StringUtils;
import com.miui.dalmedor.util.IntentUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadIxroFenService extends IntentService {

    private static final String TAG = "UploadIxroFenService";

    private static final String ACTION_UPLOAD_HCI_INFO = "com.miui.tsmclient.action.ACTION_UPLOAD_HCI_INFO";

    /**
     * The three extra keys are written in uploadHciInfo and read back in onHandleIntent, so both
     * sides must use the same constants.
     */
    private static final String EXTRA_KEY_HCI_INFO = "extra_key_hci_info";
    private static final String EXTRA_KEY_CARD_INFO = "extra_key_card_info";
    private static final String EXTRA_KEY_LOCATION = "extra_key_LOCATION";
    private static final int SERVICE_NOTIFICATION_ID = 1001;

    public UploadIxroFenService () {
        super(UploadIxroFenService.class.getSimpleName());
    }

    @Override
    public int onStartCommand (@Nullable Intent intent, int flags, int startId) {
        // Promotes the service to the foreground only when ServiceUtils says the intent was
        // started that way; the super call still has to run, because it queues the intent for
        // onHandleIntent.
        if (ServiceUtils.isStartByForeground(intent)) {
            startForeground(SERVICE_NOTIFICATION_ID,
                    NotificationHelper.buildForegroundNotification(getApplicationContext()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_UPLOAD_HCI_INFO.equals(action)) {
            // A missing extra comes back as null; only the info and card were checked for null
            // before sending.
            IxroFenInfo ixroFenInfo = intent.getParcelableExtra(EXTRA_KEY_HCI_INFO);
            CardInfo cardInfo = intent.getParcelableExtra(EXTRA_KEY_CARD_INFO);
            Location location = intent.getParcelableExtra(EXTRA_KEY_LOCATION);
            uploadRecordInfo(ixroFenInfo, cardInfo, location);
        }
    }

    public static void uploadHciInfo(Context context, IxroFenInfo ixroFenInfo,
                                     CardInfo cardInfo, Location location) {
        // Drops the request without notice when the context, info or card is missing; the location
        // is not checked here.
        if (context == null || ixroFenInfo == null || cardInfo == null) {
            return;
        }
        Intent intent = new Intent(ACTION_UPLOAD_HCI_INFO);
        intent.putExtra(EXTRA_KEY_HCI_INFO, ixroFenInfo);
        intent.putExtra(EXTRA_KEY_CARD_INFO, cardInfo);
        intent.putExtra(EXTRA_KEY_LOCATION, location);
        // Limits the implicit action intent to this app's package, so only this app's component
        // receives it.
        intent.setPackage(context.getPackageName());
        ServiceUtils.startService(context, intent);
    }

    private void uploadRecordInfo(IxroFenInfo ixroFenInfo, CardInfo cardInfo, Location location) {
        // Only transit cards are also queued and uploaded through CardService.
        if (cardInfo.isTransCard()) {
            sendTradeRecordToTSM(ixroFenInfo, cardInfo, location);
        }

        // This map feeds both the analytics event and sendTradeRecordToDMP, which reads its
        // "trade_location" and "card_type" keys.
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("aid", IntentUtils.formatAid(ixroFenInfo.aid));
        paramsMap.put("card_type", cardInfo == null ? "UNK" : cardInfo.mCardType);
        paramsMap.put("time", StringUtils.millsToTime(ixroFenInfo.tradeTime,"yy-MM-dd hh:mm:ss"));
        paramsMap.put("trade_amount", String.valueOf(ixroFenInfo.tradeAmount));
        // Full-precision "longitude_latitude", for example 116.39748 and 39.90872 give
        // "116.39748_39.90872".
        paramsMap.put("trade_location",
                String.valueOf(location.getLongitude() + "_" + location.getLatitude()));

        // Event name becomes "operation_ixroFen_success" or "operation_ixroFen_failed".
        AnalyticManager.getInstance().recordEvent("MIQuickPay",
                String.format(ixroFenInfo.isTradeSuccess() ? "operation_%s_success"
                        : "operation_%s_failed", "ixroFen"), paramsMap);

        // The order of the list is positional: status (1 or -1), aid, base-32 time, amount,
        // truncated "lon_lat", card type.
        List<String> values = new ArrayList<>();
        if(ixroFenInfo.isTradeSuccess()) {
            values.add("1");
        } else {
            values.add("-1");
        }
        values.add(ixroFenInfo.aid);
        values.add(TSMStatConvertUtils.getStatFormatTime(ixroFenInfo.tradeTime));
        values.add(String.valueOf(ixroFenInfo.tradeAmount));
        // Each coordinate is cut to two decimals, for example 116.39748 becomes "116.39".
        values.add(TSMStatConvertUtils.getStatFormatLbs(String.valueOf(location.getLongitude())) + "_" +
                TSMStatConvertUtils.getStatFormatLbs(String.valueOf(location.getLatitude())));
        values.add(cardInfo.mCardType);

        TSMDataStatInterface.getInstance().recordListEvent(11, values);

        sendTradeRecordToDMP(paramsMap);
    }

    /**
     * The record is stored before the upload so that it survives a failed request; the whole
     * pending list is sent each time, so earlier failures are resent with the new trade.
     */
    private void sendTradeRecordToTSM(IxroFenInfo ixroFenInfo, CardInfo cardInfo, Location location) {
        Gson gson = new Gson();
        // The anonymous TypeToken keeps the generic type, so Gson can read the JSON back as an
        // ArrayList of SwipeCardHciTradeInfo.
        Type type = new TypeToken<ArrayList<SwipeCardHciTradeInfo>>() {}.getType();

        List<SwipeCardHciTradeInfo> tradeInfoList = null;
        String tradeRecordsCache = PrefUtils.getString(getApplicationContext(),
                "key_upload_swipe_card_hci_trade_info", "");
        if (!TextUtils.isEmpty(tradeRecordsCache)) {
            tradeInfoList = gson.fromJson(tradeRecordsCache, type);
        }
        // Starts a fresh list when nothing is cached or parsing yields null.
        if (tradeInfoList == null) {
            tradeInfoList = new ArrayList<>();
        }
        SwipeCardHciTradeInfo tradeInfo = new SwipeCardHciTradeInfo();
        tradeInfo.setAid(ixroFenInfo.aid)
                .setCardName(cardInfo.mCardName)                      //卡名
                .setCardType(cardInfo.mCardType)                      //卡类型
                .setCardNo(cardInfo.mCardNo)                          //卡号
                .setRealCardNo(cardInfo.mRealCardNo)
                .setTradeAmount(ixroFenInfo.tradeAmount)            //交易金额
                .setCardBalance(ixroFenInfo.balance)                //卡余额
                .setTerminalNo(ixroFenInfo.getTerminalNo())          //终端机编号
                .setTradeTime(ixroFenInfo.tradeTime)                //交易时间
                .setLatitude(String.valueOf(location.getLatitude()))  //纬度
                .setLongitude(String.valueOf(location.getLongitude())) //经度
                .setLocationTime(location.getTime());

        tradeInfoList.add(tradeInfo);

        String tradeRecordStr = gson.toJson(tradeInfoList, type);
        PrefUtils.putString(getApplicationContext(),
                "key_upload_swipe_card_hci_trade_info", tradeRecordStr);

        ServiceResult response = new CardService().uploadSwipeCardHciTradeInfo(getApplicationContext(), tradeRecordStr);
        // A null or failed response leaves the cache in place for the next trade to resend.
        if (response != null && response.isSuccess()) {
            PrefUtils.remove(getApplicationContext(),
                    "key_upload_swipe_card_hci_trade_info");
        }
    }

    private void sendTradeRecordToDMP(Map<String, String> params) {
        AccountInfo accountInfo = new TSMAccountManager().loadAccountInfo(getApplicationContext());
        // Falls back to "0" as the user id when no account is loaded or it is invalid.
        String u = accountInfo == null || !accountInfo.isValid() ? "0" : accountInfo.getUserId();
        try {
            JSONObject additionalInfo = new JSONObject();
            additionalInfo.put("u", u);
            additionalInfo.put("l", params.get("trade_location"));
            additionalInfo.put("e", params.get("card_type"));
            AnalyticManager.getInstance().sendDataToDMP(getApplicationContext(), additionalInfo);
        } catch (JSONException e) {
            LogUtils.e("failed to send trade records to DMP", e);
        }
    }
}
