/*
 * Wraps calls to two content providers through a ContentResolver, each request a named method with
 * a Bundle of string keys, and reads results back from the returned Bundle. On construction it
 * fetches a Device spec as JSON from the perception provider, retrying once after a one-second
 * pause and otherwise parsing spec.json from assets. buildFilteredDevice reloads that spec and
 * trims it by a SchemaConfig tree, and listenEvent serializes a Device with Gson. Other methods
 * query registration, sensor, metadata and consent state, and forward NFC notifications.
 * getOrCreate hands out one shared instance.
 */
package com.lanmeno.ai.foundation.perception.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.SensorManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.annotation.Keep
import com.google.gson.Gson
import com.lanmeno.ai.foundation.perception.sdk.specdata.Atomic
import com.lanmeno.ai.foundation.perception.sdk.specdata.Device
import com.lanmeno.ai.foundation.perception.sdk.specdata.Schema
import java.io.InputStream
import java.nio.charset.StandardCharsets

class PerceptionManager(private val hostContext: Context) {
    /**
     * Filled on the first hasPerceptionSensor call and reused after that.
     */
    private var sensorManager: SensorManager? = null
    /**
     * loadSpecDevice replaces this on success; if every source fails, it keeps whatever it held
     * before, so a first failed load leaves this initial Device.
     */
    private var specDevice = Device("", "", "", "")
    private val gson = Gson()
    /**
     * Counts total attempts, not extra ones: 2 means one try, a 1000 ms sleep, then one more try,
     * so a failed remote load blocks the caller for at least a second.
     */
    private val maxRetries = 2
    private val retryDelayMillis = 1000L

    // 静 方法 - 获取实例
    companion object {
        private const val TAG = "PerceptionManager"

        /**
         * The suppression covers keeping a Context-holding instance in a static field.
         */
        @SuppressLint("StaticFieldLeak")
        private var instance: PerceptionManager? = null
        private var appContext: Context? = null
        private val providerUri: Uri = Uri.parse("content://com.xiaomi.aicr.foundation.perception.provider.PerceptionProvider")
        private val openCapabilityUri = Uri.parse("content://com.xiaomi.aicr.provider.OpenCapabilityProvider")

        @JvmStatic
        fun getOrCreate(context: Context): PerceptionManager? {
            appContext = context
            // Only the first call constructs. Later calls overwrite appContext but return the
            // instance bound to the first caller's Context.
            if (instance == null) {
                instance = PerceptionManager(context)
            }
            return instance
        }
    }

    /**
     * Kotlin runs property initializers and init blocks in textual order, so this block must stay
     * after maxRetries and retryDelayMillis; placed above them, the loop would see 0 and go
     * straight to the asset fallback.
     */
    init {
        loadSpecDevice()
    }

    /**
     * Runs on the calling thread, including inside the constructor, and blocks through the
     * provider calls and the sleep.
     */
    private fun loadSpecDevice() {
        var attempt = 0
        while (attempt < maxRetries) {
            try {
                val resultBundle = hostContext.contentResolver.call(
                    providerUri,
                    "method_get_perception_spec",
                    hostContext.packageName,
                    Bundle()
                )
                // A null Bundle or a missing key counts as a failed attempt and falls through to
                // the retry step, as an exception does.
                resultBundle?.let { bundle ->
                    val specStr = bundle.getString("key_perception_spec")
                    if (specStr != null) {
                        // Parse errors here are caught below and count as a failed attempt.
                        specDevice = Gson().fromJson<Device>(specStr, DeviceTypeToken().type)
                        Log.d(TAG, "Successfully initialized specDevice on attempt ${attempt + 1}")
                        // Returning skips the remaining attempts and the asset fallback.
                        return
                    }
                }
                Log.w(TAG, "Failed to get perception spec on attempt ${attempt + 1}")
            } catch (e: Exception) {
                Log.e(TAG, "Error initializing specDevice on attempt ${attempt + 1}", e)
            }

            attempt++
            if (attempt < maxRetries) {
                Thread.sleep(retryDelayMillis)
            }
        }
        Log.w(TAG, "All retry attempts failed,Using local specDevice")
        val specStr = readAssetText(hostContext, "spec.json")
        // When the asset is missing or unreadable, readAssetText returns null and specDevice stays
        // unchanged.
        if (specStr.isNullOrEmpty()) {
            Log.e(TAG, "Failed to load spec.json from assets")
        } else {
            Log.d(TAG, "Using local specDevice: $specDevice")
            specDevice = Gson().fromJson(specStr, Device::class.java)
        }
    }

