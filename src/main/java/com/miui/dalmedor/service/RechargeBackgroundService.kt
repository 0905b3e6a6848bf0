/*
 * Tracks one card recharge order from the start of payment to the actual recharge, doing all the
 * work on a background HandlerThread. Every start, whether from an outside caller or from the
 * service itself, passes from onStartCommand through onStart into a handler message, then to
 * handleIntent and one handle* method per action. Polling for an unpaid order re-launches the
 * service every 15 s; a paid result makes the service send itself a RECHARGE start, which runs the
 * recharge and reports it by local broadcast, or by notification if no receiver is listening.
 * Per-order state lives in orderStatusMap, which is lost with the service. Two preference
 * timestamps per order survive it: "total_<id>" for the first query and "<id>" for the last
 * waitingpay answer.
 */
package com.miui.dalmedor.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import card.api.ApiException
import card.api.CardService
import com.miui.dalmedor.R
import com.miui.dalmedor.entity.CardInfoManager
import com.miui.dalmedor.entity.PayableCardInfo
import com.miui.dalmedor.model.CardListModel
import com.miui.tsmclient.model.ServiceResult
import com.miui.dalmedor.pay.OrderInfo
import com.miui.dalmedor.ui.IssuedTransCardListActivity
import com.miui.dalmedor.ui.records.CardOrderDetailActivity
import com.miui.dalmedor.util.AppEnvironment
import com.miui.dalmedor.util.DateUtils
import com.miui.dalmedor.util.Logger
import com.miui.dalmedor.util.NotificationHelper
import com.miui.dalmedor.util.NotificationSender
import com.miui.dalmedor.util.PreferenceUtils
import com.miui.dalmedor.viewmodel.RechargeViewModel
import tracking.AnalyticsTracker

class RechargeBackgroundService : Service() {
    private val tag = "RechargeBackgroundService"
    /**
     * Extra key under which onStart stores the start ID in the intent itself, so the handler can
     * later call stopSelf for exactly that start.
     */
    private val startIdKey = "startId"

    // Total time allowed for querying one order.
    private val queryTimeoutMs: Int = 260000

    // Maximum time since the order was last seen waiting for payment.
    private val intervalTimeoutMs: Int = 120000
    /**
     * Delay both before the first poll after START_PAY and between retries.
     */
    private val retryDelayMs: Long = 15000

    /**
     * Assigned in onCreate; the handler below is lazy so that it is only built after the looper
     * exists.
     */
    private lateinit var serviceLooper: Looper
    private val handler: Lazy<ServiceHandler> = lazy { ServiceHandler(serviceLooper) }
    /**
     * Keyed by order ID and touched only by the handle* methods on the handler thread. Cleared in
     * onDestroy, so counts and statuses restart with a new service instance while the preference
     * timestamps persist.
     */
    private val orderStatusMap: MutableMap<String, OrderStatusData> = mutableMapOf()
    private val apiClient: Lazy<CardService> = lazy { CardService() }
    private val rechargeModel: Lazy<CardListModel> = lazy { CardListModel.create(applicationContext) }

    /**
     * A new entry starts in QUERY with count 0 and startId -1. Later calls return the same object,
     * so counts and statuses build up across starts for one order.
     */
    private fun getOrCreateStatus(orderId: String): OrderStatusData {
        return orderStatusMap[orderId] ?: OrderStatusData(orderId, RechargeStatus.QUERY.ordinal).also {
            orderStatusMap[orderId] = it
        }
    }

    private fun getHandler(): ServiceHandler {
        return handler.value
    }

    private fun getRechargeModel(): CardListModel {
        return rechargeModel.value
    }

    private fun getApiClient(): CardService {
        return apiClient.value
    }

    /**
     * Releases the start that previously owned this order before the caller records a newer one;
     * -1 means none. stopSelf(int) stops the service only if the ID is the most recent start ID.
     */
    private fun stopWithStatusId(orderStatusData: OrderStatusData) {
        orderStatusData.startId.takeIf { it != -1 }?.let(::stopSelf)
    }

