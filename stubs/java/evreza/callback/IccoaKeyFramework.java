// Stand-in for the system digital-key framework (package com.xiaomi.evreza), its ICCOA service: owner keys kept in memory, no car and no secure-element applet.
package evreza.callback;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import dkf.ipc.IccoaRequestService;

/**
 * The ICCOA digital-key framework the app's ICCOA service binds. It keeps the phone's ICCOA keys:
 * an owner pairing with a vehicle (its OEM id, brand, the link's session) creates the key on the
 * secure element through the wallet's request service (ICCOA2DKFRequestService, request 4097:
 * the wallet runs the backend's key creation and answers the result as JSON {resultCode,
 * resultMsg, data}), and the key's data goes back to the caller. Answers come on the framework's
 * own thread; failures are that JSON with the framework's code (20000 invalid parameter, 36001 the
 * backend refused, 35005 an operation this stand-in does not offer).
 */
public class IccoaKeyFramework extends EvreZaFramework.Stub {
    static final String WALLET = "com.miui.dalmedor";
    static final String REQUEST_SERVICE = "com.miui.dalmedor.service.ICCOA2DKFRequestService";
    static final int CREATE_KEY = 4097;
    static final int INVALID_PARAMETER = 20000;
    static final int SERVER_FAILED = 36001;
    static final int UNSUPPORTED = 35005;

    /** One ICCOA key on this phone. */
    static final class Key {
        final String keyId;
        final String vehicleOemId;
        final String vehicleBrandId;
        final String friendlyName;

        Key(String keyId, String vehicleOemId, String vehicleBrandId, String friendlyName) {
            this.keyId = keyId;
            this.vehicleOemId = vehicleOemId;
            this.vehicleBrandId = vehicleBrandId;
            this.friendlyName = friendlyName;
        }
    }

