/*
 * Implements NfcOperation for newer platform versions by calling a vendor MiNfcAdapter class
 * through reflection, creating a new adapter from the app context for each call. Most methods log
 * failures and return a fallback: 0, -1, false, null, an empty string or an empty array.
 * setListenTechMask converts the app's tech mask into the adapter's form, reads the current
 * setting back through getDiscoveryTech2 to skip redundant writes, then passes a DiscoveryParams
 * object to setDiscoveryTech. getDiscoveryTech2 does the reverse conversion and requires
 * getAdapterVersion to report at least 1.
 */
package app.nfc2;

import android.content.Context;

import com.miui.dalmedor.util.LogUtil;
import com.miui.dalmedor.util.ReflectionUtils;
import com.miui.dalmedor.util.AppEnvironment;
import com.dalmedor.smartcard.Coder;

import errors.NfcFeatureException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

public class NfcOperatorApi31Impl implements NfcOperation {

    /**
     * Builds a new instance through its Context constructor on every call, so this class keeps no
     * adapter state.
     */
    private Object getMiNfcAdapter() {
        Class cls = ReflectionUtils.forName("com.xiaomi.nfc.MiNfcAdapter");
        return ReflectionUtils.newInstance(cls, new Class[]{Context.class}, AppEnvironment.getContext());
    }

    @Override
    public boolean isSeRouted() {
        // As in the base implementation, only routing value 1 counts, and the -1 failure value
        // reads as not routed.
        return getSeRouting() == 1;
    }

    @Override
    public int getFeatureVersion(String feature) {
        try {
            // Any Throwable, including a null result that fails to unbox, falls back to 0.
            return (int) ReflectionUtils.invoke(getMiNfcAdapter(), "getFeatureVersion", new Class[]{String.class}, feature);
        } catch (Throwable th) {
            LogUtil.e("getFeatureVersion", th);
        }
        return 0;
    }

    @Override
    public void setListenTechMask(int discoveryMask, int techMask) throws IOException {
        Object miNfcAdapter = getMiNfcAdapter();
        if (miNfcAdapter == null) {
            return;
        }
        // Modes with bit 0x10 or 0x20 are left untouched; getDiscoveryTech2 refuses the same
        // modes.
        if ((discoveryMask & 0x10) == 16 || (discoveryMask & 0x20) == 32) {
            return;
        }
        int sdkTechMask = 0;
        // Mode bit 0x1 keeps the low four tech bits, and mode bit 0x2 with tech bit 0x100 adds
        // 0x300. For example, discoveryMask 0x3 with techMask 0x105 gives 0x5 | 0x300 = 0x305.
        if ((discoveryMask & 1) == 1) {
            sdkTechMask = 15 & techMask;
        }
        if ((discoveryMask & 2) == 2 && (techMask & 0x100) == 256) {
            sdkTechMask |= 0x300;
        }

        try {
            // Compares against the app-side techMask, since getDiscoveryTech2 converts back to
            // that form. For example, mode 0x1 with techMask 0x5 and an adapter mask of 0x5 reads
            // back 0x5 and skips the write. If the read fails, the write still goes ahead.
            int currentTechMask = getDiscoveryTech2(discoveryMask);
            LogUtil.d(String.format("techMask is set from %s to %s", currentTechMask, techMask));
            if (currentTechMask == techMask) {
                return;
            }
        } catch (NfcFeatureException e) {
            LogUtil.e("getDiscoveryTech failed", e);
        }

        try {
            // DiscoveryParams is a nested vendor class built from the raw mode and the converted
            // mask.
            Class<?> discoveryParamsClass = ReflectionUtils.forName("com.xiaomi.nfc.MiNfcAdapter$DiscoveryParams");
            Object discoveryParams = ReflectionUtils.newInstance(discoveryParamsClass, new Class[]{int.class, int.class}, discoveryMask, sdkTechMask);
            ReflectionUtils.invoke(miNfcAdapter, "setDiscoveryTech", new Class[]{discoveryParamsClass}, discoveryParams);
        } catch (InvocationTargetException e) {
            LogUtil.e("NfcOperatorApi31Impl setListenTechMask", e);
            // Only an IOException thrown inside setDiscoveryTech is rethrown, wrapped; other
            // reflection failures are logged only.
            if (e.getCause() instanceof IOException) {
                throw new IOException(e.getCause());
            }
        } catch (NoSuchMethodException | IllegalAccessException e) {
            LogUtil.e("NfcOperatorApi31Impl setListenTechMask", e);
        }
    }

    @Override
    public byte[] getFwVersion() {
        try {
            // Only chips whose name starts with NXP report a version. getChipName returns an empty
            // string on failure, so that case also yields the empty array.
            if (getChipName().startsWith("NXP")) {
                Object miNfcAdapter = getMiNfcAdapter();
                Object retValue = ReflectionUtils.invoke(miNfcAdapter, "extSmartcardApi", new Class[]{int.class}, 1);
                if (retValue == null || (int) retValue != 1) {
                    return Constants.EMPTY_BYTES;
                }
                String fwVer = (String) ReflectionUtils.invoke(miNfcAdapter, "getFwVersion", null);
                if (fwVer == null || fwVer.length() < 6) {
                    return Constants.EMPTY_BYTES;
                }
                fwVer = fwVer.replace(".", "");
                // Rotates the first three character pairs; for example, "11.22.33" becomes
                // "112233", then "223311", which is decoded as hex into three bytes.
                return Coder.hexStringToBytes(fwVer.substring(2, 4) + fwVer.substring(4, 6) + fwVer.substring(0, 2));
            }
        } catch (Exception e) {
            LogUtil.e("getFwVersion", e);
        }
        return Constants.EMPTY_BYTES;
    }