    /**
     * The callback is posted with the order ID as token, so removeCallbacksAndMessages(orderId) in
     * start, complete and cancel drops a pending retry.
     */
    private fun scheduleRetry(orderStatusData: OrderStatusData, intent: Bundle) {
        orderStatusData.count++
        getHandler().postDelayed(
            {
                // Retries go through a fresh service start rather than a direct call, so each gets
                // its own start ID and passes the timeout and count checks in handleQueryOrder
                // again.
                sendQueryOrderIntent(applicationContext, intent)
            },
            orderStatusData.orderId,
            retryDelayMs
        )
    }

    /**
     * isPaid is false on the polling path from handleQueryOrder and true on the single check from
     * handleCompletePay. It changes how waitingpay and API errors are treated.
     */
    private fun queryOrderStatus(
        intent: Bundle,
        orderStatusData: OrderStatusData,
        orderInfo: OrderInfo,
        isPaid: Boolean
    ) {
        try {
            // Written only once, so queryTimeoutMs counts from the order's first query, not from
            // each retry.
            if (!PreferenceUtils.contains(applicationContext, "total_${orderInfo.mOrderId}")) {
                PreferenceUtils.putLong(applicationContext, "total_${orderInfo.mOrderId}", System.currentTimeMillis())
            }
            // Blocking call on the handler thread; an ApiException goes to the catch below.
            val queryResult: OrderInfo = getApiClient().queryOrder(this, orderInfo.mOrderId)
            when (queryResult.mOrderStatus) {
                OrderInfo.OrderStatus.paid -> {
                    val resultMap = Bundle().apply {
                        putInt("operation: ", ServiceAction.QUERY_ORDER.ordinal)
                        putInt("error_code", 0)
                        // Tells the receiver whether the paid state was found by the after-payment
                        // check or by polling.
                        putInt(
                            "key_intent_from",
                            if (isPaid) {
                                ServiceAction.COMPLETE_PAY.ordinal
                            } else {
                                ServiceAction.START_PAY.ordinal
                            }
                        )
                    }
                    sendRechargeResult(orderInfo.mOrderId, resultMap)
                    // Set before forwarding, so later QUERY_ORDER and COMPLETE_PAY starts for this
                    // order stop at once, and a cancel keeps this status.
                    orderStatusData.status = RechargeStatus.RECHARGE.ordinal
                    // The card info is refreshed with the server's order data and the whole bundle
                    // is forwarded; onStart overwrites its old start ID with the new start's ID.
                    val oldInfo: PayableCardInfo = intent.getParcelable("card_info") ?: return
                    oldInfo.updateOrderInfo(queryResult)
                    intent.putParcelable("card_info", oldInfo)
                    sendRechargeIntent(intent)
                }
                OrderInfo.OrderStatus.waitingpay -> {
                    // Refreshes the reference time for intervalTimeoutMs.
                    PreferenceUtils.putLong(this, orderInfo.mOrderId, System.currentTimeMillis())
                    // During polling, an unpaid order keeps being polled. After the user reports
                    // payment, a still-unpaid answer just ends this start.
                    if (!isPaid) {
                        scheduleRetry(orderStatusData, intent)
                    } else {
                        stopSelf(orderStatusData.startId)
                    }
                }
                else -> stopSelf(orderStatusData.startId)
            }
        } catch (e: ApiException) {
            Logger.error(
                tag,
                "occurs exception when query order: $e"
            )
            // On the after-payment path the error is reported and the first-query timestamp is
            // cleared, so a later attempt gets a fresh 260 s window. During polling, errors are
            // retried like waitingpay.
            if (isPaid) {
                PreferenceUtils.remove(this, "total_${orderInfo.mOrderId}")
                val errorMap = Bundle().apply {
                    putInt("operation: ", ServiceAction.QUERY_ORDER.ordinal)
                    putInt("error_code", e.mErrorCode)
                    putString("error_desc", e.mErrorMsg)
                }
                sendRechargeResult(orderInfo.mOrderId, errorMap)
                stopSelf(orderStatusData.startId)
            } else {
                scheduleRetry(orderStatusData, intent)
            }
        }
    }

