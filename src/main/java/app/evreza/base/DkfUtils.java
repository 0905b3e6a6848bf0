/*
 * Static helpers that copy a Parcelable and check an installed package's version code.
 */
package app.evreza.base;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

public class DkfUtils {

    public static <T extends Parcelable> T copyParcelable(Parcelable parcelable, Parcelable.Creator<T> creator) {
        if (parcelable == null) {
            return null;
        }
        Parcel p = Parcel.obtain();
        parcelable.writeToParcel(p, 0);
        // Rewinds so that the creator reads from the start of what was just written; without it,
        // reading would begin past the data.
        p.setDataPosition(0);
        T res = creator.createFromParcel(p);
        p.recycle();
        return res;
    }

    public static boolean isVersionAtLeast(Context context,String appName, Integer minVersionCode) {
        int versionCode = 0;
        try {
            // The long version code is narrowed to int, keeping its low 32 bits. If the lookup
            // fails, versionCode stays 0, so any positive minimum gives false.
            versionCode = (int)context.getPackageManager().getPackageInfo(appName, 0).getLongVersionCode();
        } catch (Exception e) {
            DkfLog.error("DKFUtils", "getTsmVersionCode:" + versionCode + ", " + e);
        }

        return versionCode >= minVersionCode;
    }
}
