/*
 * Turns a card event carrying an AID, trade id, amount and balance into trip notifications and
 * saved travel records. enqueueSiteQueryWithImportance serialises the event and the card as JSON
 * into the work input. doWork restores them and updates the stored card balance. When a card is
 * known, network is available and the card allows it, doWork asks the server for the trip's site
 * info. An inbound result starts a trip notification with an alarm and remembers the entry site;
 * every other outcome goes to notifyTravelEnd, which picks the end message, saves the record and
 * clears trip state.
 */
package com.miui.dalmedor.worker;

import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.miui.dalmedor.R;
import app.card.select.SwitchCardEventHelper;
import app.cardrecord.TravelInfoManager;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoExtra;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.TravelInfo;
import com.miui.dalmedor.entity.TravelNotificationParams;
import com.miui.dalmedor.ixrofen.IxroFenInfo;
import network.RequestManager;
import network.ResultCallback;
import request.TravelInfoRequest;
import com.miui.dalmedor.util.LocationHelper;
import com.miui.dalmedor.util.LogUtil;
import com.miui.dalmedor.util.NetworkUtils;
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.tsmclient.util.Constants.TrafficType;
import com.miui.dalmedor.util.TravelTimerUtils;

public class QuerySiteInfoWorker extends Worker {
    /**
     * Set in doWork before any helper runs. buildTravelParams dereferences it, so it must be
     * non-null whenever a notification is built.
     */
    private CardInfo cardInfo;
    /**
     * Notification channel importance taken from the input, IMPORTANCE_HIGH when absent.
     */
    private int importance;

    public QuerySiteInfoWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    @NonNull
    public ListenableWorker.Result doWork() {
        Context context = getApplicationContext();
        Data data = getInputData();

        String json = data.getString(HCI_EVENT_KEY);
        if (TextUtils.isEmpty(json)) {
            LogUtil.debug("QuerySiteInfoWorker", "ixroFenInfoJson is null");
            // Fails without retry when no event JSON was supplied, since nothing below can run
            // without the event.
            return ListenableWorker.Result.failure();
        }

        IxroFenInfo ixroFenInfo = new Gson().fromJson(json, IxroFenInfo.class);
        if (ixroFenInfo == null) {
            LogUtil.debug("QuerySiteInfoWorker", "ixroFenInfo is null");
            return ListenableWorker.Result.failure();
        }

        String cardJson = data.getString(CARD_INFO_KEY);
        this.importance = data.getInt(IMPORTANCE_KEY, NotificationManager.IMPORTANCE_HIGH);
        // Gson returns null both for a missing string and for the literal null that toJson writes
        // for a null card. In that case the card is looked up by the event's AID.
        this.cardInfo = new Gson().fromJson(cardJson, CardInfo.class);
        if (this.cardInfo == null) {
            this.cardInfo = CardInfoManager.getInstance(context).getCardInfo(ixroFenInfo.getAid());
        }
        if (this.cardInfo != null) {
            // The event's balance overwrites the stored balance first, so it is saved even when no
            // site query follows.
            this.cardInfo.mCardBalance = ixroFenInfo.balance;
            CardInfoManager.getInstance(context).put(this.cardInfo);
        }
        // An unknown card and missing network both end here. With a null card, notifyTravelEnd
        // cancels the trip notification instead of showing one, and the work still succeeds.
        if (this.cardInfo == null || !NetworkUtils.isNetworkAvailable(context)) {
            LogUtil.info("network is off ");
            notifyTravelEnd(context, ixroFenInfo, null);
            return ListenableWorker.Result.success();
        }
        // Cards whose extra data does not allow site queries get an end message built only from
        // the event.
        boolean isSupport = CardInfoExtra.get(this.cardInfo.getExtra()).isAllowQuerySiteInfo();
        if (isSupport) {
            // The work result does not depend on this request; its success and failure are handled
            // only in the callback below.
            queryTravelInfo(context, ixroFenInfo);
        } else {
            notifyTravelEnd(context, ixroFenInfo, null);
        }

        return ListenableWorker.Result.success();
    }