    /**
     * The action carries the order ID, so only receivers registered for that order get it. The
     * return value is LocalBroadcastManager's, true only when some receiver matched;
     * handleRecharge uses it to decide whether to notify.
     */
    private fun sendRechargeResult(orderId: String, bundle: Bundle): Boolean {
        val rechargeResultIntent = Intent().apply {
            setAction("com.miui.dalmedor.RECHARGE_RESULT_$orderId")
            putExtras(bundle)
        }
        return LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(rechargeResultIntent)
    }

    /**
     * Runs on the handler thread; what is the ServiceAction ordinal chosen in onStart, and any
     * other value is ignored.
     */
    fun handleIntent(intent: Intent, what: Int) {
        val extra = intent.extras
        Logger.info(tag, "onHandleIntent what: $what intent: $intent extra: $extra")
        intent.run {
            when (what) {
                ServiceAction.QUERY_ORDER.ordinal -> handleQueryOrder(this)
                ServiceAction.START_PAY.ordinal -> handleStartPay(this)
                ServiceAction.RECHARGE.ordinal -> handleRecharge(this)
                ServiceAction.COMPLETE_PAY.ordinal -> handleCompletePay(this)
                ServiceAction.CANCEL_PAY.ordinal -> handleCancelPay(this)
            }
        }
    }

    private fun handleQueryOrder(intent: Intent) {
        Logger.info(
            tag,
            "queryOrderStatus intent  ${intent.extras}"
        )
        // The checks below run in a fixed order: total timeout, finished state, retry count,
        // interval timeout, then a query.
        val extras = intent.extras ?: return
        val orderInfo: OrderInfo = extras.getParcelable("order_info") ?: return
        val orderStatusData = getOrCreateStatus(orderInfo.mOrderId)
        // Closes the previous start for this order before adopting this one, so only the latest
        // start per order stays open.
        stopWithStatusId(orderStatusData)
        orderStatusData.startId = extras.getInt(startIdKey)

        // Defaulting to now makes the difference 0 when no timestamp exists, so the first query
        // passes.
        val startQueryTime = PreferenceUtils.getLong(
            this,
            "total_${orderInfo.mOrderId}",
            System.currentTimeMillis()
        )
        if (System.currentTimeMillis() - startQueryTime > queryTimeoutMs) {
            Logger.info(tag, "stop to query order status by timeout")
            stopSelf(orderStatusData.startId)
            return
        }
        if (orderStatusData.status == RechargeStatus.RECHARGE.ordinal ||
            orderStatusData.status == RechargeStatus.CANCEL.ordinal
        ) {
            Logger.info(tag, "stop to query order status by finish")
            stopSelf(orderStatusData.startId)
            return
        }
        // count rises once per scheduled retry, so queries run at counts 0 through 16, 17 in all,
        // at least 15 s apart.
        if (orderStatusData.count > 16) {
            Logger.info(
                tag,
                "stop to query order status by too many times"
            )
            stopSelf(orderStatusData.startId)
            return
        }
        val startTime = PreferenceUtils.getLong(
            this,
            orderInfo.mOrderId,
            System.currentTimeMillis()
        )
        // Example: the last waitingpay answer came at 0 and now is 121 s; 121000 > 120000, so
        // polling stops.
        if (System.currentTimeMillis() - startTime > intervalTimeoutMs) {
            Logger.info(
                tag,
                "stop to query order status by interval too long"
            )
            stopSelf(orderStatusData.startId)
        } else {
            queryOrderStatus(extras, orderStatusData, orderInfo, false)
        }
    }

    /**
     * Schedules the first poll. Status and count are kept from earlier entries for the same order
     * ID while the service lives.
     */
    private fun handleStartPay(intent: Intent) {
        val extras = intent.extras ?: return
        val orderInfo: OrderInfo = extras.getParcelable("order_info") ?: return
        val orderStatusData = getOrCreateStatus(orderInfo.mOrderId)
        stopWithStatusId(orderStatusData)
        // Drops a pending poll, so repeated START_PAY intents restart the 15 s wait instead of
        // running two poll chains.
        getHandler().removeCallbacksAndMessages(orderStatusData.orderId)
        orderStatusData.startId = extras.getInt(startIdKey)
        getHandler().postDelayed(
            {
                sendQueryOrderIntent(applicationContext, extras)
            },
            orderStatusData.orderId,
            retryDelayMs
        )
    }

