/*
 * Runs an applet upgrade screen for one business type and reports the outcome. The upgrade config
 * comes from the fragment arguments; if they carry none, it is first fetched from the service
 * manager. A background task then runs the upgrade while a timed handler loop moves a simulated
 * progress bar forward. Background results come back as handler messages to handleFragmentMessage,
 * which switches the layout from the progress container to the result container. The result
 * container sets the activity result and offers a retry.
 */
package com.miui.dalmedor.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.miui.dalmedor.R;
import com.miui.tsmclient.entity.AppletUpgradeConfig;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.tsmclient.model.DalmeDorServiceManager;
import com.miui.dalmedor.model.TsmErrorMessages;
import com.miui.dalmedor.util.ImageUrlUtil;

import miuix.androidbasewidget.widget.ProgressBar;
import miuix.appcompat.app.AlertDialog;

public class AppletUpgradeProgressFragment extends BaseCardFragment {

    private AppletUpgradeConfig upgradeConfig;
    /**
     * Background tasks send their results through this handler instead of touching views directly,
     * and progress ticks are scheduled on it.
     */
    private final FragmentHandler handler = new FragmentHandler();

    private DalmeDorServiceManager upgradeManager;

    private int businessType;

    /**
     * Set by showResult and read by the finish button to choose RESULT_OK or RESULT_CANCELED.
     */
    private boolean upgradeSuccess;

    // views
    private View upgradeContainer;
    private ImageView guideImage;
    private TextView descriptionText;
    private TextView progressBarDesc;
    private ProgressBar progressBar;

    private View resultContainer;
    private ImageView resultIcon;
    private TextView resultTitle;
    private TextView resultDescription;
    private Button finishButton;
    private Button retryButton;

    /**
     * Kept as a float so the 0.5 and 0.2 steps add up between ticks; it is cast to int only when
     * applied to the bar.
     */
    private float progress;

    /**
     * Built lazily on first use and reused, so repeated back presses show one dialog instead of
     * stacking new ones.
     */
    private AlertDialog upgradeDialog;

    /**
     * Shows a loading dialog, asks the service whether an upgrade is needed, and posts message 2
     * with the result code and either the first data item (expected to be a Bundle) or the error
     * message.
     */
    private void loadUpgradeConfig() {
        showMessageDialog(getString(R.string.loading));
        submitTask(new Runnable() {
            @Override
            public void run() {
                ServiceResult result = upgradeManager.checkSeUpgrade(businessType);
                // Drops the result if the fragment is gone by the time the service call returns.
                if (!isFragmentActive()) {
                    return;
                }
                if (result.isSuccess()) {
                    handler.obtainMessage(2, result.code, 0, result.data[0]).sendToTarget();
                } else {
                    handler.obtainMessage(2, result.code, 0, result.message).sendToTarget();
                }
            }
        });
    }

