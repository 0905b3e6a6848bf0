/*
 * Declares the NFC controller operations the app relies on: secure-element routing, listen
 * technology masks, firmware version, a signed public key and config strings. The custom RF config
 * methods throw NfcFeatureException unless an implementation overrides them, and getFeatureVersion
 * reports 0, so callers can treat these as unsupported. isEnabled queries the platform default
 * adapter through the app context on each call.
 */
package app.nfc2;

import android.nfc.NfcAdapter;

import com.miui.dalmedor.util.AppEnvironment;

import errors.NfcFeatureException;

import java.io.IOException;

public interface NfcOperation {
    boolean isSeRouted();
    void setListenTechMask(int discoveryMask, int techMask) throws IOException;

    byte[] getFwVersion();
    String getSignedSpiPk();
    int getSeRouting();
    int setConfig(String config);

    default boolean setCustomRFConfig(String config) throws NfcFeatureException {
        throw new NfcFeatureException();
    }

    default void saveCustomRFConfigResult(String result, int finalStatus) throws NfcFeatureException {
        throw new NfcFeatureException();
    }

    default int getCustomRFConfig() throws NfcFeatureException {
        throw new NfcFeatureException();
    }

    default boolean setCustomRFConfigWithType(String config, int type) throws NfcFeatureException {
        throw new NfcFeatureException();
    }

    default int getFeatureVersion(String feature) {
        return 0;
    }

    /** Whether the device's NFC is switched on. */
    default boolean isEnabled() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(AppEnvironment.getContext());
        // A device without NFC hardware yields a null adapter, which is reported as disabled.
        return adapter != null && adapter.isEnabled();
    }

    /** Whether NFC can be used now, that is, it is switched on. */
    default boolean isAvailable() {
        return isEnabled();
    }
}
