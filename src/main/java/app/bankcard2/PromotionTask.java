/*
 * Holds a promotion query's token, queryId and result callback until the main handler runs it. An
 * initialized manager queries at once; otherwise requestInit receives a PromotionInitCallback,
 * which keeps this task and replays the query after init.
 */
package app.bankcard2;

import app.bankcard2.UnionPayTsmManager.ResultCallback;

class PromotionTask implements Runnable {
    final ResultCallback callback;
    final UnionPayTsmManager manager;
    final String queryId;
    final String token;

    PromotionTask(UnionPayTsmManager manager, String token, String queryId, ResultCallback callback) {
        this.manager = manager;
        this.token = token;
        this.queryId = queryId;
        this.callback = callback;
    }

    public void run() {
        if (this.manager.isConnected()) {
            this.manager.queryPromotionInternal(this.token, this.queryId, this.callback);
        } else {
            this.manager.requestInit(new PromotionInitCallback(this));
        }
    }
}