    /**
     * Confirming ends the activity without an upgrade result. The negative button has no listener,
     * so it only closes the dialog.
     */
    private void showCancelDialog() {
        if (upgradeDialog == null) {
            upgradeDialog = new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.upgrade_cancel_alert_title)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishActivity();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create();
        }
        if (!upgradeDialog.isShowing()) {
            upgradeDialog.show();
        }
    }

    /**
     * Error code 0 means success. Any other code shows a failure text built from the code and
     * message, plus a retry button.
     */
    private void showResult(int errorCode, String errorMessage) {
        // view switch
        upgradeContainer.setVisibility(View.GONE);
        resultContainer.setVisibility(View.VISIBLE);
        // set content
        if (errorCode == 0) {
            upgradeSuccess = true;

            resultIcon.setImageResource(R.drawable.ic_result_success);
            resultTitle.setText(R.string.upgrade_success);
            resultDescription.setText("");

            retryButton.setVisibility(View.GONE);
            finishButton.setText(R.string.have_finished);
        } else {
            upgradeSuccess = false;

            resultIcon.setImageResource(R.drawable.ic_result_fail);
            resultTitle.setText(R.string.upgrade_fail);
            resultDescription.setText(TsmErrorMessages.getErrorMessage(mAppContext, errorCode, errorMessage));
            resultDescription.setVisibility(View.VISIBLE);

            retryButton.setText(R.string.retry);
            retryButton.setVisibility(View.VISIBLE);
            finishButton.setText(R.string.decide_later);
        }
    }

    /**
     * init progress bar
     */
    private void resetProgress() {
        progress = 0f;
        // Posting message 0 here starts the tick loop, which keeps rescheduling itself every 300
        // ms until message 0 is removed.
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        // update progress
        handler.obtainMessage(0).sendToTarget();
    }

    /**
     * stop progress bar
     */
    @Override
    protected void stopProgress() {
        progress = 0f;
        progressBar.setVisibility(View.GONE);
        // Removing pending message 0 is what ends the self-rescheduling tick loop.
        handler.removeMessages(0);
    }

    /**
     * Each config field overrides the layout default only when non-empty. A failed image load
     * falls back to the default upgrade drawable.
     */
    private void applyUpgradeConfig() {
        if (!TextUtils.isEmpty(upgradeConfig.getProgressTitleBarText())) {
            ActionBar actionBar = mActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(upgradeConfig.getProgressTitleBarText());
            }
        }
        if (!TextUtils.isEmpty(upgradeConfig.getProgressImage())) {
            Glide.with(this)
                    .load(ImageUrlUtil.create(upgradeConfig.getProgressImage()))
                    .placeholder(R.drawable.ic_upgrade_default)
                    .error(R.drawable.ic_upgrade_default)
                    .into(guideImage);
        }
        if (!TextUtils.isEmpty(upgradeConfig.getProgressContent())) {
            descriptionText.setText(upgradeConfig.getProgressContent());
        }
        if (!TextUtils.isEmpty(upgradeConfig.getProgressBarDesc())) {
            progressBarDesc.setText(upgradeConfig.getProgressBarDesc());
        }
    }

    /**
     * Retry also calls this method, so it must reset the progress and bring the progress container
     * back into view.
     */
    private void startUpgrade() {
        // init progress and view
        resetProgress();
        upgradeContainer.setVisibility(View.VISIBLE);
        resultContainer.setVisibility(View.GONE);

        submitTask(new Runnable() {
            @Override
            public void run() {
                // upgrade
                ServiceResult result = upgradeManager.upgradeApplet(businessType);
                if (!isFragmentActive()) {
                    return;
                }
                if (result.isSuccess()) {
                    // On success no object is attached, so message 2 sees code 0 with a null obj
                    // and shows the success result.
                    handler.obtainMessage(2, result.code, 0).sendToTarget();
                } else {
                    handler.obtainMessage(2, result.code, 0, result.message).sendToTarget();
                }
            }
        });
    }

    // message 0: progress tick, 1: stop progress and show result, 2: background task finished
    @Override
    protected void handleFragmentMessage(Message msg, FragmentActivity context) {
        super.handleFragmentMessage(msg, context);;
        switch (msg.what) {
            case 0:
                // update progress according to the step
                if (progress <= 40f) {
                    progress += 1f;
                } else if (progress <= 80f) {
                    progress += 0.5;
                } else if (progress <= 96f) {
                    progress += 0.2;
                }
                progressBar.setProgress((int) progress);
                handler.sendEmptyMessageDelayed(0, 300);
                break;
            case 1:
                stopProgress();
                showResult(msg.arg1, msg.obj != null && msg.obj instanceof String ? (String) msg.obj : "");
                break;
            case 2:
                postHideProgress();
                // A Bundle with code 0 comes only from the upgrade check. A null obj with code 0
                // comes from a finished upgrade.
                if (msg.arg1 == 0 && msg.obj != null && msg.obj instanceof Bundle) {
                    Bundle bundle = (Bundle) msg.obj;
                    // When no upgrade is flagged, the method returns without starting an upgrade
                    // or showing a result.
                    if (!bundle.getBoolean("key_upgrade_flag")) {
                        return;
                    }
                    upgradeConfig = AppletUpgradeConfig.createFromJson(bundle.getString("key_upgrade_config_json"));
                    // If the JSON cannot be parsed, the upgrade still starts and the layout
                    // defaults remain.
                    if (upgradeConfig != null) {
                        applyUpgradeConfig();
                    }
                    startUpgrade();
                } else if (msg.arg1 == 0) {
                    showResult(msg.arg1, "");
                } else {
                    showResult(msg.arg1, msg.obj != null && msg.obj instanceof String ? (String) msg.obj : "");
                }
                break;
        }
    }

    @Override
    public boolean onBackPressed() {
        // While the progress container is visible the back press asks for confirmation; otherwise
        // the activity finishes directly. Returning true consumes the event either way.
        if (upgradeContainer.getVisibility() == View.VISIBLE) {
            showCancelDialog();
        } else {
            getActivity().finish();
        }
        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle == null) {
            getActivity().finish();
            return;
        }
        // A missing key yields 0 here, which passes the check. Only an explicitly negative type
        // closes the screen.
        businessType = bundle.getInt("extra_business_type");
        if (businessType < 0) {
            getActivity().finish();
            return;
        }
        String upgradeConfigJson = bundle.getString("extra_upgrade_config");
        if (!TextUtils.isEmpty(upgradeConfigJson)) {
            upgradeConfig = AppletUpgradeConfig.createFromJson(upgradeConfigJson);
        }
        upgradeManager = new DalmeDorServiceManager(getActivity().getApplicationContext());
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.upgrade_applet_progress_fragment, container, false);
        upgradeContainer = root.findViewById(R.id.upgrade_container);
        guideImage = root.findViewById(R.id.upgrade_guide_image);
        descriptionText = root.findViewById(R.id.upgrade_description);
        progressBarDesc = root.findViewById(R.id.progress_bar_desc);
        progressBar = root.findViewById(R.id.progress_bar);

        resultContainer = root.findViewById(R.id.result_container);
        resultIcon = root.findViewById(R.id.result_icon);
        resultTitle = root.findViewById(R.id.result_title);
        resultDescription = root.findViewById(R.id.result_description);
        finishButton = root.findViewById(R.id.btn_finish);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity result reflects only the last shown outcome, so a failed attempt
                // that is later retried successfully returns RESULT_OK.
                getActivity().setResult(upgradeSuccess ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
                getActivity().finish();
            }
        });
        retryButton = root.findViewById(R.id.btn_retry);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startUpgrade();
            }
        });
        return root;
    }

    @Override
    public void onDestroy() {
        // Clears every pending tick and result message so none reaches views after destruction,
        // then releases the service manager if onPostCreate created one.
        if (upgradeDialog != null && upgradeDialog.isShowing()) {
            upgradeDialog.dismiss();
        }
        handler.removeCallbacksAndMessages(null);
        if (upgradeManager != null) {
            upgradeManager.release();
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Relies on onPostCreate having set upgradeConfig and upgradeManager. With a config from
        // the arguments the upgrade starts at once; otherwise it is loaded first and started from
        // message 2.
        if (upgradeConfig != null) {
            applyUpgradeConfig();
            startUpgrade();
        } else {
            loadUpgradeConfig();
        }
    }
}
