/*
 * Runs one car key sharing request and shows its progress. When account verification completes,
 * the fragment asks a ProtocolViewModel to query with the fragment's arguments. It also starts a
 * Timer that adds one percent each second, up to 99, whatever the request is doing. The
 * ServiceResult comes either from the view model's result data or from the handler's timeout
 * message, and it goes to a SharingCallback picked from the "protocolType" argument. That callback
 * opens a result page and decides how that page's answer ends this screen. The timer thread and
 * the main thread share progress, progressTask and progressTimer under the fragment's monitor, and
 * sharing and progress survive recreation through the saved state.
 */
package com.miui.dalmedor.ui.evreza;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import carkey.ErrorMessages;
import com.miui.dalmedor.R;
import com.miui.dalmedor.evreza.iccoa2.api.EvreZaData;
import com.miui.dalmedor.entity.evreza.AccessControlResponseInfo;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.ui.ProgressFragment;
import com.miui.dalmedor.util.AccessControlDialog;
import com.miui.dalmedor.util.ActionBarUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.ViewUtils;
import com.miui.dalmedor.vm.ProtocolViewModel;

import java.util.Timer;
import java.util.TimerTask;

import miuix.androidbasewidget.widget.ProgressBar;

public class CarKeyAddSharingKeyFragment extends ProgressFragment {

    /**
     * MSG_PROGRESS carries the percent to show, boxed in msg.obj. MSG_NATIVE_CANCEL is the delayed
     * timeout message that only AddSharingKeyCallback posts.
     */
    private static final int MSG_PROGRESS = 1;
    private static final int MSG_NATIVE_CANCEL = 2;
    /**
     * The timeout is 60 seconds, counted from each call to startTimeout.
     */
    private static final long NATIVE_TIMEOUT_MILLIS = 60000;
    private ProgressBar progressBar;
    private TextView progressValue;
    /**
     * The percent last sent to the bar. The timer task only changes it while holding the
     * fragment's monitor, and stopProgressTimer resets it to 0.
     */
    private int progress;
    private Timer progressTimer;
    private TimerTask progressTask;
    /**
     * Set on the first onAccountVerified, cleared by AddSharingKeyCallback on result code 100, and
     * restored from saved state. While it is true, back handling is skipped and no second query
     * starts.
     */
    private boolean sharing = false;
    private AccessControlDialog userVerifyHelper;
    /**
     * Bound to the main looper, so progress messages sent from the Timer thread update the views
     * on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case MSG_PROGRESS: {
                    // The value was autoboxed by obtainMessage, so this cast unboxes it.
                    int value = (int) msg.obj;
                    progressBar.setProgress(value);
                    progressValue.setText(getResources().getString(
                            R.string.paynext_transfer_progress_value, value));
                    break;
                }

                case MSG_NATIVE_CANCEL:
                    // no result arrived within the timeout
                    ServiceResult result = new ServiceResult();
                    // onResult handles this like any other result, so the chosen callback receives
                    // code 100.
                    result.code = 100;
                    onResult(result);
                    break;
            }
        }
    };
    private ProtocolViewModel viewModel;
    private SharingCallback callback;
    private String protocolType;

    /**
     * Called when the access control dialog is dismissed. It returns error code 35003 and the
     * dialog's content text to the caller under result code 20102, then finishes.
     */
    private void finishWithAccessError(AccessControlResponseInfo.AccessControlUIInfo uiInfo) {
        Intent intent = new Intent();
        intent.putExtra("EXTRA_DIGITAL_KEY_ERROR_CODE", 35003);
        intent.putExtra("EXTRA_DIGITAL_KEY_ERROR_MESSAGE", uiInfo.getStyle().getContent());
        setResult2(20102, intent);
        finishActivity();
    }

    /**
     * Kept in a field so that onDestroyView can release the dialog.
     */
    private void showAccessControlDialog(AccessControlResponseInfo.AccessControlUIInfo uiInfo) {
        userVerifyHelper = new AccessControlDialog(this);
        userVerifyHelper.show(uiInfo, () -> {
            finishWithAccessError(uiInfo);
        });
    }

    private void onResult(ServiceResult result) {
        // Stops ticking first, so a late tick cannot overwrite the final value. This also resets
        // progress to 0.
        stopProgressTimer();

        if (result.isSuccess()) {
            // Only a successful result jumps the bar to 100. A failure leaves the last value
            // shown.
            handler.obtainMessage(MSG_PROGRESS, 100).sendToTarget();
        }

        callback.handleResult(result);
    }

