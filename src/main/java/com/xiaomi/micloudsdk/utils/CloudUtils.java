/*
 * Static helper facade: apart from concatAll, every method hands its arguments unchanged to
 * com.xiaomi.micloudsdk.request.utils.CloudUtils, NetworkUtils or JsonUtils and returns that
 * result, so behaviour and thrown exceptions come from those classes. concatAll is the only method
 * with its own logic. The class shares no state, and no call order is required.
 */
package com.xiaomi.micloudsdk.utils;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.micloudsdk.exception.CloudServerException;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
@SuppressLint("NewApi")
public class CloudUtils {

    public static String getUserAgent() {
        return com.xiaomi.micloudsdk.request.utils.CloudUtils.getUserAgent();
    }

    public static boolean shouldUpdateHost() {
        return com.xiaomi.micloudsdk.request.utils.CloudUtils.shouldUpdateHost();
    }

    public static boolean checkWifiAvailability(Context context) {
        return NetworkUtils.checkWifiAvailability(context);
    }

    /**
     * Arguments go through untouched, and any CloudServerException from the delegate reaches the
     * caller unchanged.
     */
    public static String checkRedirect(String headerLocation, int repeatTime) throws CloudServerException {
        return com.xiaomi.micloudsdk.request.utils.CloudUtils.checkRedirect(headerLocation, repeatTime);
    }

    public static int handle5xx(Context context, CloudServerException e) {
        return com.xiaomi.micloudsdk.request.utils.CloudUtils.handle5xx(context, e);
    }

    public static final int CODE_NOT_INTERNATIONAL_ACCOUNT = 0;
    public static final int CODE_IS_INTERNATIONAL_ACCOUNT = 1;
    public static final int CODE_UNKOWN_ERROR = 2;

    /**
     * The flag and the int result pass straight through. Nothing here maps the result onto the
     * constants above.
     */
    public static int isInternationalAccount(boolean findFromIncompatibleSharedPreferences) {
        return com.xiaomi.micloudsdk.request.utils.CloudUtils.isInternationalAccount(findFromIncompatibleSharedPreferences);
    }

    public static String getRelocatedHost(String host, boolean forceRefresh) throws CloudServerException {
        return com.xiaomi.micloudsdk.request.utils.CloudUtils.getRelocatedHost(host, forceRefresh);
    }

    /**
     * The url and the refresh flag go to the delegate as given. The rewritten url, or the
     * delegate's exception, comes back as is.
     */
    public static String updateRequestHost(String url, boolean forceRefresh) throws CloudServerException {
        return com.xiaomi.micloudsdk.request.utils.CloudUtils.updateRequestHost(url, forceRefresh);
    }

    public static Account getXiaomiAccount() {
        return com.xiaomi.micloudsdk.request.utils.CloudUtils.getXiaomiAccount();
    }

    public static long getLongAttributeFromJson(JSONObject object, String attributeName) throws JSONException {
        return JsonUtils.getLongAttributeFromJson(object, attributeName);
    }

    /**
     * This overload takes a Context and goes to the matching Context overload in the delegate.
     */
    public static Account getXiaomiAccount(Context context) {
        return com.xiaomi.micloudsdk.request.utils.CloudUtils.getXiaomiAccount(context);
    }

    /**
     * Returns "" for a null or empty collection. Null elements and elements whose toString() is
     * empty are skipped. For example, ["a", null, "", "b"] with "," gives "a,b".
     */
    public static <T> String concatAll(Collection<T> collection, String separator) {
        if (collection == null || collection.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (T t : collection) {
            if (t == null) {
                continue;
            }
            String string = t.toString();
            if (TextUtils.isEmpty(string)) {
                continue;
            }
            // The separator is added only before the second and later kept items. Skipped elements
            // therefore never cause a leading or doubled separator.
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(string);
        }
        return sb.toString();
    }
}
