/*
 * Runs the car key pairing screen. It reads vehicle details from the arguments and, unless told to
 * issue directly, runs an access-control check first. It then asks the view model to enable the
 * key, while a timer advances a progress percentage that is not tied to the actual work. Observed
 * results lead to finishWithSuccess or finishWithError; both stop the timer and launch the result
 * activity with request code 1. When that activity returns a retry flag, the timer restarts and
 * enabling runs again. Otherwise its result is passed back and this activity finishes.
 */
package app.evreza.ui;

import carkey.ErrorMessages;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.miui.dalmedor.R;
import com.miui.dalmedor.evreza.iccoa2.api.EvreZaData;
import com.miui.dalmedor.entity.evreza.AccessControlResponseInfo;
import com.miui.dalmedor.entity.evreza.ProductList;
import com.miui.dalmedor.model.ErrorMessageHelper;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.ui.ProgressFragment;
import com.miui.dalmedor.ui.evreza.CarKeyPairingResultActivity;
import com.miui.dalmedor.ui.widget.URLImageView;
import com.miui.dalmedor.util.AccessControlDialog;
import com.miui.dalmedor.util.ActionBarUtils;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.ViewUtils;
import com.miui.dalmedor.viewmodel.AccessControlViewModel;
import com.miui.dalmedor.viewmodel.EvreZaViewModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class CarKeyPairingFragment extends ProgressFragment {

    private URLImageView guideImage;
    private View headLayout;
    private TextView descText;
    private View bottomLayout;
    private ProgressBar progressBar3;
    private TextView percentText;
    private EvreZaViewModel carKeyViewModel;

    private String vehicleOemId;
    private String friendlyName;
    private String sessionId;
    private String vehicleBrandId;
    private byte[] vehicleId;
    /**
     * Parsed from the arguments and passed unchanged to every enable call. Arrays.asList makes it
     * fixed-size, so nothing may be removed from it.
     */
    private List<String> wirelessCapabilities;

    /**
     * Separate mutable copy used for the header text and the success extra. updateHeadDesc may
     * drop "BLE" from it.
     */
    private List<String> wirelessTechs;
    /**
     * Set once onViewCreated gets past the argument check; onAccountBound checks it.
     */
    private boolean pairingStarted;
    private AccessControlDialog accessDialog;
    private Timer progressTimer;
    private TimerTask progressTask;
    /**
     * Written by the Timer thread on each tick, and reset or restored on the UI thread.
     */
    private int progressValue = 0;

    /**
     * Stops the timer and opens the result screen with the code and a message resolved from it.
     * The callers below pass fixed codes and an empty message when they have no message of their
     * own.
     */
    private void finishWithError(int errorCode, String errorMsg) {
        Logger.log("finish due to error, code: " + errorCode);
        stopProgressTimer();
        Intent intent = new Intent(mActivity, CarKeyPairingResultActivity.class);
        intent.putExtra("protocolType", "ICCOA_V2");
        intent.putExtra("errorCode", errorCode);
        intent.putExtra("errorMsg", ErrorMessages.resolveErrorText(mAppContext, errorCode, errorMsg));
        startForResult(intent, 1);
    }

    private void finishWithSuccess(EvreZaData data) {

        // wirelessTechs has at least one entry by now. It is filled from a split string, which
        // always yields at least one element, or with "BLE". updateHeadDesc removes an entry only
        // when two or more exist.
        Logger.log("finishActivityForSuccess " + this.wirelessTechs.size());
        stopProgressTimer();

        Intent intent = new Intent(mAppContext, CarKeyPairingResultActivity.class);
        intent.putExtra("protocolType", "ICCOA_V2");
        intent.putExtra("errorCode", 0);
        // At most the first two technologies are joined; a three-entry list gives "first,second".
        StringBuilder sb = new StringBuilder(wirelessTechs.get(0));
        if (wirelessTechs.size() > 1) {
            sb.append(",").append(wirelessTechs.get(1));
        }
        intent.putExtra("wirelessTech", sb.toString());
        intent.putExtra("data", data);
        startForResult(intent, 1);
    }

    /**
     * Observed enable result. On failure, the service's own code and message go to the error
     * screen unchanged.
     */
    private void handleVehicleResult(ServiceResult result) {
        if (result.isSuccess()) {
            // On success, data[0] is expected to hold the EvreZaData.
            finishWithSuccess((EvreZaData) result.data[0]);
        } else {
            finishWithError(result.code, result.message);
        }
    }

    /**
     * With two or more technologies, BLE stays only if the product supports BLE trade. Otherwise
     * BLE is removed from wirelessTechs, so the success screen omits it too. For example,
     * capabilities "X,BLE" without BLE trade support leave ["X"] and show the NFC text.
     */
    private void updateHeadDesc(ProductList.ProductInfo product) {
        if (this.wirelessTechs.size() > 1) {
            if (product.isBLETradeSupported()) {
                this.descText.setText(R.string.iccoa_op_head_desc_nfc_ble);
            } else {
                this.wirelessTechs.remove("BLE");
                this.descText.setText(R.string.iccoa_op_head_desc_nfc);
            }
        } else if (wirelessTechs.contains("BLE") && product.isBLETradeSupported()) {
            this.descText.setText(R.string.iccoa_op_head_desc_ble);
        } else {
            this.descText.setText(R.string.iccoa_op_head_desc_nfc);
        }
    }

    /**
     * Dismissing the access-control dialog ends pairing with an error instead of continuing.
     */
    private void onDialogDismissed() {
        finishWithError(35003, "");
    }

    /**
     * On success, starts enabling with the same values as the direct-issue path, passing true as
     * the last flag when the fragment was recreated. On failure, a dialog-type UI info in data[0]
     * shows a dialog, and the error screen waits for its dismissal. Any other failure shows a
     * toast and then opens the error screen with 20010.
     */
    private void handleIssueResult(@Nullable Bundle savedInstanceState, ServiceResult result) {
        if (result.isSuccess()) {
            carKeyViewModel.enableEvreZaAsync(vehicleOemId, vehicleId, friendlyName, sessionId, vehicleBrandId,
                    wirelessCapabilities, savedInstanceState != null);
        } else {
            if (result.data != null && result.data.length > 0) {
                AccessControlResponseInfo.AccessControlUIInfo info = (AccessControlResponseInfo.AccessControlUIInfo)
                        result.data[0];
                if (info.isDialog()) {
                    accessDialog = new AccessControlDialog(this);
                    accessDialog.show(info, this::onDialogDismissed);
                    // Returning here skips the toast and the immediate error screen;
                    // onDialogDismissed finishes the flow later.
                    return;
                }
            }
            ViewUtils.showToast(mAppContext, ErrorMessageHelper.getErrorMessage(mAppContext, result.code,
                    result.message));
            finishWithError(20010, "");
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.car_key_pairing, parent, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle arguments = getArguments();
        // Without arguments, the error screen opens before any field, observer or timer is set up,
        // and pairingStarted stays false.
        if (arguments == null) {
            finishWithError(20000, "");
            return;
        }

        ActionBarUtils.enableHomeAsUp(this.mActivity);
        ActionBarUtils.setDisplayHomeAsUp(this.mActivity, false);

        headLayout = view.findViewById(R.id.head_layout);
        guideImage = view.findViewById(R.id.guide);

        bottomLayout = view.findViewById(R.id.bottom_layout);
        bottomLayout.setVisibility(View.VISIBLE);

        progressBar3 = view.findViewById(R.id.progress);
        TextView progressText = view.findViewById(R.id.tv_progress_text);

        // The step label is filled with 1.
        progressText.setText(String.format(getString(R.string.car_key_pairing_text), 1));
        percentText = view.findViewById(R.id.tv_progress_percentage);
        TextView headTitle = view.findViewById(R.id.title);
        headTitle.setText(R.string.iccoa_op_head_title);
        descText = view.findViewById(R.id.desc);
        descText.setText("");


        Glide.with(mAppContext).load(R.drawable.car_key_introduction_bg).into(guideImage);

        // Set before any request, so once setup is under way onAccountBound no longer closes the
        // activity.
        pairingStarted = true;
        vehicleOemId = arguments.getString("vehicleOEMId");
        friendlyName = arguments.getString("friendlyName");
        sessionId = arguments.getString("sessionID");
        vehicleBrandId = arguments.getString("vehicleBrandId");
        vehicleId = arguments.getByteArray("vehicleID");
        // The capability string must be present, or split throws. "A,BLE" gives two entries.
        wirelessCapabilities = Arrays.asList(arguments.getString("EXTRA_WIRELESS_CAPABILITIES").split(","));
        Logger.log("mCarWirelessCapabilities " + wirelessCapabilities.size());

        ViewModelProvider vm = new ViewModelProvider(this.mActivity);
        carKeyViewModel = vm.get(EvreZaViewModel.class);
        // The enable result is observed before any request that could produce it is made.
        carKeyViewModel.getEnableResult().observe(this, this::handleVehicleResult);

        // A logged-in user gets a mutable copy of the capabilities, narrowed later by the
        // special-product answer. Otherwise only BLE is assumed and its text is shown straight
        // away.
        if (AppEnvironment.checkLoggedIn(mAppContext)) {
            wirelessTechs = new ArrayList<>();
            wirelessTechs.addAll(wirelessCapabilities);
            carKeyViewModel.getSpecialProduct().observe(this, this::updateHeadDesc);
            Map<String, String> map = new HashMap<>();
            map.put("iccoaV2VehicleOEMId", vehicleOemId);
            map.put("cccVehicleBrandId", vehicleBrandId);
            // The last argument is true when the fragment is being recreated from saved state.
            carKeyViewModel.querySpecialProduct(map, getArguments(), savedInstanceState != null);
        } else {
            descText.setText(R.string.iccoa_op_head_desc_ble);
            wirelessTechs = new ArrayList<>();
            wirelessTechs.add("BLE");
        }

        AccessControlViewModel accessControlViewModel = vm.get(AccessControlViewModel.class);
        accessControlViewModel.getAccessControlResult().observe(this, result -> handleIssueResult(savedInstanceState,
                result));

        // When car_key_issue is true, the access check is skipped and enabling starts at once.
        // Otherwise enabling starts only from handleIssueResult after the check succeeds, using
        // the id vehicleOemId + "_" + vehicleBrandId, for example "o1_b2".
        boolean issue = arguments.getBoolean("car_key_issue");
        if (issue) {
            carKeyViewModel.enableEvreZaAsync(vehicleOemId, vehicleId, friendlyName, sessionId, vehicleBrandId,
                    wirelessCapabilities, savedInstanceState != null);
        } else {
            accessControlViewModel.requestAccessControlWithFlag("ICCOA_V2", "ISSUE", vehicleOemId + "_" +
                    vehicleBrandId, savedInstanceState != null);
        }

        // The timer starts on both paths, resuming from any saved progress.
        startProgressTimer(savedInstanceState);

    }

    @Override
    public void onAccountBound() {
        // Ignored once pairing has started; before that, binding an account simply closes the
        // activity.
        if (pairingStarted) {
            return;
        }
        finishActivity();
    }

    /**
     * Restores the progress value, then creates the timer and task only if they are missing, so a
     * repeat call keeps the running schedule but resets the value. Each tick adds 1 every 200 ms
     * up to 100, so going from 0 to full takes 100 ticks, about 20 s.
     */
    private void startProgressTimer(Bundle savedInstanceState) {

        if (this.progressTimer == null) {
            this.progressTimer = new Timer();
        }
        this.progressValue = savedInstanceState == null ? 0 : savedInstanceState.getInt("progressValue", 0);

        final String pattern = this.getResources().getString(R.string.car_key_pairing_percentage);


        if (this.progressTask == null) {
            this.progressTask = new TimerTask() {
                private void updatePercentText(String pattern) {
                    percentText.setText(String.format(pattern, progressValue));
                }

                @Override
                public void run() {
                    // Caps the value at 100: a tick at 99 makes it 100, and later ticks leave it
                    // there.
                    if (progressValue <= 99) {
                        progressValue++;
                    }
                    progressBar3.setProgress(progressValue);
                    // run executes on the Timer's background thread, so the text change is posted
                    // to the view's thread.
                    percentText.post(() -> updatePercentText(pattern));
                }
            };
            this.progressTimer.schedule(progressTask, 0, 200);
        }

        // The first text shows 0 even when a higher value was restored; the next tick, within 200
        // ms, corrects it.
        percentText.setText(getResources().getString(R.string.car_key_pairing_percentage, 0));
    }

    /**
     * A cancelled Timer cannot be scheduled again, so both references are cleared to let
     * startProgressTimer build new ones. The value also returns to 0.
     */
    private void stopProgressTimer() {
        this.progressValue = 0;
        if (this.progressTask != null) {
            this.progressTask.cancel();
            this.progressTask = null;
        }
        if (this.progressTimer != null) {
            this.progressTimer.cancel();
            this.progressTimer = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A retry from the result screen restarts the timer from 0 and enables again, passing
        // false as the last flag because this is not a recreation.
        if (data != null && data.getBooleanExtra("retry", false)) {
            startProgressTimer(null);
            carKeyViewModel.enableEvreZaAsync(vehicleOemId, vehicleId, friendlyName, sessionId, vehicleBrandId,
                    wirelessCapabilities, false);
            return;
        }
        // Any other return passes the result screen's code and data back and closes this activity.
        setResult2(resultCode, data);
        finishActivity();
    }

    @Override
    public void onDestroyView() {
        // Releases the dialog and stops the timer so that no tick or dialog callback touches views
        // after they are destroyed.
        if (accessDialog != null) {
            accessDialog.release();
            accessDialog = null;
        }
        stopProgressTimer();
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the bar's current value; startProgressTimer reads it under "progressValue" when
        // the fragment is recreated.
        if (progressBar3 != null) {
            outState.putInt("progressValue", progressBar3.getProgress());
        }
    }

    /**
     * Reapplies horizontal margins to the guide image, header and footer, plus the header's bottom
     * margin, from dimension resources.
     */
    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        ViewUtils.setMarginHorizontal(this.guideImage, R.dimen.car_key_pairing_footer_margin_horizontal);
        ViewUtils.setMarginHorizontal(this.headLayout, R.dimen.car_key_pairing_title_margin_horizontal);
        ViewUtils.setBottomMargin(this.headLayout, R.dimen.car_key_pairing_head_margin_bottom);
        ViewUtils.setMarginHorizontal(this.bottomLayout, R.dimen.car_key_pairing_footer_margin_horizontal);
    }
}