    /**
     * Bundle.getFloat returns 0f for an absent key, so a missing entry reads as 0 rather than
     * null. Null comes back only when the lookup throws, for example when the package is absent or
     * its metaData is null and the dereference throws.
     */
    fun getMetaData(metaName: String): Float? {
        try {
            val appInfo = hostContext.packageManager.getApplicationInfo(
                "com.xiaomi.aicr",
                PackageManager.GET_META_DATA
            )
            val bundle = appInfo.metaData
            val version = bundle.getFloat(metaName)
            return version
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            Log.e(TAG, "getMetaData获取异常 -> $Unit")
        }
        return null
    }

    /**
     * There is no try here, so provider exceptions reach the caller; a null reply or an absent key
     * yields false.
     */
    fun isCombinationExist(tag: String): Boolean {
        var resultBundle = hostContext.contentResolver.call(
            providerUri,
            "method_is_combination_exist",
            hostContext.packageName,
            Bundle().apply {
                putString("key_client_tag_name", tag)
            }
        )
        resultBundle?.let {
            return it.getBoolean("key_result_boolean")
        }
        return false
    }

    fun hasPerceptionSensor(): Boolean {
        // META数据检查
        if ((getMetaData("PERCEPTION_VERSION") ?: 0f) < 1.1) {
            return false
        }
        if (sensorManager == null) {
            sensorManager = hostContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
        }
        // vendor-specific perception sensor type
        val s = sensorManager?.getDefaultSensor(33171666)
        return s != null
    }

