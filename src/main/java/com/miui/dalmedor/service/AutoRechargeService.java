/*
 * Runs one background pass per queued intent for the card whose aid was saved in preferences. It
 * loads that card, syncs card and selection configuration, refreshes city config when the last
 * recorded fetch is over a day old, and checks UWB support. It then asks the deduct model about
 * automatic recharge: if the service is open and the balance is not sufficient, it creates an
 * order, polls it on the io scheduler and recharges from that callback; otherwise it may post a
 * low-balance reminder. Results surface as notifications, and most failures are also reported by
 * uploading a ConfirmBizStatusInfo. The card, deduct info and order id fields carry state between
 * these steps.
 */
package com.miui.dalmedor.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CardConfigManager;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoExtra;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.ConfirmBizStatusInfo;
import com.miui.dalmedor.entity.DeductInfo;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.entity.ProvinceEntity;
import com.miui.tsmclient.model.DeductModel;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.model.TradeLogUploadModel;
import com.miui.dalmedor.pay.OrderInfo;
import com.miui.dalmedor.ui.AutoRechargeDeductSignedActivity;
import com.miui.dalmedor.ui.records.CardOrderDetailActivity;
import com.miui.dalmedor.ui.records.CardPurchaseRecordActivity;
import com.miui.dalmedor.util.CardSyncUtils;
import com.miui.dalmedor.util.CityConfigManager;
import com.miui.dalmedor.util.DateUtils;
import com.miui.dalmedor.util.ExceptionUtils;
import com.miui.dalmedor.util.IntentUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NetworkUtils;
import com.miui.dalmedor.util.NotificationHelper;
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.dalmedor.uwb.TsmUwbManager;
import com.miui.dalmedor.uwb.UwbEntryPoint;

import app.card.select.SelectCardConfigManager;
import app.tsm.operation.ActionType;
import card.api.ApiException;
import callback.LoggingObserver;
import response.BaseResponse;
import rx.schedulers.Schedulers;
import network.ResultCallback;
import tracking.AnalyticsTracker;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * IntentService handles queued intents one at a time on a single worker thread, so the blocking
 * waits below hold up later intents.
 */
public class AutoRechargeService extends IntentService {
    private static final String TAG = AutoRechargeService.class.getSimpleName();

    /**
     * Created in onCreate and released in onDestroy, so it is usable for the whole life of the
     * service.
     */
    private DeductModel rechargeManager;
    /**
     * Set from the first data element of a successful createOrder result and read by doRecharge's
     * failure path.
     */
    private String orderId;
    /**
     * Assigned by shouldTriggerRecharge and may be null when the deduct query fails.
     */
    private DeductInfo deductInfo;
    /**
     * Reassigned on each intent by loadCardFromDb, null when no stored card matches the saved aid.
     */
    private PayableCardInfo cardInfo;

    public AutoRechargeService() {
        super(TAG);
    }

