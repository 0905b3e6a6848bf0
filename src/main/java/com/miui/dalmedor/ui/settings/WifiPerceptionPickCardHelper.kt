/*
 * Links the app's card selection to an on-device perception service that watches the Wi-Fi
 * location. The code registers a perception combination, reports card swipes and deletions under
 * float ids from PerceptionIdMapper, and turns perception results back into a selected card.
 * Registration and unregistration run on one HandlerThread, where each new request drops the
 * queued ones. Sample updates and clearing run on a single-thread executor, so they run in the
 * order they were submitted. Support needs both the cloud switch and a local sensor, registration
 * also needs CTA permission, and results arrive as a Bundle holding JSON that is parsed into the
 * nested data classes.
 */
package com.miui.dalmedor.ui.settings

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.text.TextUtils
import androidx.annotation.Keep
import app.card.select.SelectCardConfigManager
import com.google.gson.Gson
import com.lanmeno.ai.foundation.perception.sdk.PerceptionManager
import com.miui.dalmedor.entity.CardInfo
import com.miui.dalmedor.entity.CardInfoManager
import com.miui.dalmedor.service.DaemonService
import com.miui.dalmedor.util.AppEnvironment
import com.miui.dalmedor.util.LogUtil
import com.miui.dalmedor.util.PreferenceUtils
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Holds no instance state: all behaviour is in the companion object, and the nested classes mirror
 * the JSON of a perception result.
 */
class WifiPerceptionPickCardHelper {

