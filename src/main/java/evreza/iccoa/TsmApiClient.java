package evreza.iccoa;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.miui.dalmedor.evreza.iccoa2.api.EvreZaData;

import app.remote.ByteUtils;
import app.remote.CallbackRemoteCall;
import app.remote.ParsedRemoteCall;
import app.remote.VehicleStatusCall;

import evreza.callback.EvreZaCallback;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The client of the ICCOA (v2) digital key service. Every call returns at once and runs on a
 * worker thread, which binds the service, makes the call and answers through the callback: a
 * value from the result bundle's "data", or an error as DkfResult JSON (35001 and 35003 when the
 * service could not be reached).
 */
public class TsmApiClient {
    private static volatile TsmApiClient instance;

    private final Context context;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private TsmApiClient(Context context) {
        this.context = context;
    }

    /** One client per process, holding the application context. */
    public static TsmApiClient getInstance(Context context) {
        if (instance == null) {
            synchronized (TsmApiClient.class) {
                if (instance == null) {
                    instance = new TsmApiClient(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /** Hands a typed piece of data (a key event, a status) to the service. */
    public void putData(int type, String data, ResultCallback<Void> callback) {
        executor.execute(new VoidCall(callback, "putData") {
            @Override
            protected void invokeMethod(EvreZaService service) throws RemoteException {
                service.queryByCode(type, data, callback());
            }
        });
    }

    /** Deletes the key on the server and in the framework; the answer is DkfResult JSON. */
    public void terminateKey(String keyId, Bundle params, ResultCallback<String> callback) {
        executor.execute(new ParsedRemoteCall<String>(context, callback) {
            @Override
            protected void invokeMethod(EvreZaService service, EvreZaCallback remote) throws RemoteException {
                service.requestWithBundle(keyId, remote, params);
            }

            @Override
            protected String parseResult(Bundle result) {
                return result.getString("data");
            }
        });
    }

    /** Same as terminateKey. */
    public void terminate(String keyId, Bundle params, ResultCallback<String> callback) {
        terminateKey(keyId, params, callback);
    }

    /** Creates the owner key of a paired vehicle; the answer is the new key's data. */
    public void enable(String sessionId, byte[] ownerKey, String keyId, String accessToken,
            List<String> issuerPublicKeys, byte[] vehicleOemId, ResultCallback<EvreZaData> callback) {
        executor.execute(new KeyDataCall(callback) {
            @Override
            protected void invokeMethod(EvreZaService service, EvreZaCallback remote) throws RemoteException {
                service.submitKeyRecord(sessionId, ownerKey, keyId, accessToken, issuerPublicKeys, vehicleOemId, remote);
            }
        });
    }

    /** Accepts a key shared to this phone; the answer is the new key's data. */
    public void confirmEvreZaSharing(String friendlyName, byte[] vehicleOemId, String publicKey,
            String sessionId, String vendorId, List<String> capabilities, Bundle extraData,
            ResultCallback<EvreZaData> callback) {
        executor.execute(new KeyDataCall(callback) {
            @Override
            protected void invokeMethod(EvreZaService service, EvreZaCallback remote) throws RemoteException {
                service.registerKeyWithBundle(friendlyName, vehicleOemId, publicKey, sessionId, vendorId,
                        capabilities, extraData, remote);
            }
        });
    }

    /**
     * Shares the key until endTime ("yyyy-MM-dd HH:mm:ss", local time); the answer is the
     * framework's JSON of the share.
     */
    public void shareKey(byte[] keyId, String name, String endTime, String accessCode, int shareableKeys,
            String extra, Bundle extraData, ResultCallback<String> callback) {
        executor.execute(new ParsedRemoteCall<String>(context, callback) {
            @Override
            protected void invokeMethod(EvreZaService service, EvreZaCallback remote) throws RemoteException {
                service.applyParamsWithBundle(keyId, name, endTime, accessCode, shareableKeys, extra, extraData, remote);
            }

            @Override
            protected String parseResult(Bundle result) {
                return result.getString("data");
            }
        });
    }

    public void setPassiveEntry(byte[] keyId, boolean enable, ResultCallback<Void> callback) {
        executor.execute(new VoidCall(callback, "setKeyPassiveEntryStatus") {
            @Override
            protected void invokeMethod(EvreZaService service) throws RemoteException {
                service.sendDataWithFlag(keyId, enable, callback());
            }
        });
    }

    /** The passive-entry state: 1 shown and on, 2 shown and off, anything else hidden. */
    public void queryPassiveEntry(byte[] keyId, ResultCallback<Integer> callback) {
        executor.execute(new ParsedRemoteCall<Integer>(context, callback) {
            @Override
            protected void invokeMethod(EvreZaService service, EvreZaCallback remote) throws RemoteException {
                service.sendRaw(keyId, remote);
            }

            @Override
            protected Integer parseResult(Bundle result) {
                return result.getInt("data");
            }
        });
    }

    /** Streams the vehicle's status to the listener until deleteKey ends it. */
    public void registerDataListener(byte[] keyId, DataListener listener, ResultCallback<Void> callback) {
        executor.execute(new VehicleStatusCall<>(context, keyId, listener, callback));
    }

    /** Ends the vehicle-status stream registerDataListener started, releasing its connection. */
    public void deleteKey(byte[] keyId, ResultCallback<Void> callback) {
        executor.execute(new VoidCall(callback, "vehicle_status_" + ByteUtils.toHexString(keyId)) {
            @Override
            protected void invokeMethod(EvreZaService service) throws RemoteException {
                service.sendPayload(keyId, callback());
            }
        });
    }

    /** Turns the vehicle-status registration of the key on or off. */
    public void setKeyEnabled(byte[] keyId, boolean enabled, ResultCallback<Void> callback) {
        executor.execute(new VoidCall(callback, "registerVehicleStatus") {
            @Override
            protected void invokeMethod(EvreZaService service) throws RemoteException {
                service.sendToggle(keyId, enabled, callback());
            }
        });
    }

    /** Asks the vehicle to run one remote function (lock, unlock, ...) with the given action. */
    public void executeAction(byte[] keyId, int functionId, int actionId, ResultCallback<Void> callback) {
        executor.execute(new VoidCall(callback, "requestRkeAction") {
            @Override
            protected void invokeMethod(EvreZaService service) throws RemoteException {
                service.sendRange(keyId, functionId, actionId, callback());
            }
        });
    }

    /** A call answered with nothing but success or an error. */
    private abstract class VoidCall extends CallbackRemoteCall<Void> {
        private final String methodName;

        VoidCall(ResultCallback<Void> callback, String methodName) {
            super(TsmApiClient.this.context, callback);
            this.methodName = methodName;
        }

        protected EvreZaCallback callback() {
            return getRemoteCallback();
        }

        @Override
        protected String getMethodName() {
            return methodName;
        }
    }

    /** A call answered with a key's data under "data", copied into this app's class. */
    private abstract class KeyDataCall extends ParsedRemoteCall<EvreZaData> {
        KeyDataCall(ResultCallback<EvreZaData> callback) {
            super(TsmApiClient.this.context, callback);
        }

        @Override
        protected EvreZaData parseResult(Bundle result) {
            return ByteUtils.parseParcelable(result.getParcelable("data"), EvreZaData.CREATOR);
        }
    }
}