    /**
     * Calling this again does not schedule a second task, because the timer and task are created
     * only when absent. With a restored progress of 40, the bar shows 40 at once, then 41 straight
     * away (delay 0), then one more each second until 99.
     */
    private synchronized void startProgress() {
        if (progress > 0) {
            handler.obtainMessage(MSG_PROGRESS, progress).sendToTarget();
        } else {
            // A zero or negative saved value starts the count from 0.
            progress = 0;
        }

        if (progressTimer == null) {
            progressTimer = new Timer();
        }

        if (progressTask == null) {
            progressTask = new TimerTask() {
                @Override
                public void run() {
                    synchronized (CarKeyAddSharingKeyFragment.this) {
                        // Timer.cancel does not stop a run already in progress. Under the shared
                        // monitor, this identity check makes a task that stopProgressTimer has
                        // already dropped do nothing.
                        if (progressTask == this && progress < 99) {
                            progress++;
                            handler.obtainMessage(MSG_PROGRESS, progress).sendToTarget();
                        }
                    }
                }
            };
            progressTimer.schedule(progressTask, 0, 1000);
        }
    }

    /**
     * Both fields are set to null because a cancelled Timer cannot schedule again, so the next
     * startProgress needs a new Timer and task.
     */
    private synchronized void stopProgressTimer() {
        progress = 0;
        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }

        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    @Override
    protected void onAccountVerified() {
        super.onAccountVerified();
        // The sharing flag means the query, the progress and the timeout start only once per
        // sharing, even if verification is reported again.
        if (!sharing) {
            sharing = true;

            viewModel.query(getArguments());
            startProgress();

            callback.startTimeout();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each callback acts only on its own request code, 1 or 2, and ignores the others.
        callback.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();

        View view = getView();
        if (view != null) {
            ViewUtils.setMarginHorizontal(view.findViewById(R.id.progress_layout), R.dimen.car_key_add_sharing_bottom_margin_horizontal);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ActionBarUtils.resetTitleAndHomeAsUp(mActivity, false);
        progressBar = view.findViewById(R.id.progress_bar);
        progressValue = view.findViewById(R.id.progress_value);
    }

    /**
     * While a share is running this returns false without calling the base handling.
     */
    @Override
    public boolean onBackPressed() {
        if (sharing) {
            return false;
        }

        return super.onBackPressed();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            protocolType = bundle.getString("protocolType");
            // ICCOA_V2 selects EvreZaSharingCallback. Any other value, including a missing
            // one, selects AddSharingKeyCallback.
            if (TextUtils.equals(protocolType, "ICCOA_V2")) {
                callback = new EvreZaSharingCallback();
            } else {
                callback = new AddSharingKeyCallback();
            }
        }

        ProtocolViewModel.Factory factory = new ProtocolViewModel.Factory(mActivity.getApplication(), protocolType);
        // The view model is scoped to this fragment, and its result data is observed with the
        // fragment as lifecycle owner.
        viewModel = new ViewModelProvider(this, factory).get(ProtocolViewModel.class);
        viewModel.getResultData().observe(this, result -> {
            onResult(result);
        });

        // After recreation the saved percent is shown and the ticking starts again. The 60-second
        // timeout is re-armed in full only if a share was running.
        if (savedInstanceState != null) {
            sharing = savedInstanceState.getBoolean("sharingStatus");
            progress = savedInstanceState.getInt("progressBarValue", 0);
            startProgress();
            if (sharing) {
                callback.startTimeout();
            }
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.car_key_add_sharing_fragment, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stopping the timer and removing every pending message, including the timeout, keeps the
        // handler from touching views after they are destroyed.
        stopProgressTimer();
        handler.removeCallbacksAndMessages(null);

        if (userVerifyHelper != null) {
            userVerifyHelper.release();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onPostCreate.
        outState.putBoolean("sharingStatus", sharing);
        outState.putInt("progressBarValue", progress);
    }

    /**
     * Used for every protocol other than ICCOA_V2. It arms a timeout and shows
     * CarKeyAddSharingKeyResultActivity.
     */
    private class AddSharingKeyCallback implements SharingCallback {
        @Override
        public void startTimeout() {

            // Removing the message first means repeated calls restart one timeout instead of
            // stacking several.
            handler.removeMessages(MSG_NATIVE_CANCEL);
            handler.sendEmptyMessageDelayed(MSG_NATIVE_CANCEL, NATIVE_TIMEOUT_MILLIS);
        }

        @Override
        public void handleActivityResult(int requestCode, int resultCode, Intent data) {
            switch (requestCode) {
                // Request code 1 comes from the retry path in handleResult.
                case 1:
                    switch (resultCode) {
                        // Code 100 from the result page only clears sharing. Any other code ends
                        // this activity with RESULT_OK.
                        case 100:
                            sharing = false;
                            break;
                        default:
                            setResultCode(Activity.RESULT_OK);
                            finishActivity();
                            break;
                    }
                    break;
            }
        }

        @Override
        public void handleResult(ServiceResult result) {
            Intent intent = new Intent(mActivity, CarKeyAddSharingKeyResultActivity.class);
            intent.putExtra("resultCode", result.code);
            intent.putExtra("resultDesc", result.message);

            String keyId = null;
            if (result.data != null && result.data.length > 0) {
                keyId = (String) result.data[0];
                intent.putExtra("keyId", keyId);
            }
            // The fragment arguments are copied in last, so an argument with the key resultCode,
            // resultDesc or keyId replaces the value set above.
            intent.putExtras(getArguments());

            // these two codes let the result page report back and the sharing be retried
            if (result.code != 22033 && result.code != 22035) {
                startActivity(intent);
                setResultCode(Activity.RESULT_OK);
                finishActivity();
            } else {
                // Removing the pending timeout and progress messages stops a timeout result from
                // arriving while the result page is open.
                handler.removeCallbacksAndMessages(null);
                startActivityForResult(intent, 1);
            }
        }
    }

    /**
     * Used for ICCOA_V2. Both outcomes open CarKeyPairingResultActivity under request code 2, and
     * that page's answer is passed straight back to the caller.
     */
    private class EvreZaSharingCallback implements SharingCallback {

        private void finishWithError(int errorCode, String errorMessage) {
            Logger.log("finish due to error, code: " + errorCode);
            Intent intent = new Intent(mActivity, CarKeyPairingResultActivity.class);
            intent.putExtra("errorCode", errorCode);
            intent.putExtra("errorMsg",
                    ErrorMessages.resolveErrorText(mAppContext, errorCode, errorMessage));
            intent.putExtras(getArguments());
            intent.putExtra("operation", "CAR_KEY_SHARE");
            // This does not finish the fragment itself. The finish happens in handleActivityResult
            // once the page answers.
            startActivityForResult(intent, 2);
        }

        private void finishWithSuccess(EvreZaData keyData) {
            Logger.log("finishActivityForSuccess ");
            Intent intent = new Intent(mAppContext, CarKeyPairingResultActivity.class);
            intent.putExtra("errorCode", 0);
            intent.putExtras(getArguments());
            // The "wirelessTech" extra carries the key id.
            intent.putExtra("wirelessTech", keyData.getKeyId());
            intent.putExtra("data", keyData);
            intent.putExtra("operation", "CAR_KEY_SHARE");
            startActivityForResult(intent, 2);
        }

        @Override
        public void handleActivityResult(int requestCode, int resultCode, Intent data) {
            switch (requestCode) {
                case 2:
                    // The result page's code and data are forwarded unchanged.
                    setResult2(resultCode, data);
                    finishActivity();
                    break;
            }
        }

        @Override
        public void handleResult(ServiceResult result) {
            if (result.isSuccess()) {
                // Success is expected to carry EvreZaData in data[0].
                EvreZaData carKeyCardInfo = (EvreZaData) result.data[0];
                finishWithSuccess(carKeyCardInfo);
            } else {
                int errorCode = result.code;
                // On code 35003, data[0] holds the access control UI info. A dialog is shown
                // instead of the result page, and dismissing it ends the activity with that same
                // code.
                if (errorCode == 35003) {
                    showAccessControlDialog((AccessControlResponseInfo.AccessControlUIInfo) result.data[0]);
                } else {
                    String errorMessage = result.message;
                    finishWithError(errorCode, errorMessage);
                }
            }
        }

        @Override
        public void startTimeout() {

        }
    }

    /**
     * The fragment calls startTimeout, handleResult and handleActivityResult without knowing which
     * protocol is in use.
     */
    private interface SharingCallback {
        void startTimeout();

        void handleActivityResult(int requestCode, int resultCode, Intent data);

        void handleResult(ServiceResult result);
    }
}
