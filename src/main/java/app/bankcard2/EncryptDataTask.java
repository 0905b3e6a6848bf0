/*
 * Holds one encryption request's parameters and result callback until the handler runs it. A
 * connected manager encrypts immediately; otherwise requestInit receives an
 * EncryptDataInitCallback, which keeps this task and replays the request after init.
 */
package app.bankcard2;

import app.bankcard2.UnionPayTsmManager.ResultCallback;

import com.unionpay.tsmservice.mi.request.EncryptDataRequestParams;

class EncryptDataTask implements Runnable {
    final ResultCallback callback;
    final EncryptDataRequestParams params;
    final UnionPayTsmManager manager;

    EncryptDataTask(UnionPayTsmManager manager, EncryptDataRequestParams params, ResultCallback callback) {
        this.manager = manager;
        this.params = params;
        this.callback = callback;
    }

    public void run() {
        if (this.manager.isConnected()) {
            this.manager.encryptDataNow(this.params, this.callback);
        } else {
            this.manager.requestInit(new EncryptDataInitCallback(this));
        }
    }
}
