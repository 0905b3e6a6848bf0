// Stand-in for the phone's vendor UWB OEM service (system service "VendorUwbOemService").
package stubs.device;

import android.os.RemoteException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import uwb.oem.UwbOemService;
import uwb.oem.UwbSessionCallback;
import uwb.oem.UwbVendorCallback;

/**
 * The vendor UWB service: it is up, keeps the callbacks registered with it, and answers each
 * vendor UCI command through the vendor callback with the UCI status OK and no parameters. There
 * is no UWB chip, so no session ever reports ranging.
 */
public final class VendorUwb extends UwbOemService.UwbOemServiceStub {
    public static final String NAME = "VendorUwbOemService";
    static final byte STATUS_OK = 0;

    private final Map<Integer, UwbSessionCallback> sessions = new ConcurrentHashMap<>();
    private volatile UwbVendorCallback vendor;

    @Override
    public void setOemMode(int sessionId) {
        sessions.remove(sessionId);
    }

    @Override
    public void registerSessionCallback(int sessionId, UwbSessionCallback callback) {
        sessions.put(sessionId, callback);
    }

    @Override
    public void registerVendorCallback(UwbVendorCallback callback) {
        vendor = callback;
    }

    @Override
    public void reset() {
        vendor = null;
        sessions.clear();
    }

    @Override
    public boolean isServiceReady() {
        return true;
    }

    @Override
    public void sendVendorUci(int gid, int oid, byte[] payload) throws RemoteException {
        UwbVendorCallback callback = vendor;
        if (callback != null) {
            callback.onVendorUciResponse(STATUS_OK, gid, new byte[]{STATUS_OK});
        }
    }
}
