/*
 * Completes a deferred phone-number check after service init succeeds by calling
 * checkUserPhoneNumberNow with the task's parameters and callback. On init failure it forwards the
 * error to that callback, if present.
 */
package app.bankcard2;

import app.bankcard2.UnionPayTsmManager.InitCallback;

class PhoneCheckInitCallback implements InitCallback {
    final PhoneCheckTask task;

    PhoneCheckInitCallback(PhoneCheckTask task) {
        this.task = task;
    }

    public void onInitError(String errorCode, String errorMessage) {
        if (this.task.callback != null) {
            this.task.callback.onError(errorCode, errorMessage);
        }
    }

    public void onInitSuccess() {
        this.task.manager.checkUserPhoneNumberNow(this.task.params, this.task.callback);
    }
}
