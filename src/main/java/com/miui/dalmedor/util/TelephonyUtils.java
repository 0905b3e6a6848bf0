/*
 * Reads the number of SIM slots and the phone number of each slot, reaching platform telephony
 * classes only by reflection so the code still runs where they are missing. The slot count comes
 * from miui.telephony.TelephonyManager and falls back to 1. For each slot the number is asked
 * first from the activation service with a bounded wait, then from the active subscription of that
 * slot. Any number found is normalized through miui.telephony.PhoneNumberUtils$PhoneNumber,
 * falling back to plain separator stripping.
 */
package com.miui.dalmedor.util;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.xiaomi.accountsdk.activate.ActivateManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Util for reflecting calling some APIs of TelephonyManager and PhoneNumbers.
 * APIs: {@link android.telephony.TelephonyManager},
 * {@link android.telephony.PhoneNumberUtils},
 * {@link miui.telephony.TelephonyManager},
 * {@link miui.telephony.PhoneNumberUtils}.
 */

public class TelephonyUtils {

    private static final String TAG = "TelephonyUtils";
    /**
     * This wait applies once per slot, so building the slot list can block for up to this many
     * milliseconds times the slot count.
     */
    private static final int GET_ACTIVATE_PHONE_NUMBER_TIMEOUT = 500; // ms

    private TelephonyUtils() {
    }

    /**
     * Calls the no-argument method named by methodFieldKey on the instance returned by the static
     * getDefault. The result is null when the class or either method is not found or the call
     * throws, so callers must supply their own default.
     */
    private static Object getMiuiSimInfo(String methodFieldKey) {
        Class<?> telephonyManagerClass = ReflectUtil.getClassFromName(
                "miui.telephony.TelephonyManager");

        Method methodGetDefault = ReflectUtil.getMethod(telephonyManagerClass, "getDefault");
        Method methodOperatorInfo = ReflectUtil.getMethod(telephonyManagerClass, methodFieldKey);
        if (telephonyManagerClass != null && methodGetDefault != null
                && methodOperatorInfo != null) {
            try {
                return ReflectUtil.invoke(methodOperatorInfo, ReflectUtil.invoke(methodGetDefault,
                        null));
            } catch (Exception e) {
                Log.e(TAG, "error happen while getting miui sim information", e);
            }
        }
        return null;
    }

    public static int getPhoneCount() {
        Object retValue = getMiuiSimInfo("getPhoneCount");
        // A null result means the lookup failed, so one slot is assumed and slot 0 is still
        // probed.
        return retValue == null ? 1 : (Integer) retValue;
    }

    /**
     * Blocks up to GET_ACTIVATE_PHONE_NUMBER_TIMEOUT for the activation info of the slot; a
     * timeout or any other exception is only logged at debug level and yields null.
     */
    public static String getLineNumberFromAccount(Context context, int slotId) {
        String lineNumber = null;
        ActivateManager.ActivateManagerFuture futureResult = null;
        try {
            futureResult =  ActivateManager.get(context).getActivateInfo(slotId);
            lineNumber = futureResult.getResult(GET_ACTIVATE_PHONE_NUMBER_TIMEOUT,
                    TimeUnit.MILLISECONDS).getString("activate_phone");
        } catch (Exception e) {
            Log.d(TAG, "get line number failed", e);
        } finally {
            // Cancelling in finally stops a request that timed out or failed from staying pending
            // after this method returns.
            if (futureResult != null) {
                futureResult.cancel(true);
            }
        }
        return lineNumber;
    }

