// Stand-in for the system ICCOA digital-key framework's service interface (com.xiaomi.evreza); in-process binder only.
package evreza.callback;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * The ICCOA key framework the app's ICCOA service hands its callers' requests to. Only the calls
 * the app makes; every answer comes through the EvreZaCallback as a result bundle or an error.
 */
public interface EvreZaFramework extends IInterface {
    String DESCRIPTOR = "evreza.callback.EvreZaFramework";

    void register(EvreZaCallback callback) throws RemoteException;

    void queryByType(int type, String value, EvreZaCallback callback) throws RemoteException;

    void syncKeys(String sessionId, byte[] ownerKey, String keyId, String token, List<String> values,
            byte[] vehicleId, EvreZaCallback callback) throws RemoteException;

    void confirmKeySharing(String friendlyName, byte[] vehicleOemId, String publicKey, String sessionId,
            String vendorId, List<String> capabilities, byte[] vehicleId, EvreZaCallback callback)
            throws RemoteException;

    void startSession(String friendlyName, byte[] vehicleOemId, String publicKey, String sessionId,
            String vendorId, List<String> capabilities, byte[] vehicleId, EvreZaCallback callback,
            Bundle extras) throws RemoteException;

    void requestAccess(byte[] keyId, String endTime, String name, String accessCode, int shareableKeys,
            String extra, EvreZaCallback callback) throws RemoteException;

    void startAccess(byte[] keyId, String name, String endTime, String accessCode, int shareableKeys,
            String extra, EvreZaCallback callback, Bundle extras) throws RemoteException;

    void verifyKey(byte[] keyId, byte[] vehicleOemId, EvreZaCallback callback) throws RemoteException;

    void getStatus(byte[] keyId, EvreZaCallback callback) throws RemoteException;

    void getInfo(byte[] keyId, String pkg, EvreZaCallback callback) throws RemoteException;

    void connectDevice(byte[] keyId, String pkg, DataListenerRemote listener, EvreZaCallback callback)
            throws RemoteException;

    void bindListener(byte[] keyId, ByteResponse listener, String pkg, EvreZaCallback callback)
            throws RemoteException;

    void removeItem(byte[] keyId, String pkg, EvreZaCallback callback) throws RemoteException;

    void setOption(byte[] keyId, boolean enabled, String pkg, EvreZaCallback callback) throws RemoteException;

    void updateItems(byte[] keyId, int[] items, boolean enabled, String pkg, EvreZaCallback callback)
            throws RemoteException;

    void writeRecord(byte[] keyId, int functionId, int actionId, String pkg, EvreZaCallback callback)
            throws RemoteException;

    void sendSecure(byte[] keyId, int functionId, int actionId, byte[] data, String pkg,
            EvreZaCallback callback) throws RemoteException;

    void sendPacket(byte[] keyId, int functionId, int actionId, byte[] data, String pkg) throws RemoteException;

    void sendData(byte[] keyId, byte[] data, EvreZaCallback callback) throws RemoteException;

    void process(byte[] keyId, byte[] data, EvreZaCallback callback) throws RemoteException;

    void notifyProprietaryData(byte[] keyId, byte[] data, EvreZaCallback callback) throws RemoteException;

    void applyConfig(byte[] keyId, int index, byte[] data, EvreZaCallback callback) throws RemoteException;

    void setRange(byte[] keyId, int start, int length, EvreZaCallback callback) throws RemoteException;

    void setFlag(byte[] keyId, boolean disabled, EvreZaCallback callback) throws RemoteException;

    void setSecureMode(byte[] keyId, boolean enabled, EvreZaCallback callback) throws RemoteException;

    void release(byte[] keyId, EvreZaCallback callback) throws RemoteException;

    void stopService(byte[] keyId, EvreZaCallback callback) throws RemoteException;

    void cancel(byte[] keyId, EvreZaCallback callback) throws RemoteException;

    void addFileListener(FileListener listener) throws RemoteException;

    abstract class Stub extends Binder implements EvreZaFramework {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The framework's binder as given in this process, or null when it is not one. */
        public static EvreZaFramework asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof EvreZaFramework ? (EvreZaFramework) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
