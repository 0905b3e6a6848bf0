/*
 * Executes work triggered by push messages, one intent at a time on the IntentService worker
 * thread, and branches on the intent action. TSM push tasks are fetched from the server and run in
 * order. A successful task refreshes stored card info; a failed one, or a successful bus card
 * top-up, produces a recharge notification. Other actions update postpaid card status, refresh a
 * card through its processor, clear app data or store a pushed trading record. Digital car key
 * actions either pull the pending key task list, then terminate, suspend or resume keys and report
 * each result, or react to key events by notifying the key client, local receivers or the card
 * store.
 */
package com.miui.tsmclient.service;

import carkey.TlvUtils;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.carkey.CarKeyCardProvider;
import app.carkey.CarKeyConfigTask;
import app.carkey.EvreZaRemoteApi;
import app.carkey.SharedCarKeyQuery;
import app.cardrecord.TradingRecordManager;
import app.tsm.operation.ErrorCodeMapper;

import card.api.ApiException;

import com.google.gson.Gson;
import com.miui.dalmedor.evreza.ccc.api.EvreZaClient;
import com.miui.dalmedor.evreza.ccc.api.ResultCallback;
import com.miui.tsmclient.entity.BankCardTradingRecord;
import com.miui.dalmedor.entity.CarKeyCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoFactory;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.entity.Product;
import com.miui.dalmedor.entity.TradingRecordEvent;
import com.miui.dalmedor.entity.UWBFeature;
import com.miui.dalmedor.entity.evreza.CCCPushTaskInfo;
import com.miui.dalmedor.entity.evreza.CCCTask;
import com.miui.dalmedor.entity.evreza.CCCTaskDetail;
import com.miui.dalmedor.entity.evreza.CarKeyPushPayload;
import com.miui.dalmedor.entity.eventbus.CardInfoEvent;
import com.miui.dalmedor.model.CardProcessorRegistry;
import com.miui.dalmedor.model.ModelBase;
import com.miui.dalmedor.service.DaemonService;
import com.miui.dalmedor.service.RechargeBackgroundService;
import com.miui.tsmclient.model.PushTaskExecutor;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.tsmclient.seitsm.SeiTsmApi;
import com.miui.tsmclient.seitsm.TsmRpcModels;
import com.miui.tsmclient.util.AppUtils;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.IntentSendUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NotificationHelper;
import com.miui.dalmedor.util.PreferenceUtils;

import de.greenrobot.event.EventBus;

