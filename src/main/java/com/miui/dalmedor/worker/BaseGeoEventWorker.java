/*
 * Base worker that reacts to geofence transitions and to card add or delete events by choosing a
 * transit card and handing it to DaemonService. enqueueGeoEvent packs the fence JSON, the event
 * code and an optional latitude and longitude into input data, and queues the subclass worker from
 * GeoFencingClient as unique work. doWork turns that input into a Fence and a GeoEventType through
 * the abstract parseFence and toEventType, then routes deletes, additions, enters and exits. The
 * enter and exit paths keep the current fence name in the PREF_KEY_ENTER_LOCATION preference,
 * which a later exit is compared against. Each chosen card is also saved as an action record in
 * preferences.
 */
package com.miui.dalmedor.worker;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import network.RequestManager;

import com.google.gson.Gson;
import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.CardListResponse;
import com.miui.dalmedor.geofence.Fence;
import com.miui.dalmedor.geofence.GeoFencingClient;
import com.miui.dalmedor.service.DaemonService;
import com.miui.dalmedor.ui.settings.WifiPerceptionPickCardHelper;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.LocationHelper;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NotificationHelper;
import com.miui.dalmedor.util.PreferenceUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import tsm.request.LocationRecommendCardRequest;

public abstract class BaseGeoEventWorker extends Worker {

    /**
     * Shared by all worker instances in the process and incremented for each notification, so
     * every geofence notification gets a fresh id and does not replace the previous one.
     */
    protected static int eventCounter = 0;

    /**
     * Created on first need in requestCurrentLocation and reused by this worker's later location
     * requests.
     */
    private LocationHelper.LocationListener locationCallback;

    public BaseGeoEventWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    private void onCardAdded(Context context, double[] location) {
        Logger.debug("BaseGeoEventWorker onCardAdded");
    }

    protected abstract GeoEventType toEventType(int eventType);

    protected abstract Fence parseFence(String json);

    private void onCardDeleted(Context context, double[] location) {
        Logger.debug("BaseGeoEventWorker on deleted");
        final Fence recommend = null;
        // A deleted card brings no exit fence, so null is passed, and handleGeoEvent skips the
        // exit notification.
        handleGeoEvent(context, recommend, location);
    }

    private void handleGeoExit(Context context, @NonNull Fence exit, double[] location) {
        final String exitLocation = exit.getName();
        String enterLocation = PreferenceUtils.getString(context, "PREF_KEY_ENTER_LOCATION", null);
        Logger.debug("BaseGeoEventWorker Exit:" + exitLocation + ", enterLocation:" + enterLocation);
        // An exit counts only when no enter location is stored or when the stored one matches the
        // fence being left. Leaving fence A while B is recorded as entered is ignored, so the
        // newer enter is kept.
        if (enterLocation == null || TextUtils.equals(exitLocation, enterLocation)) {
            PreferenceUtils.remove(context, "PREF_KEY_ENTER_LOCATION");
            if (GeoFencingClient.getInstance().isFenceEnabled()) {
                handleGeoEvent(context, exit, location);
            }
        }
    }

    /**
     * Stores the JSON record under the in or out key according to type, then logs it together with
     * the other two stored records so the latest geo in, geo out and wifi records appear side by
     * side.
     */
    private void recordActionRecord(Context context, final String type, final String cardId) {
        Gson gson = new Gson();
        WifiPerceptionPickCardHelper.IntelligentPickCardActionRecord record =
                new WifiPerceptionPickCardHelper.IntelligentPickCardActionRecord(type,
                System.currentTimeMillis(), cardId);
        String recordJson = gson.toJson(record);
        if (TextUtils.equals(type, "geo_in")) {
            PreferenceUtils.putString(context, "geo_action_record_in", recordJson);
            Logger.log(String.format("in: %s, out: %s, w: %s", recordJson,
                    PreferenceUtils.getString(context, "geo_action_record_out", ""),
                    PreferenceUtils.getString(context, "wifi_action_record", "")));
        } else {
            PreferenceUtils.putString(context, "geo_action_record_out", recordJson);
            Logger.log(String.format("in: %s, out: %s, w: %s",
                    PreferenceUtils.getString(context, "geo_action_record_in", ""),
                    recordJson,
                    PreferenceUtils.getString(context, "wifi_action_record", "")));
        }
    }

