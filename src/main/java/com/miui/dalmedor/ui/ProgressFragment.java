/*
 * Base fragment that supplies a lazily attached progress overlay, an account check on every
 * resume, and alert and fingerprint dialogs. It also provides a background executor and routing of
 * activity results through a launcher helper. onPostCreate builds the account, permission and
 * result helpers and the main-thread handler, and later calls depend on them. On resume,
 * checkLoginStatus either shows the account-changed dialog or fetches the login status off the
 * main thread; a logged-out status launches the login intent, whose result comes back through
 * dispatchActivityResult to onActivityResult. pendingRefresh decides whether onResume calls the
 * onAccountVerified hook.
 */
package com.miui.dalmedor.ui;

import android.accounts.Account;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.AddAccountCallback;
import com.miui.tsmclient.presenter.TsmBaseFragment;
import com.miui.dalmedor.ui.widget.AlertDialogFragment;
import com.miui.dalmedor.ui.widget.ProgressBarView;
import com.miui.dalmedor.util.AccountHashHelper;
import com.miui.dalmedor.util.ActivityResultLauncherHelper;
import com.miui.dalmedor.util.DialogUtils;
import com.miui.dalmedor.util.ActivityResultHost;
import com.miui.dalmedor.util.LogUtil;
import com.miui.dalmedor.util.PermissionHelper;
import com.miui.dalmedor.util.ViewUtil;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import callback.LoggingObserver;

import account.AccountManagerHelper;
import account.LoginStatus;

import fingerprint.FingerprintHelper;

