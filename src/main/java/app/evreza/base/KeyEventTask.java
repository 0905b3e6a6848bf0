/*
 * Subscribes to events for one key id on the remote framework and relays each event to a
 * DkfCallback on the main thread. DkfTask.run binds the service, and DkfKeyTask.execute registers
 * the connection under key_event_ followed by the key id. executeRemote then hands the service an
 * EventCallback stub, along with the error callback that drops that registration. Every stub
 * method wraps its argument in a Runnable posted to the shared main handler. The listener
 * therefore runs only on the main thread and sees events in the order they were posted.
 */
package app.evreza.base;

import android.content.Context;
import android.os.RemoteException;

import com.miui.dalmedor.evreza.ccc.api.DkfCallback;
import com.miui.dalmedor.evreza.ccc.api.ITsmEvreZaFramework;

import evreza.framework.EventCallback;

public class KeyEventTask extends DkfKeyTask {
    private final String keyId;
    /**
     * Read when each posted Runnable runs, not when the event arrives, and not null-checked.
     */
    private DkfCallback listener;

    public KeyEventTask(Context context, String keyId, DkfCallback listener) {
        super(context);
        this.keyId = keyId;
        this.listener = listener;
    }

    /**
     * Each executeRemote call makes a new stub, so each subscription has its own binder object.
     */
    private EventCallback createEventCallback() {
        return new EventCallback.KeyCallbackStub() {
            @Override
            public void onStatus(final String status) throws RemoteException {
                KeyEventTask.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // status is captured as final so that the Runnable can run after this
                        // binder call has returned.
                        KeyEventTask.this.listener.onStatus(status);
                    }
                });
            }

            @Override
            public void onData(final byte[] data) throws RemoteException {
                KeyEventTask.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The array is passed on exactly as received; this code makes no copy of
                        // it.
                        KeyEventTask.this.listener.onData(data);
                    }
                });
            }

            @Override
            public void onPassiveEntry(final boolean isPassiveEntry) throws RemoteException {
                KeyEventTask.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        KeyEventTask.this.listener.onPassiveEntry(isPassiveEntry);
                    }
                });
            }

            @Override
            public void onKeyId(final String keyId) throws RemoteException {
                KeyEventTask.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        KeyEventTask.this.listener.onKeyId(keyId);
                    }
                });
            }

            @Override
            public void onMessage(final String message) throws RemoteException {
                KeyEventTask.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        KeyEventTask.this.listener.onMessage(message);
                    }
                });
            }

            @Override
            public void onComplete() throws RemoteException {
                KeyEventTask.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        KeyEventTask.this.listener.onComplete();
                    }
                });
            }

            @Override
            public void onBytes(final byte[] bytes) throws RemoteException {
                KeyEventTask.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        KeyEventTask.this.listener.onBytes(bytes);
                    }
                });
            }
        };
    }

    @Override
    public void executeRemote(ITsmEvreZaFramework dkf) throws RemoteException {
        // this.callback comes from DkfKeyTask.createCallback. It only removes the key's connection
        // on error and never releases on a result, so the binding stays open for further events.
        dkf.bindCallback(this.keyId, this.createEventCallback(), this.callback);
    }

    @Override
    public String getKey() {
        // A keyId of "A1" gives key_event_A1, and a null keyId gives key_event_null.
        return String.format("key_event_%s", this.keyId);
    }
}
