/*
 * Replays a vendor-pay status query after service init succeeds by calling
 * queryVendorPayStatusInternal with the task's callback. On init failure it forwards the error to
 * that callback, if present.
 */
package app.bankcard2;

import app.bankcard2.UnionPayTsmManager.InitCallback;

class VendorPayStatusInitCallback implements InitCallback {
    final VendorPayStatusTask task;

    VendorPayStatusInitCallback(VendorPayStatusTask task) {
        this.task = task;
    }

    public void onInitError(String errorCode, String errorMessage) {
        if (this.task.callback != null) {
            this.task.callback.onError(errorCode, errorMessage);
        }
    }

    public void onInitSuccess() {
        this.task.manager.queryVendorPayStatusInternal(this.task.callback);
    }
}
