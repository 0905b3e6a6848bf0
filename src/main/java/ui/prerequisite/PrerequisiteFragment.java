/*
 * Checks three things in order: that an account is signed in, that NFC is on, and that isSeRouted
 * is true. It then reports the outcome to the MiTsmResponseParcelable given under "key_response"
 * and finishes the activity. Each failed check shows a guide dialog. Its positive button starts a
 * fix, either adding an account or opening NFC settings, and cancelling reports failure. The
 * add-account callback and the settings results re-run the remaining checks. The lifecycle hooks
 * schedule a failure report when the screen is left without a dialog action.
 */
package ui.prerequisite;

import android.accounts.Account;
import android.app.ActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.AddAccountCallback;
import com.miui.dalmedor.ui.ProgressFragment;
import com.miui.tsmclientsdk.MiTsmResponseParcelable;

import java.util.List;

import miuix.appcompat.app.AlertDialog;

import app.nfc2.NfcOperatorFactory;

public class PrerequisiteFragment extends ProgressFragment {

    /**
     * Result channel to the caller. It is set to null after the first report, so later calls to
     * sendResultAndClose only finish the activity and never answer twice.
     */
    private MiTsmResponseParcelable response;
    /**
     * Main-thread handler for the delayed failure report. It is created in onPostCreate, and
     * onDestroy clears its pending tasks.
     */
    private Handler handler;
    /**
     * True once the user has taken a dialog's positive action. The next onStop then skips its
     * failure report, and onResume resets the flag.
     */
    private boolean dialogShown = false;

    /**
     * Success delivers an empty Bundle; failure delivers error code -1 with an empty message.
     */
    private void sendResultAndClose(boolean isResultOk) {
        if (response != null) {
            if (isResultOk) {
                response.onResult(new Bundle());
            } else {
                response.onError(-1, "");
            }
            response = null;
        }
        finishActivity();
    }

    /**
     * Each is* check shows its own guide dialog when it fails: type 2 here, 0 for the account and
     * 1 for NFC. The caller then waits for that dialog instead of getting a result.
     */
    private boolean isWalletReady() {
        if (!NfcOperatorFactory.getOperation().isSeRouted()) {
            showGuideDialog(2);
            return false;
        }
        return true;
    }

    private boolean isAccountLoggedIn() {
        Account account = accountManager.getAccount(mAppContext);
        if (account == null || account.name == null) {
            showGuideDialog(0);
            return false;
        }
        return true;
    }

    /**
     * A device with no NFC adapter is treated the same as NFC being off.
     */
    private boolean isNfcEnabled() {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(mAppContext);
        if (nfcAdapter == null || !nfcAdapter.isEnabled()) {
            showGuideDialog(1);
            return false;
        }
        return true;
    }