import tsmapi.AccountException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PushTasksExecuteService extends IntentService {

    public PushTasksExecuteService() {
        super("PushTasksExecuteService");
    }

    /**
     * Account errors are not caught here; they propagate to executeRemoteTerminate, which stops
     * the remaining tasks.
     */
    private void terminateSingleTask(Context context, CCCTask cccTask) throws AccountException {
        String keyId = cccTask.getTaskDetail().getKeyID();
        String taskId = cccTask.getTaskId();

        Logger.info("PushTasksExecuteService", "executeRemoteTerminateSingleTask keyID = " + keyId + "taskId = " + taskId);

        CardInfoManager instance = CardInfoManager.getInstance(context);
        CardInfo cardInfo = instance.getCardInfo(keyId);
        // When no stored card matches the key ID, a bare car key card carrying only that ID is
        // deleted instead, so the deletion is still attempted.
        if (cardInfo == null) {
            CarKeyCardInfo carKeyCardInfo = new CarKeyCardInfo();
            cardInfo = carKeyCardInfo;
            carKeyCardInfo.setKeyId(keyId);
        }

        ServiceResult result = instance.deleteCard(cardInfo, null);

        EvreZaRemoteApi remoteApi = new EvreZaRemoteApi();
        // Success or failure of the deletion is reported for this task ID either way.
        remoteApi.submitTaskResult(context, taskId, result.isSuccess());
    }

    private void updateKeyState(Context context, String taskId, CCCTaskDetail cccTaskDetail, String type) throws AccountException, ApiException, InterruptedException {
        // The key ID is sent as JSON extras. If put fails, the exception is logged and the request
        // goes out with an empty object.
        JSONObject extras = new JSONObject();
        try {
            extras.put("keyId", cccTaskDetail.getKeyID());
        } catch (JSONException jex) {
            Logger.logException("se task exception", jex);
        }
        // A fresh, empty car key card is passed to the provider; the key is identified only by the
        // extras.
        CarKeyCardInfo cardInfo = new CarKeyCardInfo();

        CarKeyCardProvider carKeyCardProvider = new CarKeyCardProvider();
        ServiceResult result = carKeyCardProvider.sendRequest(context, type, cardInfo, extras.toString());

        EvreZaRemoteApi remoteApi = new EvreZaRemoteApi();
        // The stored card is refreshed only when the server accepts the reported task result. A
        // rejected report leaves local state untouched.
        if (remoteApi.submitTaskResult(context, taskId, result.isSuccess()).isSuccess()) {
            CardInfoManager cimInstance = CardInfoManager.getInstance(context);
            CardInfo keyCard = cimInstance.getCardInfo(cccTaskDetail.getKeyID());
            // As in terminateSingleTask, a bare card with just the key ID stands in when none is
            // stored.
            if (keyCard == null) {
                CarKeyCardInfo carKeyCardInfo = new CarKeyCardInfo();
                keyCard = carKeyCardInfo;
                carKeyCardInfo.setKeyId(cccTaskDetail.getKeyID());
            }
            cimInstance.updateCards(keyCard);
        }
    }

    private void executeSingleTask(TsmRpcModels.TsmPendingTask task) {
        Logger.debug("PushTasksExecuteService executeSingleTask taskId = " + task.getTaskId());
        PushTaskExecutor pte = new PushTaskExecutor();
        ServiceResult result = pte.executeTask(this, task);
        // A null result or any nonzero code counts as failure and goes to rechargeCard, which acts
        // only on bus card top-ups. Code 0 updates card info instead.
        if (result == null || result.code != 0) {
            rechargeCard(task, null, result);
        } else {
            updateCardInfo(task);
        }
    }

    private void executeTaskList(List<TsmRpcModels.TsmPendingTask> taskList) {
        Logger.debug("PushTasksExecuteService executeTaskList");
        // A null or empty list is a normal case and simply does nothing.
        if (taskList == null || taskList.isEmpty()) {
            Logger.debug("PushTasksExecuteService Task list is empty");
            return;
        }

        // Tasks run strictly in server order on this worker thread, each finishing before the next
        // starts.
        for (TsmRpcModels.TsmPendingTask task : taskList) {
            executeSingleTask(task);
        }
    }

    private void fetchTaskList() {
        Logger.debug("PushTasksExecuteService fetchTaskList");
        SeiTsmApi api = new SeiTsmApi();
        try {
            TsmRpcModels.TsmPendingTaskList taskList = api.getPendingTaskList(this);
            // A null response ends quietly, with no logging.
            if (taskList == null) {
                return;
            }

            // The server result is mapped to a local error code, and the tasks run only when it
            // maps to 0.
            int resultCode = ErrorCodeMapper.mapErrorCode(taskList.getResult());
            Logger.debug("fetchTaskList resultCode: " + resultCode
                    + " resultMsg: " + taskList.getErrorDesc());

            if (resultCode == 0) {
                executeTaskList(taskList.getTsmPendingTaskList());
            }
        } catch (AccountException ae) {
            Logger.logException("fetchTaskList throw exception", ae);
        }
    }

    private void rechargeCard(TsmRpcModels.TsmPendingTask task, CardInfo cardInfo, ServiceResult result) {
        // Only BUS_CARD tasks with action TOPUP notify; every other task returns without effect.
        if (TextUtils.equals("BUS_CARD", task.getCardType()) &&
                TextUtils.equals(task.getActionType(), "TOPUP")) {
            // When no card is passed in, it is found by name among transit cards, and otherwise a
            // new one is made from the card type.
            if (cardInfo == null) {
                CardInfoManager cardInfoManager = CardInfoManager.getInstance(this);
                cardInfo = cardInfoManager.getTransCard(task.getCardName());
                if (cardInfo == null) {
                    cardInfo = CardInfoFactory.makeCardInfo(task.getCardType(), null);
                }
            }
            ((PayableCardInfo) cardInfo).setRechargeAmount(task.getRechargeAmount());
            RechargeBackgroundService.Launcher.showRechargeNotification(getApplicationContext(), (PayableCardInfo) cardInfo,
                    task.getOrderId(), result);
        }
    }

    private void updateCardInfo(TsmRpcModels.TsmPendingTask task) {
        Logger.debug("PushTasksExecuteService updateCardInfo cardType:" + task.getCardType());
        CardInfo cardInfo;
        String cardType = task.getCardType();
        // A post action of NONE skips everything, including the success notification for a top-up.
        if (task.getPostAction() != TsmRpcModels.PostAction.NONE) {
            // Bus cards are looked up by name among transit cards first. Other types always get a
            // fresh card from the factory.
            if (TextUtils.equals("BUS_CARD", cardType)) {
                CardInfoManager cardInfoManager = CardInfoManager.getInstance(this);
                cardInfo = cardInfoManager.getTransCard(task.getCardName());
                if (cardInfo == null) {
                    cardInfo = CardInfoFactory.makeCardInfo(cardType, null);
                }
            } else {
                cardInfo = CardInfoFactory.makeCardInfo(cardType, null);
            }
            CardInfoManager cardInfoManager = CardInfoManager.getInstance(this);
            cardInfoManager.updateCards(cardInfo);

            Context context = getApplicationContext();
            // If the default card's AID no longer matches any stored card, the daemon is asked to
            // update card info.
            if (cardInfoManager.getCardInfo(PreferenceUtils.getDefaultCardInfo(context, false).getAid()) == null) {
                DaemonService.updateCardInfo(context, null, false);
            }
            // A result with code 0 is passed so a bus top-up notification reports success.
            rechargeCard(task, cardInfo, new ServiceResult(0));
        }
    }

    /**
     * Pulls the pending key task list and handles terminate, suspend and resume tasks; other task
     * types are ignored. Because the loop sits inside the try, one exception skips all remaining
     * tasks. An interruption also restores the thread's interrupt flag.
     */
    public void executeRemoteTerminate(Context context) {
        Logger.debug("PushTasksExecuteService executeRemoteTerminateTask");
        try {
            EvreZaRemoteApi dkApi = new EvreZaRemoteApi();
            JSONObject taskList = dkApi.queryCCCTaskList(context);
            if (taskList == null) {
                return;
            }
            Gson gson = new Gson();
            // Gson re-parses the JSON text into typed task objects.
            CCCPushTaskInfo taskInfo = gson.fromJson(taskList.toString(), CCCPushTaskInfo.class);
            Logger.info("PushTasksExecuteService", "taskList:" + taskList.toString());
            for (CCCTask task : taskInfo.getData().getTasks()) {
                if (TextUtils.equals(task.getTaskType(), CCCTask.TaskType.CCC_TERMINATE_KEY.name())) {
                    terminateSingleTask(context, task);
                } else if (TextUtils.equals(task.getTaskType(), CCCTask.TaskType.CCC_SUSPEND_KEY.name())) {
                    updateKeyState(context, task.getTaskId(), task.getTaskDetail(), CCCTask.TaskType.CCC_SUSPEND_KEY.name());
                } else if (TextUtils.equals(task.getTaskType(), CCCTask.TaskType.CCC_RESUME_KEY.name())) {
                    updateKeyState(context, task.getTaskId(), task.getTaskDetail(), CCCTask.TaskType.CCC_RESUME_KEY.name());
                }
            }
        } catch (AccountException accountException) {
            Logger.error("PushTasksExecuteService", "executeRemoteTerminateTask throw SeiTSMApiException");
        } catch (ApiException apiException) {
            Logger.error("PushTasksExecuteService", "executeRemoteTerminateTask throw AuthApiException");
        } catch (InterruptedException interruptedException) {
            Logger.error("PushTasksExecuteService", "executeRemoteTerminateTask throw InterruptedException");
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // As in the other services, the service is promoted to the foreground only when
        // IntentSendUtils reports that this intent needs it.
        if (IntentSendUtils.needsForeground(intent)) {
            startForeground(1001, NotificationHelper.buildForegroundNotification(getApplicationContext()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            Logger.debug("PushTasksExecuteService onHandleIntent is called, but the intent is null");
            return;
        }

        String action = intent.getAction();
        Logger.debug("PushTasksExecuteService onHandleIntent, action: " + action);
        // Each branch matches the action exactly. Unknown actions do nothing.
        if (TextUtils.equals("com.miui.tsmclient.action.PUSH_TASK", action)) {
            fetchTaskList();
        } else if (TextUtils.equals("com.miui.tsmclient.action.UPDATE_CARD_STATUS", action)) {
            Bundle bundle = intent.getExtras();
            // A status update needs both extras and a stored card for the given AID; otherwise it
            // returns silently.
            if (bundle == null) {
                return;
            }
            String aid = bundle.getString("aid");

            CardInfoManager cardInfoManager = CardInfoManager.getInstance(this);
            CardInfo cardInfo = cardInfoManager.getCardInfo(aid);

            if (cardInfo == null) {
                return;
            }

            // Only payable cards carry postpaid status, so other card kinds are ignored.
            if (cardInfo instanceof PayableCardInfo) {
                PayableCardInfo payableCardInfo = (PayableCardInfo) cardInfo;
                String status = bundle.getString("status");
                payableCardInfo.setPostPaidCardStatus(status);
                String description = bundle.getString("description");
                payableCardInfo.setPostPaidCardDescription(description);
                // The card is saved first and then posted on EventBus, so subscribers receive the
                // updated object.
                CardInfoManager.getInstance(this).put(payableCardInfo);
                EventBus.getDefault().post(new CardInfoEvent(payableCardInfo));
            }
        } else if (TextUtils.equals("com.miui.tsmclient.action.APDU_FIX", action)) {
            String aid = intent.getExtras().getString("aid");
            CardInfoManager cardInfoManager = CardInfoManager.getInstance(this);
            // All stored cards are searched linearly with isCardId, and the first match wins.
            List<CardInfo> batchCardInfo = cardInfoManager.getAll(null);
            CardInfo cardInfo = null;
            for (CardInfo ci : batchCardInfo) {
                if (ci.isCardId(aid)) {
                    cardInfo = ci;
                    break;
                }
            }
            if (cardInfo == null) {
                return;
            }
            // The processor is chosen by card type, and the store is updated only when the refresh
            // reports success.
            ServiceResult ret = CardProcessorRegistry.getProcessor(cardInfo.mCardType)
                    .refresh(this, cardInfo, intent.getExtras());
            if (ret != null && ret.isSuccess()) {
                CardInfoManager.getInstance(this).updateCards(cardInfo);
            }
        } else if (TextUtils.equals("com.miui.tsmclient.intent.action.CLEAR_APP_DATA", action)) {
            AppUtils.clearAppData(this);
        } else if (TextUtils.equals("com.miui.dalmedor.action.PUSH_TRANSACTION", action)) {
            String content = intent.getStringExtra("pushTradingRecord");
            // Content that does not parse into an event ends handling without saving anything.
            TradingRecordEvent event = TradingRecordEvent.fromJson(content);
            if (event == null) {
                return;
            }
            BankCardTradingRecord record = BankCardTradingRecord.parse(event.getExtra());
            // The single parsed record is saved as a one-element list.
            TradingRecordManager.getInstance().saveRecords(this, Collections.singletonList(record), null);
        } else if (TextUtils.equals("com.miui.tsmclient.action.PUSH_CCC_DIGITAL_KEY_TASK", action)) {
            executeRemoteTerminate(getApplicationContext());
        } else if (TextUtils.equals("com.miui.tsmclient.action.PUSH_CCC_DIGITAL_KEY_EVENT", action)) {
            Bundle bundle =intent.getExtras();
            String text = bundle.getString("pushContent");
            if (text == null) {
                Logger.error("PushTasksExecuteService", "invalid push data, payload is null");
                return;
            }
            Gson gson = new Gson();
            CarKeyPushPayload payload = gson.fromJson(text, CarKeyPushPayload.class);
            // Mailbox updates become a TLV of the mailbox ID and the device claim, handed to the
            // key client asynchronously. The callbacks only log, so failures do not affect this
            // intent.
            if (TextUtils.equals("MAILBOX_UPDATED", payload.getEventType())) {
                Logger.info("PushTasksExecuteService", "get event " + "MAILBOX_UPDATED");
                byte[] data = TlvUtils.buildSharingTlv(payload.getMailboxId(), payload.getDeviceClaim());
                EvreZaClient.getInstance(getApplicationContext())
                        .processData(8448, data, new ResultCallback<byte[]>() {
                            @Override
                            public void onResult(byte[] data) {
                                Logger.trace("PushTasksExecuteService", "putData notify DKF, mailboxId = " + payload.getMailboxId() + ", deviceClaim = " + payload.getDeviceClaim());
                            }

                            @Override
                            public void onError(Throwable tr) {
                                Logger.notice("remoteException when calling putData");
                            }
                        });
            } else if (TextUtils.equals("SHARED_KEY_TERMINATED", payload.getEventType())
                    || TextUtils.equals("SHARED_KEY_ADDED", payload.getEventType())
                    || TextUtils.equals("SHARED_KEY_IN_TERMINATION", payload.getEventType())
                    || TextUtils.equals("SHARED_KEY_SUSPENDED", payload.getEventType())
                    || TextUtils.equals("SHARED_KEY_RESUMED", payload.getEventType())) {
                Logger.info("PushTasksExecuteService", "get event " + payload.getEventType());
                // The action embeds the key ID, so only receivers registered for that specific key
                // get the event.
                Intent searchIntent = new Intent(String.format("com.miui.dalmedor.action.UPDATE_SHARED_KEY_%s", payload.getKeyID()));
                searchIntent.putExtra("actionType", payload.getEventType());
                searchIntent.putExtra("keyId", payload.getKeyID());
                Context context = getApplicationContext();
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
                // No local receiver handled the update, so refresh the shared key list directly
                if (!localBroadcastManager.sendBroadcast(searchIntent)) {
                    // The query object is released in the finally block whether the query succeeds
                    // or throws an IOException.
                    SharedCarKeyQuery picaService = ModelBase.createInstance(context, SharedCarKeyQuery.class);
                    CarKeyCardInfo carKeyCardInfo = new CarKeyCardInfo();
                    carKeyCardInfo.setKeyId(payload.getKeyID());
                    try {
                        picaService.querySharedKeys(carKeyCardInfo, "ALL", payload.getEventType());
                    } catch (IOException e) {
                        Logger.logError("PushTasksExecuteService", "update shared card list", e);
                    } finally {
                        picaService.release();
                    }
                }
            } else if (TextUtils.equals("UWB_FEATURE_CHANGED", payload.getEventType())) {
                // A UWB change is applied in three steps: the feature notification, a local
                // broadcast, and an update of the stored CCC cards of the matching brand.
                UWBFeature uwbFeature = new UWBFeature();
                Context context = getApplicationContext();
                uwbFeature.notifyUWBFeatureChanged(context, payload.getVehicleBrandID(), payload.isEnableUWB());

                Intent processIntent = new Intent("com.miui.dalmedor.action.UPDATE_SHARED_KEY");
                processIntent.putExtra("vehicleBrandId", payload.getVehicleBrandID());
                processIntent.putExtra("UWB", payload.isEnableUWB());
                LocalBroadcastManager.getInstance(context).sendBroadcast(processIntent);

                List<CardInfo> cccCards = CardInfoManager.getInstance(context).getCCCCards(null);
                if (!CollectionUtils.isEmpty(cccCards)) {
                    List<CardInfo> updateCards = new ArrayList<>();
                    for (CardInfo card : cccCards) {
                        // Each card from getCCCCards is treated as a CarKeyCardInfo. Only those
                        // whose brand ID matches and that have a product are changed.
                        CarKeyCardInfo carKeyCardInfo = (CarKeyCardInfo) card;
                        if (TextUtils.equals(payload.getVehicleBrandID(), carKeyCardInfo.getVehicleBrandId())) {
                            Product product = carKeyCardInfo.getProduct();
                            if (product != null) {
                                product.setUWBSupported(payload.isEnableUWB());
                                updateCards.add(carKeyCardInfo);
                            }
                        }
                    }
                    // Only the changed cards are written back in one batch; the list is empty when
                    // nothing matched.
                    CardInfoManager.getInstance(context).put(updateCards);
                }
            } else  if (TextUtils.equals("KEY_CONFIGURATION_UPDATED", payload.getEventType())) {
                // The task object is released in the finally block. Exceptions other than those
                // handled inside are not caught here.
                CarKeyConfigTask picaService = ModelBase.createInstance(getApplicationContext(), CarKeyConfigTask.class);
                try {
                    picaService.updateKeyConfiguration(payload.getKeyID());
                } finally {
                    picaService.release();
                }
            }
        } else if (TextUtils.equals("com.miui.tsmclient.action.PUSH_ICCOA_V2_DIGITAL_KEY_TASK", action)
                || TextUtils.equals("com.miui.tsmclient.action.PUSH_ICCOA_V2_DIGITAL_KEY_EVENT", action)) {
            // ICCOA V2 tasks and events both pass the raw push content to the dispatcher. Only I/O
            // failures are caught and logged.
            Bundle bundle = intent.getExtras();
            String payloadStr = bundle.getString("pushContent");
            try {
                CarKeyPushDispatcher.dispatch(this.getApplicationContext(), payloadStr);
            } catch (IOException e) {
                Logger.logError("PushTasksExecuteService", "handle ICCOA event", e);
            }
        }
    }

}
