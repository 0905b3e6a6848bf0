/*
 * Replays a transaction-details query after service init succeeds by calling
 * fetchTransactionDetails with the task's tokenId and callback. On init failure it forwards the
 * error to that callback, if present.
 */
package app.bankcard2;

import app.bankcard2.UnionPayTsmManager.InitCallback;

class TransactionDetailsInitCallback implements InitCallback {
    final TransactionDetailsTask task;

    TransactionDetailsInitCallback(TransactionDetailsTask task) {
        this.task = task;
    }

    public void onInitError(String errorCode, String errorMessage) {
        if (this.task.callback != null) {
            this.task.callback.onError(errorCode, errorMessage);
        }
    }

    public void onInitSuccess() {
        this.task.manager.fetchTransactionDetails(this.task.tokenId, this.task.callback);
    }
}
