package remote;

import evreza.framework.ResultCallback;

/**
 * The result callback the app's key tasks hand to the DKF service: the key framework's
 * ResultCallback under the name the tasks use.
 */
public interface IResultCallback extends ResultCallback {

    abstract class CallbackStub extends ResultCallback.CallbackStub implements IResultCallback {
    }
}