    /**
     * Resolves SubscriptionManager.from(context), then the active SubscriptionInfo for the slot,
     * then its number. If any class or method is not found or any step returns null, the result is
     * null.
     */
    private static String getLineNumberFromSlotIndex(Context context, int slotIndex) {
        Class<?> subscriptionManagerClass = ReflectUtil.getClassFromName(
                "android.telephony.SubscriptionManager");
        Method from = ReflectUtil.getMethod(subscriptionManagerClass, "from",
                new Class[]{Context.class});
        Method getActiveSubscriptionInfo = ReflectUtil.getMethod(subscriptionManagerClass,
                        "getActiveSubscriptionInfoForSimSlotIndex", new Class[]{int.class});
        Class<?> subscriptionInfoClass = ReflectUtil.getClassFromName(
                "android.telephony.SubscriptionInfo");
        Method getNumber = ReflectUtil.getMethod(subscriptionInfoClass, "getNumber");

        String lineNumber = null;
        if (subscriptionManagerClass != null && from != null
                && getActiveSubscriptionInfo != null && getNumber != null) {
            Object subscriptionManagerObj = ReflectUtil.invoke(from, null, context);
            if (subscriptionManagerObj != null) {
                Object subscriptionInfoObj = ReflectUtil.invoke(getActiveSubscriptionInfo,
                        subscriptionManagerObj, slotIndex);
                if (subscriptionInfoObj != null) {
                    lineNumber = (String) ReflectUtil.invoke(getNumber, subscriptionInfoObj);
                }
            }
        }
        return lineNumber;
    }

    /**
     * Return slotId and his line number pair list.
     */
    public static List<Pair<Integer, String>> getLineNumberAndSlotIdPair(Context context) {
        // Slots without any number are left out, so the list can be shorter than the slot count
        // and its slot ids need not be contiguous. For example, with two slots where only slot 1
        // has a number, the result is just [(1, number)].
        List<Pair<Integer, String>> slotIdLineNumber = new ArrayList<Pair<Integer, String>>();
        // getPhoneCount is re-evaluated by reflection on every iteration.
        for (int slotId = 0; slotId < getPhoneCount(); slotId++) {
            String number = getLineNumberFromAccount(context, slotId);
            if (TextUtils.isEmpty(number)) {
                // The subscription lookup is used only when the activation service gave nothing.
                number = getLineNumberFromSlotIndex(context, slotId);
            }
            if (!TextUtils.isEmpty(number)) {
                // Normalization runs with both flags false before the pair is added.
                number = normalizedNumber(number, false, false);
                slotIdLineNumber.add(new Pair<Integer, String>(slotId, number));
            }
        }
        return slotIdLineNumber;
    }

    public enum Operator {
        NONE,
        CMCC,
        UNICOM,
        TELECOM,
    }

    /**
     * Parses the number through miui.telephony.PhoneNumberUtils.PhoneNumber.
     */
    private static Object getPhoneNumberInstance(Class<?> clazz, CharSequence source)
            throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException,
            IllegalAccessException {
        // Invokes the static parse(CharSequence); reflective failures propagate to
        // normalizedNumber, which catches them.
        Method method = clazz.getMethod("parse", new Class[]{CharSequence.class});
        return method.invoke(null, source);
    }

    /**
     * miui.telephony.PhoneNumberUtils.normalizedNumber.
     */
    private static String normalizedNumber(CharSequence number, boolean e164, boolean vmn) {
        // Null or empty input returns "" without any reflection.
        if (TextUtils.isEmpty(number)) {
            return "";
        }

        // The separator-stripped text is the fallback result, e.g. "12-34 56" becomes "123456". It
        // is kept when the class is missing or any reflective step throws.
        String ret = PhoneNumberUtils.stripSeparators(number.toString());
        try {
            Class<?> clazz = Class.forName("miui.telephony.PhoneNumberUtils$PhoneNumber");
            Object instance = getPhoneNumberInstance(clazz, number);
            if (instance != null) {
                Method getNormalizedNumber = clazz.getMethod("getNormalizedNumber", boolean.class,
                        boolean.class);
                Method recycle = clazz.getMethod("recycle");
                // The normalized value is read before recycle is called on the parsed instance; if
                // getNormalizedNumber throws, recycle is skipped and the stripped text is
                // returned.
                ret = (String) getNormalizedNumber.invoke(instance, e164, vmn);
                recycle.invoke(instance);
            }
        } catch (Exception e) {
            LogUtils.d("normalizedNumber failed! errorMsg :" + e.getMessage());
        }
        return ret;
    }
}
