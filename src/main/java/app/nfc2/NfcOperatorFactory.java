/*
 * Lazily creates one shared factory that picks an NfcOperation once: the MiNfcAdapter-based one
 * when the build codename is "S" or the SDK level is above R, and the base one otherwise.
 * getOperation returns that same instance on every call.
 */
package app.nfc2;

import android.os.Build;

public class NfcOperatorFactory {
    /**
     * volatile so the double-checked lock in getInstance publishes a fully constructed factory.
     */
    private static volatile NfcOperatorFactory instance;
    private NfcOperation operation;

    private NfcOperatorFactory() {
        boolean isAndroidS = Build.VERSION.CODENAME.equals("S");
        if (isAndroidS || Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            operation = new NfcOperatorApi31Impl();
        } else {
            operation = new NfcOperationBaseImpl();
        }
    }

    private static NfcOperatorFactory getInstance() {
        if (instance == null) {
            synchronized(NfcOperatorFactory.class) {
                if (instance == null) {
                    instance = new NfcOperatorFactory();
                }
            }
        }
        return instance;
    }

    public static NfcOperation getOperation() {
        return getInstance().operation;
    }

}
