/*
 * Supplies device facts to the SDK. The device id is built from the VAID and kept in a static
 * field once a non-empty VAID arrives. The model name is chosen by a fixed set of legacy code
 * names, SIM numbers come from IssueCardViewModel, and the secure element is reported as usable
 * only while NFC is on and routed.
 */
package com.miui.dalmedor.mitsmsdk;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.text.TextUtils;

import com.miui.dalmedor.util.DeviceInfoProvider;
import com.miui.dalmedor.util.IssueCardViewModel;
import com.miui.dalmedor.util.Logger;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import v4.VaidProvider;

import app.nfc2.NfcOperatorFactory;

public class DeviceInfoImpl implements DeviceInfoProvider {
    /**
     * Shared by all instances and null until VaidProvider returns a non-empty VAID, so every call
     * asks again until one arrives.
     */
    private static String sDeviceId;
    private static final String DEVICE_TYPE = Build.DEVICE;
    private static final String DEVICE_MODEL = Build.MODEL;
    private static Set<String> sLegacyDeviceSet = new HashSet<>();

    @Override
    public String getDeviceFirmwareVersion() {
        return "dalmedor";
    }

    static {
        // Build.DEVICE values for which getDeviceModel answers with Build.MODEL instead.
        sLegacyDeviceSet.add("gemini");
        sLegacyDeviceSet.add("scorpio");
        sLegacyDeviceSet.add("capricorn");
        sLegacyDeviceSet.add("natrium");
        sLegacyDeviceSet.add("lithium");
    }

    @Override
    public String getDeviceId(Context context) {
        String vaid;
        if (TextUtils.isEmpty(sDeviceId)) {
            vaid = VaidProvider.getVaid(context);
            // A VAID "abc" is cached as "vaid_abc"; an empty VAID leaves the cache unset, and the
            // method returns null.
            if (!TextUtils.isEmpty(vaid)) sDeviceId = "vaid_" + vaid;
            Logger.verbose("getVAID vaid:" + vaid);
        }
        return sDeviceId;
    }

    @Override
    public String getDeviceModel() {
        // Older devices report a code name, so the marketing model is used for them
        if (sLegacyDeviceSet.contains(DEVICE_TYPE)) {
            return DEVICE_MODEL;
        }
        // Any device outside the legacy set reports its Build.DEVICE value.
        return DEVICE_TYPE;
    }

    @Override
    public int getDeviceType() {
        return 1;
    }

    @Override
    public List<String> getSIMNumber() {
        List<String> simNumbers = IssueCardViewModel.getSimNumbers();
        return simNumbers;
    }

    public boolean isEseEnabled(Context context) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        // A missing adapter or NFC switched off gives false without asking the NFC operator.
        if (adapter != null && adapter.isEnabled()) {
            return NfcOperatorFactory.getOperation().isSeRouted();
        }
        return false;
    }
}
