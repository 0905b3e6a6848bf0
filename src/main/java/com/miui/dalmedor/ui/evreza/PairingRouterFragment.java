/*
 * Routes a car-key pairing request to the vehicle maker's app and then continues with the pairing
 * screens. startPairing opens the store page when the app is missing or older than
 * lowestAppVersionCode. Otherwise it opens appPairingLink inside that app, either in a new task or
 * for result with request 0. It falls back to the app's launch intent when there is no link or no
 * activity matches. onActivityResult continues an OK result from request 0 into
 * CarKeyPairingActivity or CarKeyInputNameActivity with request 1. For any other request code,
 * every result except a cancel is passed up. onFlowFinished is an empty hook, called wherever the
 * flow hands off without waiting for a result.
 */
package com.miui.dalmedor.ui.evreza;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.miui.dalmedor.ui.ProgressFragment;
import com.miui.tsmclient.util.AppUtils;
import com.miui.dalmedor.util.DeviceUtils;
import com.miui.dalmedor.util.LogUtil;
import com.miui.dalmedor.util.ViewUtil;
import com.miui.tsmclient.ui.evreza.CarKeyInputNameActivity;

public class PairingRouterFragment extends ProgressFragment {

    /**
     * The check fails for an empty or non-numeric minimum. For example, installed 120 with "100"
     * gives true, with "130" gives false, and with "abc" the error is logged and the result is
     * false. startPairing skips this call when the minimum is empty.
     */
    private boolean isVersionSufficient(String packageName, String lowestAppVersionCode) {
        int versionCode = DeviceUtils.getVersionCode(mAppContext, packageName);
        if (TextUtils.isEmpty(lowestAppVersionCode)) {
            return false;
        }
        try {
            if (versionCode >= Integer.parseInt(lowestAppVersionCode)) {
                return true;
            }
        } catch (NumberFormatException exception) {
            LogUtil.logError("lowestAppVersionCode format exception", exception);
        }
        return false;
    }

    private void launchPairingApp(String packageName) {
        PackageManager pm = mAppContext.getPackageManager();
        // getLaunchIntentForPackage returns null when the package has no launcher entry. In that
        // case nothing is started, but onFlowFinished still runs.
        Intent intent = pm.getLaunchIntentForPackage(packageName);
        if (intent != null) {
            intent.putExtra("EXTRA_OPERATION", "EXTRA_OPERATION_PAIRING");
            startActivity(intent);
        }
        onFlowFinished();
    }

    @Override
    public void onActivityResult(int requestCode, int result, Intent data) {
        super.onActivityResult(requestCode, result, data);
        Bundle args = getArguments();
        if (args == null) {
            throw new IllegalArgumentException();
        }
        String protocolType = args.getString("protocolType");
        // For BLE, the activity closes for any request code and any result.
        if (TextUtils.equals(protocolType, "BLE")) {
            finishActivity();
            return;
        }
        // request 0 returns from the vehicle app, any other from the pairing screens
        if (requestCode == 0) {
            // Any result other than RESULT_OK ends here, and the activity closes only when
            // hosted by CarKeyJumpOEMAppActivity.
            if (result != Activity.RESULT_OK) {
                if (mActivity instanceof CarKeyJumpOEMAppActivity) {
                    finishActivity();
                }
                return;
            }
            // After an OK result, ICCOA_V2 stops here and does not open the pairing screens.
            if (TextUtils.equals(protocolType, "ICCOA_V2")) {
                finishActivity();
                return;
            }
            // On RESULT_OK, a missing data intent is treated as carrying no name or pairing code.
            String friendlyName = data != null ? data.getStringExtra("EXTRA_FRIENDLY_NAME") : null;
            String pairingCode = data != null ? data.getStringExtra("EXTRA_PAIRING_CODE") : null;
            LogUtil.logInfo("friendlyName = " + friendlyName);
            Intent intent = null;
            // A non-empty friendly name goes straight to the pairing screen. Otherwise the user is
            // asked for a name on a screen that also gets the card art.
            if (!TextUtils.isEmpty(friendlyName)) {
                intent = new Intent(mAppContext, CarKeyPairingActivity.class);
                intent.putExtra("EXTRA_FRIENDLY_NAME", friendlyName);
            } else {
                intent = new Intent(mAppContext, CarKeyInputNameActivity.class);
                intent.putExtra("cardArt", args.getString("cardArt"));
            }
            intent.putExtra("protocolType", protocolType);
            // The "" defaults here and for tsm_sourceChannel keep these two extras non-null even
            // when the arguments lack them.
            intent.putExtra("EXTRA_WIRELESS_CAPABILITIES", args.getString("EXTRA_WIRELESS_CAPABILITIES", ""));
            intent.putExtra("productName", args.getString("productName"));
            intent.putExtra("invoked_from_wallet", true);
            intent.putExtra("vehicleOEMId", args.getString("vehicleOEMId"));
            intent.putExtra("EXTRA_VEHICLE_BRAND_ID", args.getString("vehicleBrandId"));
            intent.putExtra("EXTRA_PAIRING_CODE", pairingCode);
            intent.putExtra("pairingConfig", (Parcelable) args.getParcelable("pairingConfig"));
            intent.putExtra("tsm_sourceChannel", args.getString("tsm_sourceChannel", ""));
            // Request 1 brings the pairing screen's result back to the else branch below.
            startForResult(intent, 1);
        } else if (result != Activity.RESULT_CANCELED) {
            setResult2(result, data);
            finishActivity();
        }
    }

    /**
     * Empty here. Subclasses can override it to react when the flow hands off without a result.
     */
    protected void onFlowFinished() {
    }

    protected void startPairing(Bundle args) {
        String packageName = args.getString("appPkgName");
        String url = args.getString("appPairingLink");
        LogUtil.logInfo("packageName=" + packageName + ", url=" + url);
        if (AppUtils.isPackageInstalled(mActivity, packageName)) {
            String lowestAppVersion = args.getString("lowestAppVersionCode", "");
            // An empty minimum means no version requirement, so isVersionSufficient is not called.
            if (TextUtils.isEmpty(lowestAppVersion) || isVersionSufficient(packageName, lowestAppVersion)) {
                if (TextUtils.isEmpty(url)) {
                    launchPairingApp(packageName);
                } else {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // Restricting the intent to the package means a link the app cannot handle
                    // throws ActivityNotFoundException, which falls back to the plain launch
                    // intent.
                    intent.setPackage(packageName);
                    intent.putExtra("EXTRA_OPERATION", "EXTRA_OPERATION_PAIRING");
                    try {
                        // enableNewTask defaults to false. The new-task path expects no result and
                        // ends the flow at once. The other path waits for request 0 in
                        // onActivityResult.
                        if (args.getBoolean("enableNewTask", false)) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            onFlowFinished();
                        } else {
                            startForResult(intent, 0);
                        }
                    } catch (ActivityNotFoundException exception) {
                        LogUtil.logError("start third app", exception);
                        launchPairingApp(packageName);
                    }
                }
            } else {
                // The app is installed but too old, or the minimum is not numeric, so the store
                // page is opened as if the app were missing.
                ViewUtil.openMarketDetails(mActivity, packageName);
                onFlowFinished();
            }
        } else {
            ViewUtil.openMarketDetails(mActivity, packageName);
            onFlowFinished();
        }
    }
}
