/*
 * Runs a card recharge screen. It holds the chosen card, fee, coupons and order, and drives order
 * creation, payment-status checks and the recharge itself. Each stage is reported to the UI as a
 * Bundle whose "operation: " int is a RechargeStep ordinal, sent on one of three LiveData streams:
 * steps, events, and progress-dialog show/hide commands. After an order is created, cards with
 * mHasIssue hand payment and recharge to RechargeBackgroundService and wait for its local
 * broadcasts, which are keyed by order id. Other cards poll the order status every ten seconds on
 * a single-thread scheduler until the order is paid or the retry limit is reached. Callers must
 * set the card, fee and pay type before createOrder, because it and the methods it triggers
 * dereference them.
 */
package com.miui.dalmedor.viewmodel;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.ActivityResultInfo;
import com.miui.tsmclient.entity.AppInfo;
import com.miui.dalmedor.entity.ConfigInfo;
import com.miui.dalmedor.entity.CouponInfo;
import com.miui.dalmedor.entity.CouponResponseInfo;
import com.miui.dalmedor.entity.CustomFeeInfo;
import com.miui.dalmedor.entity.ErrorInfo;
import com.miui.dalmedor.entity.FeeInfo;
import com.miui.dalmedor.entity.GroupConfigInfo;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.model.CardListModel;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.tsmclient.model.FeeModel;
import com.miui.dalmedor.model.ModelBase;
import com.miui.dalmedor.model.OrderQueryModel;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.pay.OrderInfo;
import com.miui.dalmedor.pay.PayType;
import com.miui.dalmedor.service.RechargeBackgroundService;
import com.miui.tsmclient.util.AppUtils;
import com.miui.dalmedor.util.Logger;

import network.RequestManager;
import network.ResultCallback;

import callback.BulletinCallback;

import callback.LoggingObserver;

import card.api.ApiException;
import card.api.CardService;

import tsm.request.GroupConfigRequest;

import tracking.AnalyticsTracker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Uses the Application context from AndroidViewModel for receivers, services and models, so
 * nothing here holds an Activity; the receivers it registers are removed in onCleared.
 */
public class RechargeViewModel extends AndroidViewModel {

    /**
     * Constants travel as ordinals under the "operation: " key and are compared with ints read
     * from broadcasts, so reordering them changes the values observers and senders match on.
     */
    public enum RechargeStep {
        STEP_CARD_PRODUCT,
        STEP_QUERY_COUPON,
        STEP_UPDATE_CARD,
        STEP_QUERY_ORDER_DELAY,
        STEP_ORDER_NOT_BE_HANDLED,
        STEP_QUERY_OR_CREATE_ORDER_FAIL,
        STEP_ORDER_PAID,
        STEP_EVENT_BUS_PROGRESS_EVENT,
        STEP_RECHARGE_RESULT,
        MSG_SHOW_DIALOG,
        MSG_HIDE_DIALOG,
        MSG_RESET_VIEW,
        STEP_CREATE_ORDER_ERROR,
        STEP_ORDER_PAYING,
        STEP_ORDER_PAY_RESULT,
        STEP_CUSTOM_FEE,
    }
    protected PayableCardInfo card;
    private String transactionType;
    private FeeInfo fee;
    private OrderInfo order;
    protected List<CouponInfo> coupons;
    protected CouponInfo firstCoupon;
    private CustomFeeInfo customFee;
    /**
     * While true, setCard ignores new cards, so the card an order was built for cannot be swapped
     * mid-flow.
     */
    private boolean cardLocked;
    private FeeModel couponModel;
    private CardListModel rechargeModel;
    private OrderQueryModel orderModel;
    /**
     * Carries screen-state steps: STEP_CARD_PRODUCT, STEP_QUERY_COUPON, STEP_UPDATE_CARD,
     * STEP_CUSTOM_FEE and STEP_ORDER_PAYING.
     */
    private final MutableLiveData<Bundle> stepLiveData = new ControlledLiveData<>();
    /**
     * Carries order and recharge outcomes. The polling thread posts to it with postValue;
     * main-thread callbacks use setValue.
     */
    private final MutableLiveData<Bundle> eventLiveData = new ControlledLiveData<>();
    /**
     * Only MSG_SHOW_DIALOG, with a string resource under "msg", and MSG_HIDE_DIALOG are sent on
     * this stream.
     */
    private final MutableLiveData<Bundle> dialogLiveData = new MutableLiveData<>();
    private String payType;
    private BroadcastReceiver payReceiver;
    private boolean paymentEnabled;
    /**
     * Volatile because the polling thread writes it and main-thread code reads it through
     * isOrderPaid and queryOrderStatus.
     */
    private volatile boolean orderPaid = false;
    private BroadcastReceiver rechargeReceiver;
    /**
     * Created by startRechargeFlow only for cards without mHasIssue; both the polling loop and the
     * resume query run on it.
     */
    private ScheduledExecutorService executor;
    /**
     * Counts background polls, not resume queries. queryOrderStatus stops the loop once it reaches
     * 12.
     */
    private int retryCount;
    /**
     * Counts foreground queries that found the order still waiting for payment; it allows one
     * delayed retry before giving up.
     */
    private int queryRetries;
    private ActivityResultInfo activityResult;
    private String hintMessage;
    private ScheduledFuture delayedQueryTask;

