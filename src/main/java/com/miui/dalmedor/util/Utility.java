/*
 * Static helpers for the app: building a view URI for an activity id and resolving it into an
 * explicit launch intent through EntranceManager, and computing an MD5 hex digest. They also ask
 * the app's own service to assign a card to the power-button double press, and raise or release
 * process protection through whichever of two platform classes is present.
 */
package com.miui.dalmedor.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.miui.dalmedor.entity.CardInfo;
import app.entrance.EntranceManager;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utility extends WebViewHelper {

    /**
     * This extra is set to true on the intent returned by createActivityEntry when the id cannot
     * be resolved.
     */
    public static final String FLAG_IS_NOT_VALID = "flag_is_not_valid";

    private Utility() {
    }

    public static Uri getActivityUri(String activityId) {
        // The id is inserted unescaped into the query of a fixed view URI.
        return Uri.parse(String.format("https://app.walletdemo.example?id=%s", activityId));
    }

    /**
     * Builds an intent for the activity registered to the given activity id.
     */
    public static Intent createActivityEntry(final Context context, final String activityId) {
        final Intent uriIntent = new Intent(Intent.ACTION_VIEW, Utility.getActivityUri(activityId));
        // parseIntent maps the view URI to an entry; null means nothing is registered for this id.
        EntranceManager.EntranceResult entranceItem = EntranceManager.getInstance(context).parseIntent(uriIntent, null);

        Intent intent = new Intent();
        if (entranceItem == null) {
            LogUtils.d("createActivityEntry failed! id:" + activityId);
            // The failure intent carries no component, only this flag, so callers can test it
            // before starting the intent.
            intent.putExtra(FLAG_IS_NOT_VALID, true);
            return intent;
        }

        // The entry id is used as a class name inside the caller's own package, and the entry's
        // extras are copied over.
        intent.setClassName(context, entranceItem.getEntryId());
        intent.putExtras(entranceItem.getExtras());
        return intent;
    }

    public static String md5(String string) {
        String resultString = null;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, and a null string throws here.
            md5.update(string.getBytes());
            StringBuilder builder = new StringBuilder();

            for (byte hexByte : md5.digest()) {
                // Each byte becomes two uppercase hex digits, so the result is always 32
                // characters; null is returned only if MD5 is unavailable.
                builder.append(String.format("%02X", hexByte));
            }

            resultString = builder.toString();
        } catch (NoSuchAlgorithmException e) {
            LogUtils.e("md5 error", e);
        }

        return resultString;
    }

    /**
     * Asks this app's service to set the given card for double-pressing the power button.
     */
    public static void setDoublePressPower(Context context, CardInfo cardInfo) {
        // A null context makes the call a silent no-op.
        if (context == null) {
            return;
        }

        Intent intent = new Intent("com.miui.dalmedor.action.SET_DOUBLE_PRESS_POWER");
        // Setting the package keeps the intent inside this app's package.
        intent.setPackage("com.miui.dalmedor");
        intent.putExtra("card_info", cardInfo);
        context.startService(intent);
    }

    public static void protectCurrentProcess(boolean isProtected) {
        final String processManagerClassName = "miui.process.ProcessManager";
        Class<?> clazz = ReflectUtil.getClassFromName(processManagerClassName);
        // When ProcessManager exists it is the only path tried, and the method returns without
        // reaching the fallback.
        if (clazz != null) {
            Method method = ReflectUtil.getMethod(clazz, "protectCurrentProcess",
                    new Class[]{boolean.class});
            ReflectUtil.invoke(method, null, isProtected);
            LogUtils.d("call protectCurrentProcess success");
            return;
        }

        final String whetstoneManagerClassName = "com.miui.whetstone.WhetstoneActivityManager";
        clazz = ReflectUtil.getClassFromName(whetstoneManagerClassName);
        if (clazz != null) {
            // In the fallback, protection promotes the application level with the argument 2 and
            // unprotection releases the promotion. If neither class exists, nothing happens.
            if (isProtected) {
                Method method = ReflectUtil.getMethod(clazz, "promoteApplicationLevel",
                        new Class[]{int.class});
                ReflectUtil.invoke(method, null, 2);
            } else {
                Method method = ReflectUtil.getMethod(clazz, "releaseApplicationPromoteLevel");
                ReflectUtil.invoke(method, null);
            }
        }
    }
}
