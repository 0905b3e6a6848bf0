/*
 * Wraps an INfcWalletAdapter so callers get plain results instead of RemoteException. Each method
 * forwards to the adapter call of the same name. On a remote failure it logs through onRemoteError
 * and returns a default: null for strings and byte arrays, false for booleans. The adapter is held
 * in a static field, so every instance uses the adapter passed to the most recently constructed
 * client.
 */
package nfc;

import android.os.RemoteException;
import android.util.Log;

public final class NfcWalletClient
{
    private static INfcWalletAdapter sAdapter;

    /**
     * Construct the Wallet Adapter client
     *
     * @param adapter associated wallet adapter
     */
    public NfcWalletClient(INfcWalletAdapter adapter) {
        sAdapter = adapter;
    }


    /**
     * Call when error happen
     *
     * @param ex exception received
     */
    void onRemoteError(Exception ex) {
        // Only logs. The same adapter is used again on the next call.
        Log.e("NfcWalletAdapter", "NFC Wallet Adapter ST Extensions dead - recover by close / open, TODO");
    }


    /**
     * @param message to send
     * @return answer received, or null on error
     */
    public String processRequest(String message) {
        // Null means either a remote failure or a null reply from the remote; the two cannot be
        // told apart.
        String response = null;
        try {
            response = sAdapter.processWalletRequest(message);
        } catch (RemoteException e) {
            onRemoteError(e);
        }

        return response;
    }

    /**
     * @param enabled set the state
     * @return true if successful
     */
    public boolean rawRfMode(boolean enabled) {
        // False covers both a remote failure and a false reply.
        boolean response = false;
        try {
            response = sAdapter.rawRfMode(enabled);
        } catch (RemoteException e) {
            onRemoteError(e);
        }
        return response;
    }

    public boolean rawRfAuth(int timeout) {
        boolean response = false;
        try {
            // The int is forwarded unchanged as the adapter's rfMode argument.
            response = sAdapter.rawRfAuth(timeout);
        } catch (RemoteException e) {
            onRemoteError(e);
        }
        return response;
    }

    public byte[] rawSeAuth(byte[] message) {
        byte[] response = null;
        try {
            response = sAdapter.rawSeAuth(message);
        } catch (RemoteException e) {
            onRemoteError(e);
        }
        return response;
    }

    /**
     * A null callback is forwarded as is, and the proxy sends it as a null binder.
     */
    public boolean registerRawRfAuthCallback(INfcWalletRawCallback message) {
        boolean response = false;
        try {
            response = sAdapter.registerRawRfAuthCallback(message);
        } catch (RemoteException e) {
            onRemoteError(e);
        }
        return response;
    }

    public boolean unregisterRawRfAuthCallback() {
        boolean response = false;
        try {
            response = sAdapter.unregisterRawRfAuthCallback();
        } catch (RemoteException e) {
            onRemoteError(e);
        }
        return response;

    }
}