    private final Context context;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "iccoa-key-framework");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Key> keys = new ConcurrentHashMap<>();
    private volatile IccoaRequestService requestService;

    public IccoaKeyFramework(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * createEvreZa: pairs with the vehicle the owner's link names and creates its key. The
     * wallet hands on the friendly name, the vehicle id, the link's session id, the brand, the
     * vehicle's radios and the OEM id, in this order.
     */
    @Override
    public void syncKeys(String friendlyName, byte[] vehicleId, String sessionId, String vehicleBrandId,
                         List<String> technologies, byte[] vehicleOemId, EvreZaCallback callback) {
        worker.execute(() -> {
            try {
                if (vehicleOemId == null || vehicleOemId.length == 0 || vehicleBrandId == null || vehicleBrandId.isEmpty()) {
                    callback.onError(error(INVALID_PARAMETER, "vehicle OEM and brand are required"));
                    return;
                }
                String oem = hex(vehicleOemId);
                JSONObject params = new JSONObject();
                params.put("vehicleOEMId", oem);
                params.put("vehicleBrandId", vehicleBrandId);
                params.put("vehicleId", vehicleId == null ? "" : hex(vehicleId));
                params.put("friendlyName", friendlyName == null ? "" : friendlyName);
                params.put("sessionId", sessionId == null ? "" : sessionId);
                params.put("vehicleWirelessCapabilities", new JSONArray(technologies == null ? List.of() : technologies));
                JSONObject answer = new JSONObject(request(CREATE_KEY, params.toString()));
                String keyId = answer.optString("data");
                if (answer.optInt("resultCode", -1) != 0 || keyId.isEmpty()) {
                    callback.onError(error(SERVER_FAILED, answer.optString("resultMsg")));
                    return;
                }
                Key key = new Key(keyId.toUpperCase(Locale.ROOT), oem, vehicleBrandId, params.optString("friendlyName"));
                keys.put(key.keyId, key);
                callback.onResult(keyData(key));
            } catch (Exception e) {
                try {
                    callback.onError(error(SERVER_FAILED, String.valueOf(e.getMessage())));
                } catch (RemoteException ignored) {
                    // the caller is gone
                }
            }
        });
    }

    /** The keys on this phone, by id. */
    public Map<String, Key> getKeys() {
        return keys;
    }

    /** The result bundle of a key: "data", the key record parcel the wallet reads. */
    private static Bundle keyData(Key key) {
        Parcel p = Parcel.obtain();
        p.writeByteArray(key.keyId.getBytes(StandardCharsets.UTF_8));
        p.writeByteArray(null);
        p.writeString(key.friendlyName);
        p.writeString(null);
        p.writeString(null);
        p.writeString(null);
        p.writeInt(1);
        p.writeInt(2);
        p.setDataPosition(0);
        com.miui.dalmedor.evreza.iccoa2.api.EvreZaData data =
                com.miui.dalmedor.evreza.iccoa2.api.EvreZaData.CREATOR.createFromParcel(p);
        p.recycle();
        data.setKeyId(key.keyId);
        Bundle b = new Bundle();
        b.putParcelable("data", data);
        return b;
    }

    private static String error(int code, String message) {
        try {
            return new JSONObject().put("resultCode", code).put("resultMsg", message).toString();
        } catch (org.json.JSONException e) {
            return "{\"resultCode\":" + code + "}";
        }
    }

    private String request(int type, String param) throws RemoteException {
        IccoaRequestService service = requestService;
        if (service == null) {
            IBinder binder = evreza.framework.CarKeyFramework.bindAndWait(context, new ComponentName(WALLET, REQUEST_SERVICE), () -> requestService = null);
            service = (IccoaRequestService) binder.queryLocalInterface("com.miui.dalmedor.dkf.IICCOA2DKFRequestService");
            requestService = service;
        }
        String answer = service.exchangeText(type, param);
        return answer == null ? error(SERVER_FAILED, "no answer") : answer;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format(Locale.ROOT, "%02X", b));
        }
        return sb.toString();
    }

    // ---- what this stand-in does not offer: each answers the callback with 35005 ----

    private static void unsupported(EvreZaCallback callback) throws RemoteException {
        if (callback != null) {
            callback.onError(error(UNSUPPORTED, "not offered"));
        }
    }

    @Override
    public void register(EvreZaCallback callback) {
    }

    @Override
    public void queryByType(int type, String value, EvreZaCallback callback) throws RemoteException {
        unsupported(callback);
    }

    @Override
    public void confirmKeySharing(String friendlyName, byte[] vehicleOemId, String publicKey, String sessionId,
                                  String vendorId, List<String> capabilities, byte[] vehicleId, EvreZaCallback callback)
            throws RemoteException {
        unsupported(callback);
    }

    @Override
    public void startSession(String friendlyName, byte[] vehicleOemId, String publicKey, String sessionId,
                             String vendorId, List<String> capabilities, byte[] vehicleId, EvreZaCallback callback,
                             Bundle extras) throws RemoteException {
        unsupported(callback);
    }

    @Override
    public void requestAccess(byte[] keyId, String endTime, String name, String accessCode, int shareableKeys,
                              String extra, EvreZaCallback callback) throws RemoteException {
        unsupported(callback);
    }

    @Override
    public void startAccess(byte[] keyId, String name, String endTime, String accessCode, int shareableKeys,
                            String extra, EvreZaCallback callback, Bundle extras) throws RemoteException {
        unsupported(callback);
    }

    @Override
    public void verifyKey(byte[] keyId, byte[] vehicleOemId, EvreZaCallback callback) throws RemoteException {
        unsupported(callback);
    }

    @Override
    public void getStatus(byte[] keyId, EvreZaCallback callback) throws RemoteException {
        unsupported(callback);
    }

    @Override
    public void getInfo(byte[] keyId, String pkg, EvreZaCallback callback) throws RemoteException {
        unsupported(callback);
    }

    @Override
    public void connectDevice(byte[] keyId, String pkg, DataListenerRemote listener, EvreZaCallback callback)
            throws RemoteException {
        unsupported(callback);
    }

    @Override
    public void bindListener(byte[] keyId, ByteResponse listener, String pkg, EvreZaCallback callback)
            throws RemoteException {
        unsupported(callback);
    }

    @Override
    public void removeItem(byte[] keyId, String pkg, EvreZaCallback callback) throws RemoteException {
        unsupported(callback);
    }

    @Override
    public void setOption(byte[] keyId, boolean enabled, String pkg, EvreZaCallback callback) throws RemoteException {
        unsupported(callback);
    }

    @Override
    public void updateItems(byte[] keyId, int[] items, boolean enabled, String pkg, EvreZaCallback callback)
            throws RemoteException {
        unsupported(callback);
    }

    @Override
    public void writeRecord(byte[] keyId, int functionId, int actionId, String pkg, EvreZaCallback callback)
            throws RemoteException {
        unsupported(callback);
    }

    @Override
    public void sendSecure(byte[] keyId, int functionId, int actionId, byte[] data, String pkg,
                           EvreZaCallback callback) throws RemoteException {
        unsupported(callback);
    }

    @Override
    public void sendPacket(byte[] keyId, int functionId, int actionId, byte[] data, String pkg) {
    }

    @Override
    public void sendData(byte[] keyId, byte[] data, EvreZaCallback callback) throws RemoteException {
        unsupported(callback);
    }

    @Override
    public void process(byte[] keyId, byte[] data, EvreZaCallback callback) throws RemoteException {
        unsupported(callback);
    }

    @Override
    public void notifyProprietaryData(byte[] keyId, byte[] data, EvreZaCallback callback) throws RemoteException {
        unsupported(callback);
    }

    @Override
    public void applyConfig(byte[] keyId, int index, byte[] data, EvreZaCallback callback) throws RemoteException {
        unsupported(callback);
    }

    @Override
    public void setRange(byte[] keyId, int start, int length, EvreZaCallback callback) throws RemoteException {
        unsupported(callback);
    }

    @Override
    public void setFlag(byte[] keyId, boolean disabled, EvreZaCallback callback) throws RemoteException {
        unsupported(callback);
    }

    @Override
    public void setSecureMode(byte[] keyId, boolean enabled, EvreZaCallback callback) throws RemoteException {
        unsupported(callback);
    }

    @Override
    public void release(byte[] keyId, EvreZaCallback callback) throws RemoteException {
        unsupported(callback);
    }

    @Override
    public void stopService(byte[] keyId, EvreZaCallback callback) throws RemoteException {
        unsupported(callback);
    }

    @Override
    public void cancel(byte[] keyId, EvreZaCallback callback) throws RemoteException {
        unsupported(callback);
    }

    @Override
    public void addFileListener(FileListener listener) {
    }
}
