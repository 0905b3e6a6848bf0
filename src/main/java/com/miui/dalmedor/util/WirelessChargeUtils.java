/*
 * Reads the wireless charging "tx adapt" value through the hidden MIUI charging class IMiCharge by
 * reflection, parsing its string result to an int.
 */
package com.miui.dalmedor.util;

import java.lang.reflect.Method;

public class WirelessChargeUtils {
    public static int getWirelessChargeTxAdapt() {
        Class<?> iMiChargeClass = ReflectionUtils.findClass("miui.util.IMiCharge");
        Method getInstance = ReflectionUtils.findMethod(iMiChargeClass, "getInstance");
        Object iMiCharge = ReflectionUtils.invoke(getInstance, iMiChargeClass);
        if (iMiCharge != null) {
            try {
                String txAdapt = (String) ReflectionUtils.invokeMethod(iMiCharge, "getTxAdapt", null);
                if (txAdapt != null && txAdapt.length() != 0) {
                    // A non-numeric string throws NumberFormatException, which is logged; then 0
                    // is returned as for a null or empty value.
                    return Integer.parseInt(txAdapt);
                }
            } catch (Exception e) {
                Logger.logException("occurs an exception for wireless charging", e);
            }
        }
        return 0;
    }
}
