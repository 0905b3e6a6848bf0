/*
 * Drives a SwitchCardQRView for the selected card. showQrView records the card under its key, and
 * requestQrCode fetches a payment QR code on a one-thread executor. Results come back to the
 * thread that built the provider as Handler message 0 (the code) or message 1 (an error). While
 * the view is expanded and holds a code, message 2 reruns a status poll every 5000 ms until a
 * settled transaction arrives as message 3, which is broadcast once per transaction identifier;
 * EventBus trading-record events take the same broadcast path. Call release when done to drop
 * pending messages, stop the executor and unregister from EventBus.
 */
package com.miui.tsmclient.ui.quick;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.miui.tsmclient.R;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.tsmclient.entity.BankCardTradingRecord;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.QrBankCardInfo;
import com.miui.dalmedor.entity.TradingRecordEvent;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.tsmclient.seitsm.TsmRpcModels;
import com.miui.dalmedor.ui.widget.SwitchCardQRView;
import com.miui.dalmedor.util.DeviceUtils;
import com.miui.dalmedor.util.IntentSendUtils;
import com.miui.dalmedor.util.LocationHelper;
import com.miui.dalmedor.util.Logger;
import com.dalmedor.smartcard.Coder;
import com.dalmedor.smartcard.terminal.APDUConstants;

import de.greenrobot.event.EventBus;

import app.bankcard.UciTransport;
import app.cardrecord.TradingRecordManager;
import app.net.response.QrCodeResponse;

import response.BaseResponse;

import network.RequestManager;

import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import tsm.request.GetUPQrCodeRequest;
import tsm.request.GetUPTransStatusRequest;
import tsm.request.ReEnrollUPCardRequest;
import tsm.request.UPTransStatusResponse;

public class QRCodeViewProvider {
    /**
     * Created with no Looper argument, so it is bound to the looper of the thread that constructs
     * the provider, and processMessage runs on that thread.
     */
    private ActivityHandler handler;
    protected Context context;
    private Activity activity;
    private UciTransport qrModel;
    protected SwitchCardQRView qrView;
    /**
     * One worker thread, so QR-code requests and status polls run one at a time in submission
     * order.
     */
    private ExecutorService executor;
    private SwitchCardQRView.QRViewListener qrViewListener;
    private String currentAid;
    /**
     * Identifier of the last broadcast transaction; a repeat of it is not broadcast again.
     */
    private String lastTransactionIdentifier;
    /**
     * Keyed by getCardKey: the virtual card reference id for QR bank cards, the AID otherwise.
     * Entries are created in showQrView and are not removed anywhere here.
     */
    private Map<String, QrCardState> cardStates = new HashMap<>();

