/*
 * Handles the AccountManager result of an add-account request made for an activity. If the result
 * carries an "intent", it launches that screen for result; when the activity is a BaseActivity it
 * also installs a handler for the login request code. Otherwise, or on any of the three caught
 * exceptions, it goes straight to doLoginCallback, which checks whether an account now exists and
 * calls onSuccess or onFailed. Subclasses implement those two methods. The activity is held
 * weakly, and if it is gone or finishing the flow stops without calling either.
 */
package com.miui.dalmedor.entity;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.util.Logger;

import java.io.IOException;
import java.lang.ref.WeakReference;

import account.AccountManagerHelper;

public abstract class AddAccountCallback implements AccountManagerCallback<Bundle>{

    /**
     * Request code for the login launch; the result handler reacts only to this code.
     */
    private static final int REQUEST_CODE_LOGIN = 0xff9c;
    private AccountManagerHelper mTSMAccountManager;
    private WeakReference<Activity> mActivityRef;

    public AddAccountCallback(FragmentActivity activity) {
        mActivityRef = new WeakReference<>(activity);
        mTSMAccountManager = new AccountManagerHelper();
    }

    @Override
    public void run(AccountManagerFuture<Bundle> future) {
        String errorMsg;
        try {
            Bundle result = future.getResult();
            // The result may be null or lack "intent"; either case takes the failure path with a
            // fixed message.
            Intent intent = result == null ? null : (Intent) result.getParcelable("intent");
            if (intent != null) {
                final Activity activity = mActivityRef.get();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                if (activity instanceof BaseActivity) {
                    ((BaseActivity)activity).setActivityResultHandler((requestCode, resultCode, data) -> {
                        if (requestCode == REQUEST_CODE_LOGIN) {
                            doLoginCallback("");
                            return true;
                        }
                        return false;
                    });
                }
                Logger.debug("AddAccountCallback login start activity for result");
                activity.startActivityForResult(intent, REQUEST_CODE_LOGIN);
                // The outcome arrives later through the handler. An activity that is not a
                // BaseActivity gets no handler from this class.
                return;
            } else {
                errorMsg = "no xiaomi account";
            }
        } catch (OperationCanceledException e) {
            Logger.debug("login failed: user canceled " + e.getMessage());
            errorMsg = e.getMessage();
        } catch (AuthenticatorException e) {
            Logger.debug("login failed: authenticator exception " + e.getMessage());
            errorMsg = e.getMessage();
        } catch (IOException e) {
            Logger.debug("login failed: io exception " + e.getMessage());
            errorMsg = e.getMessage();
        }
        doLoginCallback(errorMsg);
    }

    /**
     * Whether an account exists decides success on its own; errorMsg is used only when passing
     * failure to onFailed.
     */
    private void doLoginCallback(String errorMsg) {
        final Activity activity = mActivityRef.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Account account = mTSMAccountManager.getAccount(activity);
        if (account != null) {
            Logger.debug("AddAccountCallback login success");
            onSuccess(account);
        } else {
            Logger.debug("AddAccountCallback login failed " + errorMsg);
            onFailed(5, errorMsg);
        }
    }

    public abstract void onSuccess(Account account);
    public abstract void onFailed(int key, String errorMessage);

    /**
     * Can return null once the activity has been collected.
     */
    protected Activity getActivity() {
        return mActivityRef.get();
    }

    protected void finishActivityIfNeeded() {
        Activity act = getActivity();
        if (act != null) {
            act.finish();
        }
    }
}
