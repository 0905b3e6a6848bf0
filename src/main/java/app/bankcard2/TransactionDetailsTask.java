/*
 * Unlike the other tasks, run never checks isConnected. Every transaction-details query goes
 * through requestInit: it is served at once when the manager is initialized, queued otherwise, and
 * always schedules a release.
 */
package app.bankcard2;

import app.bankcard2.UnionPayTsmManager.ResultCallback;

class TransactionDetailsTask implements Runnable {
    final ResultCallback callback;
    final String tokenId;
    final UnionPayTsmManager manager;

    TransactionDetailsTask(UnionPayTsmManager manager, String tokenId, ResultCallback callback) {
        this.manager = manager;
        this.tokenId = tokenId;
        this.callback = callback;
    }

    public void run() {
        this.manager.requestInit(new TransactionDetailsInitCallback(this));
    }
}
