/*
 * Receives NFC field and transaction events as start commands and turns them into card switching,
 * simple-card swipe handling, transaction broadcasts and payment screen launches. onStartCommand
 * sorts each intent by action and hands transaction data to the HCI dispatcher, whose callback
 * onTransactionData decides what to queue. The actual work runs in handleWhat on a background
 * handler thread. Message codes also act as state: ids 1 to 7 for actions, 100 for the switch-card
 * helper, 101 for a delayed simple-card swipe guess, 102 for a card-prediction report and -10 for
 * a reset window. Pending messages are removed or checked so that a valid transaction overrides a
 * guessed RF_ON outcome, and smart-select callbacks post into the same queue, timed against
 * rfOnTime.
 */
package com.miui.dalmedor.service;

import app.card.select.SwipeCardEventHelper;
import app.card.select.SwitchCardEventHelper;
import hci.HciEventDispatcher;
import app.ixrofen.HciHandler;
import hci.HciHandlerFactory;
import app.share.SimpleCardSwipeHelper;
import tracking.OneTrackHelper;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.miui.dalmedor.R;
import com.miui.tsmclient.aipick.SmartSelectCardCommunicateUtil;
import com.miui.dalmedor.evreza.ccc.api.EvreZaClient;
import com.miui.dalmedor.entity.CarKeyCardInfo;
import com.miui.dalmedor.entity.CardGroupType;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoExtra;
import com.miui.dalmedor.entity.CardInfoFactory;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.ixrofen.IxroFenInfo;
import com.miui.dalmedor.util.IntentUtils;
import com.miui.dalmedor.util.IntentSendUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NotificationHelper;
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.dalmedor.util.SimpleCardSwipingNotifier;
import com.miui.dalmedor.util.WirelessChargeUtils;
import com.miui.dalmedor.uwb.TsmUwbManager;
import com.miui.dalmedor.uwb.UwbTimingTracker;
import com.miui.dalmedor.worker.QuerySiteInfoWorker;
import com.miui.dalmedor.worker.ReportHciTransactionWorker;
import com.miui.dalmedor.worker.UploadCarKeyStatusWorker;
import com.dalmedor.smartcard.Coder;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import com.miui.tsmclient.service.ActivateRecord;

public class NfcEventMonitorService extends Service {
    private static final String TAG = NfcEventMonitorService.class.getSimpleName();

    private volatile ServiceHandler serviceHandler;
    private volatile Looper looper;
    private volatile Handler mainHandler;
    private SwitchCardEventHelper smartSelectManager;

    /**
     * Together with lastTransactionData, drops a repeat of the same HCI data within 500 ms in
     * onTransactionData; both are set only when a transaction is posted to the handler.
     */
    private long lastTransactionTime;
    private byte[] lastTransactionData;
    private HciEventDispatcher hciDispatcher;
    /**
     * Time of the last RF_ON that the switch-card helper processed (what 100); smart-select
     * intents measure their elapsed time and delay from it.
     */
    private volatile long rfOnTime;
    /**
     * Set by SET_LAUNCHABLE intents; when false, no payment activity is launched and
     * handleCardSelected skips its recharge, notification, reset window and report steps.
     */
    private boolean launchable = true;

