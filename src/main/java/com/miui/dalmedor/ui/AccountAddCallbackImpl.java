/*
 * Forwards the outcome of an add-account flow to a listener that is held only weakly, so this
 * callback never keeps that listener alive. Each result is passed on if the listener still exists
 * and is dropped without notice once it has been collected.
 */
package com.miui.dalmedor.ui;

import android.accounts.Account;

import androidx.fragment.app.FragmentActivity;

import com.miui.dalmedor.entity.AddAccountCallback;

import java.lang.ref.WeakReference;

public class AccountAddCallbackImpl extends AddAccountCallback {
    /**
     * Weak so that a pending account flow does not pin the listener.
     */
    private final WeakReference<AccountAddListener> listenerRef;

    public AccountAddCallbackImpl(FragmentActivity activity, AccountAddListener listener) {
        super(activity);
        listenerRef = new WeakReference<>(listener);
    }

    @Override
    public void onFailed(int errorCode, String message) {
        AccountAddListener listener = listenerRef.get();
        if (listener != null) {
            listener.onAccountAddFailed(errorCode, message);
        }
    }

    @Override
    public void onSuccess(Account account) {
        AccountAddListener listener = listenerRef.get();
        if (listener != null) {
            listener.onAccountAdded(account);
        }
    }

    public interface AccountAddListener {
        void onAccountAddFailed(int errorCode, String errorMsg);
        void onAccountAdded(Account account);
    }
}