    /**
     * Sizes the buffer from available() and fills it with a single read, decoding as UTF-8; any
     * exception, including a missing file, yields null.
     */
    fun readAssetText(context: Context, fileName: String): String? {
        try {
            val inStream: InputStream = context.assets.open(fileName)
            val buffer = ByteArray(inStream.available())
            inStream.read(buffer)
            inStream.close()
            return String(buffer, StandardCharsets.UTF_8)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    @Keep
    data class ArgumentConfig(val argumentName: String, val conditions: List<String>)

    @Keep
    data class AtomicConfig(val atomicName: String, val argumentConfigs: List<ArgumentConfig>)

    @Keep
    data class SchemaConfig(val schemaName: String, val atomicConfigs: List<AtomicConfig>)


    /**
     * 构建过滤后的设备配置
     *
     * 从原始设备配置中筛选出符合指定条件的Schema、Atomic和Argument，
     * 并应用相应的过滤条件。返回一个新的Device实例，包含筛选后的配置信息。
     *
     * @param schemaConfigs Schema配置列表，包含需要保留的Schema及其相关配置信息
     * @return 返回一个新的Device对象，包含筛选和处理后的设备配置信息
     */
    fun buildFilteredDevice(schemaConfigs: List<SchemaConfig>): Device {
        /**
         * Reloads the spec on every call, so each call can block the way construction does.
         */
        loadSpecDevice()
        val filteredDevice = Device(
            specDevice.device,
            specDevice.description,
            specDevice.versioncode,
            specDevice.version
        )
        /**
         * Output order follows schemaConfigs, not the spec. Names absent from the spec are
         * dropped, find takes the first match, and a name listed twice appears twice. For example,
         * spec schema A with atomics x and y, and config A→[y with p→["c"]], gives A holding only
         * y, whose argument p gets condition ["c"].
         */
        val filteredSchemas = schemaConfigs.mapNotNull { schemaConfig ->
            specDevice.schemas.find { it.name == schemaConfig.schemaName }
                ?.let { originalSchema ->
                    Schema(originalSchema.name, originalSchema.id, originalSchema.description).apply {
                        // Atomics follow the same keep-by-name rule. Arguments are never dropped;
                        // only those named in argumentConfigs get their condition replaced, and
                        // the rest stay as in the spec.
                        atomics = schemaConfig.atomicConfigs.mapNotNull { atomicConfig ->
                            originalSchema.atomics.find { it.name == atomicConfig.atomicName }
                                ?.let { originalAtomic ->
                                    Atomic(
                                        name = originalAtomic.name,
                                        schemaname = originalAtomic.schemaname,
                                        id = originalAtomic.id,
                                        description = originalAtomic.description,
                                        isTriggered = originalAtomic.isTriggered,
                                        arguments = originalAtomic.arguments.map { argument ->
                                            atomicConfig.argumentConfigs.find { it.argumentName == argument.name }
                                                ?.let { argumentConfig ->
                                                    argument.copy(condition = argumentConfig.conditions)
                                                } ?: argument
                                        }
                                    )
                                }
                        }
                    }
                }
        }
        filteredDevice.schemas = filteredSchemas
        return filteredDevice
    }

    /**
     * The arg slot carries destUri rather than a package name. A null reply and a thrown exception
     * both give an empty Bundle, so callers cannot tell failure from an empty reply.
     */
    fun listenEvent(device: Device, action: String, destUri: Uri, tag: String): Bundle {
        try {
            val resultBundle = hostContext.contentResolver.call(
                providerUri,
                "method_listen_event",
                destUri.toString(),
                Bundle().apply {
                    // The Device goes over as JSON through the shared gson instance.
                    putString("key_perceptions_combination", gson.toJson(device))
                    putString("key_perception_action", action)
                    putString("key_client_tag_name", tag)
                }
            )
            return resultBundle ?: Bundle()
        } catch (e: Exception) {
            Log.e(TAG, "Error registering perception capability", e)
        }
        return Bundle()
    }

    fun unlistenEvent(action: String, tag: String) {
        try {
            // Shadows the companion providerUri with an identical address.
            val providerUri = Uri.parse("content://com.xiaomi.aicr.foundation.perception.provider.PerceptionProvider")
            hostContext.contentResolver.call(
                providerUri,
                "method_unlisten_event",
                null,  // 不需要客户端包名
                Bundle().apply {
                    // Uses the same tag and action keys as listenEvent; no Device is sent.
                    putString("key_client_tag_name", tag)
                    putString("key_perception_action", action)
                }
            )
        } catch (e: java.lang.Exception) {
            Log.e(TAG, "Error unregistering perception capability", e)
        }
    }

    /**
     * Uses the passed context rather than hostContext. The !! turns a null reply into an
     * exception, so a null reply, any provider error and an absent key all read as false.
     */
    fun checkCtaPermission( context: Context, packageName: String?,  sensoryID: Int): Boolean {
        return try {
            val resultBundle = context.contentResolver.call(
                openCapabilityUri,
                "check_cta_agreed",
                packageName,
                Bundle().apply {
                    putInt("Capability", sensoryID)
                }
            )!!
            resultBundle.getBoolean("check_cta_switch")
        } catch (e: java.lang.Exception) {
            Log.i(TAG, "checkCtaPermission Exception $e")
            false
        }
    }

    /**
     * Any exception, including a null reply, gives -1. A reply without "Status" gives 0 from
     * Bundle.getInt.
     */
    fun requestCtaPermission( context: Context, packageName: String?,  sensoryID: Int): Int {
        return try {
            val resultBundle = context.contentResolver.call(
                openCapabilityUri,
                "common_request_cta",
                packageName,
                Bundle().apply {
                    putInt("Capability", sensoryID)
                }
            )!!
            resultBundle.getInt("Status")
        } catch (e: java.lang.Exception) {
            Log.i(TAG, "requestCtaPermission Exception $e")
            -1
        }
    }

    /**
     * Only putFloat is guarded. The provider call sits outside the try, so its exceptions reach
     * the caller.
     */
    fun notifyNfcDeleteCard(value: Float) {
        val bundle = Bundle()
        try {
            bundle.putFloat("key_nfc_delete_card_notify", value)
        } catch (e: Exception) {
            Log.e(TAG, "error" + e)
        }
        hostContext.contentResolver.call(
            providerUri,
            "nfc_delete_card_notify",
            hostContext.getPackageName(),
            bundle
        )
    }

    /**
     * Same layout as notifyNfcDeleteCard with its own method name and key; provider exceptions
     * propagate.
     */
    fun sendSwipeCardNotify(value: Float) {
        val bundle = Bundle()
        try {
            bundle.putFloat("key_send_swipe_card_notify", value)
        } catch (e: Exception) {
            Log.e(TAG, "error" + e)
        }
        hostContext.contentResolver.call(
            providerUri,
            "send_swipe_card_notify",
            hostContext.getPackageName(),
            bundle
        )
    }

    /**
     * 删除所有NFC数据
     */
    fun deleteAllNfcData() {
        // Unguarded call with an empty Bundle: the method name alone selects the action, and
        // exceptions reach the caller.
        hostContext.contentResolver.call(
            providerUri,
            "delete_all_nfc_data",
            hostContext.getPackageName(),
            Bundle()
        )
    }
}