    companion object {
        private const val PERMISSION_REQUEST_CODE = 10001

        /**
         * The thread is created and started on first access to handler; registration and
         * unregistration both run here, so they never overlap each other.
         */
        private val handlerLazy = lazy {
            val handlerThread = HandlerThread("WifiPerception Thread")
            handlerThread.start()
            Handler(handlerThread.looper)
        }

        /**
         * Runs clear, update and delete jobs one at a time, apart from the handler thread, so
         * these jobs can interleave with registration.
         */
        private val executorLazy = lazy {
            Executors.newSingleThreadExecutor()
        }

        private val handler: Handler
            get() = handlerLazy.value

        val executor: ExecutorService
            get() = executorLazy.value

        /**
         * Set only when registerPerceptionIfNeeded starts a permission request; cleared only by
         * resetPermissionPending.
         */
        private var requestPending = false

        /**
         * Recomputed on every read; because && short-circuits, the local sensor check runs only
         * when the cloud switch is on, and a null context gives false.
         */
        private val isSupported: Boolean
            get() {
                val context = AppEnvironment.getContext()
                val result = if (context != null) {
                    SelectCardConfigManager.getInstance()
                        .isWifiPerceptionEnabledOnCloud(context) && isLocalPerceptionSupported()
                } else {
                    null
                }
                LogUtil.info("perception feature, supported: $result")
                return result ?: false
            }

        /**
         * Deletes learning data only when no mapping has been saved, so the service's data never
         * refers to float ids the mapper no longer knows.
         */
        private fun clearLearningData() {
            val context = AppEnvironment.getContext()
            if (context == null || !isLocalPerceptionSupported() || PerceptionIdMapper.hasSavedMapping()) {
                return
            }
            LogUtil.info("delete all learning data due to clear data")
            PerceptionManager.getOrCreate(context)?.deleteAllNfcData()
        }

        /**
         * The service only ever sees the float id; handlePerceptionResult maps it back to an aid
         * with getAid4.
         */
        private fun updateLearningSample(aid: String) {
            val context = AppEnvironment.getContext() ?: return
            if (isSupported) {
                val floatId = PerceptionIdMapper.assignId(aid)
                LogUtil.info("floatId: $floatId, aid: $aid")
                PerceptionManager.getOrCreate(context)?.sendSwipeCardNotify(floatId)
                LogUtil.info("update learning sample after swiped card")
            }
        }

        private fun deleteLearningSample(card: CardInfo) {
            val context = AppEnvironment.getContext() ?: return
            if (isSupported) {
                // The released float id is the one sent to the service, so it can drop that card's
                // samples.
                val floatId = PerceptionIdMapper.releaseId(card.cardId)
                LogUtil.info("delete learning data after deleted card, $floatId, ${card.cardId}")
                PerceptionManager.getOrCreate(context)?.notifyNfcDeleteCard(floatId)
            }
        }

        /**
         * Checking for the combination first means repeated calls do not register it twice.
         */
        private fun registerPerception(perceptionManager: PerceptionManager) {
            if (perceptionManager.isCombinationExist("NFC_PERCEPTION")) {
                LogUtil.info("perception is already registered")
            } else {
                registerPerceptionWithRetry(perceptionManager, 0)
            }
        }

        // Tries the registration at most twice
        private fun registerPerceptionWithRetry(perceptionManager: PerceptionManager, retryCount: Int) {
            if (retryCount > 1) return
            // One schema with one atomic and one argument named id; handlePerceptionResult reads
            // exactly that shape back through schemas[0].atomics[0].arguments[0].
            val fakeSensorDevice = perceptionManager.buildFilteredDevice(
                listOf(
                    PerceptionManager.SchemaConfig(
                        "SensorLocationPerception",
                        listOf(
                            PerceptionManager.AtomicConfig(
                                "wifi_location_detection",
                                listOf(
                                    PerceptionManager.ArgumentConfig(
                                        "id",
                                        listOf()
                                    )
                                )
                            )
                        )
                    )
                )
            )
            val registerResult = perceptionManager.listenEvent(
                fakeSensorDevice,
                "action_perception_combination_without_condition",
                Uri.parse("content://com.miui.dalmedor.provider.PerceptionResultProvider"),
                "NFC_PERCEPTION"
            )
            // Bundle.getInt returns 0 for a missing key, so a result without result_code counts as
            // success.
            val resultCode = registerResult.getInt("result_code")
            if (resultCode == 0) {
                LogUtil.info("perception is registered successfully")
                // The mapping is loaded only after a fresh registration, not on the path where the
                // combination already exists.
                PerceptionIdMapper.load()
            } else {
                LogUtil.info("perception is registered failed, resultCode: $resultCode")
                // The retry follows at once with no delay; with a start of 0 it stops after the
                // call at retryCount 1.
                registerPerceptionWithRetry(perceptionManager, retryCount + 1)
            }
        }

        /**
         * Without permission, the code asks for it and stops, and registration waits for a later
         * check. With permission, it registers directly.
         */
        private fun registerPerceptionIfNeeded() {
            val context = AppEnvironment.getContext() ?: return
            if (isSupported) {
                if (!hasCtaPermission(context)) {
                    if (requestCtaPermission(context)) {
                        requestPending = true
                    }
                } else {
                    PerceptionManager.getOrCreate(context)?.let { registerPerception(it) }
                }
            }
        }

        /**
         * Checks only local support, not the cloud switch, so it still removes the registration
         * after the cloud has disabled the feature.
         */
        private fun unregisterPerception() {
            val context = AppEnvironment.getContext() ?: return
            if (!isLocalPerceptionSupported()) {
                return
            }
            val perceptionManager = PerceptionManager.getOrCreate(context) ?: return
            var isExist = perceptionManager.isCombinationExist("NFC_PERCEPTION")
            if (!isExist) {
                return
            }
            perceptionManager.unlistenEvent("action_perception_combination_without_condition", "NFC_PERCEPTION")
            // Polls a few times until the combination is gone
            for (i in 0 until 5) {
                // Waits at most 5 × 20 ms, about 100 ms, on the handler thread, and returns
                // quietly if the combination is still there.
                Thread.sleep(20)
                isExist = perceptionManager.isCombinationExist("NFC_PERCEPTION")
                LogUtil.info("unregister perception, $isExist")
                if (!isExist) {
                    break
                }
            }
        }

        /**
         * At start (signed in): learning data left from before the app data was cleared is
         * dropped, then the registration is checked.
         */
        fun start() {
            // Clearing goes to the executor and the check to the handler, so the two are not
            // ordered against each other.
            clearLearningDataAsync()
            scheduleRegistrationCheck()
        }

        fun clearLearningDataAsync() {
            executor.submit { clearLearningData() }
        }

        fun updateLearningSampleAsync(aid: String) {
            executor.submit { updateLearningSample(aid) }
        }

        fun deleteLearningSampleAsync(card: CardInfo?) {
            // A null card is dropped before anything is queued.
            card ?: return
            executor.submit { deleteLearningSample(card) }
        }

        fun scheduleRegistrationCheck() {
            // Drops any queued registration or unregistration that has not run yet, so only the
            // latest request runs; a job already running is not interrupted.
            handler.removeCallbacksAndMessages(null)
            handler.post { registerPerceptionIfNeeded() }
        }

        fun unregisterPerceptionAsync(isForced: Boolean) {
            // With false nothing happens; only a forced call unregisters.
            if (!isForced) return
            handler.removeCallbacksAndMessages(null)
            handler.post { unregisterPerception() }
        }

        fun handlePerceptionResult(bundle: Bundle?) {
            if (!isSupported) {
                return
            }
            val context = AppEnvironment.getContext() ?: return
            // The support check comes first, so when the feature is off even a non-null bundle is
            // ignored.
            bundle ?: return
            val result = bundle.getString("key_perception_result")
            LogUtil.debug("selected card result by perception: $result")
            try {
                // Gson returns null for a null string, which skips the block. Missing schemas,
                // atomics or arguments throw on index 0, and fields Gson left null despite
                // non-null types throw too; the catch below logs both.
                val perceptionResult = Gson().fromJson(result, PerceptionResult::class.java)
                perceptionResult?.let { r ->
                    val value = r.schemas[0].atomics[0].arguments[0].value
                    // An empty value list means the service named no card, so nothing is selected.
                    if (value.isEmpty()) return
                    // The id is already a Float. For example, value [3.0] gives floatId 3.0, which
                    // getAid4 turns back into the aid assigned in updateLearningSample.
                    val floatId = value[0].toFloat()
                    LogUtil.info("selected card id by perception: $floatId")
                    val aid = PerceptionIdMapper.getAid4(floatId)
                    val cardInfoManager = CardInfoManager.getInstance(context)
                    val allCards = cardInfoManager.getAll(null)
                    // Takes the first stored card whose aid matches the mapped aid.
                    val selectedCard = allCards.firstOrNull { TextUtils.equals(aid, it.aid) }
                    LogUtil.info("selected card aid by perception: ${selectedCard?.cardId}")
                    selectedCard ?: return
                    // Secure cards and cards kept activated are never switched by perception.
                    if (selectedCard.isSecure || selectedCard.isKeepActivated) return
                    val currentTimeMillis = System.currentTimeMillis()
                    // Despite the name, this holds the card's aid, which is what the record
                    // stores.
                    val cardId = selectedCard.aid
                    val action = IntelligentPickCardActionRecord(
                        type = "wifi",
                        time = currentTimeMillis,
                        aid = cardId
                    )
                    val actionInput = Gson().toJson(action).toString()
                    // Logs the stored geo records next to the new Wi-Fi record so the sources can
                    // be compared.
                    LogUtil.info(
                        String.format(
                            "in: %s, out: %s, w: %s",
                            PreferenceUtils.getString(context, "geo_action_record_in", ""),
                            PreferenceUtils.getString(context, "geo_action_record_out", ""),
                            actionInput
                        )
                    )
                    // Each result overwrites the previous Wi-Fi record, so only the latest is
                    // kept.
                    PreferenceUtils.putString(context, "wifi_action_record", actionInput)
                    val extra = Bundle()
                    // Tags the update as coming from Wi-Fi perception.
                    extra.putString("type", "wifi")
                    DaemonService.updateCardInfoWithBundle(context, selectedCard, false, extra)
                }
            } catch (e: Exception) {
                LogUtil.error("parse perception result error", e)
            }
        }

        /**
         * Follows the cloud switch: switched off, the perception registration is dropped;
         * switched on, the registration is checked again.
         */
        fun setDisabledByCloud(disabled: Boolean) {
            if (disabled) {
                unregisterPerceptionAsync(true)
            } else {
                scheduleRegistrationCheck()
            }
        }

        fun resetPermissionPending() {
            requestPending = false
        }

        fun isRequestPending(): Boolean {
            return requestPending
        }

        fun isLocalPerceptionSupported(): Boolean {
            val context = AppEnvironment.getContext()
            // Each call goes through getOrCreate; a null context or manager gives false.
            val result = context?.let { PerceptionManager.getOrCreate(it)?.hasPerceptionSensor() }
            LogUtil.info("perception feature from local, supported: $result")
            return result ?: false
        }

        fun hasCtaPermission(context: Context): Boolean {
            LogUtil.debug("check cta permission")
            val result = PerceptionManager.getOrCreate(context)?.checkCtaPermission(
                context,
                "com.miui.dalmedor",
                PERMISSION_REQUEST_CODE
            )
            LogUtil.info("check cta permission, $result")
            // A null manager counts as no permission.
            return result ?: false
        }

        fun requestCtaPermission(context: Context): Boolean {
            val perceptionManager = PerceptionManager.getOrCreate(context) ?: return false
            val result = perceptionManager.requestCtaPermission(
                context,
                "com.miui.dalmedor",
                PERMISSION_REQUEST_CODE
            )
            LogUtil.info("request cta permission, $result")
            // True only when the request call returns 0, which is what lets
            // registerPerceptionIfNeeded mark a request pending.
            return result == 0
        }
    }