    public QRCodeViewProvider(Activity activity, SwitchCardQRView view) {
        this.activity = activity;
        context = activity.getApplicationContext();
        qrView = view;
        executor = Executors.newFixedThreadPool(1);
        ((ThreadPoolExecutor) executor).setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy());
        handler = new ActivityHandler(activity);
        qrModel = new UciTransport();
        // Registration lets onEventMainThread receive TradingRecordEvent posts; release undoes it.
        EventBus.getDefault().register(this);
        // The provider takes the view's own listener slot and forwards each callback to the
        // listener set through setQrViewListener.
        qrView.setQRViewListener(new SwitchCardQRView.QRViewListener() {
            @Override
            public void onCollapsed(float percent) {
                // Collapsing clears the secure flag and cancels the queued poll; expanding sets
                // the flag and starts polling, which does nothing until the current card has a
                // code.
                DeviceUtils.setSecureFlag(QRCodeViewProvider.this.activity, false);

                if (null != QRCodeViewProvider.this.qrViewListener) {
                    QRCodeViewProvider.this.qrViewListener.onCollapsed(percent);
                }

                stopPullPayStatus();
            }

            @Override
            public void onExpanded(float percent) {
                DeviceUtils.setSecureFlag(QRCodeViewProvider.this.activity, true);

                if (null != QRCodeViewProvider.this.qrViewListener) {
                    QRCodeViewProvider.this.qrViewListener.onExpanded(percent);
                }

                startPullPayStatus();
            }
        });
    }

    public void setQrViewListener(SwitchCardQRView.QRViewListener listener) {
        qrViewListener = listener;
    }

    public void release() {
        // A null token removes every pending message, including a queued poll (2) and undelivered
        // results (0, 1, 3).
        handler.removeCallbacksAndMessages(null);
        executor.shutdown();
        EventBus.getDefault().unregister(this);
    }

    private void showOpenQrPayPrompt(final CardInfo info) {
        if (null != qrView) {
            // Shows the consent prompt as an error state; tapping it marks the card's QR pay as
            // enabled and calls requestQrCode again, which then passes the consent check.
            qrView.showErrorState(context.getString(R.string.confirm_open_qr_pay),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            QrCardState state = cardStates.get(getCardKey(info));
                            QrCardState.setQrPayEnabled(state, true);

                            requestQrCode(info);
                        }
                    });
        }
    }

    /**
     * Per-card QR status: the card, its latest code, whether the user agreed to QR pay and whether
     * a token was obtained during this provider's life. The static accessors take the state
     * explicitly.
     */
    private static class QrCardState {
        private CardInfo cardInfo;
        private String qrCode;
        private boolean qrPayEnabled;
        private boolean tokenApplied;

        public QrCardState(CardInfo info) {
            cardInfo = info;
        }

        public static CardInfo getCardInfo(QrCardState state) {
            return state.cardInfo;
        }

        public static String getQrCode(QrCardState state) {
            return state.qrCode;
        }

        public static void setQrPayEnabled(final QrCardState state, boolean enabled) {
            state.qrPayEnabled = enabled;
        }

        public static void setQrCode(final QrCardState state, String qrCode) {
            state.qrCode = qrCode;
        }

        /**
         * 是否设置允许Pay中的二维码扫码刷卡功能
         */
        public boolean isQrPayEnabled() {
            return qrPayEnabled;
        }

        /**
         * 是否成功申请二维码的token
         */
        public boolean hasQrToken() {
            // True when a token was applied through this provider or the card itself reports one.
            return tokenApplied || cardInfo.hasQRToken();
        }

        /**
         * 清除当前的二维码
         */
        public void clearQrCode() {
            qrCode = null;
        }

        public void setTokenApplied(boolean applied) {
            this.tokenApplied = applied;
        }
    }

    /**
     * Example: a QR bank card yields its mVCReferenceId and any other card its mAid, so each
     * caller finds the same state for a given card.
     */
    private String getCardKey(final CardInfo cardInfo) {
        if (cardInfo.isQrBankCard()) {
            return ((QrBankCardInfo) cardInfo).mVCReferenceId;
        }

        return cardInfo.mAid;
    }

    private void setQrProgress(float percent) {
        qrView.showQRView(percent);
    }

    /**
     * Asks for consent first when the card has neither a token nor enabled QR pay; otherwise it
     * shows loading and queues applyQrCode on the worker, for bank cards only.
     */
    private void requestQrCode(final CardInfo info) {
        QrCardState state = cardStates.get(getCardKey(info));
        if (!state.hasQrToken() && !state.isQrPayEnabled()) {
            /**
             * 需要询问用户是否同意申请QR token
             */
            Logger.info("QRCodeViewProvideruser need to agree with applying qr token");
            showOpenQrPayPrompt(info);
            return;

        }
        if (null != qrView) {
            qrView.showLoading();
        }
        // Network work leaves the calling thread; its results return only through handler messages
        // 0 and 1.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (info.isBankCard()) {
                    applyQrCode((BankCardInfo) info);
                }
            }
        });
    }

    /**
     * True when the activity is null, finishing or destroyed; error messages are not shown then.
     */
    private boolean isActivityGone() {
        return null == activity || activity.isFinishing() || activity.isDestroyed();
    }

    /**
     * Schedules one poll of the current card's transaction status. It needs a stored code, so it
     * returns at once before a code has arrived or after showQrView cleared the old one.
     */
    private void startPullPayStatus() {
        // Removing any queued message 2 first keeps repeated expand events from stacking delayed
        // polls.
        stopPullPayStatus();
        // currentAid holds the card key, which for QR bank cards is the reference id.
        final QrCardState state = cardStates.get(currentAid);
        if (state == null || TextUtils.isEmpty(QrCardState.getQrCode(state))) {
            return;
        }

        Logger.verbose("QRCodeViewProviderstart pull pay status");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                CardInfo cardInfo = QrCardState.getCardInfo(state);
                Logger.info("QRCodeViewProvider start pull pay status cardInfo isQrBankCard:"
                        + cardInfo.isQrBankCard());
                // QR bank cards poll through UciTransport, other bank cards through a
                // GetUPTransStatusRequest.
                if (cardInfo.isQrBankCard()) {
                    ServiceResult result = qrModel.getUpTransStatus(context,
                            ((BankCardInfo) cardInfo).mVCReferenceId, QrCardState.getQrCode(state));
                    if (result != null) {
                        if (result.isSuccess()) {
                            TsmRpcModels.UpTransStatusResponse response =
                                    (TsmRpcModels.UpTransStatusResponse) result.data[0];
                            // When UPTransStatusData.isNonZeroStatus accepts the parsed status,
                            // the record goes to the handler as message 3 and polling ends.
                            // Example: a non-numeric status parses to 0 and leads to another poll.
                            if (UPTransStatusResponse.UPTransStatusData.isNonZeroStatus(toStatus(response
                                    .getTransStatus()))) {
                                BankCardTradingRecord record = BankCardTradingRecord.parse(response);
                                handler.obtainMessage(3, record).sendToTarget();
                                return;
                            }
                        }
                    }
                    // Any other outcome, including a null or failed result, schedules the next
                    // poll in 5000 ms.
                    handler.sendEmptyMessageDelayed(2, 5000);
                } else if (cardInfo.isBankCard()) {
                    GetUPTransStatusRequest request = new GetUPTransStatusRequest(
                            ((BankCardInfo) cardInfo).mVCReferenceId, QrCardState.getQrCode(state));

                    try {
                        RequestManager manager = RequestManager.getInstance(context);
                        UPTransStatusResponse response =
                                manager.send(request).getResponse();
                        if (null != response) {
                            if (response.isTransStatusNonZero()) {
                                BankCardTradingRecord record = BankCardTradingRecord.parse(response
                                        .getData().getQrTransDetail());
                                handler.obtainMessage(3, record).sendToTarget();
                                return;
                            }
                        }
                    } catch (IOException e) {
                        Logger.error("QRCodeViewProviderfailed to get qr pay status", e);
                    }

                    // An IOException and an unsettled reply both fall through to the next poll in
                    // 5000 ms.
                    handler.sendEmptyMessageDelayed(2, 5000);
                }
            }
        });
    }

    /**
     * Cancels only the queued message 2; a poll already running on the worker still finishes.
     */
    private void stopPullPayStatus() {
        Logger.verbose("QRCodeViewProviderstop pull pay status");
        handler.removeMessages(2);
    }

    /**
     * Runs on the worker thread. Without a token it first re-enrolls the card, then fetches the
     * code through UciTransport for QR bank cards or through GetUPQrCodeRequest for other bank
     * cards.
     */
    private void applyQrCode(BankCardInfo info) {
        QrCardState state = cardStates.get(getCardKey(info));
        if (!state.hasQrToken()) {
            Logger.info("start to apply qr token");
            ReEnrollUPCardRequest request = new ReEnrollUPCardRequest(info.mVCReferenceId);
            try {
                RequestManager requestManager = RequestManager.getInstance(context);
                BaseResponse baseResponse = requestManager.send(request).getResponse();
                // A null reply is reported as error code 16 and an IOException as code 2, while a
                // failed reply carries the server's own code and description.
                if (baseResponse == null) {
                    handler.obtainMessage(1, 16, 0).sendToTarget();
                    return;
                } else if (!baseResponse.isSuccess()) {
                    handler.obtainMessage(1, baseResponse.getErrorCode(), 0,
                            baseResponse.getErrorDesc()).sendToTarget();
                    return;
                }

            } catch (IOException e) {
                Logger.error("QRCodeViewProviderfailed to apply qr token", e);
                handler.obtainMessage(1, 2, 0).sendToTarget();
                return;
            }
        }
        if (info.isQrBankCard()) {
            Logger.info("QRCodeViewProvider start to apply qr code");
            ServiceResult result =
                    qrModel.getUpQrCode(context, info.mVCReferenceId);
            if (result == null) {
                handler.obtainMessage(1, 16, 0).sendToTarget();
                return;
            } else if (result.isSuccess() && result.data != null && result.data.length > 0) {
                // A new QrCardState carries the code to the handler, which merges it into the
                // stored state on its own thread rather than this worker writing into the shared
                // map.
                QrCardState newState = new QrCardState(info);
                QrCardState.setQrCode(newState, (String) result.data[0]);
                handler.obtainMessage(0, newState).sendToTarget();
                return;
            } else {
                handler.obtainMessage(1, result.code, 0, result.message).sendToTarget();
                return;
            }
        }
        // Sends a card query for this card type to the tsmclient package before the code is
        // requested.
        queryCards(info);
        Logger.info("QRCodeViewProvider start to apply qr code");
        // The last location known to LocationHelper and a hashed device id travel with the
        // request.
        Location location = LocationHelper.getInstance(context).getLastLocation();
        GetUPQrCodeRequest request = new GetUPQrCodeRequest(info.mVCReferenceId,
                info.mBankCardType, location,
                DeviceUtils.getHashedDeviceId(context, info));
        try {
            RequestManager requestManager = RequestManager.getInstance(context);
            QrCodeResponse response =
                    requestManager.send(request).getResponse();
            if (null == response) {
                handler.obtainMessage(1, 16, 0).sendToTarget();
                return;
            }
            if (response.isSuccess()) {
                QrCardState newState = new QrCardState(info);
                QrCardState.setQrCode(newState, response.getData());
                handler.obtainMessage(0, newState).sendToTarget();
            } else {
                handler.obtainMessage(1, response.getErrorCode(), 0,
                        response.getErrorDesc()).sendToTarget();
            }

        } catch (IOException e) {
            Logger.error("QRCodeViewProviderfailed to request qr code", e);
            handler.obtainMessage(1, 2, 0).sendToTarget();
        }
    }

    /**
     * Broadcasts a settled transaction once: a null record, an empty identifier or the same
     * identifier as the previous broadcast is dropped. Example: two polls both returning id T1
     * send one broadcast.
     */
    private void broadcastTradingRecord(BankCardTradingRecord record, boolean fromQueryRecords) {
        if (record == null) {
            return;
        }
        String transcationId = record.getTransactionIdentifier();
        if (!TextUtils.isEmpty(transcationId)
                && !TextUtils.equals(transcationId, lastTransactionIdentifier)) {
            // Records that came from a TradingRecordEvent (fromQueryRecords true) are not saved
            // again; polled ones are saved before broadcasting.
            if (!fromQueryRecords) {
                TradingRecordManager.getInstance().saveRecords(context, Collections.singletonList(record), null);
            }

            // Updated before sending, so a repeat arriving later is filtered.
            lastTransactionIdentifier = transcationId;

            Intent intent = new Intent();
            intent.putExtra("tradingRecord", BankCardTradingRecord.toJson(record));

            intent.setAction("com.miui.nfc.action.TRANSACTION_QR");
            // The card key is sent as bytes when its hex text begins with the PBOC AID prefix,
            // otherwise as the plain string.
            intent.putExtra("com.miui.nfc.extras.AID",
                    currentAid.startsWith(Coder.bytesToHexString(APDUConstants.PBOC_CARD_AID_PREFIX)) ?
                            (Serializable) Coder.hexStringToBytes(currentAid) : (Serializable) currentAid);
            intent.putExtra("com.miui.nfc.extras.FLAG_QR_PAY", true);
            // Delivery is limited to that package and to receivers holding the TSM group
            // permission.
            intent.setPackage("com.miui.dalmedor");

            context.sendBroadcast(intent, "com.miui.dalmedor.permission.TSM_GROUP");
        }
    }

    /**
     * Holds the activity weakly; messages that arrive after it has been collected are dropped.
     */
    private class ActivityHandler extends Handler {

        private WeakReference<Activity> activityRef;

        public ActivityHandler(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Activity activity = activityRef.get();

            if (activity != null) {
                processMessage(activity, msg);
            }
        }
    }

    /**
     * Message codes: 0 carries a QrCardState with a new code, 1 an error (arg1 the code, obj
     * optional text), 2 triggers the next poll and 3 carries a BankCardTradingRecord.
     */
    private void processMessage(Activity activity, Message msg) {
        switch (msg.what) {
            case 0:
                if (null == qrView) {
                    return;
                }
                if (msg.obj != null) {
                    QrCardState getResultData = (QrCardState) msg.obj;
                    // Finds the stored state by the result card's key and marks the token applied,
                    // so later requests skip re-enrolment and consent; it then stores the code for
                    // polling.
                    QrCardState newState = cardStates.get(getCardKey(QrCardState
                            .getCardInfo(getResultData)));
                    newState.setTokenApplied(true);
                    QrCardState.setQrCode(newState, QrCardState.getQrCode(getResultData));
                    qrView.showQRCode(QrCardState.getQrCode(newState));

                    // Polling starts here only if the code arrives while the view is already
                    // expanded; otherwise onExpanded starts it.
                    if (qrView.isQRReadyAndExpanded()) {
                        handler.sendEmptyMessageDelayed(2, 5000);
                    }
                } else {
                    qrView.showErrorState(ErrorMessages.getMessage(context,
                            16, ""), refreshClickListener);
                }
                break;
            case 1:
                if (null == qrView) {
                    return;
                }
                int errorCode = msg.arg1;
                String message = (String) msg.obj;
                // Errors are shown only while the activity is alive, each with a retry through
                // refreshClickListener; null text is passed on as an empty string.
                if (!isActivityGone()) {
                    qrView.showErrorState(ErrorMessages.getMessage(context, errorCode, (message == null ? ""
                            : message)), refreshClickListener);
                }
                break;
            case 2:
                startPullPayStatus();
                break;
            case 3:
                broadcastTradingRecord((BankCardTradingRecord) msg.obj, false);
                break;
            default:
                break;
        }
    }

    /**
     * EventBus calls this on the main thread for each TradingRecordEvent; a null event is ignored,
     * and the record is broadcast without being saved.
     */
    public void onEventMainThread(TradingRecordEvent event) {
        if (event == null) {
            return;
        }
        BankCardTradingRecord record = BankCardTradingRecord.parse(event.getExtra());
        broadcastTradingRecord(record, true);
    }

    public void hideQrView() {
        // The secure flag is cleared even when the view is already hidden; polling stops only when
        // a visible view is hidden.
        DeviceUtils.setSecureFlag(activity, false);
        if (null != qrView && qrView.getVisibility() == View.VISIBLE) {
            qrView.setVisibility(View.GONE);
            stopPullPayStatus();
        }
    }

    public boolean isQrViewInteractive() {
        if (null != qrView && qrView.getVisibility() == View.VISIBLE) {
            return qrView.isQRViewShown();
        }
        return false;
    }

    /**
     * For cards with the QR property, this creates or resets the card's state, makes it current,
     * requests a fresh code and returns true; other cards hide the view and return false.
     */
    public boolean showQrView(CardInfo cardInfo, float percent) {
        if (cardInfo.hasQRProperty()) {
            setQrProgress(percent);
            currentAid = getCardKey(cardInfo);
            QrCardState state = cardStates.get(currentAid);
            if (state == null) {
                QrCardState newState = new QrCardState(cardInfo);
                cardStates.put(currentAid, newState);
            } else {
                // Clearing the old code keeps startPullPayStatus from polling with it until the
                // new one arrives.
                state.clearQrCode();
            }
            // Cards that already hold a token may expand straight away, since requestQrCode will
            // not ask for consent.
            if (cardInfo.hasQRToken()) {
                qrView.autoExpandIfNeeded();
            }
            requestQrCode(cardInfo);
            return true;
        }
        hideQrView();
        return false;
    }

    public void onQrViewDrag(float percent) {
        if (null != qrView && qrView.getVisibility() == View.VISIBLE) {
            qrView.updatePosition(percent);
        }
    }

    private void queryCards(CardInfo cardInfo) {
        Intent intent = new Intent("com.miui.tsmclient.action.QUERY_CARDS");
        intent.setPackage("com.miui.tsmclient");
        intent.putExtra("card_type", cardInfo.mCardType);
        IntentSendUtils.send(context, intent);
    }

    /**
     * Retry action for error states: reloads the current card, or shows the refresh text with no
     * action when there is no current key or no stored state.
     */
    private View.OnClickListener refreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (TextUtils.isEmpty(currentAid) && null != qrView) {
                Logger.warn("QRCodeViewProviderfailed to reload qr code for empty card aid");
                qrView.showErrorState(context.getString(R.string.qr_code_refresh), null);
                return;
            }
            QrCardState state = cardStates.get(currentAid);
            if (null == state) {
                Logger.warn("QRCodeViewProviderfailed to reload qr code for null card info");
                if (null != qrView) {
                    qrView.showErrorState(context.getString(R.string.qr_code_refresh), null);
                }
                return;
            }

            requestQrCode(QrCardState.getCardInfo(state));
        }
    };

    /**
     * The reply carries the status as text; text that is no number counts as 0 (not settled).
     */
    private static int toStatus(String transStatus) {
        // Integer.parseInt also throws NumberFormatException for null, so null maps to 0 as well;
        // "3" gives 3.
        try {
            return Integer.parseInt(transStatus);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
