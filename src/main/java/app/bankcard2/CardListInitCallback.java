/*
 * Resumes a queued card-list change notice once the UnionPay service finishes initializing; if
 * init fails, it passes the error code and message to the task's result callback when there is
 * one.
 */
package app.bankcard2;

import app.bankcard2.UnionPayTsmManager.InitCallback;

class CardListInitCallback implements InitCallback {
    final CardListTask task;

    CardListInitCallback(CardListTask task) {
        this.task = task;
    }

    public void onInitError(String errorCode, String errorMessage) {
        if (this.task.callback != null) {
            this.task.callback.onError(errorCode, errorMessage);
        }
    }

    public void onInitSuccess() {
        this.task.manager.notifyCardListChanged(this.task.callback);
    }
}