    /**
     * Makes one immediate query with isPaid true after the user reports payment, first cancelling
     * any pending poll for the order.
     */
    private fun handleCompletePay(intent: Intent) {
        val extras = intent.extras ?: return
        val orderInfo: OrderInfo = extras.getParcelable("order_info") ?: return
        val orderStatusData = getOrCreateStatus(orderInfo.mOrderId)
        stopWithStatusId(orderStatusData)
        val startTime = PreferenceUtils.getLong(
            this,
            "total_${orderInfo.mOrderId}",
            System.currentTimeMillis()
        )
        if (System.currentTimeMillis() - startTime > queryTimeoutMs) {
            Logger.info(tag, "stop to query order status by timeout")
            // Stops this start by its own ID; the stored startId is left unchanged on this path.
            stopSelf(extras.getInt(startIdKey))
            return
        }
        orderStatusData.startId = extras.getInt(startIdKey)
        getHandler().removeCallbacksAndMessages(orderStatusData.orderId)
        // When already recharging, the start stays recorded in the status, where a later
        // stopWithStatusId or handleRecharge stops it.
        if (orderStatusData.status == RechargeStatus.RECHARGE.ordinal) {
            Logger.info(tag, "stop to query order status by finish")
            return
        }
        val startTime2 = PreferenceUtils.getLong(
            this,
            orderInfo.mOrderId,
            System.currentTimeMillis()
        )
        if (System.currentTimeMillis() - startTime2 > intervalTimeoutMs) {
            Logger.info(
                tag,
                "stop to query order status by interval too long"
            )
            stopSelf(orderStatusData.startId)
        } else {
            queryOrderStatus(extras, orderStatusData, orderInfo, true)
        }
    }

    /**
     * A status already in RECHARGE is kept; otherwise it becomes CANCEL, which makes later queries
     * stop. The stored start and this cancel's own start are both stopped; with an unknown order
     * only the latter, and -1 when the extra is missing.
     */
    private fun handleCancelPay(intent: Intent) {
        val orderInfo: OrderInfo = intent.getParcelableExtra("order_info") ?: return
        orderStatusMap[orderInfo.mOrderId]?.let {
            getHandler().removeCallbacksAndMessages(it.orderId)
            it.status =
                if (it.status == RechargeStatus.RECHARGE.ordinal) {
                    RechargeStatus.RECHARGE.ordinal
                } else {
                    RechargeStatus.CANCEL.ordinal
                }
            stopSelf(it.startId)
        }
        stopSelf(intent.getIntExtra(startIdKey, -1))
    }