    @Override
    public String getSignedSpiPk() {
        try {
            // The reflected method is named getSpiSignedPK; any failure gives null.
            return (String) ReflectionUtils.invoke(getMiNfcAdapter(), "getSpiSignedPK", null);
        } catch (Exception e) {
            LogUtil.e("getSignedSpiPk", e);
        }
        return null;
    }

    @Override
    public boolean setCustomRFConfig(String param) {
        try {
            // The config arrives as a hex string and is decoded to bytes first. Anything thrown,
            // including by decoding, gives false.
            boolean val = (boolean) ReflectionUtils.invoke(getMiNfcAdapter(), "setCustomRFConfig", new Class[]{byte[].class}, Coder.hexStringToBytes(param));
            return val;
        } catch (Throwable e) {
            LogUtil.e("setCustomRFConfig", e);
        }
        return false;
    }

    @Override
    public void saveCustomRFConfigResult(String param, int finalStatus) {
        try {
            // Returns nothing, and failures are only logged, so the caller cannot tell whether
            // saving worked.
            ReflectionUtils.invoke(getMiNfcAdapter(), "saveCustomRFConfigResult", new Class[]{byte[].class, Integer.TYPE}, Coder.hexStringToBytes(param), finalStatus);
        } catch (Throwable e) {
            LogUtil.e("saveCustomRFConfigResult", e);
        }
    }

    @Override
    public int getCustomRFConfig() {
        try {
            // Returns 0 on any failure.
            int val = (int) ReflectionUtils.invoke(getMiNfcAdapter(), "getCustomRFConfig", null);
            return val;
        } catch (Throwable e) {
            LogUtil.e("getCustomRFConfig", e);
        }
        return 0;
    }

    @Override
    public boolean setCustomRFConfigWithType(String param, int type) {
        try {
            // Uses the same reflected method name as the one-argument form; the extra int
            // parameter type selects the overload.
            boolean val = (boolean) ReflectionUtils.invoke(getMiNfcAdapter(), "setCustomRFConfig", new Class[]{byte[].class, int.class}, Coder.hexStringToBytes(param), type);
            return val;
        } catch (Throwable e) {
            LogUtil.e("setCustomRFConfig", e);
        }
        return false;
    }

    @Override
    public int getSeRouting() {
        try {
            // Returns -1 on failure, matching the base implementation.
            int val = (int) ReflectionUtils.invoke(getMiNfcAdapter(), "getSeRouting", null);
            return val;
        } catch (Exception e) {
            LogUtil.e("getEseRouting", e);
            return -1;
        }
    }

    /**
     * Returns an empty string on failure, so the NXP prefix check in getFwVersion simply fails.
     */
    public String getChipName() {
        try {
            String val =  (String) ReflectionUtils.invoke(getMiNfcAdapter(), "getChipName", null);
            return val;
        } catch (Exception e) {
            LogUtil.e("NfcOperatorApi31Impl getChipName", e);
            return "";
        }
    }

    public int getDiscoveryTech2(int discoveryMask) throws NfcFeatureException {
        try {
            // Every failure, including these two refusals, leaves through the catch below as an
            // NfcFeatureException wrapping the cause.
            if ((discoveryMask & 0x10) == 16 || (discoveryMask & 0x20) == 32) {
                throw new NfcFeatureException("the mode is not supported");
            }

            // Versions below 1, including the 0 that getAdapterVersion returns on failure, are
            // refused.
            if (getAdapterVersion() < 1) {
                throw new NfcFeatureException("getDiscoveryTech is not supported is current version");
            }

            Object discoveryParams = ReflectionUtils.invoke(getMiNfcAdapter(), "getDiscoveryTech", new Class[]{int.class}, discoveryMask);
            Object x = ReflectionUtils.invoke(discoveryParams, "getTechMask", null);
            int sdkTechMask = (int) x;
            int techMask = 0;
            // Reverses setListenTechMask's conversion: when both 0x300 bits are set they map back
            // to 0x100, and under mode bit 0x1 the adapter mask is copied whole. For example, mode
            // 0x1 with adapter mask 0x5 gives 0x5.
            if ((discoveryMask & 2) == 2 && (sdkTechMask & 0x300) == 0x300) {
                techMask |= 0x100;
            }
            if ((discoveryMask & 1) == 1) {
                techMask |= sdkTechMask;
            }
            LogUtil.d(String.format("getDiscoveryTech(mode: %s) techMask from nfc is %s, converted mask is %s", discoveryMask, x, techMask));

            return techMask;
        } catch (Throwable th) {
            LogUtil.e("getOriginalDiscoveryTech failed", th);
            throw new NfcFeatureException(th);
        }
    }

    public int getAdapterVersion() {
        try {
            // Returns 0 on failure, which getDiscoveryTech2 treats as unsupported.
            int i = (int) ReflectionUtils.invoke(getMiNfcAdapter(), "getVersion", null);
            LogUtil.d("NfcAdapter.version = " + i);
            return i;
        } catch (Throwable th) {
            LogUtil.e("getVersion", th);
            return 0;
        }
    }

    @Override
    public int setConfig(String config) {
        try {
            // Returns -1 on any failure.
            return (int) ReflectionUtils.invoke(getMiNfcAdapter(), "setConfig", new Class[]{String.class}, config);
        } catch (Exception e) {
            LogUtil.e("setConfig", e);
            return -1;
        }
    }
}
