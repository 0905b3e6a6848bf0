/*
 * Schedules and runs a weekly background job that starts CaiTask, but only when the device's
 * system property flag is true. enqueueIfSupported checks the flag, then on a background coroutine
 * asks WorkManager for the unique work named "CAIWorker". It enqueues a 7-day periodic request
 * only if that work has no entries yet. WorkManager later calls doWork on each period, which runs
 * the task.
 */
package com.miui.dalmedor.ese2.worker

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import cai.CaiTask
import com.miui.dalmedor.util.Logger
import com.miui.dalmedor.util.DeviceUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit

class CAIWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    companion object {
        /**
         * Read through lazy, so the property is fetched once per process and later changes to it
         * are not seen.
         */
        private val supportFlag by lazy { DeviceUtils.getBooleanProperty("ro.product.odm.support_cai") }

        @JvmStatic
        fun enqueueIfSupported(context: Context) {
            if (supportFlag) {
                // workInfos.get() blocks until WorkManager answers, so the lookup runs on
                // Dispatchers.Default rather than on the caller's thread.
                CoroutineScope(Dispatchers.Default).launch {
                    val workInfos = WorkManager.getInstance(context).getWorkInfosForUniqueWork("CAIWorker")
                    // Only schedule the periodic work when none is registered yet
                    if (workInfos.get().isEmpty()) {
                        // The first run comes 10 minutes after enqueueing and then every 7 days,
                        // and each run waits for a connected network.
                        val request =
                            PeriodicWorkRequest.Builder(CAIWorker::class.java, 7, TimeUnit.DAYS)
                                .setInitialDelay(10, TimeUnit.MINUTES)
                                .setConstraints(
                                    Constraints.Builder()
                                        .setRequiredNetworkType(NetworkType.CONNECTED)
                                        .build()
                                )
                                .addTag("CAIWorker")
                                .build()

                        // REPLACE is only reached when no work exists under this name, so no
                        // existing schedule is cancelled here.
                        WorkManager.getInstance(context)
                            .enqueueUniquePeriodicWork(
                                "CAIWorker",
                                ExistingPeriodicWorkPolicy.REPLACE,
                                request
                            )
                    } else {
                        Logger.info("cai worker is already started")
                    }
                }
            }
        }
    }

    override fun doWork(): Result {
        Logger.info("cai worker do work")
        CaiTask().start(applicationContext)
        // Success is reported whenever start returns, so WorkManager never retries a run because
        // of this result.
        return Result.success()
    }
}