    /**
     * Runs the recharge itself, using the bundle that queryOrderStatus forwarded through a
     * RECHARGE start.
     */
    private fun handleRecharge(data: Intent) {
        val bundle = data.extras ?: return
        val orderInfo: OrderInfo = bundle.getParcelable("order_info") ?: return
        val existingStatusData = orderStatusMap[orderInfo.mOrderId]
        if (existingStatusData != null) {
            if (existingStatusData.startId != -1) {
                stopSelf(existingStatusData.startId)
            }
        }

        // Sent before the blocking recharge call, so an open screen for this order can show
        // progress while it runs.
        val showDialog = Bundle().apply {
            putInt("operation: ", ServiceAction.RECHARGE.ordinal)
            putInt("action_type", RechargeViewModel.RechargeStep.MSG_SHOW_DIALOG.ordinal)
        }
        sendRechargeResult(orderInfo.mOrderId, showDialog)
        val tCardInfo: PayableCardInfo = bundle.getParcelable("card_info") ?: return

        // Blocking call; the result's code and message are reported below on both success and
        // failure.
        val result: ServiceResult = CardInfoManager.getInstance(applicationContext).recharge(tCardInfo)
        if (result.isSuccess) {
            Logger.info(tag, "recharge success!")
            val params = java.util.HashMap<String, String>()
            params["has_issue"] = java.lang.String.valueOf(true)
            // Both branches track the same event, differing only in error_code; the amount is
            // rechargeAmount divided by 100.
            params["recharge_amount"] = (tCardInfo.rechargeAmount / 100).toString()
            params["error_code"] = "0"
            params["card_type"] = tCardInfo.mCardType
            AnalyticsTracker.getInstance().trackEvent("pay", "recharge_amount_card_type", params)
            val it = Intent()
            it.action = "com.xiaomi.dalmedor.action.UPDATE_CARD_INFO"
            it.setPackage("com.miui.dalmedor")
            it.putExtra("tag_card_type", tCardInfo.mCardType)
            // Sent with a receiver permission, so only receivers holding that permission get the
            // card update.
            application.sendBroadcast(it, "com.miui.dalmedor.permission.TSM_GROUP")
        } else {
            Logger.info(
                tag,
                "recharge failed!ErrorCode:" + result.code + ",errorMsg:" + result.message
            )
            val params = java.util.HashMap<String, String>()
            params["has_issue"] = java.lang.String.valueOf(true)
            params["recharge_amount"] = (tCardInfo.rechargeAmount / 100).toString()
            params["error_code"] = result.code.toString()
            params["card_type"] = tCardInfo.mCardType
            AnalyticsTracker.getInstance().trackEvent("pay", "recharge_amount_card_type", params)
        }

        // Cleared whether the recharge succeeded or not, so a later query for the same order ID
        // starts a fresh window.
        PreferenceUtils.remove(applicationContext, "total_${orderInfo.mOrderId}")
        val paramMap = Bundle().apply {
            putInt("operation: ", ServiceAction.RECHARGE.ordinal)
            putParcelable("card_info", tCardInfo)
            putInt("error_code", result.code)
            putString("error_desc", result.message)
        }
        val isSend = sendRechargeResult(orderInfo.mOrderId, paramMap)
        // The start is stopped before the notification is shown; the notification runs in the same
        // call.
        bundle.getInt(startIdKey).takeIf {
            it != -1
        }?.let(::stopSelf)
        // If an open screen received the result, it reports the result itself; otherwise the user
        // gets a notification.
        if (isSend) {
            return
        }
        showRechargeNotification(applicationContext, tCardInfo, orderInfo.mOrderId, result)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Every handle* call runs on this thread, keeping network and recharge calls off the main
     * thread.
     */
    override fun onCreate() {
        super.onCreate()
        Logger.info(tag, "onCreate")
        HandlerThread("recharge-service-thread").apply {
            start()
            serviceLooper = looper
        }
    }

    override fun onDestroy() {
        Logger.info(tag, "onDestroy")
        orderStatusMap.clear()
        // Quitting the looper drops pending delayed retries; they exist only in this process.
        serviceLooper.quit()
        super.onDestroy()
    }

    /**
     * Maps the action to a message what, with any unlisted action becoming RECHARGE. An intent
     * with no action returns without posting anything.
     */
    override fun onStart(intent: Intent?, startId: Int) {
        if (intent == null || TextUtils.isEmpty(intent.action)) {
            return
        }
        val msg = getHandler().obtainMessage()
        val what = when (intent.action) {
            ServiceAction.QUERY_ORDER.value -> ServiceAction.QUERY_ORDER.ordinal
            ServiceAction.START_PAY.value -> ServiceAction.START_PAY.ordinal
            ServiceAction.COMPLETE_PAY.value -> ServiceAction.COMPLETE_PAY.ordinal
            ServiceAction.CANCEL_PAY.value -> ServiceAction.CANCEL_PAY.ordinal
            else -> ServiceAction.RECHARGE.ordinal
        }
        msg.what = what
        // Attaches the start ID so handlers can stop this exact start later.
        intent.putExtra(startIdKey, startId)
        msg.obj = intent
        getHandler().sendMessage(msg)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger.info(
            tag,
            "onStartCommand startId $startId intent: $intent "
        )
        // Called on every start, since each start here comes from startForegroundService.
        startForeground(
            1001, NotificationHelper.buildForegroundNotification(
                this
            )
        )
        onStart(intent, startId)
        // If the process is killed, the system redelivers the last intent and the checks against
        // the preference timestamps run again.
        return Service.START_REDELIVER_INTENT
    }

    private inner class ServiceHandler(looper: Looper) : Handler(looper) {
        /**
         * msg.obj is always the Intent set in onStart.
         */
        override fun handleMessage(msg: Message) = handleIntent(msg.obj as Intent, msg.what)
    }

    /**
     * value is the intent action. The ordinal serves as the handler's what and as the "operation:
     * " code in result bundles, so reordering entries changes codes that receivers see.
     */
    enum class ServiceAction(val value: String) {
        QUERY_ORDER("com.miui.dalmedor.QUERY_RECHARGE_ORDER_ACTION"),
        START_PAY("com.miui.dalmedor.START_ORDER_TASK"),
        COMPLETE_PAY("com.miui.dalmedor.QUERY_RECHARGE_ORDER_AFTER_PAID"),
        CANCEL_PAY("com.miui.dalmedor.CANCEL_ORDER_ACTION"),
        RECHARGE("com.miui.dalmedor.RECHARGE_ACTION")
    }

    /**
     * status holds a RechargeStatus ordinal; startId -1 means no start is owned yet.
     */
    data class OrderStatusData(
        val orderId: String,
        var status: Int = -1,
        var count: Int = 0,
        var startId: Int = -1
    )

    /**
     * Stored by ordinal in OrderStatusData.status.
     */
    enum class RechargeStatus {
        QUERY, CANCEL, RECHARGE
    }

    /**
     * Each helper builds an explicit intent for this app's package and uses
     * startForegroundService. sendRechargeIntent and startCancelPay send nothing when
     * AppEnvironment.getContext() returns null.
     */
    companion object Launcher {
        fun startPay(context: Context, bundle: Bundle) {
            val intent = Intent().apply {
                action = ServiceAction.START_PAY.value
                setPackage("com.miui.dalmedor")
                putExtras(bundle)
            }
            context.startForegroundService(intent)
        }

        private fun sendQueryOrderIntent(context: Context, orderInfo: Bundle) {
            val intent = Intent().apply {
                action = ServiceAction.QUERY_ORDER.value
                setPackage("com.miui.dalmedor")
                putExtras(orderInfo)
            }
            context.startForegroundService(intent)
        }

        private fun sendRechargeIntent(orderInfo: Bundle) {
            val intent = Intent().apply {
                action = ServiceAction.RECHARGE.value
                setPackage("com.miui.dalmedor")
                putExtras(orderInfo)
            }
            AppEnvironment.getContext()?.startForegroundService(intent)
        }

        fun startCompletePay(context: Context, bundle: Bundle) {
            val intent = Intent().apply {
                action = ServiceAction.COMPLETE_PAY.value
                setPackage("com.miui.dalmedor")
                putExtras(bundle)
            }
            context.startForegroundService(intent)
        }

        fun startCancelPay(bundle: Bundle) {
            val intent = Intent().apply {
                action = ServiceAction.CANCEL_PAY.value
                setPackage("com.miui.dalmedor")
                putExtras(bundle)
            }
            AppEnvironment.getContext()?.startForegroundService(intent)
        }

        /**
         * Success opens the card list with the card info and shows the recharge amount and
         * balance. Failure opens the order detail with the card and order ID and shows the amount.
         */
        fun showRechargeNotification(
            context: Context,
            cardInfo: PayableCardInfo,
            orderId: String,
            response: ServiceResult
        ) {
            val info = NotificationSender.NotificationInfo()
            info.title = cardInfo.mCardName
            val intent: Intent
            if (response.isSuccess) {
                intent = Intent(context, IssuedTransCardListActivity::class.java)
                intent.putExtra(
                    "key_intent_from",
                    "from_travel_notification"
                )
                intent.putExtra("card_info", cardInfo)
                info.contentText = context.getString(
                    R.string.notification_recharge_success_tip,
                    DateUtils.formatAmount(
                        cardInfo.rechargeAmount
                    ),
                    DateUtils.formatAmount(cardInfo.mCardBalance)
                )
            } else {
                intent = Intent(context, CardOrderDetailActivity::class.java)
                intent.putExtra("card_info", cardInfo)
                intent.putExtra("order_id", orderId)
                info.contentText = context.getString(
                    R.string.notification_recharge_fail_tip,
                    DateUtils.formatAmount(
                        cardInfo.rechargeAmount
                    )
                )
            }
            info.intent = intent
            NotificationSender.showNotification(context, info)
        }
    }
}
