package v4;

import android.content.Context;
import android.provider.Settings;

/**
 * The device's vendor id, by which the app's servers tell devices apart: the id the platform keeps
 * for this app and user, or null when there is none.
 */
public class VaidProvider {

    private VaidProvider() {
    }

    public static String getVaid(Context context) {
        if (context == null) {
            return null;
        }
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
