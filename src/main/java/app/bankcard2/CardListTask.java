/*
 * Runs on the manager's main-thread handler. If the service is already initialized, it sends the
 * card-list change notice at once; otherwise it asks for init and lets CardListInitCallback finish
 * the work.
 */
package app.bankcard2;

import app.bankcard2.UnionPayTsmManager.ResultCallback;

class CardListTask implements Runnable {
    final ResultCallback callback;
    final UnionPayTsmManager manager;

    CardListTask(UnionPayTsmManager manager, ResultCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    public void run() {
        if (this.manager.isConnected()) {
            this.manager.notifyCardListChanged(this.callback);
        } else {
            this.manager.requestInit(new CardListInitCallback(this));
        }
    }
}
