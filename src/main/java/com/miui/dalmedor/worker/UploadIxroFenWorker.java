/*
 * Records card-swipe HCI trade events in the background. enqueueIxroFenUpload turns a swipe's
 * info, card and location into a SwipeCardHciTradeInfo and queues it, with its success and
 * transit-card flags, on one shared chain. doWork parses the record back, and reportTradeEvent
 * sends it to two analytics trackers. Transit-card records are also added to a list cached in
 * preferences, which cacheHciTradeInfo uploads to the server through CardService in batches once
 * ten or more have built up.
 */
package com.miui.dalmedor.worker;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import tracking.TrackUtils;
import tracking.AnalyticsTracker;
import tracking.TrackingDispatcher;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.SwipeCardHciTradeInfo;
import com.miui.dalmedor.ixrofen.IxroFenInfo;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.util.DateUtils;
import com.miui.dalmedor.util.IntentUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.PreferenceUtils;

import card.api.CardService;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UploadIxroFenWorker extends Worker {
    public UploadIxroFenWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * The cached list is saved with the new record before any upload, so a failed or skipped
     * upload loses nothing and the records go out with a later batch.
     */
    private void cacheHciTradeInfo(SwipeCardHciTradeInfo hciTradeInfo) {
        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<SwipeCardHciTradeInfo>>() {
        }.getType();
        Context context = getApplicationContext();

        String jsonStr = PreferenceUtils.getString(context, "key_upload_swipe_card_hci_trade_info", "");
        List<SwipeCardHciTradeInfo> tradeInfoList = null;
        if (!TextUtils.isEmpty(jsonStr)) {
            tradeInfoList = gson.fromJson(jsonStr, type);
        }
        if (tradeInfoList == null) {
            tradeInfoList = new ArrayList<>();
        }
        tradeInfoList.add(hciTradeInfo);
        PreferenceUtils.putString(context, "key_upload_swipe_card_hci_trade_info", gson.toJson(tradeInfoList, type));

        // Batches start at ten records. Nine cached records plus this one make ten, all ten are
        // sent, and an empty list is saved. With 600 records, the first 500 are sent and the last
        // 100 stay cached.
        if (tradeInfoList.size() < 10) {
            return;
        }

        // at most 500 records are uploaded at once, the rest stays cached
        List<SwipeCardHciTradeInfo> uploadList;
        List<SwipeCardHciTradeInfo> remainList;
        if (tradeInfoList.size() > 500) {
            uploadList = tradeInfoList.subList(0, 500);
            remainList = tradeInfoList.subList(500, tradeInfoList.size());
        } else {
            uploadList = tradeInfoList;
            remainList = new ArrayList<>();
        }
        String jsonList = gson.toJson(uploadList, type);
        ServiceResult result = new CardService().uploadTradeInfo(context, jsonList);
        // Only a success shrinks the cache; on a null or failed result the full list stays stored,
        // including the records just sent.
        if (result != null && result.isSuccess()) {
            PreferenceUtils.putString(context, "key_upload_swipe_card_hci_trade_info", gson.toJson(remainList, type));
            Logger.info("UploadIxroFenWorker", String.format("%s HCI trade records were sent to server, %s records left were written to SP", uploadList.size(), remainList.size()));
        }
    }

    public static void enqueueIxroFenUpload(Context context, IxroFenInfo ixroFenInfo, CardInfo cardInfo, Location location) {
        if (context == null) {
            String format = "uploadHciInfo canceled cuz context is null";
            Logger.warn("UploadIxroFenWorker", format);
            return;
        }
        SwipeCardHciTradeInfo tradeInfo = SwipeCardHciTradeInfo.from(ixroFenInfo, cardInfo, location);
        // Nothing is queued when from yields no record for these inputs.
        if (tradeInfo == null) {
            String format = "uploadHciInfo canceled cuz invalid parameter, ixroFenInfo = %s, cardInfo = %s";
            Logger.warn("UploadIxroFenWorker", String.format(format, ixroFenInfo, cardInfo));
            return;
        }
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest.Builder builder =
                new OneTimeWorkRequest.Builder(UploadIxroFenWorker.class)
                        .setConstraints(constraints);
        Data.Builder dataBuilder = new Data.Builder();
        // The record travels in its toString form, which doWork parses with
        // SwipeCardHciTradeInfo.from, so that string form and the parser must stay in step.
        dataBuilder.putString("hci_trade_info", tradeInfo.toString());
        dataBuilder.putBoolean("trade_succeed", ixroFenInfo.isTradeSuccess());
        dataBuilder.putBoolean("is_trans_card", cardInfo.isTransCard());
        builder.setInputData(dataBuilder.build());

        // All events share one unique name with APPEND_OR_REPLACE, so they run one after another
        // in order. A chain that has already failed or been cancelled is replaced.
        WorkManager.getInstance(context).enqueueUniqueWork(
                "UPLOAD_HCI_EVENT_WORKER",
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                builder.build());
    }

    /**
     * Only transit-card records reach the cache and the server upload. Every record is tracked as
     * an analytics event named operation_ixroFen_success or operation_ixroFen_failed, with the
     * formatted AID, card type, time, amount and "longitude_latitude".
     */
    private void reportTradeEvent(SwipeCardHciTradeInfo tradeInfo, boolean isSuccessful, boolean isTransCard) {
        if (isTransCard) {
            cacheHciTradeInfo(tradeInfo);
        }

        Map<String, String> params = new HashMap<>();
        params.put("aid", IntentUtils.formatAid(tradeInfo.getAid()));
        params.put("card_type", tradeInfo.getCardType());
        params.put("time", DateUtils.formatDate(tradeInfo.getTradeTime(), "yy-MM-dd hh:mm:ss"));
        params.put("trade_amount", String.valueOf(tradeInfo.getTradeAmount()));
        params.put("trade_location", tradeInfo.getLongitude() + "_" + tradeInfo.getLatitude());
        AnalyticsTracker.getInstance().trackEvent(
                "MIQuickPay",
                String.format((isSuccessful ? "operation_%s_success" : "operation_%s_failed"), "ixroFen"),
                params);

        // Tags are positional: status "1" or "-1", the raw AID, the base-32 trade time, the
        // amount, the trimmed longitude_latitude, then the card type.
        List<String> tags = new ArrayList<>();
        if (isSuccessful) {
            tags.add("1");
        } else {
            tags.add("-1");
        }
        tags.add(tradeInfo.getAid());
        tags.add(TrackUtils.toBase32String(tradeInfo.getTradeTime()));
        tags.add(String.valueOf(tradeInfo.getTradeAmount()));
        tags.add(TrackUtils.trimDecimals(String.valueOf(tradeInfo.getLongitude())) + "_" + TrackUtils.trimDecimals(String.valueOf(tradeInfo.getLatitude())));
        tags.add(tradeInfo.getCardType());
        TrackingDispatcher.getInstance().reportEventWithTags(11, tags);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data data = getInputData();
        String jsonStr = data.getString("hci_trade_info");
        // No retry is set for this work. A missing or unparsable record fails for good, and a
        // parsed one always succeeds, whatever the server upload returned.
        if (TextUtils.isEmpty(jsonStr)) {
            Logger.warn("UploadIxroFenWorker", String.format("UploadIxroFenWorker failed cuz json is empty"));
            return Result.failure();
        }
        SwipeCardHciTradeInfo tradeInfo = SwipeCardHciTradeInfo.from(jsonStr);
        if (tradeInfo == null) {
            return Result.failure();
        }
        // Missing flags default to false, so such a record counts as a failed, non-transit trade
        // and is not cached.
        reportTradeEvent(tradeInfo, data.getBoolean("trade_succeed", false), data.getBoolean("is_trans_card", false));
        return Result.success();
    }
}
