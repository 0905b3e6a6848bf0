package com.miui.dalmedor.evreza.ccc.api;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.xiaomi.evreza.ccc.api.KeyConfigurationData;

import evreza.framework.DataCallback;
import evreza.framework.EventCallback;
import evreza.framework.MonitorCallback;
import evreza.framework.ResultCallback;

/**
 * The binder interface of the app's digital-key service (DKFService, action
 * "com.miui.dalmedor.evreza.ccc.api.action.DKF_SERVICE"): each call is handed on to the system key
 * framework, and its outcome comes back through the ResultCallback.
 */
public interface ITsmEvreZaFramework extends IInterface {
    String DESCRIPTOR = "com.miui.dalmedor.evreza.ccc.api.ITsmEvreZaFramework";

    void queryAppState(String appId, ResultCallback callback) throws RemoteException;

    void sendCommand(String intention, String method, String param1, int param2, ResultCallback callback) throws RemoteException;

    void releaseKey(String appId, ResultCallback callback) throws RemoteException;

    void cancelRequest(String ticketId, ResultCallback callback) throws RemoteException;

    @Deprecated
    void reset() throws RemoteException;

    void sendUri(Uri file, ResultCallback callback) throws RemoteException;

    void unbindService2(String appId, ResultCallback callback) throws RemoteException;

    void sendBytesToSlot(int slot, byte[] data, ResultCallback callback) throws RemoteException;

    void lockKey(String destinationId, ResultCallback callback) throws RemoteException;

    void bindCallback(String trip, EventCallback callback, ResultCallback resultCallback) throws RemoteException;

    void setTags(String tag, String[] pairs, ResultCallback callback) throws RemoteException;

    void writeBlock(String group, int type, int size, byte[] data, ResultCallback callback) throws RemoteException;

    @Deprecated
    void cancelSharingSessionStub(String sessionId, ResultCallback callback) throws RemoteException;

    void deactivate(String appId, ResultCallback callback) throws RemoteException;

    void refreshKey(String trip, ResultCallback callback) throws RemoteException;

    void writeUriData(Uri file, byte[] data, ResultCallback callback) throws RemoteException;

    void registerListener(ResultCallback callback) throws RemoteException;

    void openUri(Uri uri, ResultCallback callback) throws RemoteException;

    void sendApdu(String tag, byte[] command, ResultCallback callback) throws RemoteException;

    void configureChannel(String tag, int[] param, int[] param1, boolean isSaved, ResultCallback callback) throws RemoteException;

    void startSession(String tag, int action, int vid, ResultCallback callback) throws RemoteException;

    void bindKey(String destinationId, String keyId, ResultCallback callback) throws RemoteException;

    void attachStatusCallback(String trip, MonitorCallback callback, ResultCallback resultCallback) throws RemoteException;

    void transmitData(String tag, byte[] command, ResultCallback callback) throws RemoteException;

    void queryUri(Uri document, ResultCallback callback) throws RemoteException;

    void updateKeyInfo(String value1, String value2, String mode, ResultCallback callback) throws RemoteException;

    void verifyPin(String blob, String options, ResultCallback callback) throws RemoteException;

    void getKeyStatus(String key, ResultCallback callback) throws RemoteException;

    void provisionKey(String type, KeyConfigurationData configData, String extra, ResultCallback callback) throws RemoteException;

    @Deprecated
    void deleteKey(String trip, ResultCallback callback) throws RemoteException;

    void setSlotIds(String key, int[] values, ResultCallback callback) throws RemoteException;

    void stopSession(String trip, ResultCallback callback) throws RemoteException;

    void unregisterListener(ResultCallback callback) throws RemoteException;

    void getAppInfo(String seId, ResultCallback callback) throws RemoteException;

    void selectApplet(String template, ResultCallback callback) throws RemoteException;

    void disconnect(ResultCallback callback) throws RemoteException;

    void readBlock(String tag, int slot3, int slot4, ResultCallback callback) throws RemoteException;

    void checkStatus(String serverKey, ResultCallback callback) throws RemoteException;

    void queryIds(String id, int[] transactionId, ResultCallback callback) throws RemoteException;

    void setEnabled(String deviceId, boolean isEnabled, ResultCallback callback) throws RemoteException;

    @Deprecated
    void attachDataCallback(String key, DataCallback callback, ResultCallback resultCallback) throws RemoteException;

    void setParameter(String trip, String destinationId, ResultCallback callback) throws RemoteException;

    @Deprecated
    void connect(ResultCallback callback) throws RemoteException;

    void clearAll(ResultCallback callback) throws RemoteException;

    void writeUriBytes(Uri resourceUri, byte[] data, ResultCallback callback) throws RemoteException;

    void configureKey(String keyTag, KeyConfigurationData config, ResultCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements ITsmEvreZaFramework {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service's binder as bound in this process; a binder of another process is not
         * marshalled (null).
         */
        public static ITsmEvreZaFramework asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof ITsmEvreZaFramework ? (ITsmEvreZaFramework) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