    /**
     * Field names must match the JSON keys because Gson maps by name; Gson does not enforce
     * non-null types, so a missing key leaves a null.
     */
    @Keep
    data class PerceptionResult(
        val description: String,
        val device: String,
        val schemas: List<PerceptionResultSchema>,
        val version: String,
        val versioncode: String
    )

    @Keep
    data class PerceptionResultSchema(
        val atomics: List<AtomicConfig>,
        val description: String,
        val id: Int,
        val name: String
    )

    /**
     * Distinct from PerceptionManager.AtomicConfig, which is why the registration code names that
     * one fully.
     */
    @Keep
    data class AtomicConfig(
        val arguments: List<ArgumentConfig>,
        val description: String,
        val id: Int,
        val name: String,
        val schemaname: String,
        val isTriggered: Boolean,
        val timestamp: String,
    )

    /**
     * Only the first entry of value is read, as the card's float id.
     */
    @Keep
    data class ArgumentConfig(
        val condition: List<String>,
        val description: String,
        val extra: String,
        val format: String,
        val name: String,
        val value: List<Float>
    )

    /**
     * Serialized to JSON and stored under wifi_action_record; time is in epoch milliseconds from
     * System.currentTimeMillis.
     */
    @Keep
    data class IntelligentPickCardActionRecord(
        val type: String,
        val time: Long,
        val aid: String
    )
}
