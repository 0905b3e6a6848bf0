/*
 * Reads the phone numbers of the device's SIM slots and opens the dialer. getLineNumbers walks
 * every slot index below getSimCount. For each slot it prefers the number recorded by the account
 * SDK's ActivateManager, falls back to the subscription's own number, and then normalizes the
 * result. Platform and MIUI telephony calls go through reflection, and their lookups are checked
 * for null, so an absent class or method gives a null result or a default.
 */
package com.miui.tsmclient.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.ReflectionUtils;

public class PhoneNumberUtils2 {
    public static void dialNumber(Context context, String number) {
        Intent intent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + number));
        // NEW_TASK allows starting from a Context that is not an Activity; ACTION_DIAL only fills
        // in the dialer and does not place the call.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static List<Pair<Integer, String>> getLineNumbers(Context context) {
        List<Pair<Integer, String>> numbers = new ArrayList<>();
        // Only slots with a non-empty number are added, paired with their slot index, so a
        // two-slot phone with one readable number yields a single pair such as (1, number).
        for (int i = 0; i < getSimCount(); i++) {
            String activatePhone = getActivatedPhoneNumber(context, i);
            if (TextUtils.isEmpty(activatePhone)) {
                activatePhone = getSubscriberNumber(context, i);
            }
            if (!TextUtils.isEmpty(activatePhone)) {
                String phoneNumber = normalizePhoneNumber(activatePhone, false, false);
                numbers.add(new Pair<>(i, phoneNumber));
            }
        }
        return numbers;
    }

    public static String getActivatedPhoneNumber(Context context, int slot) {
        String phoneNumber = null;
        ActivateManager.ActivateManagerFuture future = null;
        try {
            future = ActivateManager.get(context).getActivateInfo(slot);
            // Waits at most 500 ms for the account service. A timeout, a null bundle or any other
            // error is logged and yields null, and the finally block cancels the future so that a
            // late answer is dropped.
            Bundle bundle = future.getResult(500L, TimeUnit.MILLISECONDS);
            phoneNumber = bundle.getString("activate_phone");
        } catch (Exception e) {
            Log.d("TelephonyUtils", "get line number failed", e);
        } finally {
            if (future != null) {
                future.cancel(true);
            }
        }
        return phoneNumber;
    }

    private static String getSubscriberNumber(Context context, int slot) {
        // Calls
        // SubscriptionManager.from(context).getActiveSubscriptionInfoForSimSlotIndex(slot).getNumber()
        // through reflection; the result is null when a lookup fails or the slot has no active
        // subscription.
        Class<?> clazz = ReflectionUtils.findClass("android.telephony.SubscriptionManager");
        Method fromMethod = ReflectionUtils.findMethod(clazz, "from", Context.class);
        Method getInfoMethod = ReflectionUtils.findMethod(clazz, "getActiveSubscriptionInfoForSimSlotIndex", Integer.TYPE);
        Class<?> clazz2 = ReflectionUtils.findClass("android.telephony.SubscriptionInfo");
        Method getNumberMethod = ReflectionUtils.findMethod((Class) clazz2, "getNumber");
        String phoneNumber = null;
        if (clazz != null && fromMethod != null && getInfoMethod != null && getNumberMethod != null) {
            Object obj = ReflectionUtils.invoke(fromMethod, null, context);
            if (obj != null) {
                Object info = ReflectionUtils.invoke(getInfoMethod, obj, Integer.valueOf(slot));
                if (info != null) {
                    phoneNumber = (String) ReflectionUtils.invoke(getNumberMethod, info);
                }
            }
        }
        return phoneNumber;
    }

    private static Object callMiuiTelephony(String str) {
        // Calls a no-argument method, by name, on the default MIUI TelephonyManager instance; the
        // result is null when the class or either method is missing or the call throws.
        Class<?> clazz = ReflectionUtils.findClass("miui.telephony.TelephonyManager");
        Method getDefaultMethod = ReflectionUtils.findMethod(clazz, "getDefault");
        Method method = ReflectionUtils.findMethod(clazz, str);
        Object obj = null;
        if (clazz != null && getDefaultMethod != null && method != null) {
            try {
                Object telephonyManager = ReflectionUtils.invoke(getDefaultMethod, null);
                obj = ReflectionUtils.invoke(method, telephonyManager);
            } catch (Exception e) {
                Log.e("TelephonyUtils", "error happen while getting miui sim information", e);
            }
        }
        return obj;
    }

    public static int getSimCount() {
        Object result = callMiuiTelephony("getPhoneCount");
        // Defaults to one slot when the MIUI call gives nothing, so slot 0 is still read on
        // devices without it.
        if (result == null) {
            return 1;
        } else {
            return (Integer) result;
        }
    }

    private static Object parsePhoneNumber(Class<?> phoneNumberClass, CharSequence charSequence) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        // Invokes the static parse(CharSequence) of the given class; reflection errors propagate
        // to the catch in normalizePhoneNumber.
        Method parseMethod = phoneNumberClass.getMethod("parse", new Class[]{CharSequence.class});
        return parseMethod.invoke(null, new Object[]{charSequence});
    }

    private static String normalizePhoneNumber(CharSequence phoneCharSequence, boolean z, boolean z2) {
        if (TextUtils.isEmpty(phoneCharSequence)) {
            return "";
        }
        // The number with its separators stripped is the fallback result, for example "+1
        // 555-0100" becomes "+15550100". It is returned as is when the MIUI class is absent, when
        // parse returns null or when any reflective step throws.
        String stripped = PhoneNumberUtils.stripSeparators(phoneCharSequence.toString());
        try {
            Class<?> phoneNumberClass = Class.forName("miui.telephony.PhoneNumberUtils$PhoneNumber");
            Object phoneNumberObj = parsePhoneNumber(phoneNumberClass, phoneCharSequence);
            if (phoneNumberObj != null) {
                Class<?>[] classArray = new Class[2];
                classArray[0] = Boolean.TYPE;
                classArray[1] = Boolean.TYPE;
                Method getNormalizedNumber = phoneNumberClass.getMethod("getNormalizedNumber", classArray);
                Method recycle = phoneNumberClass.getMethod("recycle");
                // z and z2 are passed through unchanged, and recycle runs only after the
                // normalized string has been read.
                stripped = (String) getNormalizedNumber.invoke(phoneNumberObj, z, z2);
                recycle.invoke(phoneNumberObj) ;
            }
        } catch (Exception e) {
            Logger.log("normalizedNumber failed! errorMsg :" + e.getMessage());
        }
        return stripped;
    }
}