    /**
     * Blocks the calling worker thread on a latch until one of the city callbacks finishes, so the
     * rest of onHandleIntent sees the refreshed config.
     */
    private void checkCityConfig() {
        Logger.debug("check city config");

        long now = System.currentTimeMillis();
        final Context context = getApplicationContext();
        // Without a network it returns without touching the stored fetch time, so the next run
        // tries again.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return;
        }
        // 24 * 60 * 60 * 1000 is 86,400,000 ms; with the default of 0 when nothing is stored, the
        // first run always passes this check.
        if (now - PreferenceUtils.getLong(context, "key_fetch_city_config_time", 0L) > 24 * 60 * 60 * 1000) {
            // Each callback path counts down exactly once, either here or inside fetchCityConfig;
            // await has no timeout, so the thread waits until that happens.
            final CountDownLatch latch = new CountDownLatch(1);
            final CityConfigManager cityConfigManager = new CityConfigManager(context);
            cityConfigManager.checkCityRfConfig(new CityConfigManager.CityCheckCallback() {
                @Override
                public void onSuccess(String currentCity, ProvinceEntity.CityEntity cityEntity, boolean needUpdateConfig) {
                    if (needUpdateConfig) {
                        // Ownership of the latch passes to fetchCityConfig, which counts it down
                        // from its own callbacks.
                        fetchCityConfig(context, cityConfigManager, cityEntity, latch, now);
                    } else {
                        // 不需要拉取城市卡配置
                        PreferenceUtils.putLong(context, "key_fetch_city_config_time", now);
                        // The time is recorded even though nothing was fetched, so the next check
                        // waits a full day.
                        latch.countDown();
                    }
                }

                @Override
                public void onFail(int errorCode, String errorMessage) {
                    // A failure stores no time, so the check repeats on the next run.
                    Logger.debug("check city config, error: " + errorCode);
                    latch.countDown();
                }
            });

            try {
                latch.await();
            } catch (InterruptedException e) {
                Logger.error("occurs an exception for checking city config", e);
            } finally {
                // Released in finally so the manager is freed even if the wait is interrupted.
                cityConfigManager.release();
            }
        }
    }

    /**
     * Stores the time captured before the check started, and only on success, so a failed fetch is
     * retried on the next run.
     */
    private void fetchCityConfig(final Context context, CityConfigManager cityConfigManager,
                                 ProvinceEntity.CityEntity cityEntity, final CountDownLatch latch, final long now) {
        cityConfigManager.setCityConfigByCity(cityEntity, new CityConfigManager.NfcCallback() {
            @Override
            public void onSuccess() {
                PreferenceUtils.putLong(context, "key_fetch_city_config_time", now);
                latch.countDown();
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                Logger.debug("check city config, error: " + errorCode);
                latch.countDown();
            }
        });
    }

    /**
     * Does not wait for the callback; the UWB support flag is updated whenever the result arrives.
     */
    private void checkServiceAvailable(final Context context) {
        UwbEntryPoint.getInstance().checkAndStart(context, new ResultCallback<BaseResponse>() {
            @Override
            public void onFailed(int errorCode, String errorMessage, BaseResponse result) {
                // On failure the flag is changed only when a response came back, and then it
                // follows that response's isSuccess.
                Logger.info(TAG, "checkServiceAvailable failed, errorCode: " + errorCode
                    + ", errorMsg:" + errorMessage);
                if (result != null) {
                    TsmUwbManager.setUwbSupported(context, result.isSuccess());
                }
            }

            @Override
            public void onSuccess(BaseResponse result) {
                Logger.info(TAG, "checkServiceAvailable success");
                // A success callback with a null response still marks UWB as unsupported.
                TsmUwbManager.setUwbSupported(context, result != null && result.isSuccess());
            }
        });
    }

    /**
     * Reads the field, so callers must have a non-null card; the extra is parsed by
     * CardInfoExtra.get before the flag is read.
     */
    private boolean isBalanceRemindSupported() {
        return cardInfo.getExtra() != null
                && CardInfoExtra.get(cardInfo.getExtra()).isSupportBalanceRemind();
    }

    /**
     * Queries the deduct service only for an issued, active card, storing the result in
     * deductInfo. It returns true whenever mCardBalance is not Integer.MIN_VALUE, even when that
     * query returned null; onHandleIntent then takes the reminder branch.
     */
    private boolean shouldTriggerRecharge() {
        if (cardInfo != null && cardInfo.mHasIssue && cardInfo.isCardActive()) {
            deductInfo = rechargeManager.queryDeductService(cardInfo);
            if (deductInfo == null) {
                Logger.debug("AutoRechargeService queryDeductService failed.");
            }
            return cardInfo.mCardBalance != Integer.MIN_VALUE;
        }
        return false;
    }

    /**
     * Reached only from the order query callback, after deductInfo was checked non-null, so the
     * success text can read its deduct amount.
     */
    private void doRecharge(CardInfo cardInfo) {
        ServiceResult result = rechargeManager.recharge(cardInfo);
        Logger.debug("AutoRechargeService recharge called code: " + result.code);
        // Code 0 posts a success notification (id 2) showing the deducted amount and the current
        // balance, then checks whether a low-balance reminder is still due.
        if(result.code == 0) {
            Notification notification = NotificationHelper.createBuilder(getApplicationContext())
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(this.cardInfo.mCardName)
                    .setContentText(getString(R.string.auto_recharge_amount,
                            DateUtils.formatAmount(deductInfo.getDeductAmount()),
                            DateUtils.formatAmount(this.cardInfo.mCardBalance)))
                    .setAutoCancel(true).build();
            NotificationHelper.applyCustomizedIcon(notification, true);
            NotificationHelper.notify(getApplicationContext(), notification, 2);
            checkBalanceAndRemind();
        } else {
            // On failure the notification (id 5) opens the order detail for the card and the order
            // id saved by createOrder, and the error code and message are uploaded.
            Intent intent = new Intent(getApplicationContext(), CardOrderDetailActivity.class);
            intent.putExtra("card_info", cardInfo);
            intent.putExtra("order_id", this.orderId);
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 3, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Notification notification = NotificationHelper.createBuilder(getApplicationContext())
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(getString(R.string.auto_recharge_fail_reminder_title))
                    .setContentText(result.message).setContentIntent(pendingIntent).setAutoCancel(true).build();
            NotificationHelper.applyCustomizedIcon(notification, true);
            NotificationHelper.notify(getApplicationContext(), notification, 5);

            ConfirmBizStatusInfo confirmBizStatusInfo = new ConfirmBizStatusInfo(
                    cardInfo, null, ActionType.RECHARGE);
            confirmBizStatusInfo.setOrderId(orderId);
            confirmBizStatusInfo.setOrderSource("IN_WALLET");
            confirmBizStatusInfo.setErrorCode(result.code);
            confirmBizStatusInfo.setErrorDesc(result.message);
            confirmBizStatusInfo.setCoreOperation("autoRechargeRecharge");
            confirmBizStatusInfo.upload(getApplicationContext());
        }
    }

    /**
     * Posts notification id 8, whose action button opens the auto-recharge settings deep link for
     * this card's type.
     */
    private void sendInvalidNotification(String message) {
        Intent intent = new Intent();
        intent.setPackage("com.miui.dalmedor");
        intent.setData(Uri.parse("https://dalmedor.miui.com?action=auto_recharge_setting&type=" + cardInfo.mCardType));
        PendingIntent pendingIntent = PendingIntent.getActivity(
                getApplicationContext(), 5, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = NotificationHelper.createBuilder(getApplicationContext())
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.auto_recharge_invalid))
                .setContentText(message)
                .addAction(R.drawable.ic_notification, getString(R.string.set_now), pendingIntent)
                .setAutoCancel(true).build();
        NotificationHelper.applyCustomizedIcon(notification, true);
        NotificationHelper.notify(getApplicationContext(), notification, 8);
    }

    /**
     * Posts notification id 1 with two targets: tapping opens the app home with this card type
     * preselected, the action button opens the recharge deep link. It then logs an analytics event
     * with the raw balance.
     */
    private void sendBalanceReminder() {
        int balance = this.cardInfo.mCardBalance;
        Bundle bundle = new Bundle();
        bundle.putBoolean("miui.showAction", true);

        {
            Intent serviceIntent = new Intent("android.intent.action.VIEW");
            serviceIntent.setData(Uri.parse("https://dalmedor.miui.com"));
            serviceIntent.setPackage("com.miui.dalmedor");
            serviceIntent.putExtra("key_default_card_type", this.cardInfo.mCardType);

            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 1, serviceIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Intent intent = new Intent();
            intent.setPackage("com.miui.dalmedor");
            intent.setData(Uri.parse("https://dalmedor.miui.com?action=recharge&type=" + cardInfo.mCardType));
            PendingIntent rechargeIntent = PendingIntent.getActivity(
                    getApplicationContext(), 2, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification notification = NotificationHelper.createBuilder(getApplicationContext())
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(getString(R.string.transit_card_balance_reminder_title))
                    .setContentText(getString(R.string.transit_card_balance_reminder_content, String.format("%.2f", (balance / 100.0))))
                    .setContentIntent(pendingIntent)
                    .addAction(R.drawable.ic_notification, getString(R.string.card_detail_recharge_now),
                            rechargeIntent)
                    .setExtras(bundle).setAutoCancel(true).build();
            NotificationHelper.applyCustomizedIcon(notification, true);
            NotificationHelper.notify(getApplicationContext(), notification, 1);
        }
        {
            Map<String, String> params = new HashMap<>();
            params.put("card_type", this.cardInfo.mCardType);
            params.put("card_balance", "" + balance);
            AnalyticsTracker.getInstance().trackEvent("transit",
                    "notify_transit_card_info", params);
        }
    }

    /**
     * The threshold is stored per card name and defaults to 700. The comparison is strict: with
     * the default, a balance of 650 triggers a reminder and 700 does not.
     */
    private void checkBalanceAndRemind() {
        int threshold = PreferenceUtils.getInt(getApplicationContext(),
                "key_balance_tip_" + cardInfo.mCardName, 700);
        if (isBalanceRemindSupported() && cardInfo.mCardBalance < threshold) {
            Logger.debug("AutoRechargeService sendBalanceNotification called!");
            sendBalanceReminder();
        }
    }

    /**
     * Builds the status report first so several failure branches can upload it. The 351 branch
     * posts a notification without uploading it, and success replaces it with the query-failure
     * report below.
     */
    private void createOrder(PayableCardInfo cardInfo) {
        ServiceResult result = rechargeManager.createOrder(cardInfo, deductInfo);
        ConfirmBizStatusInfo confirmBizStatusInfo = new ConfirmBizStatusInfo(
                cardInfo, null, ActionType.RECHARGE);
        confirmBizStatusInfo.setOrderSource("IN_WALLET");
        confirmBizStatusInfo.setErrorCode(result.code);
        confirmBizStatusInfo.setCoreOperation("autoRechargeCreateOrder");
        confirmBizStatusInfo.setErrorDesc(result.message);

        Logger.debug("AutoRechargeService createOrder called code:" + result.code + "msg:" + result.message);
        if(result.code == 0) {
            // Remembers which card was being paid for before the order is polled.
            PreferenceUtils.putString(getApplicationContext(), PreferenceUtils.CARD_AID_BEFORE_PAYMENT, cardInfo.mAid);
            this.orderId = (String)result.data[0];
            // The subscription runs on the io scheduler and is not awaited, so onHandleIntent
            // returns before doRecharge runs; a null OrderInfo from onNext is skipped silently.
            rechargeManager.createTimerQueryTask(rechargeManager.queryOrderByOrderId(this.orderId)).subscribeOn(Schedulers.io())
                    .subscribe(new LoggingObserver<OrderInfo>() {
                        @Override
                        public void onNext(OrderInfo orderInfo) {
                            Logger.debug("createTimerQueryTask onNext called.");
                            if(orderInfo != null) {
                                cardInfo.updateOrderInfo(orderInfo);
                                Logger.debug("AutoRechargeService startAutoRecharge success, orderInfo:" + orderInfo);
                                doRecharge(cardInfo);
                            }
                        }

                        @Override
                        public void onError(Throwable th) {
                            Logger.error("createTimerQueryTask onError called.", th);
                            String errorMsg = "";
                            // Uses the server message from an ApiException when present, otherwise
                            // a default pay-failure text.
                            if (th instanceof ApiException) {
                                errorMsg = ((ApiException) th).mErrorMsg;
                            }
                            if(TextUtils.isEmpty(errorMsg)){
                                errorMsg = getString(R.string.auto_recharge_pay_fail_reminder_message);
                            }
                            // The failure notification (id 6) opens
                            // AutoRechargeDeductSignedActivity with the card and deduct info so
                            // the user can act on it.
                            Intent intent = new Intent();
                            intent.setPackage(getPackageName());
                            intent.setClass(getApplicationContext(), AutoRechargeDeductSignedActivity.class);
                            intent.putExtra("card_info", cardInfo);
                            intent.putExtra("deduct_info", deductInfo);
                            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),
                                    4, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            Notification notification = NotificationHelper.createBuilder(getApplicationContext())
                                    .setSmallIcon(R.drawable.ic_notification)
                                    .setContentTitle(getString(R.string.auto_recharge_fail_reminder_title))
                                    .setContentText(errorMsg).setContentIntent(pendingIntent).setAutoCancel(true).build();
                            NotificationHelper.applyCustomizedIcon(notification, true);
                            NotificationHelper.notify(getApplicationContext(), notification, 6);

                            ConfirmBizStatusInfo confirmBizStatusInfo = new ConfirmBizStatusInfo(
                                    cardInfo, null, ActionType.RECHARGE);
                            confirmBizStatusInfo.setOrderSource("IN_WALLET");
                            // The query failure is reported with error code -2 and the stack trace
                            // as extra data.
                            confirmBizStatusInfo.setErrorCode(-2);
                            confirmBizStatusInfo.setCoreOperation("autoRechargeQueryOrderByOrderId");
                            confirmBizStatusInfo.setExtra(ExceptionUtils.getStackTraceString(th));
                            confirmBizStatusInfo.upload(getApplicationContext());
                        }
                    });
        } else if(result.code == 324) {
            // Result code 324 gets its own notification (id 3) that opens the card's recharge
            // records.
            Intent intent = new Intent(getApplicationContext(), CardPurchaseRecordActivity.class);
            intent.putExtra("card_info", cardInfo);
            intent.putExtra("record_type", "recharge");
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),
                    3, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification notification = NotificationHelper.createBuilder(getApplicationContext())
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(getString(R.string.auto_recharge_fail_reminder_title))
                    .setContentText(result.message).setContentIntent(pendingIntent).setAutoCancel(true).build();
            NotificationHelper.applyCustomizedIcon(notification, true);
            NotificationHelper.notify(getApplicationContext(), notification, 3);
            confirmBizStatusInfo.upload(getApplicationContext());
        }else if (result.code == 351) {
            // Code 351 shows the invalid-setting notification pointing to auto-recharge settings.
            sendInvalidNotification(result.message);
        } else {
            // Any other code posts a plain failure notification (id 4) with no tap target and
            // uploads the report.
            Notification notification = NotificationHelper.createBuilder(getApplicationContext())
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(getString(R.string.auto_recharge_fail_reminder_title))
                    .setContentText(result.message).setAutoCancel(true).build();
            NotificationHelper.applyCustomizedIcon(notification, true);
            NotificationHelper.notify(getApplicationContext(), notification, 4);
            confirmBizStatusInfo.upload(getApplicationContext());
        }
    }

    /**
     * The preference key is removed only after a card is found, so a failed lookup keeps it for
     * the next run. If no card is found, this.cardInfo is cleared.
     */
    private void loadCardFromDb(Bundle extras) {
        // The aid is read from the preference written before auto recharge was requested.
        String cardAid = PreferenceUtils.getString(getApplicationContext(),
                PreferenceUtils.CARD_AID_BEFORE_AUTO_RECHARGE, "");

        CardInfo cardInfo = CardInfoManager.getInstance(getApplicationContext()).getCardInfo(cardAid);
        Logger.debug("AutoRechargeService card type is " +
                (cardInfo == null?"null":cardInfo.mCardType));
        if (cardInfo == null) {
            Logger.debug("AutoRechargeService getCardFromDB, cardInfo is null");
            this.cardInfo = null;
            return;
        }

        // The stored card must be a PayableCardInfo, or this cast throws ClassCastException.
        this.cardInfo = (PayableCardInfo) cardInfo;
        PreferenceUtils.remove(getApplicationContext(), PreferenceUtils.CARD_AID_BEFORE_AUTO_RECHARGE);

        // An unissued card keeps this.cardInfo set but skips the trade log upload.
        if (!this.cardInfo.mHasIssue) {
            Logger.debug("AutoRechargeService cardInfo not issued.");
            return;
        }

        // The flag comes from the intent extras that AutoRechargeWorker fills in.
        if (extras != null && extras.getBoolean("ignore_upload_trade", false)) {
            Logger.debug("AutoRechargeService ignore to upload trade");
            return;
        }

        TradeLogUploadModel model = TradeLogUploadModel.create(getApplicationContext());
        model.uploadTradeLogs(this.cardInfo);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        rechargeManager = DeductModel.create(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        rechargeManager.release();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Loads the card first because the sync and recharge steps below read this.cardInfo; when
        // no card is found it is null and syncCard receives null.
        loadCardFromDb(intent == null ? null : intent.getExtras());

        final Context context = getApplicationContext();

        CardSyncUtils.syncCard(context, cardInfo, null);
        // These syncs, the city check and the UWB check run on every intent, whether or not a card
        // was found.
        SelectCardConfigManager manager = SelectCardConfigManager.getInstance();
        manager.syncCloudControlStrategy(context);
        manager.syncConfigFromServer(context);
        manager.syncToggleCardEmulationInterval(context);
        CardConfigManager.getInstance().getSupportedTransCardMap(true);
        checkCityConfig();
        checkServiceAvailable(context);

        // Stops here when the card is missing, not issued, not active, or its balance equals
        // Integer.MIN_VALUE.
        if(!shouldTriggerRecharge()) {
            Logger.debug("AutoRechargeService not trigger Service.");
            return;
        }

        // Recharge is considered only when the deduct query succeeded and reports the service as
        // open; otherwise only the low-balance reminder is checked.
        if(deductInfo != null && deductInfo.isAutoRechargeServiceOpen()) {
            Logger.debug("AutoRechargeService startAutoRecharge called!");
            // A valid balance at or above the service threshold needs no order: e.g. threshold
            // 2000 with balance 2500 goes to the reminder check, while 1500, or an invalid
            // balance, creates an order.
            if (deductInfo.isBalanceValid() && cardInfo.mCardBalance >= deductInfo.getBalanceThreshold()) {
                Logger.debug("AutoRechargeService current balance is sufficient.");
                checkBalanceAndRemind();
            } else {
                createOrder(cardInfo);
            }
        } else {
            checkBalanceAndRemind();
        }
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // Run in the foreground when the intent requires it
        if (IntentUtils.shouldStartForeground(intent)) {
            // 1001 differs from the ids 1 to 8 this service passes to NotificationHelper.notify.
            startForeground(1001,
                    NotificationHelper.buildForegroundNotification(getApplicationContext()));
        }

        // The superclass queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