    private void startDaemonService(Context context, CardInfo cardInfo, boolean isEnter) {
        Bundle bundle = new Bundle();
        // isEnter only chooses the type extra, geo_in or geo_out.
        bundle.putString("type", isEnter ? "geo_in" : "geo_out");
        DaemonService.updateCardInfoWithBundle(context, cardInfo, false, bundle);
    }

    /**
     * Fallback after leaving fences. Among issued transit cards that can swipe, it uses the stored
     * intelligent transit card or else picks one through selectRfBusCard. With no swipeable
     * transit card, it uses the only unfenced Mifare card when there are two or more Mifare cards.
     */
    private void handleDefaultCard(Context context) {
        final List<CardInfo> cardList = CardInfoManager.getInstance(context)
                .getIssuedTransCards(null)
                .stream()
                .filter(BaseGeoEventWorker::canSwipe)
                .collect(Collectors.toList());
        if (!CollectionUtils.isListEmpty(cardList)) {
            String aid = PreferenceUtils.getString(context, "key_rf_intelligent_transit_card_aid",
                    null);
            Logger.debug("BaseGeoEventWorker set default card intelligentTransitAid:"
                    + aid);
            final CardInfo cardInfo = CardInfoManager.getInstance(context).getCardInfo(aid);
            // If no card is found for the stored aid, a card is chosen again and its aid is saved.
            if (cardInfo == null) {
                selectRfBusCard(context, cardList);
            } else {
                startDaemonService(context, cardInfo, false);
                recordActionRecord(context, "geo_out", cardInfo.getCardId());
            }
        } else {
            final List<CardInfo> cardInfos = CardInfoManager.getInstance(context).getMifareCards(null);
            // With one Mifare card or none, nothing happens. With two or more,
            // findCardWithoutFence may return null, which is still passed on and recorded with an
            // empty card id.
            if (cardInfos.size() > 1) {
                final CardInfo cardInfo = findCardWithoutFence(cardInfos);
                startDaemonService(context, cardInfo, false);
                recordActionRecord(context, "geo_out",
                        cardInfo == null ? "" : cardInfo.getCardId());
            }
        }
    }

    /**
     * Looks for a fence that contains the location, passing the exited fence to getInsideFence. If
     * one is found and its card exists, that card is switched to and the fence name is stored as
     * the new enter location. Otherwise the default-card logic runs.
     */
    private void handleGeoEvent(Context context, Fence exitLocation, double[] location) {
        Fence enter = GeoFencingClient.getInstance().getInsideFence(location, exitLocation);
        if (enter != null) {
            final CardInfo cardInfo = CardInfoManager.getInstance(context).getCardInfo(enter.getAid());
            if (cardInfo != null) {
                startDaemonService(context, cardInfo, false);
                recordActionRecord(context, "geo_out", cardInfo.getCardId());
                final String enterLocation = enter.getName();
                PreferenceUtils.putString(context, "PREF_KEY_ENTER_LOCATION", enterLocation);
                // a deleted card comes without an exit fence
                if (exitLocation != null) {
                    final String title = "Exit:" + exitLocation.getName();
                    final String content = "Entered:" + enterLocation;
                    showGeofenceNotification(context, title, content, eventCounter++);
                }
            } else {
                handleDefaultCard(context);
            }
        } else {
            handleDefaultCard(context);
        }
    }

    public static void enqueueGeoEvent(Context context, String jsonFence,
                                       int transitionEvent, Location location) {
        final Class<? extends ListenableWorker> workerClass =
                GeoFencingClient.getInstance().getWorkerClass();
        final OneTimeWorkRequest.Builder cardUpdateRequestBuilder = new OneTimeWorkRequest.Builder(workerClass);
        final Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putString("geo_fence_data", jsonFence);
        dataBuilder.putInt("transition-event", transitionEvent);
        // Location is optional. When it is absent, doWork fetches one for delete and card-added
        // events, while exits receive null.
        if (location != null) {
            final double[] latLon = new double[]{location.getLatitude(), location.getLongitude()};
            dataBuilder.putDoubleArray("transition-location", latLon);
        }
        cardUpdateRequestBuilder.setInputData(dataBuilder.build());
        // The single unique name makes geofence events run one after another. APPEND_OR_REPLACE
        // chains each new request after unfinished ones, and starts a new chain if the previous
        // one failed or was cancelled.
        WorkManager.getInstance(context).enqueueUniqueWork("GEO_STATUS_WORKER", ExistingWorkPolicy.APPEND_OR_REPLACE,
                cardUpdateRequestBuilder.build());
    }