import tracking.AnalyticsTracker;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ProgressFragment extends TsmBaseFragment implements ActivityResultHost {
    protected AccountManagerHelper accountManager;
    protected String sourceChannel;
    protected Handler mainHandler;
    private AlertDialogFragment alertDialog;
    private AlertDialogFragment fingerprintDialog;
    protected PermissionHelper permissionManager;
    private ActivityResultLauncherHelper activityResultHelper;
    protected ProgressBarView progressBar;
    /**
     * Each instance owns its own pool; onDestroy shuts it down, after which submitTask silently
     * drops new tasks.
     */
    protected ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * The three appearance values are read only when ensureProgressBar first builds the bar, so
     * their setters must run before the first progress call.
     */
    private @DrawableRes
    int largeProgressRes;
    private @ColorRes
    int parentBgColorRes = R.color.progress_bar_view_parent_bg_color;
    private @ColorRes
    int contentDescColor;

    /**
     * Set once the login intent is launched; the shown code never clears it, so later resumes skip
     * the remote login check.
     */
    private boolean loginRequested;

    // hashed name of the account seen on the last check
    private String lastAccountName;
    /**
     * Despite its name, this dismisses the alert dialog; postHideProgress schedules it 250 ms
     * later.
     */
    private Runnable hideProgressTask = () -> dismissDialog();
    /**
     * Starts true and is cleared when the account is missing or changed; nothing here sets it
     * back, so onAccountVerified stops running on resume after that.
     */
    private boolean pendingRefresh = true;

    /**
     * Creates the bar once, and only once a root view exists. It is added to the root view's
     * parent so it sits over the content; before the view exists every progress call is a no-op.
     */
    private void ensureProgressBar() {
        if (progressBar == null && getView() != null) {
            progressBar = new ProgressBarView(getContext());
            progressBar.setParentBgColorResId(parentBgColorRes);
            progressBar.setLargeProgressBarIndeterminateRes(largeProgressRes);
            progressBar.setContentDescTextColor(contentDescColor);
            ViewParent parent = getView().getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ((ViewGroup) parent).addView(progressBar);
            }
        }
    }

    /**
     * Callback handed to the launcher helper in onPostCreate.
     */
    private void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        handleActivityResult(requestCode, resultCode, data);
    }

    private void dismissDialog() {
        ViewUtil.dismissDialog(mAlertDialog);
    }

    /**
     * True only while getActivity() is non-null and not finishing and this fragment is neither being
     * removed nor detached. Async callbacks check this before touching the UI.
     */
    public boolean isFragmentActive() {
        return getActivity() != null && !getActivity().isFinishing() && !isRemoving() && !isDetached();
    }

    /**
     * Returns true at once when a fingerprint is available. Otherwise it shows the enrollment
     * dialog, wiring negativeListener to its cancel button, and returns false so the caller can
     * stop.
     */
    protected boolean ensureFingerprintEnrolled(DialogInterface.OnClickListener negativeListener, String message) {
        FingerprintHelper fingerprintHelper = new FingerprintHelper(mAppContext);
        if (fingerprintHelper.isFingerprintAvailable()) {
            return true;
        } else {
            showFingerprintDialog(negativeListener, message);
            return false;
        }
    }

    protected boolean hasAccount() {
        Account account = accountManager.getAccount(getActivity());
        return account != null && account.name != null;
    }

    /**
     * An existing account is delivered synchronously; without one, the add-account flow runs and
     * receives the callback.
     */
    protected void requireAccount(AddAccountCallback callback) {
        Account account = accountManager.getAccount(getActivity());
        if (account == null) {
            accountManager.addAccount(getActivity(), callback);
        } else {
            callback.onSuccess(account);
        }
    }

    protected boolean shouldCheckAccount() {
        return true;
    }

    /**
     * Order matters: a missing or changed account shows the dialog and returns before any remote
     * call. Otherwise the hashed name is recorded, and the fetch runs on a new thread only if
     * login has not already been requested.
     */
    private void checkLoginStatus() {
        if (!shouldCheckAccount()) return;
        Account account = accountManager.getAccount(getActivity());
        if (account == null || account.name == null || AccountHashHelper.isAccountChanged(mAppContext, lastAccountName)) {
            pendingRefresh = false;
            showAccountChangedDialog();
            return;
        } else {
            lastAccountName = AccountHashHelper.hashAccount(account.name);
            if (loginRequested) return;
        }
        Observable
                .fromCallable(new Callable<LoginStatus>() {
                    @Override
                    public LoginStatus call() throws Exception {
                        LogUtil.log("start to check account");
                        return accountManager.fetchLoginStatus(getActivity().getApplicationContext());
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoggingObserver<LoginStatus>("checkLoginStatus failed") {
                    @Override
                    public void onNext(LoginStatus loginStatus) {
                        // Rechecks activity because the screen may have closed while the fetch
                        // ran; a null status is ignored.
                        if (ProgressFragment.this.isFragmentActive() && loginStatus != null && !loginStatus.isLoggedIn()) {
                            loginRequested = true;
                            Intent intent = loginStatus.getLoginIntent();
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            // Goes through the overridden startActivityForResult, so the result
                            // reaches handleActivityResult with code 1024.
                            startActivityForResult(intent, 1024);
                        }
                    }
                });
    }

    protected void onAccountVerified() {

    }

    /**
     * Delayed by 250 ms; showMessageDialog and showErrorDialog cancel it so a freshly shown
     * message is not closed.
     */
    protected void postHideProgress() {
        mainHandler.postDelayed(hideProgressTask, 250);
    }

    protected int getActivityRequestType() {
        return 2;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Every launch is routed through the helper, so this requires onPostCreate to have run.
        activityResultHelper.launch(intent, requestCode);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        setThemeStyle(R.style.DalmeDor_Theme_NoTitle);
        accountManager = new AccountManagerHelper();
        permissionManager = PermissionHelper.create(this);
        // The helper receives savedInstanceState together with the request type and the result
        // callback.
        activityResultHelper = ActivityResultLauncherHelper.create(this, getActivityRequestType(), this::dispatchActivityResult, savedInstanceState);
        mainHandler = new FragmentHandler();
        Bundle args = getArguments();
        if (args != null) {
            sourceChannel = args.getString("extra_source_channel");
        }
        // After recreation, each restored dialog fragment is handed to onRestoreDialog with its
        // tag so subclasses can reattach their handlers.
        if (savedInstanceState != null) {
            for (Fragment fragment : getParentFragmentManager().getFragments()) {
                if (fragment instanceof AlertDialogFragment) {
                    onRestoreDialog((AlertDialogFragment) fragment, fragment.getTag());
                }
            }
        }
    }

    protected void onRestoreDialog(AlertDialogFragment dialog, String actionTag) {

    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts running tasks, and the removal on the next lines drops every
        // pending message and runnable on mainHandler.
        executor.shutdownNow();
        postHideProgress();
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ViewUtil.dismissDialog(mAlertDialog);
    }


    @Override
    public void onPause() {
        // Page tracking uses the runtime subclass name, so each screen is reported separately.
        AnalyticsTracker.getInstance().onPageEnd(ProgressFragment.this.getClass().getSimpleName());
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards results to the permission helper so its pending requests complete.
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // checkLoginStatus may clear pendingRefresh synchronously. For example, with no account it
        // sets pendingRefresh to false and returns, so onAccountVerified below is skipped in this
        // same resume.
        checkLoginStatus();
        AnalyticsTracker.getInstance().onPageStart(ProgressFragment.this.getClass().getSimpleName());
        if (pendingRefresh) {
            onAccountVerified();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the launcher helper persist its state across recreation.
        activityResultHelper.saveState(outState);
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.logTagged(mTag, "onActivityForResult requestCode:" + requestCode + " resultCode:" + resultCode);
        // Screens that take their results in onActivityResult get them from the launchers too.
        onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Drops messages once the activity is no longer alive, so subclasses handle messages only with
     * a live activity.
     */
    public class FragmentHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (!ViewUtil.isActivityAlive(ProgressFragment.this)) {
                LogUtil.log("This fragment:" + mTag + " has been detached, do not handle message.");
                return;
            }
            handleFragmentMessage(msg, getActivity());
        }
    }

    protected void handleFragmentMessage(Message msg, FragmentActivity activity) {
    }

    protected void onAccountBound() {

    }

    protected void showMessageDialog(String message) {
        // Cancels a pending delayed dismiss so the new message stays visible.
        mainHandler.removeCallbacks(hideProgressTask);
        ViewUtil.showDialogMessage(mAlertDialog, message);
    }

    /**
     * Does nothing until the fragment has a view, since ensureProgressBar needs one to attach the
     * bar.
     */
    public void showProgress() {
        ensureProgressBar();
        if (progressBar != null) {
            progressBar.showDefaultLargeLoading();
        }
    }

    protected void showProgressMessage(String s) {
        ensureProgressBar();
        if (progressBar != null) {
            progressBar.showLargeLoading(s);
        }
    }

    public void hideProgress() {
        if (progressBar == null) {
            return;
        }
        progressBar.hideLoading();
    }

    protected void stopProgress() {
        if (progressBar == null) {
            return;
        }
        progressBar.dismissLoading();
    }

    protected void showErrorDialog(int messageResId) {
        if (isFragmentActive()) {
            mainHandler.removeCallbacks(hideProgressTask);
            ViewUtil.showDialogMessageFromResource(getActivity(), mAlertDialog, messageResId);
        }
    }

    /**
     * Uses the small default loading style of the same overlay bar.
     */
    protected void showProgressError() {
        ensureProgressBar();
        if (progressBar != null) {
            progressBar.showDefaultSmallLoading();
        }
    }

    protected void setProgressCancelable(boolean cancelable) {
        mAlertDialog.setCancelable(cancelable);
    }

    protected void submitTask(Runnable task) {
        // Tasks submitted after onDestroy are dropped without running.
        if (!executor.isShutdown()) {
            executor.submit(task);
        }
    }

    protected void setLargeProgressRes(@DrawableRes int largeProgressRes) {
        this.largeProgressRes = largeProgressRes;
    }

    protected void setParentBgColorRes(@ColorRes int parentBgColorRes) {
        this.parentBgColorRes = parentBgColorRes;
    }

    protected void setContentDescColor(@ColorRes int color) {
        contentDescColor = color;
    }

    protected void setActionBarTitle(int titleResId) {
        // Does nothing when the activity or its action bar is absent.
        if (mActivity == null) return;
        ActionBar actionBar = mActivity.getAppCompatActionBar();
        if (actionBar != null) {
            actionBar.setTitle(mActivity.getResources().getString(titleResId));
        }
    }

    /**
     * Built once and not cancelable. The button and the cancel listener both finish the activity,
     * but only while the dialog reports it is active. It is shown only when not already added, so
     * repeated resumes do not stack copies.
     */
    public void showAccountChangedDialog() {
        if (alertDialog == null) {
            alertDialog = new AlertDialogFragment.Builder(1)
                    .setTitle(getString(R.string.alert_title_default))
                    .setMessage(getString(R.string.error_account_changed))
                    .build();
            alertDialog.setPositiveButtonText(getString(R.string.alert_button_roger), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (alertDialog.isActive()) {
                        finishActivity();
                    }
                }
            });
            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (alertDialog.isActive()) {
                        finishActivity();
                    }
                }
            });
            alertDialog.setCancelable(false);
        }

        if (!alertDialog.isAdded()) {
            alertDialog.show(getFragmentManager(), "miuix");
        }
    }

    protected void showFingerprintDialog(DialogInterface.OnClickListener buttonListener, String message) {
        // A new dialog is built whenever the previous one is not attached, so each call uses the
        // latest message and listener. It is shown allowing state loss, so it can appear after
        // state is saved.
        if (fingerprintDialog == null || !fingerprintDialog.isAdded()) {
            fingerprintDialog = new AlertDialogFragment.Builder(1)
                    .setTitle(getString(R.string.add_fingerprint))
                    .setMessage(message)
                    .setCancelable(false)
                    .build();

            fingerprintDialog.setPositiveButtonRes(R.string.to_add_fingerprint, (dlg, which) -> {
                if (isFragmentActive()) {
                    Intent intent = new Intent();
                    // Opens the system settings screen for adding a fingerprint.
                    intent.setClassName("com.android.settings", "com.android.settings.NewFingerprintActivity");
                    getActivity().startActivity(intent);
                }
            });
            fingerprintDialog.setNegativeButtonRes(R.string.cancel, buttonListener);
        }

        if (!fingerprintDialog.isAdded()) {
            DialogUtils.showDialogAllowingStateLoss(fingerprintDialog, getFragmentManager(), "miuix");
        }
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        // Reapplies the bar's dimensions after a margin change.
        if (progressBar != null) {
            progressBar.applyLayoutDimens();
        }
        // A visible dialog is dismissed without animation and replaced by a new progress dialog on
        // the current activity.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismissWithoutAnimation();
            mAlertDialog = new miuix.appcompat.app.ProgressDialog(mActivity);
            mAlertDialog.show();
        }
    }
}
