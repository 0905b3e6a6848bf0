/*
 * Completes a deferred encryption request after service init succeeds by handing the task's stored
 * parameters and callback to encryptDataNow. On init failure it forwards the error to that
 * callback, if present.
 */
package app.bankcard2;

import app.bankcard2.UnionPayTsmManager.InitCallback;

class EncryptDataInitCallback implements InitCallback {
    final EncryptDataTask task;

    EncryptDataInitCallback(EncryptDataTask task) {
        this.task = task;
    }

    public void onInitError(String errorCode, String errorMessage) {
        if (this.task.callback != null) {
            this.task.callback.onError(errorCode, errorMessage);
        }
    }

    public void onInitSuccess() {
        this.task.manager.encryptDataNow(this.task.params, this.task.callback);
    }
}