    private void queryTravelInfo(final Context context, final IxroFenInfo eventInfo) {
        Location location = LocationHelper.getInstance(context).getLastLocation();
        RequestManager.getInstance(context).
                send(new TravelInfoRequest(context, eventInfo.getAid(), eventInfo.getTradeId(),
                                this.cardInfo, location,
                                new ResultCallback<TravelInfoRequest.TravelInfoResponse>() {
                                    @Override
                                    public void onSuccess(TravelInfoRequest.TravelInfoResponse response) {
                                        LogUtil.info("TravelInfoRequest onSuccess");
                                        TravelInfo travelInfo = response.getTravelInfo();
                                        // An inbound trip saves the start site name so a later end
                                        // event can use it if the server omits it. It also starts
                                        // the trip notification and calls saveTransCard with true,
                                        // which notifyTravelEnd reverses with false.
                                        if (travelInfo.isInbound()) {
                                            // 开始行程通知
                                            PreferenceUtils.putString(context, "inbound_site", travelInfo.getStartSiteName());
                                            startTravelNotification(context);
                                            travelInfo.setTrafficCardName(cardInfo.mCardName);
                                            travelInfo.setTradeTime(eventInfo.tradeTime);
                                            TravelInfoManager.getInstance().saveTravelInfo(context, travelInfo);
                                            SwitchCardEventHelper.getInstance().saveTransCard(eventInfo.getAid(), true);
                                        } else {
                                            // 结束行程通知
                                            notifyTravelEnd(context, eventInfo, travelInfo);
                                        }
                                    }

                                    @Override
                                    public void onFailed(int errorCode, String errorDesc, TravelInfoRequest.TravelInfoResponse response) {
                                        LogUtil.info("TravelInfoRequest onFailed, errorCode:" + errorCode + ", errorMsg:" + errorDesc);
                                        notifyTravelEnd(context, eventInfo, null);
                                    }
                                }
                        )
                );
    }

    /**
     * Chooses the end message from four cases: no server info (a placeholder TravelInfo of unknown
     * traffic type is created), unknown traffic type, sane site info with start and end names, and
     * otherwise a subway or bus default. Each case has one variant with the amount and one
     * without. For example, a sane trip whose response lacks a start name falls back to the
     * inbound_site preference saved at entry.
     */
    private void notifyTravelEnd(Context context, IxroFenInfo ixroFenInfo, TravelInfo travelInfo) {
        String amount = ixroFenInfo.getAmountText();
        String info;
        LogUtil.info("travelingEndNotification travelInfo:" + travelInfo);
        if (travelInfo == null) {
            travelInfo = new TravelInfo();
            travelInfo.setTrafficType(TrafficType.TRAFFIC_UNKNOWN.getType());
            int consumptionType = ixroFenInfo.getConsumptionType();
            if (consumptionType > 0) {
                // Set only when positive, so 0 or a negative value leaves the TravelInfo default.
                travelInfo.setConsumptionType(String.valueOf(consumptionType));
            }
            if (ixroFenInfo.hasAmount()) {
                info = context.getResources().getString(R.string.card_travel_tips_end, amount);
            } else {
                info = context.getString(R.string.card_travel_tips_end_no_amount);
            }
        } else if (travelInfo.isUnknownTrafficType()) {
            if (ixroFenInfo.hasAmount()) {
                info = context.getResources().getString(R.string.card_travel_tips_end, amount);
            } else {
                info = context.getString(R.string.card_travel_tips_end_no_amount);
            }
        } else if (travelInfo.isSiteInfoSanity(context)) {
            String startSiteName;
            if (!TextUtils.isEmpty(travelInfo.getStartSiteName())) {
                startSiteName = travelInfo.getStartSiteName();
            } else {
                startSiteName = PreferenceUtils.getString(context, "inbound_site", "");
            }

            if (ixroFenInfo.hasAmount()) {
                info = context.getResources().getString(R.string.card_travel_tips_end_details,
                        startSiteName,
                        travelInfo.getEndSiteName(),
                        amount);
            } else {
                info = context.getResources().getString(R.string.card_travel_tips_end_details_no_amount,
                        startSiteName,
                        travelInfo.getEndSiteName());
            }
            // Writes back the resolved start name, so the saved record holds it even when it came
            // from preferences.
            travelInfo.setStartSiteName(startSiteName);
        } else {
            String type;
            if (travelInfo.isSubway()) {
                type = context.getString(R.string.trade_type_subway);
            } else {
                type = context.getString(R.string.trade_type_bus);
            }

            if (ixroFenInfo.hasAmount()) {
                info = context.getResources().getString(R.string.card_travel_tips_end_default,
                        type, amount);
            } else {
                info = context.getResources().getString(R.string.card_travel_tips_end_default_no_amount,
                        type);
            }
        }

        LogUtil.info("travelingEndNotification travelInfo:" + travelInfo + ", info:" + info + ", mCardInfo:" + cardInfo);
        // With no card, buildTravelParams cannot be used and no record is saved; any existing trip
        // notification is cancelled instead.
        if (cardInfo == null) {
            TravelTimerUtils.cancelTravelNotification(context);
        } else {
            TravelNotificationParams params = buildTravelParams(info);
            TravelTimerUtils.showTravelNotification(context, params);
            travelInfo.setTrafficCardName(cardInfo.mCardName);
            travelInfo.setTradeTime(ixroFenInfo.tradeTime);
            TravelInfoManager.getInstance().saveTravelInfo(context, travelInfo);
        }
        // Trip state is cleared on every path through this method. The inbound_site preference
        // must therefore be read above, before it is removed here.
        TravelTimerUtils.cancelTravelAlarm(context);
        if (PreferenceUtils.contains(context, "subway_going_status")) {
            PreferenceUtils.remove(context, "subway_going_status");
        }
        if (PreferenceUtils.contains(context, "inbound_site")) {
            PreferenceUtils.remove(context, "inbound_site");
        }
        SwitchCardEventHelper.getInstance().saveTransCard(ixroFenInfo.getAid(), false);
    }