    /**
     * Uses the last known location if it is at most 30 seconds old. Otherwise it requests an
     * update and blocks this worker thread up to 3 minutes for a successful fix; a fix taken 45000
     * ms ago, for example, triggers a new request. It returns null if no fix arrives in time or an
     * exception occurs.
     */
    private double[] requestCurrentLocation(Context context) {
        double[] currentLocation = null;
        LocationHelper helper = LocationHelper.getInstance(context);
        Location location = helper.getLastLocation();

        long timeStamp = location.getTime();
        long now = System.currentTimeMillis();
        long delta = now - timeStamp;

        if (delta > 30 * 1000L) {
            Logger.debug("BaseGeoEventWorker", String.format("last location is fixed at %s, current " +
                    "time is %s, elapsed time is %s so request location again", timeStamp, now, delta));
            // A one-element array lets the anonymous listener hand the location back to this
            // method.
            Location[] loc = new Location[1];
            location = null;
            try {
                CountDownLatch latch = new CountDownLatch(1);
                if (locationCallback == null) {
                    locationCallback = new LocationHelper.LocationListener() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onLocation(Location location, boolean success) {
                            // Unsuccessful callbacks are ignored, so the latch opens only on a
                            // real fix; otherwise the wait ends at the timeout.
                            if (success) {
                                loc[0] = location;
                                latch.countDown();
                            }
                        }
                    };
                }
                helper.requestLocationUpdate(locationCallback, 3 * 60 * 1000L);
                latch.await(3 * 60 * 1000L, TimeUnit.MILLISECONDS);
                location = loc[0];
                Logger.debug("BaseGeoEventWorker", "location from service is " + location);
            } catch (Exception e) {
                Logger.error("BaseGeoEventWorker", "an exception occurred when request location update", e);
            }
        }

