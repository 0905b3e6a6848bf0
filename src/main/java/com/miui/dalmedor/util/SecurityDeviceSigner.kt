/*
 * Offers two device-security helpers: a cached check for the UWB system feature and a blocking
 * call that signs a string through TeeSignClient. Both need AppEnvironment to supply a context and
 * return false or null when it does not.
 */
package com.miui.dalmedor.util

import android.content.Context
import security.TeeSignClient
import java.io.IOException
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.jvm.JvmStatic

class SecurityDeviceSigner {

    companion object {
        /**
         * Evaluated once; if there is no context at that first call, false stays cached for the
         * life of the process.
         */
        private val uwbSupported = lazy {
            checkUwbOnDevice()
        }

        fun isUwbSupported(): Boolean {
            return uwbSupported.value
        }

        private fun checkUwbOnDevice(): Boolean {
            val context = AppEnvironment.getContext()
            if (context != null) {
                return hasUwbFeature(context)
            }

            return false
        }

        private fun hasUwbFeature(context: Context): Boolean {
            return context.packageManager.hasSystemFeature("android.hardware.uwb")
        }

        @JvmStatic
        fun signDeviceData(inputData: String): String? {
            val context = AppEnvironment.getContext()
            if (context != null) {
                val teeSignFuture = TeeSignClient.sign(context, inputData, null)
                var signResult: String? = null
                try {
                    // Blocks the calling thread for up to 20000 ms while it waits for the result
                    // Bundle.
                    val futureResult = teeSignFuture.get(20000L, TimeUnit.MILLISECONDS)
                    val booleanResult = futureResult.getBoolean("booleanResult")
                    if (!booleanResult) {
                        val errCode = futureResult.getInt("errorCode")
                        val errMsg = futureResult.getString("errorMessage")
                        Logger.log("TZ sign fails, errorCode = $errCode, errorMsg = $errMsg")
                        // This IOException is caught by the last catch clause below and rethrown
                        // unchanged to the caller.
                        throw IOException(errMsg)
                    }
                    signResult = futureResult.getString("userData")
                } catch (e: java.lang.InterruptedException) {
                    Logger.error("InterruptedException on securityDeviceSign", e)
                    // Restores the interrupt flag; the method then returns null instead of
                    // throwing.
                    Thread.currentThread().interrupt()
                } catch (e: ExecutionException) {
                    // Execution failures and timeouts both reach the caller as an IOException that
                    // carries the original exception's text.
                    Logger.error("ExecutionException on securityDeviceSign", e)
                    throw IOException(e.toString())
                } catch (e: TimeoutException) {
                    Logger.error("TimeoutException on securityDeviceSign", e)
                    throw IOException(e.toString())
                } catch (e: IOException) {
                    throw e
                }

                return signResult
            }
            return null
        }
    }
}
