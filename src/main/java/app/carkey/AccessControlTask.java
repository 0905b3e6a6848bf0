/*
 * Checks a car key's access rights over the network and cancels any outstanding check when the
 * component is destroyed; init must run before verifyAccess so rpcClient is set.
 */
package app.carkey;

import com.miui.dalmedor.model.ModelBase;
import com.miui.tsmclient.model.ServiceResult;

import network.RequestManager;

import java.io.IOException;

import response.BaseResponse;

import tsm.request.CarKeyAccessCheckRequest;

public class AccessControlTask extends ModelBase {
    private RequestManager rpcClient;
    private CarKeyAccessCheckRequest pendingSession;
    private CarKeyAccessCheckRequest activeSession;

    @Override
    protected void init() {
        super.init();
        rpcClient = RequestManager.getInstance(getContext());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both tracked requests are cancelled and cleared, so a destroyed model leaves no request
        // running.
        if (pendingSession != null) {
            rpcClient.cancel(pendingSession);
            pendingSession = null;
        }
        if (activeSession != null) {
            rpcClient.cancel(activeSession);
            activeSession = null;
        }
    }

    /**
     * Blocks until the response arrives and maps success to code 0, otherwise to the server's
     * error code. The request is stored in activeSession so onDestroy can cancel it.
     */
    public ServiceResult verifyAccess(String keyId, String similarKey) throws IOException {
        CarKeyAccessCheckRequest pending = activeSession = new CarKeyAccessCheckRequest(
                getContext(), keyId, similarKey, null);
        BaseResponse response = rpcClient.execute(pending).getData();
        return new ServiceResult(response.isSuccess() ? 0 : response.getErrorCode());
    }
}