    /**
     * Sets the ongoing-trip flag that notifyTravelEnd later removes, shows the start notification,
     * and arms the trip alarm that notifyTravelEnd cancels.
     */
    private void startTravelNotification(Context context) {
        PreferenceUtils.putBoolean(context, "subway_going_status", true);
        String info = context.getString(R.string.card_travel_tips_start);
        TravelNotificationParams params = buildTravelParams(info);
        TravelTimerUtils.showTravelNotification(context, params);
        // 3小时
        TravelTimerUtils.startTravelAlarm(context, System.currentTimeMillis(),
                10800000L, params);
    }

    /**
     * Requires cardInfo to be non-null. Both callers reach it only after cardInfo has been
     * confirmed.
     */
    private TravelNotificationParams buildTravelParams(String info) {
        TravelNotificationParams params = new TravelNotificationParams();
        params.setCardInfo(this.cardInfo);
        params.setCardName(this.cardInfo.mCardName);
        params.setTitle(info);
        params.setTime(System.currentTimeMillis());
        params.setChannelImportance(this.importance);
        return params;
    }

    public static void enqueueSiteQuery(Context context, IxroFenInfo eventInfo, CardInfo cardInfo) {
        enqueueSiteQueryWithImportance(context, eventInfo, cardInfo, NotificationManager.IMPORTANCE_HIGH);
    }

    /**
     * Both objects are stored as JSON strings, and a null card becomes the JSON literal null,
     * which doWork replaces with a lookup by AID. REPLACE cancels an earlier event's job that is
     * still pending or running, so only the newest event is processed.
     */
    public static void enqueueSiteQueryWithImportance(Context context, IxroFenInfo eventInfo, CardInfo cardInfo, int importance) {
        LogUtil.debug("QuerySiteInfoWorker", "startQuerySiteInfoWorker");
        Data data = new Data.Builder()
                .putString(HCI_EVENT_KEY, new Gson().toJson(eventInfo))
                .putString(CARD_INFO_KEY, new Gson().toJson(cardInfo))
                .putInt(IMPORTANCE_KEY, importance)
                .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(QuerySiteInfoWorker.class)
                .setInputData(data)
                .build();

        WorkManager.getInstance(context).enqueueUniqueWork(QUERY_SITE_INFO_WORKER, ExistingWorkPolicy.REPLACE, request);
    }

    private static final String CARD_INFO_KEY = "cardInfo";
    private static final String HCI_EVENT_KEY = "ixroFenInfo";
    private static final String IMPORTANCE_KEY = "importance";
    private static final String QUERY_SITE_INFO_WORKER = "QUERY_SITE_INFO_WORKER";
}
