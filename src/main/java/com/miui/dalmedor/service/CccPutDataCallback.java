/*
 * Logs the result of a putData call to the car-key client: success is logged at info level, and a
 * failure is logged together with its exception.
 */
package com.miui.dalmedor.service;

import com.miui.dalmedor.evreza.ccc.api.ResultCallback;
import com.miui.dalmedor.util.Logger;

class CccPutDataCallback implements ResultCallback<byte[]> {
    @Override
    public void onResult(byte[] bytes) {
        Logger.info("CCCHciHandler putData onResult");
    }

    @Override
    public void onError(Throwable throwable) {
        Logger.exception("CCCHciHandler putData onError,", throwable);
    }

    CccPutDataCallback(NfcEventMonitorService service) {}
}
