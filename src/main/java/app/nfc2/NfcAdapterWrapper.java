/*
 * Wraps the context's default NfcAdapter, which is null on devices without NFC, and calls a hidden
 * adapter method by reflection. A missing adapter, or any reflection failure after logging, yields
 * false.
 */
package app.nfc2;

import android.content.Context;
import android.nfc.NfcAdapter;

import com.miui.dalmedor.util.LogUtil;
import com.miui.dalmedor.util.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;

public class NfcAdapterWrapper {
    private NfcAdapter adapter;

    public NfcAdapterWrapper(Context context) {
        adapter = NfcAdapter.getDefaultAdapter(context);
    }

    public boolean isNdefPushDisabled() {
        if (adapter == null) {
            return false;
        }
        try {
            // The boxed result of invoking disableNdefPush with no arguments is unboxed and
            // returned as is.
            return (boolean) ReflectionUtils.invoke(adapter, "disableNdefPush", null);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            LogUtil.e("NfcAdapterWrapper disableNdefPush", e);
            return false;
        }
    }
}
