/*
 * Looks up the extension service binder registered as "nfc.st_ext" and caches its
 * INfcAdapterStExtensions proxy in a static field shared by all instances. The manager uses that
 * proxy to fetch the wallet adapter. Constructing an instance or calling getService fills the
 * cache. getWalletAdapterInterface reads the field directly, so one of the two must run first.
 */
package nfc;

import android.nfc.NfcAdapter;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import java.util.HashMap;

public final class NfcStExtensionsManager {
    private static final HashMap<NfcAdapter, NfcStExtensionsManager> sInstances = new HashMap<>();
    private static INfcAdapterStExtensions sService;


    public NfcStExtensionsManager() {
        sService = getService();

    }

    /**
     * Looks the service up only once. It throws RuntimeException if the service is not registered.
     */
    public static INfcAdapterStExtensions getService() {
        if (sService == null) {
            IBinder b = ServiceManager.getService("nfc.st_ext");
            if (b == null) {
                throw new RuntimeException("Cannot retrieve service :nfc.st_ext");
            }
            sService = INfcAdapterStExtensions.Stub.asInterface(b);
        }
        return sService;
    }


    /**
     * Unlike getService, this replaces the cached proxy even when one exists. It throws if the
     * service is gone.
     */
    void recoverService(Exception e) {
        Log.e("NfcAdapterStExtensions", "NFC Adapter ST Extensions dead - attempting to recover");
        IBinder b = ServiceManager.getService("nfc.st_ext");
        if (b == null) {
            throw new RuntimeException("Cannot retrieve service :nfc.st_ext");
        }
        sService = INfcAdapterStExtensions.Stub.asInterface(b);
    }


    public INfcWalletAdapter getWalletAdapterInterface() {
        Log.i("NfcAdapterStExtensions", "getNfcWalletAdapterInterface()");
        try {
            INfcWalletAdapter i = sService.getNfcWalletAdapterInterface();
            return i;
        } catch (RemoteException e) {
            // The proxy is refreshed, but this call still returns null, so the caller has to ask
            // again.
            recoverService(e);
            return null;
        }
    }
}