        if (location != null) {
            currentLocation = new double[]{location.getLatitude(), location.getLongitude()};
        }
        return currentLocation;
    }

    /**
     * Returns the fenceless card only when exactly one card has no fences. Zero or several such
     * cards give null; for example, three cards of which two lack fences return null.
     */
    private CardInfo findCardWithoutFence(List<CardInfo> cards) {
        CardInfo result = null;
        int index = 0;
        for (CardInfo cardInfo : cards) {
            final List<Fence> fences = GeoFencingClient.getInstance().getFencesByAid(cardInfo.mAid);
            if (fences.size() == 0) {
                index++;
                result = cardInfo;
            }
        }
        if (index != 1) {
            result = null;
        }

        return result;
    }

    /**
     * Defaults to the first swipeable card, then asks the server for cards recommended at the last
     * known location and takes a matching one. Because break only leaves the inner loop, the match
     * latest in the response wins. The choice is saved as the intelligent transit aid, so later
     * runs reuse it.
     */
    private void selectRfBusCard(Context context, List<CardInfo> list) {
        CardInfo cardInfo = list.get(0);
        final Location location = LocationHelper.getInstance(context).getLastLocation();
        try {
            LocationRecommendCardRequest req = new LocationRecommendCardRequest(location, null);
            CardListResponse response = RequestManager.getInstance(context)
                    .send(req).get();
            if (response != null) {
                for (CardListResponse.Card card : response.getList()) {
                    for (CardInfo info : list) {
                        if (!TextUtils.isEmpty(info.mAid)
                                && info.mAid.equals(card.getAid())) {
                            cardInfo = info;
                            break;
                        }
                    }
                }
            }
        } catch (IOException e) {
            // A network IOException leaves the first card as the choice.
            Logger.error("BaseGeoEventWorker initRfBusCardAid error", e);
        }
        PreferenceUtils.putString(context, "key_rf_intelligent_transit_card_aid", cardInfo.mAid);
        startDaemonService(context, cardInfo, false);
        recordActionRecord(context, "geo_out", cardInfo.getCardId());
    }

    private static boolean canSwipe(CardInfo cardInfo) {
        return cardInfo.isCanSwipe();
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        Logger.debug("BaseGeoEventWorker", "geo fence event worker, do work");
        final Context context = getApplicationContext();
        final Data inputData = getInputData();
        final String json = inputData.getString("geo_fence_data");
        final Fence exitLocation = parseFence(json);
        final double[] location = inputData.getDoubleArray("transition-location");
        final int eventType = inputData.getInt("transition-event", 0);
        final GeoEventType event = toEventType(eventType);

        if (event == GeoEventType.GEO_EVENT_DELETE) {
            onCardDeleted(context, location == null ? requestCurrentLocation(context) : location);
            return ListenableWorker.Result.success();
        }

        if (event == GeoEventType.GEO_EVENT_CARD_ADDED) {
            onCardAdded(context, location == null ? requestCurrentLocation(context) : location);
            return ListenableWorker.Result.success();
        }

        if (exitLocation == null) {
            return ListenableWorker.Result.failure();
        }

        final List<Fence> fences = GeoFencingClient.getInstance().getFencesByAid(exitLocation.getAid());
        if (fences.isEmpty()) {
            return ListenableWorker.Result.failure();
        }

        final String cardId = exitLocation.getAid();
        final CardInfo cardInfo = CardInfoManager.getInstance(context).getCardInfo(cardId);
        if (cardInfo == null) {
            // The fences of a card that no longer exists are removed, so they stop producing
            // events.
            GeoFencingClient.getInstance().removeFencesByAid(exitLocation.getAid());
            return ListenableWorker.Result.failure();
        }

        // An unknown event passes the checks above and still reports success without any action.
        switch (event) {
            case GEO_EVENT_ENTERED:
                handleGeoEnter(context, exitLocation);
                break;
            case GEO_EVENT_EXITED:
                handleGeoExit(context, exitLocation, location);
                break;
        }

        return ListenableWorker.Result.success();
    }

    private void showGeofenceNotification(Context context, String title, String content, int id) {
        Logger.log("Geo " + title + ", " + content);
        // Notifications appear only in preview mode. Otherwise the event is only logged.
        if (AppEnvironment.isPreviewMode()) {
            String now = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
            NotificationHelper.notify(context, NotificationHelper.createBuilder(context)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle("Geofence " + title)
                    .setContentText(now + " " + content)
                    .setAutoCancel(true)
                    .build(), id);
        }
    }

    protected void handleGeoEnter(Context context, @NonNull Fence enter) {
        final String enterLocation = enter.getName();
        // Fences whose names start with uwb_station_ are ignored entirely, and no enter location
        // is stored for them.
        if (enterLocation.startsWith("uwb_station_")) {
            return;
        }
        // The enter location is stored even when fencing is disabled, so a later exit from this
        // fence still matches in handleGeoExit.
        PreferenceUtils.putString(context, "PREF_KEY_ENTER_LOCATION", enterLocation);
        if (GeoFencingClient.getInstance().isFenceEnabled()) {
            Logger.debug("BaseGeoEventWorker Enter recommend name:" + enterLocation);
            final CardInfo cardInfo = CardInfoManager.getInstance(context).getCardInfo(enter.getAid());
            startDaemonService(context, cardInfo, true);
            recordActionRecord(context, "geo_in", cardInfo.getCardId());

            showGeofenceNotification(context, "Enter:" + enterLocation, "",
                    eventCounter++);
        }
    }

    /**
     * Subclasses map raw transition codes to these values in toEventType.
     */
    public enum GeoEventType {
        /**
         * unknown geo event type
         */
        GEO_EVENT_UNKNOWN,
        /**
         * entered in fence
         */
        GEO_EVENT_ENTERED,
        /**
         * exited from fence
         */
        GEO_EVENT_EXITED,
        /**
         * triggered when a card has been deleted
         */
        GEO_EVENT_DELETE,
        /**
         * triggered when a card has been added
         */
        GEO_EVENT_CARD_ADDED
    }
}
