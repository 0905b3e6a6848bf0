/*
 * Finishes a deferred promotion query once service init reports back, logging both outcomes. On
 * success it calls queryPromotionInternal with the task's token, queryId and callback; on failure
 * it forwards the error code and message to the callback, if present.
 */
package app.bankcard2;

import app.bankcard2.UnionPayTsmManager.InitCallback;

import com.miui.dalmedor.util.Logger;

class PromotionInitCallback implements InitCallback {
    final PromotionTask task;

    PromotionInitCallback(PromotionTask task) {
        this.task = task;
    }

    public void onInitError(String errorCode, String errorMessage) {
        Logger.info("UPTsmAddon queryPromotion onInitError");
        if (this.task.callback != null) {
            this.task.callback.onError(errorCode, errorMessage);
        }
    }

    public void onInitSuccess() {
        Logger.info("UPTsmAddon queryPromotion onInitSuccess");
        this.task.manager.queryPromotionInternal(this.task.token, this.task.queryId, this.task.callback);
    }
}
