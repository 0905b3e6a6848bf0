/*
 * Handles CHECK_APPLET_UPGRADE intents on the IntentService worker thread by asking
 * DalmeDorServiceManager whether an SE applet upgrade exists for the given business type. When the
 * reply carries a set upgrade flag and a config that parses, it opens
 * AppletUpgradeBulletinActivity with that config and business type.
 */
package com.miui.dalmedor.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.miui.tsmclient.entity.AppletUpgradeConfig;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.tsmclient.model.DalmeDorServiceManager;
import com.miui.dalmedor.ui.AppletUpgradeBulletinActivity;

public class CheckAppletUpgradeService extends IntentService {

    public CheckAppletUpgradeService() {
        super(CheckAppletUpgradeService.class.getSimpleName());
    }

    /**
     * A missing extra gives -1, so negative types are skipped. The manager is released before the
     * result is read; a null result or a nonzero code ends the check, and data[0] must hold a
     * Bundle.
     */
    private void checkUpgrade(int businessType) {
        if (businessType < 0) {
            return;
        }
        DalmeDorServiceManager serviceManager = new DalmeDorServiceManager(this);

        ServiceResult result = serviceManager.checkSeUpgrade(businessType);

        serviceManager.release();

        if ((result == null) || (result.code != 0)) {
            return;
        }

        Bundle resultBundle = (Bundle) result.data[0];
        if (!resultBundle.getBoolean("key_upgrade_flag")) {
            return;
        }
        String configJSON = resultBundle.getString("key_upgrade_config_json");
        AppletUpgradeConfig config = AppletUpgradeConfig.createFromJson(configJSON);
        if (config == null) {
            return;
        }
        Intent startIntent = new Intent(this, AppletUpgradeBulletinActivity.class);
        // A service opens a screen in a task of its own.
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The config travels as its toString text, along with the business type.
        startIntent.putExtra("extra_upgrade_config", config.toString());
        startIntent.putExtra("extra_business_type", businessType);
        startActivity(startIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if ("com.miui.dalmedor.action.CHECK_APPLET_UPGRADE".equals(action)) {
            int businessType = intent.getIntExtra("extra_business_type", -1);
            checkUpgrade(businessType);
        }

    }

}
