/*
 * Carries a real-name authentication request (its parameters, result callback and Context) through
 * requestInit when the manager is not yet initialized. On init success it calls startRealName with
 * the stored arguments; on failure it forwards the error to the result callback, if there is one.
 * It keeps the arguments itself rather than through a task.
 */
package app.bankcard2;

import android.content.Context;

import app.bankcard2.UnionPayTsmManager.InitCallback;
import app.bankcard2.UnionPayTsmManager.ResultCallback;

import com.unionpay.tsmservice.mi.request.RealNameAuthenticationRequestParams;

class RealNameAuthCallback implements InitCallback {
    final ResultCallback callback;
    final Context context;
    final RealNameAuthenticationRequestParams params;
    final UnionPayTsmManager manager;

    RealNameAuthCallback(UnionPayTsmManager manager, RealNameAuthenticationRequestParams params, ResultCallback callback, Context context) {
        this.manager = manager;
        this.params = params;
        this.callback = callback;
        this.context = context;
    }

    public void onInitError(String errorCode, String errorMessage) {
        if (this.callback != null) {
            this.callback.onError(errorCode, errorMessage);
        }
    }

    public void onInitSuccess() {
        this.manager.startRealName(this.params, this.callback, this.context);
    }
}
