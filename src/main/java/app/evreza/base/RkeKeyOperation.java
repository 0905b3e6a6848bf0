/*
 * Subscribes to status callbacks for one named key on the remote framework and relays each event
 * to a caller-supplied listener. executeRemote registers a freshly built callback under keyName.
 * Each of the four callback methods re-posts its arguments through the inherited handler, so the
 * listener runs on that handler's thread rather than on the thread where the remote call arrives.
 */
package app.evreza.base;

import android.content.Context;
import android.os.RemoteException;

import com.miui.dalmedor.evreza.ccc.api.ITsmEvreZaFramework;
import com.miui.dalmedor.evreza.ccc.api.KeyEventCallback;

import evreza.framework.MonitorCallback;

public class RkeKeyOperation extends DkfKeyTask {
    private final String keyName;
    private KeyEventCallback listener;

    @Override
    public void executeRemote(ITsmEvreZaFramework remote) throws RemoteException {
        // A new relay object is built on every call. The third argument, callback, is an inherited
        // field and is not this relay.
        remote.attachStatusCallback(keyName, createCallback2(), callback);
    }

    public RkeKeyOperation(Context context, String keyName, KeyEventCallback listener) {
        super(context);
        this.keyName = keyName;
        this.listener = listener;
    }

    /**
     * The listener field is read only when each posted runnable runs, not when the event arrives,
     * so it must be non-null at that point.
     */
    private MonitorCallback createCallback2() {
        return new MonitorCallback.StatusCallbackStub() {
            @Override
            public void onKeyEvent(String sessionId, int event, int state, byte[] data) throws RemoteException {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onKeyEvent(sessionId, event, state, data);
                    }
                });
            }

            @Override
            public void onKeyRke(String sessionId, int event, int state, byte[] data) throws RemoteException {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onKeyRke(sessionId, event, state, data);
                    }

                });
            }

            @Override
            public void onStatusChanged(String sessionId, int status) throws RemoteException {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStatusChanged(sessionId, status);
                    }

                });
            }

            @Override
            public void onEventState(String sessionId, int event, int state, int value) throws RemoteException {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onEventState(sessionId, event, state, value);
                    }

                });
            }
        };
    }

    @Override
    public String getKey() {
        // Namespaces the task by key name; for example, keyName "k1" gives "key_rke_k1".
        return String.format("key_rke_%s", keyName);
    }
}
