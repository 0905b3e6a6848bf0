/*
 * Gates each resume on the signed-in account, then hands control to subclass hooks. On every
 * resume it records page analytics and runs checkLoginStatus. That check compares the current
 * account with a stored snapshot; if the account is missing or changed, it shows a non-cancelable
 * alert that finishes the screen and stops doResume. Otherwise it fetches the login status on a
 * new thread and, if not logged in, launches the returned login intent once. It also offers a
 * shared background executor, progress dialog helpers, a fingerprint prompt and a Handler that
 * drops messages once the fragment is no longer valid.
 */
package com.miui.tsmclient.ui;

import android.accounts.Account;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.fragment.app.FragmentActivity;

import com.miui.tsmclient.R;
import account.LoginStatus;
import account.AccountManagerHelper;
import com.miui.dalmedor.analytics.AnalyticManager;
import com.miui.tsmclient.common.task.SimpleSubscriber;
import com.miui.dalmedor.entity.AddAccountCallback;
import com.miui.dalmedor.finger.TsmFingerprintManager;
import com.miui.dalmedor.util.DialogUtils;
import com.miui.tsmclient.presenter.FragmentView;
import com.miui.dalmedor.ui.widget.AlertDialogFragment;
import com.miui.tsmclient.util.AccountUtils;
import com.miui.dalmedor.util.ActionBarUtils;
import com.miui.dalmedor.util.LogUtils;
import com.miui.dalmedor.util.UiUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import miui.app.ActionBar;
import miui.app.Activity;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class BaseFragment extends FragmentView {

    /**
     * Cached pool behind runOnBackground; it is shut down in onDestroy, so tasks submitted
     * afterwards are rejected by the executor.
     */
    private ExecutorService mExecutor = Executors.newCachedThreadPool();

    private static final int REQUEST_CODE_ACCOUNT_LOGIN = 1024;

    /**
     * Set only when the status comes back as not logged in, so once the login screen has been
     * launched, later resumes skip the status fetch; while logged in, the fetch repeats on every
     * resume.
     */
    private boolean mIsAccountTokenChecked;

    private AlertDialogFragment mAccountAlertDialog;
    private AccountManagerHelper mTSMAccountManager;
    /**
     * Cleared when the account alert is shown; nothing here sets it back, so doResume stays
     * skipped for the rest of this instance's life.
     */
    private boolean mIsDoResume = true;
    private AlertDialogFragment mFingerprintDialog;
    /**
     * Snapshot built from the last account name that passed the check, handed to
     * AccountUtils.isChanged on the next resume.
     */
    private String mAccountSnapshot;

    @Override
    protected void doCreate(Bundle bundle) {
        super.doCreate(bundle);
        setThemeRes(R.style.Theme_Light_NoTitle);
        // Created here so it exists before onResume uses it in checkLoginStatus and before login
        // is called.
        mTSMAccountManager = new AccountManagerHelper();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ActionBarUtils.setActionBarSmallMode((ActionBar) getActivity().getActionBar());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs before doResume so that a missing or changed account can clear mIsDoResume and stop
        // the subclass hook in this same call.
        checkLoginStatus();
        AnalyticManager.getInstance().recordPageStart(this.getClass().getSimpleName());
        if (mIsDoResume) {
            doResume();
        }
    }


    @Override
    public void onPause() {
        AnalyticManager.getInstance().recordPageEnd(this.getClass().getSimpleName());
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts running background tasks and drops queued ones so none outlive
        // the fragment.
        mExecutor.shutdownNow();
        dismissDialog();
        super.onDestroy();
    }

    @Override
    public boolean isFragmentValid() {
        // Valid only while attached to an activity that is not finishing, and while the fragment
        // is neither being removed nor detached; guards UI steps that run after async results,
        // dialog clicks or messages.
        return !(getActivity() == null || getActivity().isFinishing()
                || isRemoving() || isDetached());
    }

    protected void showDialog(int resourceId) {
        if(isFragmentValid()) {
            UiUtils.showProgressDialog(getActivity(), mProgressDialog, resourceId);
        }
    }

    /**
     * Unlike the resource-id overload, this performs no validity check, so call it only while the
     * fragment is attached.
     */
    protected void showDialog(String errorMessage) {
        UiUtils.showProgressDialog(mProgressDialog, errorMessage);
    }

    protected void setDialogCancelable(boolean cancelable) {
        mProgressDialog.setCancelable(cancelable);
    }

    protected void dismissDialog() {
        UiUtils.dismissProgressDialog(mProgressDialog);
    }

    protected void doResume(){
    }

    /**
     * With an account already present, the callback's onSuccess runs synchronously on the caller's
     * thread; otherwise the helper's add-account flow receives the callback.
     */
    protected void login(final AddAccountCallback callback) {
        Account account = mTSMAccountManager.getAccount(getActivity());
        if (account == null) {
            mTSMAccountManager.addAccount(getActivity(), callback);
        } else {
            callback.onSuccess(account);
        }
    }

    protected void runOnBackground(Runnable runnable) {
        mExecutor.submit(runnable);
    }

    protected void onBackPressed() {
    }

    protected void handleMessage(Message msg, Activity activity) {
    }

    /**
     * Subclasses return false to skip every account check in onResume.
     */
    protected boolean needLogin() {
        return true;
    }

    private void checkLoginStatus() {
        if (!needLogin()) {
            return;
        }

        Account account = mTSMAccountManager.getAccount(getActivity());
        // A null account, a null name or a changed snapshot all lead to the same alert, returning
        // before the snapshot is updated.
        if (account == null || account.name == null
                || AccountUtils.isChanged(mContext, mAccountSnapshot)) {
            mIsDoResume = false;
            showAccountChangedAlert();
            return;
        }
        mAccountSnapshot = AccountUtils.getSnapshot(account.name);

        if (mIsAccountTokenChecked) {
            return;
        }

        // The status fetch runs on a new thread and its result arrives on the main thread, where
        // validity is checked again because the fragment may have been detached meanwhile; errors
        // go to SimpleSubscriber with the given message.
        Observable.fromCallable(new Callable<LoginStatus>() {
            @Override
            public LoginStatus call() throws Exception {
                LogUtils.d("start to check account");
                return mTSMAccountManager.fetchLoginStatus(getActivity().getApplicationContext());
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SimpleSubscriber<LoginStatus>("checkLoginStatus failed") {
                    @Override
                    public void onNext(LoginStatus accountInfo) {
                        if (!isFragmentValid() || accountInfo == null) {
                            return;
                        }

                        if (!accountInfo.isLoggedIn()) {
                            mIsAccountTokenChecked = true;
                            Intent intent = accountInfo.getLoginIntent();
                            // SINGLE_TOP keeps a repeated start from stacking a second copy of the
                            // login activity on top of itself.
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivityForResult(intent, REQUEST_CODE_ACCOUNT_LOGIN);
                        }
                    }
                });
    }

    private void showAccountChangedAlert() {
        // Built once and reused; the isAdded check below stops a later resume from showing it a
        // second time.
        if (mAccountAlertDialog == null) {
            mAccountAlertDialog = new AlertDialogFragment.Builder(1)
                    .setTitle(getString(R.string.alert_title_default))
                    .setMessage(getString(R.string.error_account_changed))
                    .setCancelable(false)
                    .build();
            mAccountAlertDialog.setPositiveButtonText(getString(R.string.alert_button_roger), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Both the button and a cancel finish the screen, but only while the dialog is
                    // still active.
                    if (mAccountAlertDialog.isActive()) {
                        finish();
                    }
                }
            });
            mAccountAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (mAccountAlertDialog.isActive()) {
                        finish();
                    }
                }
            });
            mAccountAlertDialog.setCancelable(false);
        }

        if (!mAccountAlertDialog.isAdded()) {
            mAccountAlertDialog.show(((FragmentActivity) getActivity()).getSupportFragmentManager(), null);
        }

    }

    /**
     * @return true if the fingerprint check passes; otherwise shows the add-fingerprint dialog and returns false
     */
    protected boolean checkFingerStatus(DialogInterface.OnClickListener negativeClickListener, String dialogMessage) {
        // A new manager is created on each call, so the status is read fresh every time.
        TsmFingerprintManager fingerprintManager = new TsmFingerprintManager(mContext);
        if (fingerprintManager.checkFingerStatus()) {
            return true;
        }

        showFingerprintAlertDialog(negativeClickListener, dialogMessage);
        return false;
    }

    protected void showFingerprintAlertDialog(DialogInterface.OnClickListener negativeClickListener, String dialogMessage) {
        // Built only on the first call, so dialogMessage and negativeClickListener from later
        // calls are ignored and the cached dialog keeps the first ones.
        if (mFingerprintDialog == null) {
            mFingerprintDialog = new AlertDialogFragment.Builder(1)
                    .setTitle(getString(R.string.add_fingerprint))
                    .setMessage(dialogMessage)
                    .setCancelable(false)
                    .build();
            mFingerprintDialog.setPositiveButtonRes(R.string.to_add_fingerprint, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!isFragmentValid()) {
                        return;
                    }
                    Intent intent = new Intent();
                    // Opens the system settings screen by explicit package and class name so the
                    // user can enroll a fingerprint.
                    intent.setClassName("com.android.settings", "com.android.settings.NewFingerprintActivity");
                    getActivity().startActivity(intent);
                }
            });
            mFingerprintDialog.setNegativeButtonRes(R.string.cancel, negativeClickListener);
        }

        if (!mFingerprintDialog.isAdded()) {
            // Allowing state loss lets the dialog show even after the activity has saved its
            // state, where a plain show could throw.
            DialogUtils.showDialogAllowingStateLoss(mFingerprintDialog, ((FragmentActivity) getActivity()).getSupportFragmentManager(), null);
        }
    }

    /**
     * Non-static, so each handler holds its fragment; messages arriving after the fragment turns
     * invalid are logged and dropped instead of reaching handleMessage.
     */
    public class CardHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (!BaseFragment.this.isFragmentValid()) {
                LogUtils.d("This fragment:" + TAG + " has been detached, do not handle message.");
                return;
            }

            BaseFragment.this.handleMessage(msg, (Activity) getActivity());
        }
    }
}
