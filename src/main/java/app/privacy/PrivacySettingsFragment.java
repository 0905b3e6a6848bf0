/*
 * Lists privacy settings loaded from an XML preference resource and routes taps on five keys. The
 * two protocol entries open web pages through ACTION_VIEW, and the other three open the
 * permission, revocation and logout activities. bindPreferences runs after super.onCreate, because
 * findPreference needs the resource that onCreatePreferencesImpl loads.
 */
package app.privacy;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.preference.Preference;

import com.miui.dalmedor.R;
import com.miui.dalmedor.ui.permission.PermissionSettingActivity;
import com.miui.dalmedor.ui.privacy.PrivacyRevocationActivity;
import com.miui.dalmedor.ui.privacy.ServiceLogoutActivity;
import com.miui.dalmedor.ui.widget.BasePreferenceFragment;
import com.miui.dalmedor.util.NetworkUtils;

public class PrivacySettingsFragment extends BasePreferenceFragment implements Preference.OnPreferenceClickListener {
    private Preference serviceProtocolPref;
    private Preference privacyProtocolPref;
    private Preference permissionPref;
    private Preference revocationPref;
    private Preference logoutPref;

    /**
     * Each key has to exist in the resource, since the result of every lookup is used without a
     * null check.
     */
    private void bindPreferences() {
        serviceProtocolPref = findPreference("settings_service_protocol");
        serviceProtocolPref.setOnPreferenceClickListener(this);

        privacyProtocolPref = findPreference("settings_privacy_protocol");
        privacyProtocolPref.setOnPreferenceClickListener(this);

        permissionPref = findPreference("settings_permission");
        permissionPref.setOnPreferenceClickListener(this);

        revocationPref = findPreference("settings_privacy_revocation");
        revocationPref.setOnPreferenceClickListener(this);

        logoutPref = findPreference("settings_service_logout");
        logoutPref.setOnPreferenceClickListener(this);
    }

    /**
     * Hands the URL to whichever app handles ACTION_VIEW for it.
     */
    private void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        String url;
        Intent intent;
        // Keys outside these five do nothing.
        switch (key) {
            case "settings_service_protocol":
                url = NetworkUtils.getUrl("views/smartCardProtocol/userServicesProtocol.html");
                openUrl(url);
                break;
            case "settings_privacy_protocol":
                url = "https://privacy.example/smartcards/zh_CN/";
                openUrl(url);
                break;
            case "settings_permission":
                intent = new Intent(getActivity(), PermissionSettingActivity.class);
                startActivity(intent);
                break;
            case "settings_privacy_revocation":
                intent = new Intent(getActivity(), PrivacyRevocationActivity.class);
                startActivity(intent);
                break;

            case "settings_service_logout":
                intent = new Intent(getActivity(), ServiceLogoutActivity.class);
                startActivity(intent);
                break;
        }
        // Returning false reports the click as not consumed to the preference framework.
        return false;
    }

    @Override
    protected void onCreatePreferencesImpl(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.privacy_setting_preference, rootKey);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindPreferences();
    }
}
