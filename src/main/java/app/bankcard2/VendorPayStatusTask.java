/*
 * Holds a vendor-pay status query's callback until the main handler runs it. An initialized
 * manager queries at once; otherwise requestInit receives a VendorPayStatusInitCallback, which
 * replays the query after init.
 */
package app.bankcard2;

import app.bankcard2.UnionPayTsmManager.ResultCallback;

class VendorPayStatusTask implements Runnable {
    final ResultCallback callback;
    final UnionPayTsmManager manager;

    VendorPayStatusTask(UnionPayTsmManager manager, ResultCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    public void run() {
        if (this.manager.isConnected()) {
            this.manager.queryVendorPayStatusInternal(this.callback);
        } else {
            this.manager.requestInit(new VendorPayStatusInitCallback(this));
        }
    }
}
