/*
 * Hosts the applet upgrade progress fragment, handing it the intent extras as arguments. Both the
 * back key and the home button are passed to the fragment.
 */
package com.miui.dalmedor.ui;

import android.os.Bundle;
import android.view.MenuItem;

import com.miui.dalmedor.util.ViewUtil;

public class AppletUpgradeProgressActivity extends BaseActivity {
    private AppletUpgradeProgressFragment progressFragment;

    @Override
    public void onBackPressed() {
        // The default back handling runs only when no fragment has been created.
        if (progressFragment != null) {
            progressFragment.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressFragment = new AppletUpgradeProgressFragment();
        progressFragment.setArguments(getIntent().getExtras());
        ViewUtil.replaceContentFragment(this, progressFragment, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes to the fragment too; without one it falls through to the base class, which
        // treats home as back.
        if (item.getItemId() == android.R.id.home) {
            if (progressFragment != null) {
                progressFragment.onBackPressed();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
