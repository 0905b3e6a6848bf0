package com.miui.dalmedor.util;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import miui.app.ProgressDialog;

/**
 * The view helpers under the name part of the callers use: {@link ViewUtil}, with the forms
 * those callers call.
 */
public final class UiUtils extends ViewUtil {
    private UiUtils() {
    }

    public static void showToast(Context context, int resId) {
        showToastFromResource(context, resId);
    }

    public static void showProgressDialog(Context context, ProgressDialog dialog, int resId) {
        showProgressDialog(dialog, context.getString(resId));
    }

    /**
     * The message is updated even when the dialog is already showing.
     */
    public static void showProgressDialog(ProgressDialog dialog, String message) {
        if (dialog == null) return;
        dialog.setMessage(message);
        if (!dialog.isShowing()) dialog.show();
    }

    public static void dismissProgressDialog(ProgressDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public static void showSoftInputMethod(Context context, View view, boolean shouldShow) {
        setSoftInputVisible(context, view, shouldShow);
    }

    public static void replaceFragment(FragmentActivity activity, Fragment fragment, boolean withTransition) {
        replaceContentFragment(activity, fragment, withTransition);
    }

    public static void replaceFragment(FragmentActivity activity, Fragment fragment, boolean popAllBack,
                                       boolean addToBackStack, boolean withTransition) {
        replaceContentFragmentWithOptions(activity, fragment, popAllBack, addToBackStack, withTransition);
    }

    /**
     * The page has no swipe-back gesture of its own to turn off here.
     */
    public static void setSwipeBackDisabled(FragmentActivity activity) {
        noOp(activity);
    }

    /** The platform-activity form; such a page has no swipe-back gesture either. */
    public static void setSwipeBackDisabled(Activity activity) {
    }

    public static void startXiaomiMarket(Context context, String packageName) {
        openMarketDetails(context, packageName);
    }

    public static void startMiPayBankCardList(Context context) {
        openTsmCardList(context);
    }

    /**
     * The platform-fragment forms, for the screens built on the older kit's fragments: the
     * fragment replaces the content of the activity's window, tagged with its class name.
     */
    public static void replaceFragment(Activity activity, android.app.Fragment fragment, boolean withTransition) {
        replaceFragment(activity, fragment, false, false, withTransition);
    }

    public static void replaceFragment(Activity activity, android.app.Fragment fragment, boolean popAllBack,
                                       boolean addToBackStack, boolean withTransition) {
        if (activity == null) {
            return;
        }
        FragmentManager fragmentManager = activity.getFragmentManager();
        if (popAllBack) {
            fragmentManager.popBackStack();
        }
        android.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (withTransition) {
            transaction.setTransition(android.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        }
        transaction.replace(android.R.id.content, fragment, fragment.getClass().getName());
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commitAllowingStateLoss();
    }

    /** Whether the platform fragment is still added to a live, unfinished activity. */
    public static boolean isFragmentValid(android.app.Fragment fragment) {
        Activity activity = fragment == null ? null : fragment.getActivity();
        return activity != null && !activity.isFinishing() && !activity.isDestroyed() && fragment.isAdded();
    }
}
