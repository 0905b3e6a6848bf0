/*
 * Opens a link in a hybrid page, first replacing every in_time=%s placeholder with the current
 * time in milliseconds.
 */
package app.bankcard2;

import androidx.fragment.app.Fragment;

import com.miui.dalmedor.ui.FragmentSwitcher;
import com.miui.dalmedor.util.NextPayNavigator;

public class ExpiryUrlOpener implements FragmentSwitcher {

    @Override
    public void showFragment(Fragment fragment, String url) {
        if (url.contains("in_time=%s")) {
            url = url.replace("in_time=%s", "in_time=" + System.currentTimeMillis());
        }
        NextPayNavigator.openHybrid(fragment, url, "");
    }
}