    /**
     * Runs on the background looper; each message posted here carries an Intent in obj, and
     * handleWhat drops any message without one.
     */
    private final class ServiceHandler extends Handler {
        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            handleWhat((Intent) msg.obj, msg.what);
        }
    }

    /**
     * Each id doubles as a Message.what on serviceHandler, so ids must stay distinct from the
     * plain codes 100, 101, 102 and -10 used elsewhere.
     */
    enum ActionType {
        UNKNOWN(-1, ""),
        RF_ON(1, "com.miui.nfc.action.RF_ON"),
        TRANSACTION(2, "com.miui.nfc.action.TRANSACTION"),
        SET_LAUNCHABLE(3, "com.miui.nfc.action.SET_SWITCH_CARD_LAUNCHABLE_ACTION"),
        WAKE_UP_NFC_EVENT(5, "com.miui.dalmedor.action.WAKE_UP_DAEMON"),
        SMART_SELECT_CARD(6, "com.miui.nfc.action.SMART_SELECT_CARD"),
        SIMPLE_CARD_RECORD_EVENT(7, "com.miui.nfc.action.SIMPLE_CARD_RECORD_EVENT");

        private String mAction;
        private int mId;

        ActionType(int id, String action) {
            mId = id;
            mAction = action;
        }

        /**
         * A null or unmatched action gives UNKNOWN, because no mAction equals null.
         */
        public static ActionType get(String action) {
            for (ActionType type : values()) {
                if (type.mAction.equals(action)) {
                    return type;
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

        /**
         * Codes 100, 101, 102 and -10 map to UNKNOWN here, which the non-action paths in
         * handleWhat rely on.
         */
        public static ActionType get(int id) {
            for (ActionType type : values()) {
                if (type.mId == id) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is driven only by start commands.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All queued message handling runs on this dedicated thread, while activity starts are
        // posted to the main-thread handler that is also given to the HCI dispatcher.
        HandlerThread thread = new HandlerThread("NfcEventMonitorService Thread", 10);
        thread.start();
        looper = thread.getLooper();
        serviceHandler = new ServiceHandler(looper);
        mainHandler = new Handler(Looper.getMainLooper());
        hciDispatcher = new HciEventDispatcher(mainHandler);
        smartSelectManager = SwitchCardEventHelper.getInstance();
        smartSelectManager.init(getApplicationContext(), new SwitchCardEventHelper.SwitchCallback() {
            @Override
            public void onSelected(CardInfo cardInfo) {
                // Example: a card chosen 200 ms after RF_ON is posted as SMART_SELECT_CARD with an
                // elapsed time of 200 and, if it qualifies, a delay of 300 ms.
                sendActionDelayed(SmartSelectCardCommunicateUtil.buildSmartSelectIntent(cardInfo,
                        System.currentTimeMillis() - rfOnTime),
                        ActionType.SMART_SELECT_CARD, getSelectCardDelay(cardInfo));
            }

            @Override
            public void onFinished() {
                // With no card chosen, getSelectCardDelay returns 0, so this is posted at once.
                sendActionDelayed(SmartSelectCardCommunicateUtil.buildSmartSelectIntent(null,
                        System.currentTimeMillis() - rfOnTime),
                        ActionType.SMART_SELECT_CARD, getSelectCardDelay(null));
            }

            @Override
            public void onReleased() {
                Logger.debug(TAG, "onResetState");
                // Drops any pending RF_ON and smart-select messages, so a released selection can
                // no longer launch the payment screen.
                serviceHandler.removeMessages(ActionType.RF_ON.getId());
                serviceHandler.removeMessages(ActionType.SMART_SELECT_CARD.getId());
            }
        });
    }

    @Override
    public void onDestroy() {
        Logger.notice(TAG + " onDestroy");
        // Detaches the helper callback before clearing both queues and quitting the looper, so no
        // callback posts to the stopped thread.
        if (smartSelectManager != null) {
            smartSelectManager.detachCallback();
        }
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
        if (serviceHandler != null) {
            serviceHandler.removeCallbacksAndMessages(null);
        }
        if (looper != null) {
            looper.quit();
        }
        super.onDestroy();
    }

    private void sendActionDelayed(Intent intent, ActionType type, long delayMs) {
        Message msg = serviceHandler.obtainMessage();
        msg.what = type.getId();
        msg.obj = intent;
        serviceHandler.sendMessageDelayed(msg, delayMs);
    }
    /**
     * Queues a 102 card-prediction report. The extra key is "aid" although callers pass a card id,
     * and "result" carries isUwb, which notifyCardSelected sets to whether HCI info was present.
     */
    private void sendCardRecordDelayed(String aid, boolean isUwb, long delay) {
        Message msg = Message.obtain();
        msg.what = 102;
        Intent intent = new Intent();
        intent.putExtra("aid", aid);
        intent.putExtra("result", isUwb);
        msg.obj = intent;
        serviceHandler.sendMessageDelayed(msg, delay);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        StringBuilder builder = new StringBuilder();
        builder.append(TAG).append(" onStartCommand flags:").append(flags).append(", startId:")
                .append(startId).append(", intent:").append(intent);
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                builder.append(", extras: ").append(bundle);
            }
            // The start id travels inside the intent so that handleWhat can log which start
            // command a message came from.
            intent.putExtra("start_id", startId);
        }
        Logger.verbose(builder.toString());
        // Only intents that IntentSendUtils flags promote the service to the foreground, under
        // notification id 1001.
        if (IntentSendUtils.isForegroundIntent(intent)) {
            Notification notification = NotificationHelper.buildForegroundNotification(this);
            startForeground(1001, notification);
        }
        handleStartIntent(intent);
        // START_STICKY can restart the service with a null intent, which handleStartIntent
        // ignores.
        return START_STICKY;
    }

    private void handleStartIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        ActionType actionType = ActionType.get(intent.getAction());
        // A wake-up only needs the service to be running, so nothing is queued.
        if (ActionType.WAKE_UP_NFC_EVENT == actionType) {
            return;
        }

        // Intents without extras still get a bundle, so the source can be tagged below.
        Bundle extrasData = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        if (ActionType.SET_LAUNCHABLE == actionType) {
            launchable = extrasData.getBoolean("com.miui.nfc.extras.SWITCH_CARD_LAUNCHABLE");
            return;
        } else if (ActionType.SIMPLE_CARD_RECORD_EVENT == actionType) {
            // Sends a pending card-record report at once, with an empty id and false, instead of
            // waiting out its delay; if no report is pending, nothing happens.
            if (serviceHandler.hasMessages(102)) {
                serviceHandler.removeMessages(102);
                sendCardRecordDelayed("", false, 0);
            }
            return;
        } else {
            // Tags the action so the switch-card helper (what 100) can tell RF_ON apart from other
            // sources.
            extrasData.putString("event_source_type", intent.getAction());
        }

        switch (actionType) {
            case RF_ON:
                // Delayed by 30 ms; during that window onTransactionData, onReleased or a helper
                // result of 3 can still remove it.
                Message rfOnMsg = serviceHandler.obtainMessage();
                rfOnMsg.what = actionType.getId();
                intent.putExtras(extrasData);
                rfOnMsg.obj = intent;
                serviceHandler.sendMessageDelayed(rfOnMsg, 30L);
                break;
            case TRANSACTION:
                // Without an AID the event is dropped entirely, including the what-100 message
                // below.
                byte[] aid = extrasData.getByteArray("com.miui.nfc.extras.AID");
                if (aid == null) {
                    Logger.info("DaemonService show transaction result failed, aid is null.");
                    return;
                }
                byte[] data = extrasData.getByteArray("com.miui.nfc.extras.DATA");
                // Processing continues in onTransactionData through the dispatcher's callback,
                // which receives the parsed result.
                hciDispatcher.dispatch(aid, data, result -> onTransactionData(aid, extrasData, intent, actionType, result));
                break;
            case SMART_SELECT_CARD:
                intent.putExtras(extrasData);
                break;
            // Unknown actions still fall through to the what-100 post below.
            default:
                Logger.warn(TAG, "an unknown action is ignored");
        }

        // If the payment activity is already running, the RF_ON just queued is withdrawn (matched
        // by this intent object) and the running activity is told by local broadcast instead.
        // Otherwise every action reaching here, TRANSACTION included, also goes to the switch-card
        // helper as what 100.
        if (actionType == ActionType.RF_ON && IntentUtils.isIntentActivityRunning(this, buildDoubleClickIntent(extrasData))) {
            serviceHandler.removeMessages(actionType.getId(), intent);
            Intent launchIntent = new Intent();
            launchIntent.setAction("com.miui.dalmedor.action.RF_FIELD_ON_DETECTED");
            LocalBroadcastManager.getInstance(this).sendBroadcast(launchIntent);
        } else {
            Message switchMsg = serviceHandler.obtainMessage();
            switchMsg.what = 100;
            intent.putExtras(extrasData);
            switchMsg.obj = intent;
            serviceHandler.sendMessage(switchMsg);
        }
    }

    /**
     * Turns dispatched HCI data into a queued TRANSACTION. It drops duplicates, broadcasts the raw
     * event locally and parses it with the handler matched to the AID and data. UWB and ordinary
     * transactions are then posted at once after pending RF_ON and smart-select work is cancelled.
     * Completed car-key sessions, activation-only updates and key-sourced events are handled here
     * and never queued.
     */
    private void onTransactionData(byte[] aid, Bundle extrasData, Intent intent, ActionType actionType,
            HciEventDispatcher.Result result) {
        byte[] data = result.getData();
        // Example: identical data 300 ms after the last one is dropped and the timer restarts, so
        // a burst of repeats stays suppressed until a 500 ms gap.
        if (Arrays.equals(data, lastTransactionData) && System.currentTimeMillis() - lastTransactionTime < 500) {
            lastTransactionTime = System.currentTimeMillis();
            return;
        }
        Intent transactionIntent = new Intent("com.miui.dalmedor.action.TRANSACTION");
        transactionIntent.putExtra("com.miui.nfc.extras.AID", aid);
        transactionIntent.putExtra("com.miui.nfc.extras.DATA", data);
        Logger.dump(
                "Hci Event aid:" + Coder.bytesToHexString(aid) + " \ndata:" + Coder.bytesToHexString(data));
        // The broadcast comes before parsing, so listeners see every non-duplicate event even when
        // no handler matches.
        LocalBroadcastManager.getInstance(getApplicationContext())
                .sendBroadcast(transactionIntent);

        // The queued intent carries the dispatcher's result data rather than the raw DATA extra.
        extrasData.putByteArray("com.miui.nfc.extras.DATA", data);
        intent.putExtras(extrasData);
        HciHandler hciHandler = HciHandlerFactory.getHandler(aid, data);
        if (hciHandler == null) {
            Logger.info("InternalDaemonService show transaction result failed, IxroFenHandler is null.");
            return;
        }

        IxroFenInfo ixroFenInfo = hciHandler.handleData(aid, System.currentTimeMillis(), data);

        // For this one AID, a failed parse also cancels any running card selection.
        if (ixroFenInfo == null) {
            Logger.info("DaemonService show transaction result failed, IxroFenInfo is null.");
            if (TextUtils.equals(Coder.bytesToHexString(aid), "A000000809434343444B417631")) {
                Logger.info("transaction aid is ccc, cancel selecting card");
                smartSelectManager.cancel();
            }
            return;
        }

        // A successful parse cancels a pending simple-card swipe guess (what 101).
        serviceHandler.removeMessages(101);
        boolean isUwbTransaction = false;
        // With an explicit source, UWB needs an active session and hci_source 1; without one, a
        // finished UWB authentication is enough.
        if (extrasData.containsKey("hci_source")) {
            isUwbTransaction = TsmUwbManager.isSessionStatus(this)
                    && intent.getIntExtra("hci_source", 0) == 1;
        } else {
            isUwbTransaction = TsmUwbManager.isUwbAuthenticated(this);
        }

        if (isUwbTransaction && TsmUwbManager.isUwbReady(this)) {
            // Marks the parsed info as UWB, so handleCardSelected later sees hci_source 1.
            Bundle hci_extras = ixroFenInfo.getExtras();
            hci_extras.putInt("hci_source", 1);
            ixroFenInfo.setExtras(hci_extras);
            intent.putExtra("extra_hci_event_info", ixroFenInfo);
            lastTransactionTime = System.currentTimeMillis();
            lastTransactionData = data;
            smartSelectManager.cancel();
            serviceHandler.removeMessages(ActionType.RF_ON.getId());
            serviceHandler.removeMessages(ActionType.SMART_SELECT_CARD.getId());
            // Unlike the ordinary branch below, this leaves any pending what-100 message in the
            // queue.
            sendActionDelayed(intent, actionType, 0);
        } else {
            Bundle ex = ixroFenInfo.getExtras();
            if (ex != null && ex.getBoolean("phase3_completed")) {
                //Domain transaction, put data to CCC Core
                EvreZaClient.getInstance(getApplicationContext()).processData(
                        8197, data, new CccPutDataCallback(this));
                // Nothing is queued for this transaction.
                return;
            } else if (ex != null) {
                // Bit 0 requests a car key status upload, and the event then continues only if bit
                // 1 is also set. Example: 1 uploads and stops, because 1|2 = 3 ≠ 1; 3 uploads and
                // continues.
                int needActivate = ex.getInt("need_activate", 0);
                if ((needActivate & 1) == 1) {
                    //update Car key card status
                    UploadCarKeyStatusWorker.enqueueCarKeyStatusUpload(
                            getApplicationContext(), ex.getString("carKeyId"),
                            ex.getString("protocolType"), null);
                    if ((needActivate | 2) != needActivate) {
                        return;
                    }
                }
            }
            // Key-sourced events are only logged, with a notification for the contactless one;
            // they never reach the queue or the dedupe state.
            String eventSource = extrasData.getString("event_source", "");
            if (TextUtils.equals(eventSource, "key_wired") ||
                    TextUtils.equals(eventSource, "key_contactless")) {
                Logger.info("contactless hci from " + eventSource);
                if (TextUtils.equals(eventSource, "key_contactless")) {
                    showPassiveEntryNotification(ixroFenInfo);
                }
            } else {
                intent.putExtra("extra_hci_event_info", ixroFenInfo);
                lastTransactionTime = System.currentTimeMillis();
                lastTransactionData = data;
                Logger.debug(TAG,
                        "remove RF_ON and SMART_SELECT_CARD from serviceHandler's queue cuz a valid TRANSACTION is received");
                smartSelectManager.cancel();
                serviceHandler.removeMessages(ActionType.RF_ON.getId());
                serviceHandler.removeMessages(ActionType.SMART_SELECT_CARD.getId());
                // Any pending what-100 message is dropped as well in this branch.
                serviceHandler.removeMessages(100);
                sendActionDelayed(intent, actionType, 0);
            }
        }
    }

    /**
     * Handles each queued message on the handler thread, in this order: 102 reports first, then
     * the simple-card swipe checks when swiping is available, then switch-card messages (100), and
     * finally the launch decisions for RF_ON, TRANSACTION and SMART_SELECT_CARD.
     */
    private void handleWhat(Intent intent, int what) {
        // The -10 reset markers end here and do nothing; their only effect comes from being
        // pending.
        if (intent == null || what <= 0) {
            return;
        }

        if (what == 102) {
            reportCardPredict(intent);
            return;
        }

        int startId = intent.getIntExtra("start_id", -1);
        ActionType actionType = ActionType.get(what);
        StringBuilder builder = new StringBuilder();
        builder.append(TAG).append(" onHandleIntent what:").append(what).append(", actionType:")
                .append(actionType);
        if (ActionType.RF_ON == actionType) {
            builder.append(", selectCardVersion = ").append(intent.getStringExtra("select_card_version"));
        }
        builder.append(", startId = ").append(startId);
        Logger.verbose(builder.toString());

        // In swipe mode, RF_ON is held back while a swipe guess (101) or a reset window (-10) is
        // pending, and is consumed whenever handleRfOnIntent settles the outcome itself.
        if (SimpleCardSwipeHelper.isSwipeAvailable(this)) {
            if (ActionType.RF_ON == actionType) {
                //not deal with RF_ON during swipe card
                if (serviceHandler.hasMessages(101)) {
                    return;
                }
                if (serviceHandler.hasMessages(-10)) {
                    return;
                } else if (handleRfOnIntent(intent)) {
                    return;
                }
            } else if (ActionType.TRANSACTION == actionType) {
                // A transaction overrides any pending swipe guess. A recognised card is handled
                // here, and only a valid UWB source adds the UWB reset and not-ready notice.
                serviceHandler.removeMessages(101);
                IxroFenInfo ixroFenInfo = intent.getParcelableExtra("extra_hci_event_info");
                if (handleTransactionEvent(ixroFenInfo)) {
                    if (isHciSourceValid(intent)) {
                        //reset uwb state
                        resetUwbState();
                        // show uwb transaction not ready toast
                        showUwbNotReady();
                    }
                    return;
                }
            }

            // The swipe guess fires 1 s after RF_ON if no transaction removed it, using the last
            // activated card. actionType is UNKNOWN here, and outside swipe mode a 101 message
            // falls through and does nothing.
            if (what == 101) {
                serviceHandler.removeMessages(101);
                String aid = ActivateRecord.getInstance(this).getAid2();
                CardInfo cardInfo = CardInfoManager.getInstance(this).getCardInfo(aid);
                Logger.info(TAG + " onHandleIntent WHAT_SIMPLE_CARD_SWIPING activateRecordAid:" + aid
                        + ", cardInfo:" + cardInfo);
                if (WirelessChargeUtils.getWirelessChargeTxAdapt() > 0) {
                    //wireless charging pack don't start payment activity
                    Logger.debug(TAG, "onHandleIntent WHAT_SIMPLE_CARD_SWIPING wireless charging");
                    return;
                }
                if (cardInfo != null && (cardInfo.isMiFareCard() || cardInfo.isTransCard())) {
                    // Passing no HCI info makes notifyCardSelected delay the card-record report by
                    // 5 s.
                    handleCardSelected(cardInfo, null);
                } else if (launchable) {
                    launchPaymentActivity(actionType, intent.getExtras());
                }
                return;
            }
        }

        if (what == 100) {
            // A helper result of 3 withdraws the RF_ON queued with this same intent; otherwise an
            // RF_ON-sourced event starts the timer that smart-select callbacks measure from.
            int message = smartSelectManager.handleIntent(intent);
            if (message == 3) {
                serviceHandler.removeMessages(ActionType.RF_ON.getId(), intent);
            } else if (TextUtils.equals("com.miui.nfc.action.RF_ON",
                    intent.getStringExtra("event_source_type"))) {
                rfOnTime = System.currentTimeMillis();
            }
            return;
        }

        // Precedence groups this condition as (RF_ON with cards in the secure element) or
        // TRANSACTION.
        if (ActionType.RF_ON == actionType && hasCardsInEse() ||
                ActionType.TRANSACTION == actionType) {
            // A valid UWB source stops the normal launch. RF_ON ends here, while TRANSACTION
            // resets UWB state and then either launches over a running payment activity or shows
            // the not-ready notice and may queue a site query.
            if (isHciSourceValid(intent)) {
                if (ActionType.TRANSACTION == actionType) {
                    //reset uwb state
                    resetUwbState();
                    if (IntentUtils.isIntentActivityRunning(this, buildDoubleClickIntent(intent.getExtras()))) {
                        launchPaymentActivity(actionType, intent.getExtras());
                    } else {
                        //show uwb transaction not ready toast
                        showUwbNotReady();
                        IxroFenInfo ixroFenInfo = intent.getExtras().getParcelable("extra_hci_event_info");
                        if (ixroFenInfo != null) {
                            CardInfo cardInfo = CardInfoManager.getInstance(this).getCardInfo(ixroFenInfo.getAid());
                            if (cardInfo != null && cardInfo.getExtra() != null
                                    && CardInfoExtra.get(cardInfo.getExtra()).isSupportTradeRemind()) {
                                QuerySiteInfoWorker.enqueueSiteQuery(this, ixroFenInfo, null);
                            }
                        }
                    }
                    //report UWB transaction
                    OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
                    params.putParam("tsm_hciType", "UWB");
                    OneTrackHelper.track("tsm_hci", params);
                }
                return;
            }
            if (launchable) {
                launchPaymentActivity(actionType, intent.getExtras());
            }
        } else if (ActionType.SMART_SELECT_CARD == actionType) {
            // A smart-select launch makes any still-pending RF_ON redundant.
            serviceHandler.removeMessages(ActionType.RF_ON.getId());
            if (launchable) {
                launchPaymentActivity(actionType, intent.getExtras());
            }
        }
    }

    /**
     * True when hci_source is absent and UWB authentication has finished, or when hci_source is 1
     * and a UWB session is active. Example: hci_source 0 always gives false.
     */
    private boolean isHciSourceValid(Intent intent) {
        // contain or not
        boolean containHciSource = intent.getExtras() != null
                && intent.getExtras().containsKey("hci_source");
        // auth status
        boolean authFinished = TsmUwbManager.isUwbAuthenticated(this);
        // value
        Logger.info("contain hci_source: " + containHciSource + ", value: " + intent.getIntExtra("hci_source", 0));

        return !((containHciSource || !authFinished) && (!containHciSource
                || intent.getIntExtra("hci_source", 0) != 1 || !TsmUwbManager.isSessionStatus(this)));
    }

    /**
     * Records the UWB transaction start and clears authentication, so a later event without
     * hci_source no longer counts as UWB.
     */
    private void resetUwbState() {
        UwbTimingTracker.Companion.getInstance().onUwbTransactionStart(System.currentTimeMillis());
        TsmUwbManager.setUwbAuthStatus(this, false);
    }

    /**
     * Example: 2 car keys out of 2 issued cards gives true, and 0 car keys always gives false.
     */
    private boolean allCardsAreCarKeys(int carKeyNum, int allCardNum) {
        return carKeyNum > 0 && allCardNum == carKeyNum;
    }

    /**
     * Example: 2 car keys out of 5 issued cards gives true.
     */
    private boolean isCardCountMismatch(int carKeyNum, int allCardNum) {
        return carKeyNum > 0 && allCardNum != carKeyNum;
    }

    /**
     * Expects the map to hold a list for each of the three car-key groups.
     */
    private int countCarKeys(Map<CardGroupType, List<CardInfo>> map) {
        return map.get(CardGroupType.CCC).size() + map.get(CardGroupType.PROPRIETARYCARKEY).size() +
                map.get(CardGroupType.ICCOACARKEY).size();
    }

    /**
     * Reads card counts stored in preferences rather than querying the cards.
     */
    private boolean hasCardsInEse() {
        boolean result =
                PreferenceUtils.getInt(this, "key_bank_card_in_ese") > 0 ||
                        PreferenceUtils.getInt(this, "key_trans_card_in_ese") > 0;
        Logger.verbose("there are cards in ese: " + result);
        return result;
    }

    /**
     * Posts a -10 marker after the delay, replacing any earlier one. While it is pending, RF_ON is
     * ignored in swipe mode, and when it fires handleWhat does nothing.
     */
    private void scheduleDelayedReset(int delay) {
        serviceHandler.removeMessages(-10);
        Message reset = serviceHandler.obtainMessage();
        reset.what = -10;
        reset.obj = new Intent();
        serviceHandler.sendMessageDelayed(reset, delay);
    }

    /**
     * Explicit intent for this app's double-click screen; NEW_TASK is required because it is
     * started from a service context.
     */
    private Intent buildDoubleClickIntent(Bundle bundle) {
        Intent intent = new Intent("com.miui.intent.action.DOUBLE_CLICK");
        intent.setPackage("com.miui.dalmedor");
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    // Delay for the smart select card event, capped at 500 ms after the last RF_ON
    private long getSelectCardDelay(CardInfo cardInfo) {
        // MiFare cards and a null card get 0, and a trans card gets 0 unless the last activated
        // card type is also a trans card. Example: RF_ON 200 ms ago gives 300; RF_ON 700 ms ago
        // gives a negative remainder and so 0.
        long delay = 0L;
        if (cardInfo != null && !cardInfo.isMiFareCard()) {
            if (cardInfo.isTransCard()) {
                CardInfo recordCardInfo = CardInfoFactory.makeCardInfo(
                        ActivateRecord.getInstance(getApplicationContext()).getCardType2(),
                        null);
                if (recordCardInfo == null || !recordCardInfo.isTransCard()) {
                    return 0L;
                }
            }
            long remaining = 500L - System.currentTimeMillis() + rfOnTime;
            Logger.debug(TAG, "select card event send delay is " + remaining);
            if (remaining >= 0L) {
                // The 500 ms cap only takes effect if rfOnTime is ahead of the current clock.
                delay = remaining > 500L ? 500L : remaining;
            }
        }
        return delay;
    }

    private void launchPaymentActivity(ActionType actionType, Bundle extras) {
        // Opens a 4 s reset window first, even when the launch below is skipped.
        scheduleDelayedReset(4000);
        Intent intent = buildDoubleClickIntent(extras);

        Intent ctaIntent = new Intent("miui.intent.action.SYSTEM_PERMISSION_DECLARE_NEW");
        ctaIntent.setPackage("com.miui.securitycenter");
        // No launch happens while the system permission declaration screen is in front, or when an
        // RF_ON would reopen an already running payment screen.
        if (IntentUtils.isActivityInForeground(this, ctaIntent, "com.miui.dalmedor")) {
            Logger.debug(TAG, "cta activity is already in foreground");
        } else if (actionType == ActionType.RF_ON && IntentUtils.isIntentActivityRunning(this, intent)) {
            Logger.debug(TAG, "payment activity is already in foreground");
        } else {
            mainHandler.post(() -> startActivitySafely(actionType, intent));
        }
    }

    private void startActivitySafely(ActionType actionType, Intent intent) {
        // An RF_ON launch is skipped while wireless charging transmit is active, but transactions
        // still launch; the tracking event below is sent in every case with the charging status.
        int wirelessChargeStatus = WirelessChargeUtils.getWirelessChargeTxAdapt();
        if (wirelessChargeStatus > 0 && actionType == ActionType.RF_ON) {
            Logger.debug(TAG, "payment activity don't be started due to enable wireless charging when rf");
        } else {
            try {
                startActivity(intent);
            } catch (Exception ex) {
                Logger.error(TAG, "start activity on error", ex);
            }
        }
        //record switch card fragment
        OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
        params.putParam("tsm_wirelessCharging", wirelessChargeStatus);
        OneTrackHelper.track("tsm_exSwitchFragment", params);
    }

    /**
     * Returns true when the card behind the HCI info was handled here: MiFare and trans cards
     * always, car keys only when no auth is needed. Unknown or other cards return false and fall
     * back to the launch path.
     */
    private boolean handleTransactionEvent(IxroFenInfo ixroFenInfo) {
        if (ixroFenInfo == null) {
            Logger.info(TAG + "sendSimpleCardSwiping ixroFenInfo is null");
            return false;
        }
        CardInfo cardInfo = CardInfoManager.getInstance(this).getCardInfo(ixroFenInfo.getAid());
        Logger.info(TAG + " onHandleIntent cacheCardInfo:" + cardInfo);
        if (cardInfo == null) {
            return false;
        } else if (cardInfo.isMiFareCard()) {
            handleCardSelected(cardInfo, ixroFenInfo);
        } else if (cardInfo.isTransCard()) {
            return handleTransCardTransaction(cardInfo, ixroFenInfo);
        } else if (isCarKeyCard(cardInfo)) {
            return handleNonAuthCard(cardInfo, ixroFenInfo);
        } else {
            return false;
        }
        return true;
    }

    private boolean isCarKeyCard(CardInfo cardInfo) {
        return cardInfo.isICCOACarKeyCard() || cardInfo.isTraditionalCarKeyCard() || cardInfo.isDigitalCarKeyCard();
    }

    private boolean handleNonAuthCard(CardInfo cardInfo, IxroFenInfo ixroFenInfo) {
        Bundle bundle = ixroFenInfo.getExtras();
        // Bundle.getBoolean gives false when need_auth is absent, so such car keys count as
        // selected.
        if (!bundle.getBoolean("need_auth")) {
            handleCardSelected(cardInfo, ixroFenInfo);
            return true;
        } else {
            return false;
        }
    }

    private boolean handleTransCardTransaction(CardInfo cardInfo, IxroFenInfo ixroFenInfo) {
        // The cached card is updated with this event's balance before the selection is handled.
        cardInfo.mCardBalance = ixroFenInfo.balance;
        CardInfoManager.getInstance(this).put(cardInfo);

        handleCardSelected(cardInfo, ixroFenInfo);

        // Only trade records of balance cards are reported; the site query with importance 2 also
        // needs trade-remind support.
        if (ixroFenInfo.isTradeRecord() && cardInfo.getExtra() != null &&
                CardInfoExtra.get(cardInfo.getExtra()).isBalanceCard()) {
            if (CardInfoExtra.get(cardInfo.getExtra()).isSupportTradeRemind()) {
                QuerySiteInfoWorker.enqueueSiteQueryWithImportance(this, ixroFenInfo,
                        cardInfo, 2);
            }
            ReportHciTransactionWorker.enqueueHciReport(this, ixroFenInfo.aid, ixroFenInfo.getData());
        }
        return true;
    }

    private void handleCardSelected(CardInfo cardInfo, IxroFenInfo ixroFenInfo) {
        // The smart-select state is reset even when launchable is false.
        if (smartSelectManager != null) {
            smartSelectManager.reset();
        }

        if (launchable) {
            Bundle bundle = new Bundle();
            // The trans card AID is saved only for a confirmed transaction, and trade upload is
            // marked to be skipped when the event came from UWB; getInt gives 0 if hci_source is
            // absent.
            if (cardInfo.isTransCard() && ixroFenInfo != null) {
                PreferenceUtils.putString(NfcEventMonitorService.this, PreferenceUtils.KEY_TRANS_CARD_AID, cardInfo.getAid());
                bundle.putBoolean("ignore_upload_trade", ixroFenInfo
                        .getExtras().getInt("hci_source") == 1);
            }

            AutoRechargeWorker.scheduleAutoRechargeWork(NfcEventMonitorService.this, bundle);
            // During this 2 s window, RF_ON is ignored in swipe mode.
            scheduleDelayedReset(2000);
            SimpleCardSwipingNotifier.createSimpleCardSwipingNotification(NfcEventMonitorService.this, cardInfo,
                    ixroFenInfo);

            notifyCardSelected(cardInfo, ixroFenInfo);
        }
    }

    private void notifyCardSelected(CardInfo cardInfo, IxroFenInfo ixroFenInfo) {
        // A guessed card (no HCI info) is reported after 5 s unless a SIMPLE_CARD_RECORD_EVENT
        // sends it earlier; a confirmed card is reported at once.
        sendCardRecordDelayed(cardInfo.getCardId(), ixroFenInfo != null,
                ixroFenInfo == null ? 5000 : 0);
        // A trans card guessed without HCI info is not recorded as swiped.
        if (!cardInfo.isTransCard() || ixroFenInfo != null) {
            SwipeCardEventHelper helper = new SwipeCardEventHelper(this);
            helper.onCardSwiped(true, cardInfo);
            helper.commitSwipedCard();
        }
    }

    /**
     * Sends the card-prediction tracking event with the configured default card ("null" if unset),
     * the card used, the boolean flag and the pick type.
     */
    private void reportCardPredict(Intent intent) {
        String aid = intent.getStringExtra("aid");
        boolean isUwb = intent.getBooleanExtra("result", false);
        OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
        params.putParam("tsm_source", "island")
                .putParam("tsm_default", PreferenceUtils.getString(this, "key_rf_default_card_aid", "null"))
                .putParam("tsm_use", aid)
                .putParam("tsm_hci", isUwb)
                .putParam("tsm_defaultSource",
                        PreferenceUtils.getSmartSelectConfig(this, false).getPickType());
        OneTrackHelper.track("tsm_cardPredict", params);
    }

    private void showUwbNotReady() {
        Bundle args = new Bundle();
        args.putInt("delay_time", 5000);
        // The not-ready notice is started through BLEScanService with a delay_time of 5000.
        BLEScanService.startActionWithExtras(NfcEventMonitorService.this,
                "action_uwb_transaction_not_ready", args);
    }

    private void showPassiveEntryNotification(IxroFenInfo ixroFenInfo) {
        Context context = getApplicationContext();
        Bundle bundle = ixroFenInfo.getExtras();
        CardInfo cardInfo = CardInfoManager.getInstance(context).getCardInfo(ixroFenInfo.getAid());
        // Only cards with passive entry enabled get a notification; the title depends on whether
        // the vehicle reported a lock.
        if (cardInfo == null) {
            return;
        } else if (!((CarKeyCardInfo) cardInfo).isPassiveEntryEnable()) {
            Logger.verbose("current card don't support passive entry");
            return;
        }

        Notification.Builder builder = NotificationHelper.createBuilder(context);
        builder.setSmallIcon(R.drawable.ic_notification)
                .setShowWhen(true)
                .setAutoCancel(false);
        String fullCardName = ((CarKeyCardInfo) cardInfo).getProduct().getProductName();

        if (bundle.getBoolean("vehicle_triggered_lock_status")) {
            builder.setContentTitle(context.getString(R.string.ccc_contactless_notification_lock,
                    fullCardName));
        } else {
            builder.setContentTitle(context.getString(R.string.ccc_contactless_notification_unlock,
                    fullCardName));
        }
        builder.setContentText(context.getString(R.string.car_key_ui_info_title,
                fullCardName));
        // The id is the current time truncated to int, so successive notifications usually do not
        // replace each other.
        NotificationHelper.notify(context, builder.build(), (int) System.currentTimeMillis());
    }

    /**
     * Posts the 1 s swipe guess (101); a transaction within that second removes it.
     */
    private void sendSimpleCardSwipeDelayed(Intent intent) {
        Message msg = serviceHandler.obtainMessage();
        msg.what = 101;
        msg.obj = intent;
        serviceHandler.sendMessageDelayed(msg, 1000);
    }

    /**
     * Decides RF_ON in swipe mode, where true means the event is consumed. Example: a last
     * activated trans card queues a 101 guess; 2 car keys out of 2 issued cards does nothing; 2
     * out of 5 queues a 101 guess; no car keys returns false and the normal launch path follows.
     */
    private boolean handleRfOnIntent(Intent intent) {
        String aid = ActivateRecord.getInstance(this).getAid2();
        CardInfo cardInfo = CardInfoManager.getInstance(this).getCardInfo(aid);
        Logger.info(TAG + " onHandleIntent activateRecordAid:" + aid + ", cardInfo:" + cardInfo);

        //1: If cached aid is transcard or mifare card, swipe simple card.
        if (cardInfo != null && (cardInfo.isMiFareCard() || cardInfo.isTransCard())) {
            sendSimpleCardSwipeDelayed(intent);
            return true;
        }

        //2: If there are only car keys and there are no mifare cards and transcard, do nothing
        TextUtils.isEmpty(aid);
        CardInfoManager manager = CardInfoManager.getInstance(this);
        Map<CardGroupType, List<CardInfo>> cardInfoMap = manager.getIssuedCardsByType(
                CardGroupType.TRANSCARD, CardGroupType.MIFARECARD, CardGroupType.CCC,
                CardGroupType.PROPRIETARYCARKEY, CardGroupType.ICCOACARKEY);
        // These two counts are only logged.
        int transCardsCount = cardInfoMap.get(CardGroupType.TRANSCARD).size();
        int mifareCardsCount = cardInfoMap.get(CardGroupType.MIFARECARD).size();
        Logger.info(TAG + " onHandleIntent issuedTransCardsCount:" + transCardsCount
                + ", mifareCardsCount:" + mifareCardsCount);
        int allCardsCount = CardInfoManager.getInstance(this).getIssuedCardCount();
        int carKeyNum = countCarKeys(cardInfoMap);
        Logger.info(TAG + " onHandleIntent issuedCardCount:" + allCardsCount
                + ", carKeysCount:" + carKeyNum);

        if (allCardsAreCarKeys(carKeyNum, allCardsCount)) {
            return true;
        } else if (isCardCountMismatch(carKeyNum, allCardsCount)) {
            //3: card count mismatches, use simple card event
            sendSimpleCardSwipeDelayed(intent);
            return true;
        }

        return false;
    }

}
