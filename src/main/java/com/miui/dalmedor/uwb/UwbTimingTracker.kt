/*
 * Records when each stage of a BLE scan and the following UWB session happens, and logs the
 * milliseconds since the stage before it. The one shared tracker is reached through instance,
 * which lazily takes the holder object's tracker. The expected order is scan start, scan end, UWB
 * init, optional ranging before auth, transaction start, success, then end. Init clears the later
 * stages so each session measures from fresh values.
 */
package com.miui.dalmedor.uwb

import com.miui.dalmedor.util.Logger

class UwbTimingTracker private constructor() {

    companion object {
        /**
         * Runs on the first read of instance; the holder object creates the tracker the first time
         * it is touched.
         */
        private val lazyInstance: Lazy<UwbTimingTracker> = lazy {
            SingletonHolder.getInstance()
        }

        // instance property
        val instance: UwbTimingTracker by lazyInstance

    }

    private object SingletonHolder {
        private val instance = UwbTimingTracker()
        fun getInstance(): UwbTimingTracker {
            return instance
        }
    }

    /**
     * A timestamp of 0 means its stage has not been reported yet; for example, scan start at 1000
     * and scan end at 1450 log a difference of 450.
     */
    private var bleScanStartTime: Long = 0
    private var bleScanEndTime: Long = 0
    private var initTime: Long = 0
    private var authTime: Long = 0
    private var transactionStartTime: Long = 0
    private var transactionSuccessTime: Long = 0
    private var transactionEndTime: Long = 0

    fun onBleScanStart(currentTimeMillis: Long) {
        this.bleScanStartTime = currentTimeMillis;
        Logger.log("start to scan ble, time: $currentTimeMillis");
    }

    fun onBleScanEnd(currentTimeMillis: Long) {
        this.bleScanEndTime = currentTimeMillis
        Logger.log("scan ble end, time : $currentTimeMillis, difference : ${currentTimeMillis - bleScanStartTime}");
    }

    fun onUwbRangingBeforeAuth(currentTimeMillis: Long) {
        this.authTime = currentTimeMillis
        Logger.log("uwb ranging before authed, time : $currentTimeMillis, difference : ${currentTimeMillis - initTime}");
    }

    fun onUwbInit(currentTimeMillis: Long) {
        this.initTime = currentTimeMillis
        // Clearing these fields lets onUwbTransactionStart see authTime 0 when this session
        // skipped ranging before auth, instead of a value left from the previous session.
        this.authTime = 0
        this.transactionStartTime = 0;
        this.transactionSuccessTime = 0
        this.transactionEndTime = 0
        Logger.log("init uwb, time : $currentTimeMillis, difference : ${currentTimeMillis - bleScanEndTime}");
    }

    fun onUwbTransactionStart(currentTimeMillis: Long) {
        this.transactionStartTime = currentTimeMillis
        // authTime is still 0 only if onUwbRangingBeforeAuth was not called since the last init.
        if (authTime == 0L) {
            Logger.log("uwb transaction after skipping auth")
        } else {
            Logger.log("uwb transaction after authed, time : $currentTimeMillis, difference : ${currentTimeMillis - authTime}");
        }
    }

    fun onUwbTransactionEnd(currentTimeMillis: Long) {
        this.transactionEndTime = currentTimeMillis
        // Measured from the success time; if success was not reported since init, that field is 0,
        // so the logged difference equals the timestamp itself.
        Logger.log("uwb transaction end, time : $currentTimeMillis, difference :" +
                "${currentTimeMillis - transactionSuccessTime}");
    }

    fun onUwbTransactionSuccess(currentTimeMillis: Long) {
        this.transactionSuccessTime = currentTimeMillis;
        if (authTime == 0L) {
            Logger.log("uwb transaction after skipping auth successfully, ${currentTimeMillis - authTime}")
        } else {
            Logger.log("uwb transaction after authed successfully, time : $currentTimeMillis, difference : ${currentTimeMillis - transactionStartTime}")
        }
    }
}