    private GroupConfigRequest configFetcher;
    private ScheduledFuture loopQueryTask;

    public RechargeViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * the minimum compatible version of NextPay is 310
     */
    private boolean isNextPayInstalled() {
        // Looks up the installed payment app by package name.
        AppInfo appInfo = AppUtils.getAppInfo(getApplication(), "com.miui.nextpay");
        // False when no info comes back or the version code is below 310; for example, 309 gives
        // false and 310 gives true.
        return appInfo != null && appInfo.getVersionCode() >= 310;
    }

    /**
     * Passes true so this one-off check does not use up the polling loop's retry budget.
     */
    private void queryOrderOnResume() {
        Logger.debug("query order status on resume");
        queryOrderStatus(true);
    }

    /**
     * Wrapped as a Callable for Observable.fromCallable in startRecharge, so any exception it
     * throws reaches onError.
     */
    private ServiceResult getRechargeResult() throws Exception {
        return rechargeModel.recharge(card);
    }

    /**
     * Passes false so every loop run counts toward the 12-run limit.
     */
    private void queryOrderInBackground() {
        Logger.debug("start order task, retry count: " + retryCount);
        queryOrderStatus(false);
    }

    public void scheduleQueryOnResume() {
        // Reads the field once, so a concurrent cancelBackgroundTask nulling it cannot cause a
        // null dereference between the check and the call.
        ScheduledExecutorService executor = this.executor;
        if (executor != null) {
            // Runs 800 ms later on the same one-thread executor as the loop, so it never overlaps
            // a loop run. Nothing is scheduled for cards with mHasIssue, because they have no
            // executor.
            delayedQueryTask = executor.schedule(this::queryOrderOnResume, 800, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Like getRechargeResult, this is a Callable body; updateCardInfo runs it on the io scheduler.
     */
    private ServiceResult updateCardResult() throws Exception {
        return rechargeModel.updateCard(card);
    }

    @SuppressLint("WrongConstant")
    private void registerPayReceiver() {
        // payType must already be set, because equals is called on it. Any other pay type skips
        // the receiver but still gets the STEP_ORDER_PAYING step below.
        if (payType.equals(PayType.WxPay.toString()) || payType.equals(PayType.AliPay.toString())) {
            // The receiver is registered at most once per ViewModel and stays registered until
            // onCleared, so repeat orders reuse it.
            if (payReceiver == null) {
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.miui.dalmedor.WXPAY_RESULT");
                filter.addAction("com.miui.dalmedor.ALIPAY_RESULT");
                payReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Logger.debug("PayReceiver result on receive");
                        Bundle bundle = new Bundle();
                        bundle.putInt("operation: ", RechargeStep.STEP_ORDER_PAY_RESULT.ordinal());
                        // The pay result extras are forwarded untouched under "extra_data" for the
                        // observer to interpret.
                        bundle.putBundle("extra_data", intent.getExtras());
                        eventLiveData.setValue(bundle);
                    }
                };
                // Not exported, so other apps cannot send these actions to this receiver.
                ContextCompat.registerReceiver(getApplication(), payReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            }
        }
        // Always sent, whether or not a receiver was registered, to tell the UI the order is being
        // paid.
        Bundle bundle = new Bundle();
        bundle.putInt("operation: ", RechargeStep.STEP_ORDER_PAYING.ordinal());
        stepLiveData.setValue(bundle);
    }

    // z is true for the query on resume; only the polling loop counts towards the retry limit
    private void queryOrderStatus(boolean z) {
        Logger.debug("query order status from background");
        // Stops once payment is known, whichever path learned it first.
        if (order == null || orderPaid) {
            return;
        }
        // Cards with mHasIssue learn the order status from the background service's broadcasts
        // instead.
        if (card.mHasIssue) {
            return;
        }
        // After 12 counted runs, the thirteenth run (about 130 s in, given the 10 s start delay
        // and period) cancels the loop instead of querying.
        if (retryCount >= 12) {
            cancelLoopTask();
            return;
        }
        try {
            // Replaces the held order with the server's latest copy; on an ApiException the old
            // order is kept and the next run retries.
            order = new CardService().queryOrder(getApplication(), order.mOrderId);
            if (order.mOrderStatus == OrderInfo.OrderStatus.paid) {
                Logger.debug("query order status successfully in background");
                card.updateOrderInfo(order);
                // cancelBackgroundTask or onCleared may have interrupted this thread during the
                // network call; skipping here avoids posting results for a cancelled flow.
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                Bundle bundle = new Bundle();
                // Set before cancelling and posting, so a resume query that runs next returns
                // early.
                orderPaid = true;
                // Issue or withdraw orders get an extra progress event before the paid event.
                if (order.isIssueOrWithdrawOrder()) {
                    bundle.putInt("operation: ", RechargeStep.STEP_EVENT_BUS_PROGRESS_EVENT.ordinal());
                    eventLiveData.postValue(bundle);
                }
                // mHasIssue is false here, so this only shuts down the executor. shutdownNow
                // interrupts this same thread, but the posts below do not check the flag.
                cancelBackgroundTask(false);
                bundle.putInt("operation: ", RechargeStep.STEP_ORDER_PAID.ordinal());
                // postValue is needed because this is not the main thread.
                eventLiveData.postValue(bundle);
            }
        } catch (ApiException apiException) {
            Logger.error("occurs exception in background : " + apiException);
        } finally {
            // A retry is counted even when the query threw, so failures also move the loop toward
            // its limit.
            if (!z) {
                retryCount++;
            }
        }
    }

    private void cancelLoopTask() {
        if (loopQueryTask != null) {
            Logger.debug("cancel query loop order task immediately");
            // Cancels with interrupt, but leaves the executor alive, so a later resume query can
            // still run on it.
            loopQueryTask.cancel(true);
            loopQueryTask = null;
        }
    }

    private void registerRechargeReceiver() {
        // Removes any earlier receiver first, so only one order's broadcasts are being listened
        // for at a time.
        unregisterRechargeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // The action includes the order id, so broadcasts for other orders are ignored.
        intentFilter.addAction("com.miui.dalmedor.RECHARGE_RESULT_" + this.order.mOrderId);
        this.rechargeReceiver = new BroadcastReceiver() {

            @Override // android.content.BroadcastReceiver
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    Logger.debug("recharge broadcast result: " + extras);
                    // -1 is the default, so a broadcast without this key matches neither branch
                    // and is dropped.
                    int i = extras.getInt("operation: ", -1);
                    if (i == RechargeBackgroundService.ServiceAction.RECHARGE.ordinal()) {
                        // A progress notice only: the dialog is shown and the receiver stays
                        // registered for the final result.
                        if (extras.getInt("action_type") == RechargeStep.MSG_SHOW_DIALOG.ordinal()) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("operation: ", RechargeStep.MSG_SHOW_DIALOG.ordinal());
                            bundle.putInt("msg", R.string.card_recharge_do_recharge);
                            dialogLiveData.setValue(bundle);
                            return;
                        }
                        // Bundle.getInt returns 0 when the key is absent, so a missing error code
                        // reads as 0.
                        int i2 = extras.getInt("error_code");
                        Bundle bundle2 = new Bundle();
                        bundle2.putInt("operation: ", RechargeStep.MSG_HIDE_DIALOG.ordinal());
                        dialogLiveData.setValue(bundle2);
                        // Only the balance is copied from the service's card copy; the rest of the
                        // held card is unchanged.
                        Parcelable parcelable = extras.getParcelable("card_info");
                        if (parcelable != null) {
                            card.mCardBalance = ((PayableCardInfo) parcelable).mCardBalance;
                        }
                        bundle2.putInt("operation: ", RechargeStep.STEP_RECHARGE_RESULT.ordinal());
                        bundle2.putInt("error_code", i2);
                        eventLiveData.setValue(bundle2);
                        // The recharge outcome is final, so listening stops here.
                        unregisterRechargeReceiver();
                    } else if (i == RechargeBackgroundService.ServiceAction.QUERY_ORDER.ordinal()) {
                        int i3 = extras.getInt("error_code");
                        // Success from a complete-pay request (queryOrderInForeground) hides the
                        // dialog and resets the view but keeps listening for the recharge
                        // broadcast that follows. Other successful queries only mark the order
                        // paid.
                        if (i3 == 0) {
                            if (extras.getInt("key_intent_from") == RechargeBackgroundService.ServiceAction.COMPLETE_PAY.ordinal()) {
                                Bundle bundle3 = new Bundle();
                                bundle3.putInt("operation: ", RechargeStep.MSG_HIDE_DIALOG.ordinal());
                                dialogLiveData.setValue(bundle3);
                                bundle3.putInt("operation: ", RechargeStep.MSG_RESET_VIEW.ordinal());
                                eventLiveData.setValue(bundle3);
                                return;
                            }
                            orderPaid = true;
                            return;
                        }
                        // Any nonzero code ends the flow: the dialog is hidden, a failure event
                        // carries the code and description, and the receiver is removed.
                        Bundle bundle4 = new Bundle();
                        bundle4.putInt("operation: ", RechargeStep.MSG_HIDE_DIALOG.ordinal());
                        dialogLiveData.setValue(bundle4);
                        bundle4.putInt("operation: ", RechargeStep.STEP_QUERY_OR_CREATE_ORDER_FAIL.ordinal());
                        bundle4.putInt("error_code", extras.getInt("error_code"));
                        bundle4.putString("error_desc", extras.getString("error_desc"));
                        eventLiveData.setValue(bundle4);
                        unregisterRechargeReceiver();
                    }
                }
            }
        };
        // LocalBroadcastManager delivers on the main thread, so onReceive can use setValue.
        LocalBroadcastManager.getInstance(getApplication()).registerReceiver(this.rechargeReceiver, intentFilter);
    }

    private void startRechargeFlow() {
        // Cards with mHasIssue hand payment to the background service, with the recharge amount
        // taken from the current fee, and wait for its broadcasts.
        if (card.mHasIssue) {
            Bundle bundle = new Bundle();
            card.setRechargeAmount(getFee().getRechargeFee());
            bundle.putParcelable("card_info", card);
            bundle.putParcelable("order_info", order);
            RechargeBackgroundService.Launcher.startPay(getApplication(), bundle);
            registerRechargeReceiver();
        } else {
            // Shuts down any earlier loop. mHasIssue is false on this branch, so no cancel-pay
            // request is sent.
            cancelBackgroundTask(false);
            // A new executor is created each time, because a shut-down executor cannot accept
            // tasks.
            ScheduledExecutorService service = executor = Executors.newScheduledThreadPool(1);
            retryCount = 0;
            // First poll after 10 s, then 10 s after each run finishes. With fixed delay, a slow
            // network call pushes later runs back instead of stacking them.
            loopQueryTask = service.scheduleWithFixedDelay(this::queryOrderInBackground, 10000L, 10000L, TimeUnit.MILLISECONDS);
        }
    }

    private void unregisterRechargeReceiver() {
        if (rechargeReceiver != null) {
            LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(rechargeReceiver);
            rechargeReceiver = null;
        }
    }

    public void createOrder(final Bundle bundle) {
        // Created lazily. queryOrderInForeground and queryUnfinishedOrders use this model without
        // creating it, so they need it to exist first.
        if (this.orderModel == null) {
            this.orderModel = OrderQueryModel.create(getApplication());
        }
        Bundle bundle2 = new Bundle();
        bundle2.putInt("operation: ", RechargeStep.MSG_SHOW_DIALOG.ordinal());
        bundle2.putInt("msg", R.string.card_recharge_create_order_progress);
        dialogLiveData.setValue(bundle2);
        // Requires fee and card to be set; the fee id picks the product to buy.
        this.orderModel.requestTransaction(this.fee.mId, this.card, bundle, new BulletinCallback() {

            @Override
            public void onSuccess(int i, Object... objArr) {
                Bundle bundle = new Bundle();
                bundle.putInt("operation: ", RechargeStep.MSG_HIDE_DIALOG.ordinal());
                dialogLiveData.setValue(bundle);
                bundle.putInt("operation: ", RechargeStep.MSG_RESET_VIEW.ordinal());
                eventLiveData.setValue(bundle);
                // An empty result only hides the dialog and resets the view; no order is stored.
                if (objArr != null && objArr.length > 0) {
                    setOrder((OrderInfo) objArr[0]);
                    // When the discounted amount to pay is 0, there is nothing to pay, so the
                    // order status is checked directly instead of starting payment.
                    if (getFee().getDiscountPayFee() == 0) {
                        queryOrderInForeground();
                        return;
                    }
                    // Polling or the background service starts before the pay receiver, which also
                    // emits STEP_ORDER_PAYING.
                    startRechargeFlow();
                    registerPayReceiver();
                    Map<String, String> map = new HashMap<>();
                    map.put("has_issue", String.valueOf(RechargeViewModel.this.card.mHasIssue));
                    map.put("error_code", Integer.toString(i));
                    map.put("card_type", RechargeViewModel.this.card.mCardType);
                    AnalyticsTracker.getInstance().trackEvent("pay", "create_order_card_type", map);
                }
            }

            @Override
            public void onFailed(int i, String str, Object... objArr) {
                Logger.debug("failed to create order, errorCode = " + i + ", msg = " + ErrorMessages.getErrorMessage(getApplication(), i));
                Bundle bundle = new Bundle();
                bundle.putInt("operation: ", RechargeStep.MSG_HIDE_DIALOG.ordinal());
                dialogLiveData.setValue(bundle);
                // Detailed error info is sent only when the payment app meets the version check
                // and the failure carries an ErrorInfo. Otherwise the generic failure step with
                // code and message is used.
                if (objArr != null && objArr.length > 0 && RechargeViewModel.this.isNextPayInstalled() && (objArr[0] instanceof ErrorInfo)) {
                    bundle.putInt("operation: ", RechargeStep.STEP_CREATE_ORDER_ERROR.ordinal());
                    bundle.putInt("error_code", i);
                    bundle.putParcelable("extra_data", (ErrorInfo) objArr[0]);
                    eventLiveData.setValue(bundle);
                    return;
                }
                bundle.putInt("operation: ", RechargeStep.STEP_QUERY_OR_CREATE_ORDER_FAIL.ordinal());
                bundle.putInt("error_code", i);
                bundle.putString("error_desc", str);
                eventLiveData.setValue(bundle);
            }
        });
    }

    public ActivityResultInfo getActivityResult() {
        return this.activityResult;
    }

    public String getHintMessage() {
        return this.hintMessage;
    }

    public PayableCardInfo getCard() {
        return this.card;
    }

    public List<CouponInfo> getCoupons() {
        return this.coupons;
    }

    public CouponInfo getFirstCoupon() {
        return this.firstCoupon;
    }

    public CustomFeeInfo getCustomFee() {
        return this.customFee;
    }

    public FeeInfo getFee() {
        return this.fee;
    }

    public MutableLiveData<Bundle> getEventLiveData() {
        return this.eventLiveData;
    }

    public String getTransactionType() {
        return this.transactionType;
    }

    public MutableLiveData<Bundle> getStepLiveData() {
        return this.stepLiveData;
    }

    public MutableLiveData<Bundle> getDialogLiveData() {
        return this.dialogLiveData;
    }

    public OrderInfo getOrder() {
        return this.order;
    }

    public boolean isPaymentEnabled() {
        return this.paymentEnabled;
    }

    public boolean isOrderPaid() {
        return orderPaid;
    }

    public void showCardProduct() {
        Bundle bundle = new Bundle();
        bundle.putInt("operation: ", RechargeStep.STEP_CARD_PRODUCT.ordinal());
        this.stepLiveData.setValue(bundle);
    }

    public void fetchGroupConfig() {
        if (this.configFetcher == null) {
            // Built and registered once. Later calls do nothing, even if the card has changed
            // since.
            this.configFetcher = new GroupConfigRequest(this.card, "HINT_BALANCE_ILLEGAL", new ResultCallback<GroupConfigInfo>() {

                @Override // g5.ResultCallback
                public void onSuccess(GroupConfigInfo groupConfigInfo) {
                    Map<String, List<ConfigInfo.ConfigItem>> groupConfigMap = groupConfigInfo.getGroupConfigMap();
                    // Takes the content of the first item under the key. If the key is missing or
                    // its list is empty, hintMessage keeps its previous value, which is null until
                    // a hint arrives.
                    if (groupConfigMap != null && groupConfigMap.containsKey("HINT_BALANCE_ILLEGAL") && groupConfigMap.get("HINT_BALANCE_ILLEGAL").size() > 0) {
                        hintMessage = groupConfigMap.get("HINT_BALANCE_ILLEGAL").get(0).mContent;
                    }
                }

                @Override // g5.ResultCallback
                public void onFailed(int i, String str, GroupConfigInfo groupConfigInfo) {
                    // Failure is only logged; the UI is not notified.
                    Logger.error(str);
                }
            });
            // Registered with the shared RequestManager; onCleared removes it.
            RequestManager.getInstance(getApplication()).addListener(this.configFetcher);
        }
    }

    public void queryCoupons() {
        if (this.couponModel == null) {
            this.couponModel = FeeModel.create(getApplication());
        }
        // Requires card and fee; the fee's custom extra for this card goes with the request.
        this.couponModel.startFeeRequest(this.card, this.fee, this.fee.getCustomFeeExtra(this.card), new ResultCallback<CouponResponseInfo>() {

            @Override // g5.ResultCallback
            public void onSuccess(CouponResponseInfo couponResponseInfo) {
                Logger.debug("queryCoupons onSuccess called!");
                coupons = couponResponseInfo.getCouponInfoList();
                firstCoupon = couponResponseInfo.getFirstValidCoupon();
                Bundle bundle = new Bundle();
                bundle.putInt("operation: ", RechargeStep.STEP_QUERY_COUPON.ordinal());
                stepLiveData.setValue(bundle);
            }

            @Override // g5.ResultCallback
            public void onFailed(int i, String str, CouponResponseInfo couponResponseInfo) {
                // Failure sends the same step as success so the UI can move on; coupons and
                // firstCoupon keep whatever values they had.
                Bundle bundle = new Bundle();
                bundle.putInt("operation: ", RechargeStep.STEP_QUERY_COUPON.ordinal());
                stepLiveData.setValue(bundle);
            }
        });
    }

    public void queryOrderInForeground() {
        if (this.order == null) {
            return;
        }
        Logger.debug("query order status in foreground");
        Bundle bundle = new Bundle();
        bundle.putInt("operation: ", RechargeStep.MSG_SHOW_DIALOG.ordinal());
        bundle.putInt("msg", R.string.card_recharge_querying_result);
        this.dialogLiveData.setValue(bundle);
        // Cards with mHasIssue ask the background service to complete payment. The answer arrives
        // as a QUERY_ORDER broadcast, with no direct callback.
        if (this.card.mHasIssue) {
            Bundle bundle2 = new Bundle();
            this.card.setRechargeAmount(getFee().getRechargeFee());
            bundle2.putParcelable("card_info", this.card);
            bundle2.putParcelable("order_info", this.order);
            RechargeBackgroundService.Launcher.startCompletePay(getApplication(), bundle2);
            registerRechargeReceiver();
            return;
        }
        // Uses the model created in createOrder.
        this.orderModel.queryByOrderId(this.order.mOrderId, new BulletinCallback() {

            @Override
            public void onSuccess(int i, Object... objArr) {
                Bundle bundle = new Bundle();
                bundle.putInt("operation: ", RechargeStep.MSG_HIDE_DIALOG.ordinal());
                dialogLiveData.setValue(bundle);
                Bundle bundle2 = new Bundle();
                bundle2.putInt("operation: ", RechargeStep.MSG_RESET_VIEW.ordinal());
                eventLiveData.setValue(bundle2);
                if (objArr != null && objArr.length != 0) {
                    Object obj = objArr[0];
                    if (obj != null) {
                        OrderInfo orderInfo = (OrderInfo) obj;
                        setOrder(orderInfo);
                        // Still unpaid: the first time emits a delay step so the UI can query
                        // again; the second time resets the counter and reports the order as not
                        // handled. Trace: 0 gives the delay step and becomes 1; 1 gives not
                        // handled and becomes 0.
                        if (orderInfo.mOrderStatus == OrderInfo.OrderStatus.waitingpay) {
                            if (queryRetries >= 1) {
                                queryRetries = 0;
                                bundle2.putInt("operation: ", RechargeStep.STEP_ORDER_NOT_BE_HANDLED.ordinal());
                                eventLiveData.setValue(bundle2);
                                return;
                            }
                            queryRetries++;
                            Logger.debug("order status has not changed to paid ,so wait a moment and retry.");
                            bundle2.putInt("operation: ", RechargeStep.STEP_QUERY_ORDER_DELAY.ordinal());
                            eventLiveData.setValue(bundle2);
                        } else if (orderInfo.mOrderStatus == OrderInfo.OrderStatus.paid) {
                            Logger.debug("query order status successfully in foreground");
                            card.updateOrderInfo(orderInfo);
                            bundle2.putInt("operation: ", RechargeStep.STEP_ORDER_PAID.ordinal());
                            eventLiveData.setValue(bundle2);
                        }
                    }
                }
            }

            @Override
            public void onFailed(int i, String str, Object... objArr) {
                Bundle bundle = new Bundle();
                bundle.putInt("operation: ", RechargeStep.MSG_HIDE_DIALOG.ordinal());
                dialogLiveData.setValue(bundle);
                Bundle bundle2 = new Bundle();
                bundle2.putInt("operation: ", RechargeStep.STEP_QUERY_OR_CREATE_ORDER_FAIL.ordinal());
                bundle2.putInt("error_code", i);
                bundle2.putString("error_desc", str);
                eventLiveData.setValue(bundle2);
            }
        });
    }

    public void queryUnfinishedOrders() {
        Bundle bundle0 = new Bundle();
        bundle0.putInt("operation: ", RechargeStep.MSG_SHOW_DIALOG.ordinal());
        bundle0.putInt("msg", R.string.loading);
        dialogLiveData.setValue(bundle0);
        // Depends on orderModel from createOrder. Fetches this card's unfinished orders.
        orderModel.queryByUserId(card, new BulletinCallback() {
            @Override
            public void onSuccess(int errorCode, Object... args) {
                bundle0.putInt("operation: ", RechargeStep.MSG_HIDE_DIALOG.ordinal());
                dialogLiveData.setValue(bundle0);
                if (args == null || args.length == 0) {
                    return;
                }
                List<OrderInfo> orders = (List<OrderInfo>) args[0];
                if (orders == null) {
                    return;
                }
                // Replaces the card's list with the server's. A null list leaves the old list
                // untouched, and an empty one clears it with no event.
                card.mUnfinishOrderInfos.clear();
                card.mUnfinishOrderInfos.addAll(orders);
                if (card.mUnfinishOrderInfos.isEmpty()) {
                    return;
                }
                // The first unfinished order becomes the current one, and STEP_ORDER_PAID lets the
                // observer continue as it would for a paid order.
                setOrder(card.mUnfinishOrderInfos.get(0));
                Bundle bundle = new Bundle();
                bundle.putInt("operation: ", RechargeStep.STEP_ORDER_PAID.ordinal());
                eventLiveData.setValue(bundle);
            }

            @Override
            public void onFailed(int errorCode, String errorMessage, Object... args) {
                bundle0.putInt("operation: ", RechargeStep.MSG_HIDE_DIALOG.ordinal());
                dialogLiveData.setValue(bundle0);
            }
        });
    }

    public void startRecharge() {
        Bundle bundle = new Bundle();
        bundle.putInt("operation: ", RechargeStep.MSG_SHOW_DIALOG.ordinal());
        bundle.putInt("msg", R.string.card_recharge_do_recharge);
        this.dialogLiveData.setValue(bundle);
        if (this.rechargeModel == null) {
            this.rechargeModel = CardListModel.create(getApplication());
        }
        // fromCallable runs the recharge on the io scheduler (subscribeOn applies to the source
        // wherever it is placed), and observeOn delivers the result on the main thread for
        // setValue.
        Observable.fromCallable(this::getRechargeResult).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new LoggingObserver<ServiceResult>() {

            @Override
            public void onNext(ServiceResult serviceResult) {
                Logger.debug("recharge onNext called!");
                if (serviceResult.isSuccess()) {
                    Logger.debug("recharge success!");
                    Map<String, String> map = new HashMap<>();
                    map.put("has_issue", String.valueOf(true));
                    // Integer division, so 5050 is reported as "50".
                    map.put("recharge_amount", String.valueOf(getFee().getRechargeFee() / 100));
                    map.put("error_code", Integer.toString(0));
                    map.put("card_type", card.mCardType);
                    AnalyticsTracker.getInstance().trackEvent("pay", "recharge_amount_card_type", map);
                    // Asks the app's components to refresh this card type. Only receivers holding
                    // the named permission get it.
                    Intent intent = new Intent("com.xiaomi.dalmedor.action.UPDATE_CARD_INFO");
                    intent.setPackage("com.miui.dalmedor");
                    intent.putExtra("tag_card_type", card.mCardType);
                    getApplication().sendBroadcast(intent, "com.miui.dalmedor.permission.TSM_GROUP");
                } else {
                    Logger.warn("recharge failed!ErrorCode:" + serviceResult.code + ",errorMsg:" + serviceResult.message);
                    Map<String, String> map2 = new HashMap<>();
                    map2.put("has_issue", String.valueOf(true));
                    map2.put("recharge_amount", String.valueOf(getFee().getRechargeFee() / 100));
                    map2.put("error_code", Integer.toString(serviceResult.code));
                    map2.put("card_type", card.mCardType);
                    AnalyticsTracker.getInstance().trackEvent("pay", "recharge_amount_card_type", map2);
                }
                // Success and failure both end here: the dialog is hidden and the result code goes
                // to the observer.
                Bundle bundle = new Bundle();
                bundle.putInt("operation: ", RechargeStep.MSG_HIDE_DIALOG.ordinal());
                dialogLiveData.setValue(bundle);
                bundle.putInt("operation: ", RechargeStep.STEP_RECHARGE_RESULT.ordinal());
                bundle.putInt("error_code", serviceResult.code);
                eventLiveData.setValue(bundle);
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                // Turns any exception into an ERROR_UNKNOWN result, so errors take the same
                // tracking and UI path as a failed recharge.
                onNext(new ServiceResult(ErrorMessages.ERROR_UNKNOWN));
            }
        });
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Passing true stops polling without sending a cancel-pay request to the background
        // service.
        cancelBackgroundTask(true);
        OrderQueryModel orderQueryModel = this.orderModel;
        if (orderQueryModel != null) {
            orderQueryModel.release();
        }
        FeeModel feeModel = this.couponModel;
        if (feeModel != null) {
            feeModel.release();
        }
        if (payReceiver != null) {
            // Unregistered from the Application context, where it was registered.
            getApplication().unregisterReceiver(payReceiver);
            payReceiver = null;
        }
        unregisterRechargeReceiver();
        ModelBase modelBase = this.rechargeModel;
        if (modelBase != null) {
            modelBase.release();
        }
        // Detaches the config request registered in fetchGroupConfig.
        RequestManager.getInstance(getApplication()).removeListener(this.configFetcher);
        configFetcher = null;
    }

    public void setActivityResult(ActivityResultInfo activityResultInfo) {
        this.activityResult = activityResultInfo;
    }

    public <T extends PayableCardInfo> void setCard(T card) {
        // While locked, the call is silently ignored.
        if (!cardLocked) {
            this.card = card;
        }
    }

    public void setCustomFee(CustomFeeInfo customFeeInfo) {
        this.customFee = customFeeInfo;
        // Passing null clears customFee but leaves the current fee as it was. The step is sent
        // either way.
        if (customFeeInfo != null) {
            setFee(customFeeInfo);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("operation: ", RechargeStep.STEP_CUSTOM_FEE.ordinal());
        stepLiveData.setValue(bundle);
    }

    public void setFee(FeeInfo feeInfo) {
        this.fee = feeInfo;
    }

    public void setPaymentEnabled(boolean z) {
        this.paymentEnabled = z;
    }

    public void setTransactionType(String str) {
        this.transactionType = str;
    }

    public void setOrder(OrderInfo orderInfo) {
        this.order = orderInfo;
    }

    public void setPayType(String str) {
        payType = str;
    }

    public void setCardLocked(boolean z) {
        this.cardLocked = z;
    }

    public void setFirstCoupon(CouponInfo couponInfo) {
        this.firstCoupon = couponInfo;
    }

    public void updateCardInfo(final Bundle extra) {
        if (this.rechargeModel == null) {
            this.rechargeModel = CardListModel.create(getApplication());
        }
        Observable.fromCallable(this::updateCardResult).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new LoggingObserver<ServiceResult>() {

            @Override
            public void onNext(ServiceResult serviceResult) {
                Bundle bundle = new Bundle();
                bundle.putInt("operation: ", RechargeStep.STEP_UPDATE_CARD.ordinal());
                // This event uses the key "errorCode", not the "error_code" used by the other
                // events.
                bundle.putInt("errorCode", serviceResult.code);
                Bundle bundle2 = extra;
                // The caller's bundle is attached unchanged so the observer gets its context back
                // with the result.
                if (bundle2 != null) {
                    bundle.putBundle("extra_data", bundle2);
                }
                stepLiveData.setValue(bundle);
            }
        });
    }

    public void updateCustomFee(FeeInfo feeInfo) {
        // The argument must really be a CustomFeeInfo; any other FeeInfo fails the cast.
        card.updateCustomFeeInfo((CustomFeeInfo) feeInfo);
    }

    public void cancelDelayedTask() {
        if (delayedQueryTask != null) {
            // Interrupts the resume query if it is running, and drops it if it is still pending.
            delayedQueryTask.cancel(true);
            delayedQueryTask = null;
        }
    }

    public void cancelBackgroundTask(boolean complete) {
        if (executor != null) {
            Logger.debug("cancel query order task immediately");
            // shutdownNow interrupts the running query and drops all pending tasks, which ends
            // both loopQueryTask and delayedQueryTask since they share this executor.
            executor.shutdownNow();
            executor = null;
        }
        // card must be non-null here. For cards with mHasIssue, a non-final cancel also asks the
        // background service to cancel payment of the current order.
        if (!complete && card.mHasIssue) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("order_info", order);
            RechargeBackgroundService.Launcher.startCancelPay(bundle);
        }
    }
}
