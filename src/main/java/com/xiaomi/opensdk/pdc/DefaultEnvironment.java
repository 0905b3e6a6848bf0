/*
 * Supplies the sync adapter with the host, country and user agent it needs. The host is read from
 * and written to a shared settings provider, and the country comes from the default locale. The
 * user agent is built once from build properties and then cached in a field.
 */
package com.xiaomi.opensdk.pdc;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.xiaomi.micloudsdk.provider.MiCloudSettings;

import java.util.Locale;

public class DefaultEnvironment implements OpenPdcSyncServerAdapter.Environment {
    private static final String TAG = "DefaultEnvironment";

    private final Context mContext;
    private String mUserAgent;

    public DefaultEnvironment(Context context) { mContext = context; }

    @Override
    public String getHost() {
        // When no host has been stored, the built-in default is returned instead of null.
        String host = MiCloudSettings.getString(mContext.getContentResolver(), "com.xiaomi.opensdk.pdc.host");
        return host != null ? host : "micpdc.openapi.xiaomi.net";
    }

    @Override
    public void setHost(String host) {
        MiCloudSettings.putString(mContext.getContentResolver(), "com.xiaomi.opensdk.pdc.host", host);
    }

    @Override
    public String getUserCountry() {
        return Locale.getDefault().getCountry();
    }

    @Override
    public String getUserAgent() {
        if (mUserAgent == null) {
            StringBuilder sb = new StringBuilder();

            sb.append(Build.MODEL);
            sb.append("; MIUI/");
            sb.append(Build.VERSION.INCREMENTAL);

            // Any reflection failure, such as the class or field being absent on this device, is
            // only logged, and the user agent is left without the alpha marker.
            try {
                Class<?> clazz = Class.forName("miui.os.Build");
                Boolean isAlphaBuild = (Boolean) clazz.getField("IS_ALPHA_BUILD").get(null);

                if (isAlphaBuild.booleanValue()) {
                    sb.append(' ');
                    sb.append("ALPHA");
                }
            } catch (Exception e) {
                Log.d(TAG, "Exception in getUserAgent()", e);
            }

            mUserAgent = sb.toString();
        }

        return mUserAgent;
    }
}
