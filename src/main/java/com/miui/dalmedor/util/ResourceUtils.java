/*
 * Looks up resource ids by name and type, checking the fixed package before the context's own,
 * resolves theme attributes to the resources they point at, and turns a string resource name into
 * its text.
 */
package com.miui.dalmedor.util;

import android.content.Context;
import android.util.TypedValue;

public class ResourceUtils {
    /**
     * Animator resource id by name; 0 when neither package has it.
     */
    public static int getAnimatorResId (Context context, String name) {
        return getResourceId(context,name,"animator");
    }

    private static int getResourceId (Context context, String name, String type) {
        // The "com.miui.dalmedor" package is searched first, then the context's own package. The
        // result is 0 if neither has the name.
        int resId = context.getResources().getIdentifier(name, type, "com.miui.dalmedor");
        return resId == 0 ? context.getResources().getIdentifier(name, type, context.getPackageName()) : resId;
    }
    /**
     * Returns 0 for a null context, and also 0 when the attribute does not resolve, since a fresh
     * TypedValue's resourceId is 0.
     */
    public static int getThemeAttrResourceId(Context context, int themeId){
        if (context == null) {
            return 0;
        }
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(themeId, typedValue, true);
        return typedValue.resourceId;
    }

    public static String getStringByName(Context context, String str) {
        int stringResId = getStringResId(context, str);
        // An unknown name yields an empty string rather than an exception.
        return stringResId != 0 ? context.getString(stringResId) : "";
    }

    public static int getStringResId(Context context, String str) {
        return getResourceId(context, str, "string");
    }
}
