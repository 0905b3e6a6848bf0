/*
 * Implements NfcOperation for older platform versions by calling hidden NfcAdapter methods, and a
 * vendor NXP adapter class, through reflection on the default adapter. Failures are logged and
 * mapped to fallback values: -1 for routing and config, an empty array for firmware, and null for
 * the key. Only setListenTechMask rethrows, and only when the hidden method itself threw an
 * IOException.
 */
package app.nfc2;

import android.nfc.NfcAdapter;

import com.dalmedor.smartcard.Coder;

import com.miui.dalmedor.entity.CardInfoFactory;
import com.miui.dalmedor.util.LogUtil;
import com.miui.dalmedor.util.ReflectionUtils;
import com.miui.dalmedor.util.AppEnvironment;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NfcOperationBaseImpl implements NfcOperation {

    /**
     * Looked up fresh on every call rather than cached; null when the device has no NFC.
     */
    private NfcAdapter getNfcAdapter() {
        return NfcAdapter.getDefaultAdapter(AppEnvironment.getContext());
    }

    @Override
    public boolean isSeRouted() {
        // Only routing value 1 counts as routed, so the -1 failure value reads as not routed.
        return getSeRouting() == 1;
    }

    @Override
    public void setListenTechMask(int discoveryMask, int techMask) throws IOException {
        NfcAdapter nfcAdapter = getNfcAdapter();
        if (nfcAdapter != null) {
            // Stays 0 when discoveryMask has neither bit 0x10 nor bit 0x1, and 0 is still passed
            // to the adapter.
            int originalMask = 0;
            // Bit 0x10 wins over bit 0x1. For example, discoveryMask 0x11 with techMask 0x10 gives
            // 202637312, and with techMask 0 gives 201326592.
            if ((discoveryMask & 0x10) == 16) {
                if ((techMask & 0x10) == 16) {
                    originalMask = 202637312;
                } else {
                    originalMask = 201326592;
                }
            } else if ((discoveryMask & 1) == 1) {
                // Only the low four tech bits count here. techMask 0x100 has none of them set and
                // maps to 2, while techMask 0x3 maps to 1.
                if ((techMask & 0xf) <= 0) {
                    originalMask = 2;
                } else {
                    originalMask = 1;
                }
            }
            try {
                LogUtil.d("NfcOperationBaseImpl setListenTechMask:" + originalMask);
                ReflectionUtils.invoke(nfcAdapter, "setListenTechMask", new Class[]{Integer.TYPE}, originalMask);
            } catch (InvocationTargetException e) {
                LogUtil.e("NfcOperationBaseImpl setListenTechMask", e);
                // Only an IOException raised inside the hidden method reaches the caller, wrapped
                // in a new IOException. Other invocation failures and a missing method are logged
                // and swallowed.
                if (e.getCause() instanceof IOException) {
                    throw new IOException(e.getCause());
                }
            } catch (NoSuchMethodException | IllegalAccessException e) {
                LogUtil.e("NfcOperationBaseImpl setListenTechMask", e);
            }
        }
    }

    @Override
    public byte[] getFwVersion() {
        // Starting from the shared empty array makes every early return and the catch report no
        // version.
        byte[] fwVer = Constants.EMPTY_BYTES;
        try {
            Class<?> nxpNfcAdapterClass = ReflectionUtils.forName("com.nxp.nfc.NxpNfcAdapter");
            if (nxpNfcAdapterClass == null) {
                return fwVer;
            }
            Method getNxpNfcAdapterMethod = ReflectionUtils.getMethod(nxpNfcAdapterClass, "getNxpNfcAdapter", NfcAdapter.class);
            if (getNxpNfcAdapterMethod == null) {
                return fwVer;
            }
            Object nxpNfcAdapter = ReflectionUtils.invokeMethod(getNxpNfcAdapterMethod, null, getNfcAdapter());
            if (nxpNfcAdapter == null) {
                return fwVer;
            }
            // The vendor call has to return exactly 1 before the version is read; null or any
            // other value means no version.
            Object retValue = ReflectionUtils.invoke(nxpNfcAdapter, "extSmartcardApi", new Class[]{Integer.TYPE}, 1);
            if (retValue == null || (int) retValue != 1) {
                return fwVer;
            }
            fwVer = (byte[]) ReflectionUtils.invoke(nxpNfcAdapter, "getFwVersion", null);
            if (fwVer == null) {
                return Constants.EMPTY_BYTES;
            }
        } catch (Exception e) {
            LogUtil.w("getting fw version fails: " + e);
            return fwVer;
        }

        LogUtil.d("current fw version: " + Coder.bytesToHexString(fwVer));
        // Replies of two bytes or fewer count as no version; for example, a 2-byte reply returns
        // the empty array.
        if (fwVer.length > 2) {
            return fwVer;
        }
        return Constants.EMPTY_BYTES;
    }

    @Override
    public String getSignedSpiPk() {
        try {
            // Reads the key through a bank-card entity's terminal. An I/O failure or an interrupt
            // yields null, and an interrupt also restores the thread's interrupt flag.
            return CardInfoFactory.makeCardInfo("BANKCARD", null).getTerminal().getSignedSpiPK();
        } catch (IOException e) {
            LogUtil.e("getSignedSpiPk error", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LogUtil.e("getSignedSpiPk is interrupted.", e);
        }
        return null;
    }

    @Override
    public int getSeRouting() {
        NfcAdapter nfcAdapter = getNfcAdapter();
        if (nfcAdapter != null) {
            try {
                // Any exception, including a null result that fails to unbox to int, gives -1.
                int val = (int) ReflectionUtils.invoke(nfcAdapter, "getSeRouting", null);
                return val;
            } catch (Exception e) {
                LogUtil.e("getEseRouting", e);
                return -1;
            }
        }
        return -1;
    }

    @Override
    public int setConfig(String config) {
        NfcAdapter nfcAdapter = getNfcAdapter();
        if (nfcAdapter != null) {
            try {
                // A missing adapter or any reflection failure gives -1.
                return (int) ReflectionUtils.invoke(nfcAdapter, "setConfig", new Class[]{String.class}, config);
            } catch (Exception e) {
                LogUtil.e("setConfig", e);
                return -1;
            }
        }
        return -1;
    }
}