    /**
     * Reports failure and finishes after 300 ms, unless onDestroy removes the task first.
     */
    private void scheduleCheck() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendResultAndClose(false);
            }
        }, 300);
    }

    /**
     * Reads the second of the two most recent running tasks and returns true only if its top
     * activity belongs to the launcher package named here. With fewer than two tasks, get(1)
     * throws, the exception is swallowed and the method returns false.
     */
    private boolean isHomeForeground() {
        boolean isHome = false;

        List<ActivityManager.RunningTaskInfo> tasks = mActivity.getSystemService(ActivityManager.class).getRunningTasks(2);
        ActivityManager.RunningTaskInfo targetTask = null;
        try {
            targetTask = tasks.get(1);
        } catch (Exception e) {
            // fewer than two running tasks
        }

        if (targetTask != null && TextUtils.equals("com.miui.home", targetTask.topActivity.getPackageName())) {
            isHome = true;
        }

        return isHome;
    }

    /**
     * After a successful sign-in only NFC and the wallet are re-checked. If either fails, its
     * dialog appears instead of a result, and a failed sign-in reports failure.
     */
    private void addAccount() {
        accountManager.addAccount(mActivity, new AddAccountCallback(mActivity) {
            @Override
            public void onFailed(int i, String s) {
                sendResultAndClose(false);
            }

            @Override
            public void onSuccess(Account account) {
                if (isNfcEnabled() && isWalletReady()) {
                    sendResultAndClose(true);
                }
            }
        });
    }

    /**
     * The type picks the strings and the positive action. Type 0 leads to addAccount, type 1 opens
     * settings with request code 1, and type 2 opens settings with request code 2. The negative
     * button and a back-press cancel both report failure.
     */
    private void showGuideDialog(final int type) {
        String title = "", msg = "", positiveBtnDesc = "";
        switch (type) {
            case 0:
                title = getString(R.string.dcep_problem_guide_dialog_login_title);
                msg = getString(R.string.dcep_problem_guide_dialog_login_msg);
                positiveBtnDesc = getString(R.string.dcep_problem_guide_dialog_login_positive_btn_desc);
                break;
            case 1:
                title = getString(R.string.dcep_problem_guide_dialog_nfc_title);
                msg = getString(R.string.dcep_problem_guide_dialog_nfc_msg);
                positiveBtnDesc = getString(R.string.dcep_problem_guide_dialog_nfc_positive_btn_desc);
                break;
            case 2:
                title = getString(R.string.dcep_problem_guide_dialog_wallet_title);
                msg = getString(R.string.dcep_problem_guide_dialog_wallet_msg);
                positiveBtnDesc = getString(R.string.dcep_problem_guide_dialog_wallet_positive_btn_desc);
                break;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this.mActivity);
        builder.setTitle(title).setMessage(msg).setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        sendResultAndClose(false);
                    }
                }).setPositiveButton(positiveBtnDesc,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Set before leaving the screen so the coming onStop does not schedule a
                        // failure report.
                        dialogShown = true;

                        switch (type) {
                            case 0:
                                addAccount();
                                break;
                            case 1:
                                openNfcSettings(1);
                                break;
                            case 2:
                                openNfcSettings(2);
                                break;
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        dialogInterface.dismiss();
                        sendResultAndClose(false);
                    }
                }).create().show();
    }

    private void openNfcSettings(int requestCode) {
        // The NFC fix and the wallet fix open the same settings screen. Only the request code
        // differs, and it decides which re-check handleActivityResult runs.
        final String ACTION_NFC_SETTINGS = "android.settings.NFC_SETTINGS";
        Intent intent = new Intent(ACTION_NFC_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startForResult(intent, requestCode);
    }

    @Override
    protected boolean shouldCheckAccount() {
        return false;
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.handleActivityResult(requestCode, resultCode, data);
        // Code 1 re-checks NFC, then the wallet; code 2 re-checks only the wallet. The account is
        // not checked again, because its check passed before these dialogs could appear. A failing
        // check opens the next dialog rather than reporting.
        switch (requestCode) {
            case 1:
                if (isNfcEnabled() && isWalletReady()) {
                    sendResultAndClose(true);
                }
                break;
            case 2:
                if (isWalletReady()) {
                    sendResultAndClose(true);
                }
                break;
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // With no arguments, response stays null, so no result is delivered, though the activity
        // still closes.
        Bundle bundle = getArguments();
        if (bundle != null) {
            response = bundle.getParcelable("key_response");
        }
        handler = new Handler(Looper.getMainLooper());
        // The checks short-circuit, so only the first one that fails shows a dialog.
        if (isAccountLoggedIn() && isNfcEnabled() && isWalletReady()) {
            sendResultAndClose(true);
        }
    }

    @Override
    public void onDestroy() {
        // Drops any pending delayed failure report so it cannot run after the fragment is
        // destroyed.
        this.handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the user returns with no dialog action in progress and the launcher's task is second,
        // a failure report is scheduled. dialogShown is then cleared, so the skip only covers one
        // return.
        if (!dialogShown && isHomeForeground()) {
            scheduleCheck();
        }
        dialogShown = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // A stop caused by a dialog action, such as opening settings or adding an account,
        // schedules nothing. Any other stop schedules a failure report in 300 ms.
        if (dialogShown) {
            return;
        }
        scheduleCheck();
    }
}
