/*
 * Shows a car-key screen whose add button forwards the fragment's arguments to
 * CarKeyJumpOEMAppActivity and then closes this screen. The launchingPairing flag links the button
 * path to onStop: the button path calls LaunchDoubleClickActivityWorker.scheduleLaunch with 10 *
 * 1000 and true, and the following onStop then skips its own call. In every other case, onStart
 * and onStop each schedule with 0. onAccountBound closes the screen and removes its task without
 * scheduling anything.
 */
package com.miui.dalmedor.ui.evreza;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.miui.dalmedor.R;
import com.miui.dalmedor.ui.ProgressFragment;
import com.miui.dalmedor.util.ViewUtil;
import com.miui.dalmedor.worker.LaunchDoubleClickActivityWorker;

public class CarKeyInvokeFragment extends ProgressFragment {

    /**
     * Set only by the button path. The next onStop clears it, so exactly one onStop call to
     * scheduleLaunch is skipped.
     */
    private boolean launchingPairing = false;

    /**
     * When finishOnly is true, the task is removed and nothing is scheduled. When it is false, the
     * flag is set, a launch is scheduled with 10 * 1000 and true, and the activity finishes.
     */
    private void finishOrLaunchApp(boolean finishOnly) {
        if (finishOnly) {
            mActivity.finishAndRemoveTask();
        } else {
            // The flag must be set before finishActivity, so that the onStop this finish leads to
            // sees it and does not schedule a second launch.
            launchingPairing = true;
            LaunchDoubleClickActivityWorker.scheduleLaunch(mAppContext, 10 * 1000, true);
            finishActivity();
        }
    }

    @Override
    public void onAccountBound() {
        finishOrLaunchApp(true);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        // The fragment cannot build its button handler without arguments, so it fails at once.
        if (args == null) {
            throw new IllegalArgumentException();
        }
        String appPkgName = args.getString("appPkgName");
        // The pairing link is not part of the emptiness check below, so it may be null or empty
        // and is still forwarded.
        String appPairingLink = args.getString("appPairingLink");
        String cardArt = args.getString("cardArt");
        String vehicleOemId = args.getString("vehicleOEMId");
        String vehicleBrandId = args.getString("vehicleBrandId");
        TextView textView = view.findViewById(R.id.bt_add);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If any of these four values is null or empty, the handler shows a toast and
                // returns. Nothing is started and launchingPairing stays false.
                if (TextUtils.isEmpty(appPkgName)
                        || TextUtils.isEmpty(cardArt)
                        || TextUtils.isEmpty(vehicleOemId)
                        || TextUtils.isEmpty(vehicleBrandId)) {
                    ViewUtil.showToastFromResource(mAppContext, R.string.car_key_pairing_param_failed);
                    return;
                }
                Intent intent = new Intent(mAppContext, CarKeyJumpOEMAppActivity.class);
                intent.putExtra("protocolType", "CCC");
                intent.putExtra("vehicleOEMId", vehicleOemId);
                intent.putExtra("vehicleBrandId", vehicleBrandId);
                intent.putExtra("cardArt", cardArt);
                intent.putExtra("appPkgName", appPkgName);
                intent.putExtra("appPairingLink", appPairingLink);
                intent.putExtra("removeTaskForRootActivity", true);
                intent.putExtra("tsm_sourceChannel", "reader");
                startActivity(intent);
                // The target activity is started before this screen finishes.
                finishOrLaunchApp(false);
            }
        });
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.car_key_invoke_from_car, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs each time the screen becomes visible, with 0 and false.
        LaunchDoubleClickActivityWorker.scheduleLaunch(mAppContext, 0, false);
    }

    @Override
    public void onStop() {
        super.onStop();
        // the pairing flow has already scheduled its own delayed launch
        if (launchingPairing) {
            launchingPairing = false;
        } else {
            LaunchDoubleClickActivityWorker.scheduleLaunch(mAppContext, 0, true);
        }
    }
}
