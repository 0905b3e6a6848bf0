// Stand-in for the system digital-key framework's service interface (com.xiaomi.evreza); in-process binder only.
package evreza.framework;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.xiaomi.evreza.ccc.api.KeyConfigurationData;

/**
 * The system digital-key framework that the app's DKF service hands its callers' requests to.
 * Only the calls the app makes.
 */
public interface IEvreZaFramework extends IInterface {
    String DESCRIPTOR = "evreza.framework.IEvreZaFramework";

    byte[] transceive(int slotId, byte[] data) throws RemoteException;

    void setOption(String pkg, String tag, ResultCallback callback) throws RemoteException;

    void getEvreZa(String tag, ResultCallback callback) throws RemoteException;

    void queryParameter(String destinationId, String transactionId, ResultCallback callback) throws RemoteException;

    void stopScanning(ResultCallback callback) throws RemoteException;

    void sendData(String pkg, String tag, byte[] command, ResultCallback callback) throws RemoteException;

    void setCallback(String pkg, String tag, EventCallback callback) throws RemoteException;

    void setStatusCallback(String tag, EventCallback callback) throws RemoteException;

    void removeKey(String pkg, String tag) throws RemoteException;

    void releaseSession(String tag) throws RemoteException;

    void setTimeout(String tag, int value1, int value2, ResultCallback callback) throws RemoteException;

    void provisionKey(String tag, String method, String param1, int param2, ResultCallback callback) throws RemoteException;

    void transmitData(String requestId, int value1, int value2, byte[] data, ResultCallback callback) throws RemoteException;

    void checkStatus(String appId, ResultCallback callback) throws RemoteException;

    void loadKeys(String vid, int[] values, ResultCallback callback) throws RemoteException;

    void setMask(String tripId, int[] values, ResultCallback callback) throws RemoteException;

    void queryState(String vehicleId, ResultCallback callback) throws RemoteException;

    void setConfiguration(String tag, KeyConfigurationData config, ResultCallback callback) throws RemoteException;

    void openUri(Uri uri, ResultCallback callback) throws RemoteException;

    void selectApplet(String destinationId, ResultCallback callback) throws RemoteException;

    void writeUriData(Uri uri, byte[] data, ResultCallback callback) throws RemoteException;

    void configureKey(String tag, KeyConfigurationData config, String payload, ResultCallback callback) throws RemoteException;

    void deleteKey(String pkg, String appId) throws RemoteException;

    void finishSession(String appId) throws RemoteException;

    void disableKey(String appId, ResultCallback callback) throws RemoteException;

    void updateKey(String deviceId, String vehicleId, String wirelessType, ResultCallback callback) throws RemoteException;

    void addListener(String tag, DataCallback callback) throws RemoteException;

    void bindMonitor(String pkg, String tag, MonitorCallback callback) throws RemoteException;

    void registerMonitor(String tag, MonitorCallback callback) throws RemoteException;

    void readUri(Uri uri, ResultCallback callback) throws RemoteException;

    void writeData(String tag, byte[] command, ResultCallback callback) throws RemoteException;

    void deactivate(String vid, ResultCallback callback) throws RemoteException;

    void deleteUri(Uri uri, ResultCallback callback) throws RemoteException;

    void shutdown(ResultCallback callback) throws RemoteException;

    void lookupKey(String blob, String options, ResultCallback callback) throws RemoteException;

    void resetKey(String appId, ResultCallback callback) throws RemoteException;

    void listItems(String tag, String[] items, ResultCallback callback) throws RemoteException;

    void setRange(String tag, int value1, int value2, ResultCallback callback) throws RemoteException;

    void writeUri(Uri uri, byte[] data, ResultCallback callback) throws RemoteException;

    void unregister(String seId, ResultCallback callback) throws RemoteException;

    void configureChannels(String tag, int[] value1, int[] value2, boolean subscribe, ResultCallback callback) throws RemoteException;

    void openChannel(String value1, String value2, ResultCallback callback) throws RemoteException;

    void setEnabled(String deviceId, boolean enabled, ResultCallback callback) throws RemoteException;

    void resume(ResultCallback callback) throws RemoteException;

    void deactivateEvreZa(String key, ResultCallback callback) throws RemoteException;

    void cancelSession(String vehicleId, ResultCallback callback) throws RemoteException;

    void verifyKey(String pkg, ResultCallback callback) throws RemoteException;

    void unregisterAll(ResultCallback callback) throws RemoteException;

    void attachListener(String template, ResultCallback callback) throws RemoteException;

    void closeChannel(String tag) throws RemoteException;

    abstract class Stub extends Binder implements IEvreZaFramework {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The framework's binder as given in this process, or null when it is not one. */
        public static IEvreZaFramework asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IEvreZaFramework ? (IEvreZaFramework) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
