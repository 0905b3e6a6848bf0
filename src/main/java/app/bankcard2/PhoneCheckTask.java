/*
 * Holds one phone-number check's parameters and result callback until the main handler runs it.
 * When the manager is initialized the check is sent at once; otherwise requestInit receives a
 * PhoneCheckInitCallback, which keeps this task and replays the check after init.
 */
package app.bankcard2;

import app.bankcard2.UnionPayTsmManager.ResultCallback;

import com.unionpay.tsmservice.mi.request.CheckUserPhoneNumberRequestParams;

class PhoneCheckTask implements Runnable {
    final ResultCallback callback;
    final UnionPayTsmManager manager;
    final CheckUserPhoneNumberRequestParams params;

    PhoneCheckTask(UnionPayTsmManager manager, CheckUserPhoneNumberRequestParams params, ResultCallback callback) {
        this.manager = manager;
        this.params = params;
        this.callback = callback;
    }

    public void run() {
        if (this.manager.isConnected()) {
            this.manager.checkUserPhoneNumberNow(this.params, this.callback);
        } else {
            this.manager.requestInit(new PhoneCheckInitCallback(this));
        }
    }
}
