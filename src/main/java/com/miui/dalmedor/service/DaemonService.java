/*
 * Runs secure element card work and screen events on one background handler thread. Static helpers
 * build explicit intents that carry an action string and extras, then start this service. onStart
 * maps the action to an ActionType id and queues a Message whose obj is the intent. ServiceHandler
 * passes each message to handleIntent, which binds a DaemonServiceConnector and calls the matching
 * InternalDaemonService2 method. A shutdown broadcast clears the queue, posts SHUTDOWN and blocks
 * on a latch while the handler thread runs it; any action reaching handleIntent afterwards is
 * dropped. The screen receiver field is guarded by the service's lock, which onDestroy also takes.
 */
package com.miui.dalmedor.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.ui.quick.DoubleClickActivity;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.IntentUtils;
import com.miui.dalmedor.util.IntentSendUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NotificationHelper;
import com.miui.dalmedor.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class DaemonService
        extends Service {
    private static final String TAG = "DaemonService";
    /**
     * Counted down once, by the SHUTDOWN branch of handleIntent on the handler thread, to release
     * the shutdown receiver waiting on the main thread.
     */
    private final CountDownLatch shutdownLatch = new CountDownLatch(1);
    private final BroadcastReceiver shutdownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug("DaemonService ACTION_SHUTDOWN received");
            if (intent.getAction().equals("android.intent.action.ACTION_SHUTDOWN")) {
                // Drops every queued action, including a pending 60-second auto-deactivate, so
                // SHUTDOWN is next.
                handler.removeCallbacksAndMessages(null);
                Message messageActionType = handler.obtainMessage();
                messageActionType.what = ActionType.SHUTDOWN.getId();
                messageActionType.obj = intent;
                handler.sendMessage(messageActionType);
                try {
                    // Give the handler thread time to finish the shutdown work.
                    if (shutdownLatch != null) {
                        // Blocks the main thread for at most 8 seconds. If handleIntent returns
                        // before the SHUTDOWN branch, for example because no service was bound,
                        // the latch is never counted and awaitResult is false after the full 8
                        // seconds.
                        boolean awaitResult = shutdownLatch.await(8L, TimeUnit.SECONDS);
                        Logger.info("DaemonService ACTION_SHUTDOWN awaitResult:" + awaitResult);
                    }
                } catch (InterruptedException interruptedException) {
                    // Restores the interrupt flag that await cleared when it threw.
                    Thread.currentThread().interrupt();
                    Logger.error("CountDownLatch await InterruptedException: ", interruptedException);
                }
            }
        }
    };
    /**
     * Created only on the handler thread. It is cleared there or in onDestroy on the main thread,
     * so every read and write happens under synchronized(this).
     */
    private BroadcastReceiver screenReceiver;
    /**
     * Set in onCreate on the main thread and read from the broadcast receivers and onStart, hence
     * volatile.
     */
    private volatile ServiceHandler handler;
    private volatile Looper looper;
    /**
     * Read and written only in handleIntent, which runs only on the handler thread.
     */
    private boolean shutdown;
    /**
     * Set under the lock in onDestroy, so a REGISTER_SCREEN_RECEIVER message handled later cannot
     * register a receiver that no code would unregister.
     */
    private boolean destroyed;

    public DaemonService() {
    }

    public static void activateCard(Context context, CardInfo cardInfo) {
        Intent intent = new Intent(context, DaemonService.class);
        intent.setAction(ActionType.CARD_ACTIVATE.getAction());
        intent.putExtra("card_info", cardInfo);
        // guardRF is true exactly when the card is not kept activated.
        intent.putExtra("guardRF", !cardInfo.isKeepActivated());
        intent.setPackage("com.miui.dalmedor");
        intent.putExtra("extra_time", System.currentTimeMillis());
        // stop_timer is true here, so handleIntent never schedules the 60-second auto-deactivate
        // for activations sent through this helper.
        intent.putExtra("stop_timer", true);
        IntentSendUtils.startService(context, intent);
    }

    public static void clearNotExistedCards(Context context, List<CardInfo> cards) {
        // A null or empty list sends nothing to the daemon.
        if (CollectionUtils.isListEmpty(cards)) {
            return;
        }
        Intent intent = new Intent(context, DaemonService.class);
        intent.setPackage("com.miui.dalmedor");
        intent.setAction(ActionType.CLEAR_NOT_EXISTED_CARDS_RECORD.getAction());
        // putParcelableArrayListExtra takes an ArrayList, so the list is copied into one.
        ArrayList cardList = new ArrayList();
        cardList.addAll(cards);
        intent.putParcelableArrayListExtra("card_list", cardList);
        intent.putExtra("process", "com.miui.dalmedor:daemon");
        IntentSendUtils.startService(context, intent);
    }

    public static void deactivateCard(Context context, String aid) {
        Intent intent = new Intent(context, DaemonService.class);
        intent.setPackage("com.miui.dalmedor");
        intent.setAction(ActionType.CARD_DEACTIVATE.getAction());
        intent.putExtra("aid", aid);
        intent.putExtra("process", "com.miui.dalmedor:daemon");
        IntentSendUtils.startService(context, intent);
    }

    public static void deactivateSeActivatedCards(Context context) {
        Intent intent = new Intent(context, DaemonService.class);
        intent.setPackage("com.miui.dalmedor");
        intent.setAction(ActionType.DEACTIVATE_SE_ACTIVATED_CARDS.getAction());
        ArrayList cardList = new ArrayList();
        // The kept-activated cards are read in the caller's process when the call is made, not
        // when the daemon handles the action.
        cardList.addAll(CardInfoManager.getInstance(context).getKeepActivatedCards());
        intent.putParcelableArrayListExtra("card_list", cardList);
        intent.putExtra("process", "com.miui.dalmedor:daemon");
        IntentSendUtils.startService(context, intent);
    }

    public static void deleteActivateRecord(Context context, String aid) {
        Intent intent = new Intent(context, DaemonService.class);
        intent.setPackage("com.miui.dalmedor");
        intent.setAction(ActionType.DELETE_ACTIVATE_RECORD.getAction());
        intent.putExtra("aid", aid);
        intent.putExtra("process", "com.miui.dalmedor:daemon");
        IntentSendUtils.startService(context, intent);
    }

    public static void initSeCards(Context context) {
        initSeCardsWithExtras(context, null);
    }

    public static void initSeCardsWithExtras(Context context, Bundle extras) {
        Intent intent = new Intent(context, DaemonService.class);
        intent.setAction(ActionType.INIT_SE_CARDS.getAction());
        intent.setPackage("com.miui.dalmedor");
        if (extras != null) {
            // Extras are merged before "process" is put, so an extras entry with that key is
            // overwritten.
            intent.putExtras(extras);
        }
        intent.putExtra("process", "com.miui.dalmedor:daemon");
        IntentSendUtils.startService(context, intent);
    }

    private static boolean isDoubleClickActivityStarted(Context context) {
        // True when DoubleClickActivity is enabled; updateCardInfoWithBundle then skips the SE
        // re-init.
        return IntentUtils.isActivityEnabled(context, new Intent(context, DoubleClickActivity.class));
    }

    @RequiresApi(api = 29)
    private void handleIntent(Intent intent, int actionId) {
        if (intent != null) {
            // UNKNOWN has id -1, so intents with an unrecognised or null action stop here.
            if (actionId < 1) {
                return;
            }
            if (shutdown) {
                return;
            }
            ActionType actionType = ActionType.get(actionId);
            Logger.info(TAG + " onHandleIntent:" + actionType);
            // A fresh connector is taken per action and released in the finally block,
            // including on every early return. If no service is obtained, the action is dropped.
            DaemonServiceConnector reflectUtils = new DaemonServiceConnector(this);
            // Each action binds, runs and releases its own connector, so no binding outlives a
            // single message.
            try {
                InternalDaemonService2 service = reflectUtils.bindAndGetService();
                Logger.debug(TAG + " onHandleIntent service:" + service);
                if (service == null) {
                    return;
                }
                if (ActionType.CARD_ACTIVATE == actionType) {
                    // Cancels any pending auto-deactivate before the new activation.
                    handler.removeMessages(ActionType.TIMER_DEACTIVATE_CARD.getId());
                    // The timer is set only when activation succeeds and stop_timer is absent or
                    // false. For example, an activation handled at time t queues
                    // TIMER_DEACTIVATE_CARD with the same intent for t + 60000 ms. Another
                    // activate, deactivate or init before then removes it.
                    if ((service.activateCard(intent)) && (!intent.getBooleanExtra("stop_timer", false))) {
                        Message messageActionType = handler.obtainMessage();
                        messageActionType.what = ActionType.TIMER_DEACTIVATE_CARD.getId();
                        messageActionType.obj = intent;
                        handler.sendMessageDelayed(messageActionType, 60000L);
                    }
                    return;
                }
                if (ActionType.CARD_DEACTIVATE == actionType) {
                    Logger.debug(TAG + " cardInfoDeactivated:");
                    handler.removeMessages(ActionType.TIMER_DEACTIVATE_CARD.getId());
                    service.deactivateCard(intent);
                    return;
                }
                if (ActionType.INIT_SE_CARDS == actionType) {
                    handler.removeMessages(ActionType.TIMER_DEACTIVATE_CARD.getId());
                    service.initSeCards(intent);
                    return;
                }
                if (ActionType.TIMER_DEACTIVATE_CARD == actionType) {
                    service.timerDeactivateCard(intent);
                    return;
                }
                if (ActionType.DEACTIVATE_SE_ACTIVATED_CARDS == actionType) {
                    service.deactivateSeActivatedCards(intent);
                    return;
                }
                if (ActionType.ACTIVATE_KEEP_ACTIVATED_CARDS == actionType) {
                    service.activateKeepActivatedCards(intent);
                    return;
                }
                if (ActionType.CLEAR_NOT_EXISTED_CARDS_RECORD == actionType) {
                    service.clearNotExistedCardsRecord(intent);
                    return;
                }
                if (ActionType.DELETE_ACTIVATE_RECORD == actionType) {
                    String aid = intent.getStringExtra("aid");
                    service.deleteActivateRecord(aid);
                    return;
                }
                if (ActionType.SHUTDOWN == actionType) {
                    // Set before service.shutdown runs, so later actions are dropped even if that
                    // call throws.
                    shutdown = true;
                    try {
                        service.shutdown();
                    } catch (Exception e) {
                        Log.e(TAG, "shutdown exception: ", e);
                    }
                    if (shutdownLatch != null) {
                        shutdownLatch.countDown();
                    }
                    return;
                }
                if (actionType == ActionType.REGISTER_SCREEN_RECEIVER) {
                    // The screen receiver is registered only when UWB payment is on; otherwise
                    // this action does nothing.
                    boolean uwbPaymentOn = service.isUwbPaymentOn();
                    Logger.debug(TAG + " isUwbPaymentOn:" + uwbPaymentOn);
                    synchronized (this) {
                    // The null check makes repeated REGISTER actions harmless, and the destroyed
                    // check stops registration after onDestroy.
                    if (uwbPaymentOn && screenReceiver == null && !destroyed) {
                        screenReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent screenIntent) {
                                String action = screenIntent.getAction();
                                Logger.debug("DaemonService screen received action:" + action);
                                // The filter holds only SCREEN_ON, so this is the only action
                                // expected.
                                if (action.equals("android.intent.action.SCREEN_ON")) {
                                    Message messageActionType = handler.obtainMessage();
                                    messageActionType.what = ActionType.SCREEN_ON.getId();
                                    messageActionType.obj = screenIntent;
                                    // Work goes back to the handler thread. The intent keeps the
                                    // system screen-on action, which the SCREEN_ON branch passes
                                    // on to BLEScanService.
                                    handler.sendMessage(messageActionType);
                                }
                            }
                        };
                        IntentFilter filter = new IntentFilter();
                        filter.addAction("android.intent.action.SCREEN_ON");
                        // ContextCompat applies the exported flag on platform levels that require
                        // one and ignores it on older ones.
                        ContextCompat.registerReceiver(this, screenReceiver, filter, ContextCompat.RECEIVER_EXPORTED);
                    }
                    }
                    return;
                }
                if (ActionType.UNREGISTER_SCREEN_RECEIVER == actionType) {
                    // Removes a REGISTER message still queued, so it cannot add the receiver back
                    // after this unregister.
                    handler.removeMessages(ActionType.REGISTER_SCREEN_RECEIVER.getId());
                    synchronized (this) {
                        if (screenReceiver != null) {
                            unregisterReceiver(screenReceiver);
                            screenReceiver = null;
                            return;
                        }
                    }
                    return;
                }
                if (ActionType.SCREEN_ON == actionType) {
                    Intent scanIntent = new Intent(this, BLEScanService.class);
                    // BLEScanService gets the incoming intent's action: the system SCREEN_ON
                    // action when it comes from the screen receiver, or this package's action
                    // string when started through onStart.
                    scanIntent.setAction(intent.getAction());
                    scanIntent.setPackage("com.miui.dalmedor");
                    IntentSendUtils.startService(this, scanIntent);
                    return;
                }
                if (ActionType.SCREEN_OFF == actionType) {
                    Intent scanIntent = new Intent(this, BLEScanService.class);
                    scanIntent.setAction(intent.getAction());
                    scanIntent.setPackage("com.miui.dalmedor");
                    IntentSendUtils.startService(this, scanIntent);
                    return;
                }
                return;
            } catch (RemoteException e) {
                Log.e(TAG, "Call InternalDaemonService method RemoteException: " + e);
                return;
            } finally {
                // Runs on every path, including the early returns and RemoteException, so the
                // connector is always released.
                reflectUtils.release();
            }
        }
    }

    /**
     * A card event (e.g. operation "LAST_CARD_USED" with its aid) goes to the daemon with the SE
     * cards' re-init, which reads the last used card from these extras.
     */
    public static void sendCardEvent(Context context, Bundle event) {
        initSeCardsWithExtras(context, event);
    }

    /** A changed card's activation record no longer holds; it is cleared if it names the aid. */
    public static void onCardChanged(Context context, String aid) {
        deleteActivateRecord(context, aid);
    }

    /** After a card is deleted the daemon picks the default card again. */
    public static void onCardDeleted(Context context) {
        initSeCards(context);
    }

    /** The screen receiver serves UWB payment only; with UWB closed it is dropped. */
    public static void onUwbClosed(Context context) {
        unregisterScreenReceiver(context);
    }

    /** With the account removed, the cards the SE keeps activated are switched off. */
    public static void onAccountRemoved(Context context) {
        deactivateSeActivatedCards(context);
    }

    /** Saves the card the RF field selects (portrait or landscape pick; null clears it). */
    public static void saveRfCard(Context context, CardInfo cardInfo, boolean landscape) {
        updateCardInfo(context, cardInfo, landscape);
    }

    public static void registerScreenReceiver(Context context) {
        Intent intent = new Intent(context, DaemonService.class);
        intent.setPackage("com.miui.dalmedor");
        intent.setAction(ActionType.REGISTER_SCREEN_RECEIVER.getAction());
        IntentSendUtils.startService(context, intent);
    }

    public static void updateCardInfo(Context context, CardInfo cardInfo, boolean enabled) {
        updateCardInfoWithBundle(context, cardInfo, enabled, null);
    }

    public static void updateCardInfoWithBundle(Context context, CardInfo cardInfo, boolean enabled, Bundle extras) {
        // The preference is written before the check, so the card choice is saved even when the SE
        // re-init is skipped.
        PreferenceUtils.updateCardInfo(context, cardInfo, enabled, extras);
        if (isDoubleClickActivityStarted(context)) {
            return;
        }
        Intent intent = new Intent(context, DaemonService.class);
        intent.setPackage("com.miui.dalmedor");
        intent.setAction(ActionType.INIT_SE_CARDS.getAction());
        intent.putExtra("extra_time", System.currentTimeMillis());
        intent.putExtra("process", "com.miui.dalmedor:daemon");
        IntentSendUtils.startService(context, intent);
    }

    public static void unregisterScreenReceiver(Context context) {
        Intent intent = new Intent(context, DaemonService.class);
        intent.setPackage("com.miui.dalmedor");
        intent.setAction(ActionType.UNREGISTER_SCREEN_RECEIVER.getAction());
        IntentSendUtils.startService(context, intent);
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Works only as a started service; binding returns no binder.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.info(TAG + " onCreate");
        // A single thread processes all actions in order, so the card operations never overlap.
        HandlerThread handlerThread = new HandlerThread("DaemonService Thread");
        handlerThread.start();
        looper = handlerThread.getLooper();
        handler = new ServiceHandler(looper);
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.ACTION_SHUTDOWN");
        // Registered before any message is queued, so a shutdown during startup still reaches the
        // handler.
        registerReceiver(shutdownReceiver, filter);
        // An empty but non-null intent is used because handleIntent ignores null intents.
        Intent registerIntent = new Intent();
        Message messageActionType = handler.obtainMessage();
        messageActionType.what = ActionType.REGISTER_SCREEN_RECEIVER.getId();
        messageActionType.obj = registerIntent;
        handler.sendMessage(messageActionType);
    }

    @Override
    public void onDestroy() {
        Logger.warn(TAG + " onDestroy");
        unregisterReceiver(shutdownReceiver);
        synchronized (this) {
            destroyed = true;
            if (screenReceiver != null) {
                unregisterReceiver(screenReceiver);
                screenReceiver = null;
            }
        }
        if (looper != null) {
            // Quitting the looper discards messages still queued, including a pending
            // auto-deactivate timer.
            looper.quit();
        }
        super.onDestroy();
    }

    @Override
    public void onStart(@Nullable Intent intent, int startId) {
        String actionStr;
        if (intent == null) {
            actionStr = "";
        } else {
            actionStr = intent.getAction();
        }
        // A null action matches no constant and gives UNKNOWN, which handleIntent ignores.
        ActionType actionType = ActionType.get(actionStr);
        if (ActionType.WAKE_UP_DAEMON == actionType) {
            // WAKE_UP_DAEMON only makes sure the service is running; nothing is queued.
            return;
        }
        if (ActionType.CARD_ACTIVATE == actionType) {
            // An earlier activation that has not run yet is dropped, so only the latest one is
            // applied.
            handler.removeMessages(ActionType.CARD_ACTIVATE.getId());
        }
        Message messageActionType = handler.obtainMessage();
        messageActionType.what = actionType.getId();
        messageActionType.obj = intent;
        handler.sendMessage(messageActionType);
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        Logger.info(TAG + " onStartCommand flags:" + flags + ", startId:" + startId + ", intent:" + intent);
        if (IntentSendUtils.isForegroundRequired(intent)) {
            // The foreground notification id 1001 is the same as in FetchConfigService.
            startForeground(1001, NotificationHelper.buildForegroundNotification(this));
        }
        onStart(intent, startId);
        // After the process is killed the service may be restarted with a null
        // intent, which onStart drops as UNKNOWN.
        return START_STICKY;
    }

    /**
     * Each constant pairs the Message.what id with the intent action string, and lookups work by
     * either field. The ids are unique across constants.
     */
    static enum ActionType {
        UNKNOWN(-1, ""),
        CARD_ACTIVATE(2, "com.miui.dalmedor.action.CARD_ACTIVATE"),
        CARD_DEACTIVATE(3, "com.miui.dalmedor.action.CARD_DEACTIVATE"),
        TIMER_DEACTIVATE_CARD(10, "TIMER_DEACTIVATE_CARD"),
        INIT_SE_CARDS(11, "com.miui.dalmedor.action.INIT_SE_CARDS"),
        DEACTIVATE_SE_ACTIVATED_CARDS(12, "com.miui.dalmedor.action.DEACTIVATE_SE_ACTIVATED_CARDS"),
        ACTIVATE_KEEP_ACTIVATED_CARDS(13, "com.miui.dalmedor.action.ACTIVATE_KEEP_ACTIVATED_CARDS"),
        CLEAR_NOT_EXISTED_CARDS_RECORD(14, "com.miui.dalmedor.action.CLEAR_NOT_EXISTED_CARDS_RECORD"),
        DELETE_ACTIVATE_RECORD(15, "com.miui.dalmedor.action.DELETE_ACTIVATE_RECORD"),
        WAKE_UP_DAEMON(16, "com.miui.dalmedor.action.WAKE_UP_DAEMON"),
        SHUTDOWN(17, "com.miui.dalmedor.action.SHUTDOWN"),
        SCREEN_ON(18, "com.miui.dalmedor.action.SCREEN_ON"),
        SCREEN_OFF(19, "com.miui.dalmedor.action.SCREEN_OFF"),
        UNREGISTER_SCREEN_RECEIVER(20, "com.miui.dalmedor.action.UNREGISTER_SCREEN_RECEIVER"),
        REGISTER_SCREEN_RECEIVER(21, "com.miui.dalmedor.action.REGISTER_SCREEN_RECEIVER");

        private String mAction;
        private int mId;

        private ActionType(int id, String action) {
            mId = id;
            mAction = action;
        }

        /**
         * Linear scan over all constants. A null action returns UNKNOWN because equals(null) is
         * false, and an empty string matches UNKNOWN's own empty action.
         */
        public static ActionType get(String action) {
            ActionType[] actionTypeArray = ActionType.values();
            int i = actionTypeArray.length;
            for (int j = 0; j < i; j += 1) {
                ActionType actionType = actionTypeArray[j];
                if (actionType.mAction.equals(action)) {
                    return actionType;
                }
            }
            return UNKNOWN;
        }

        /**
         * Any id not listed, such as 0 or 1, returns UNKNOWN.
         */
        public static ActionType get(int id) {
            ActionType[] actionTypeArray = ActionType.values();
            int i = actionTypeArray.length;
            for (int j = 0; j < i; j += 1) {
                ActionType val = actionTypeArray[j];
                if (val.mId == id) {
                    return val;
                }
            }
            return UNKNOWN;
        }

        public String getAction() {
            return mAction;
        }

        public int getId() {
            return mId;
        }
    }

    private final class ServiceHandler
            extends Handler {
        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        @RequiresApi(api = 29)
        public void handleMessage(Message message) {
            // Every message this class posts carries an Intent or null in obj, so the cast holds.
            DaemonService.this.handleIntent((Intent) message.obj, message.what);
        }
    }
}
