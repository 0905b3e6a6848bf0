/*
 * Gates a recharge flow behind an underage check. checkBeforeRecharge reads a global settings
 * flag: adults go straight to callback.onSuccess, while juveniles get an update dialog if a
 * required app's version is below 315, or a progress indicator and a background request for a
 * verify key and identity URL. For an underage account the key goes into a static field and the
 * identity page is opened for a result, whose returned URL onActivityResult maps to onSuccess or
 * onFailure. The host fragment is held weakly, and release cancels the request, dismisses dialogs
 * and hides progress.
 */
package gartaza;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.miui.dalmedor.R;
import com.miui.dalmedor.check.version.CheckVersionActivity;
import com.miui.tsmclient.presenter.TsmBaseFragment;
import com.miui.dalmedor.ui.ProgressFragment;
import com.miui.dalmedor.util.DeviceUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NextPayNavigator;

import callback.LoggingObserver;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import network.RequestManager;
import rx.Observable;
import rx.Subscription;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

import miuix.appcompat.app.AlertDialog;

public class GartazaHelper {

    /**
     * Static, so it is shared by every helper; set when a response marks the account underage and
     * kept until clearUnderageVerifyKey.
     */
    private static String underageVerifyKey;

    /**
     * Weak so the helper does not keep the fragment alive; each use checks for null.
     */
    private final WeakReference<ProgressFragment> fragmentRef;

    /**
     * The pending verify key request; cancelSubscription unsubscribes it and resets this to null.
     */
    private Subscription subscription;

    /**
     * Dialogs are kept in fields so release can dismiss whichever are still showing.
     */
    private AlertDialog authFailedDialog;
    private AlertDialog notSupportDialog;
    private AlertDialog nextPayDialog;

    /**
     * Set only by checkBeforeRecharge and called without a null check by the request observer and
     * onActivityResult, so checkBeforeRecharge must run first.
     */
    private GartazaCallback callback;

    public GartazaHelper(ProgressFragment fragment) {
        fragmentRef = new WeakReference<>(fragment);
    }

    /**
     * Returns early with no context or when this dialog is already showing, so repeated failures
     * show one dialog. It cannot be cancelled, so only confirm closes it, which dismisses it and
     * then runs onConfirm if given.
     */
    private void showAuthFailedDialog(final Runnable onConfirm) {
        Context context = getHostContext();
        if (context == null) {
            return;
        }
        if (authFailedDialog != null && authFailedDialog.isShowing()) {
            return;
        }
        authFailedDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.alert_title_default)
                .setMessage(context.getString(R.string.gartaza_dialog_auth_failed_msg))
                .setPositiveButton(context.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        authFailedDialog.dismiss();
                        if (onConfirm != null) {
                            onConfirm.run();
                        }
                    }
                })
                .create();
        authFailedDialog.setCancelable(false);
        authFailedDialog.show();
    }

    /**
     * Not cancellable; confirm dismisses and opens CheckVersionActivity, cancel only dismisses.
     */
    private void showNextPayVersionDialog() {
        Context context = getHostContext();
        if (context == null) {
            return;
        }
        nextPayDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.alert_title_default)
                .setMessage(context.getString(R.string.gartaza_dialog_next_pay_version_msg))
                .setNegativeButton(context.getString(R.string.cancel), (dialogInterface, i) -> onNextPayCancel(dialogInterface, i))
                .setPositiveButton(context.getString(R.string.gartaza_dialog_next_pay_version_confirm), (dialog, which) -> onNextPayConfirm(context, dialog, which))
                .create();
        nextPayDialog.setCancelable(false);
        nextPayDialog.show();
    }

    private void cancelSubscription() {
        if (subscription != null) {
            subscription.unsubscribe();
            subscription = null;
        }
    }

    public static String getUnderageVerifyKey() {
        return underageVerifyKey;
    }

    static void setUnderageVerifyKey(String underageVerifyKey) {
        GartazaHelper.underageVerifyKey = underageVerifyKey;
    }

    public static void clearUnderageVerifyKey() {
        GartazaHelper.underageVerifyKey = null;
    }

    /**
     * Dismisses without animation, as used during release.
     */
    private void dismissDialog(AlertDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismissWithoutAnimation();
        }
    }

    /**
     * Null when the fragment has been collected or, per androidx, is not attached.
     */
    private Context getHostContext() {
        Fragment fragment = fragmentRef.get();
        if (fragment == null) {
            return null;
        }
        return fragment.getContext();
    }

    /**
     * A URL whose query has errCode=200 is a success; a missing URL, a missing errCode or
     * errCode=500 is not.
     */
    private boolean isAuthSuccessUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String errCode = uri.getQueryParameter("errCode");
        return "200".equals(errCode);
    }

    private boolean isNextPayVersionSupported() {
        Context context = getHostContext();
        if (context == null) {
            return false;
        }
        int versionCode = DeviceUtils.getVersionCode(context, "com.miui.nextpay");
        return versionCode >= 315;
    }

    /**
     * Dismisses the dialog and finishes the host's activity if the fragment still exists.
     */
    private void onNotSupportConfirm(DialogInterface dialogInterface, int i) {
        notSupportDialog.dismiss();

        TsmBaseFragment host = fragmentRef.get();
        if (host != null) {
            host.finishActivity();
        }
    }

    private void onNextPayCancel(DialogInterface dialogInterface, int i) {
        nextPayDialog.dismiss();
    }

    /**
     * Uses the context captured when the dialog was built.
     */
    private void onNextPayConfirm(Context context, DialogInterface dialogInterface, int i) {
        nextPayDialog.dismiss();
        context.startActivity(new Intent(context, CheckVersionActivity.class));
    }

    /**
     * Request code 28097 must match the check in onActivityResult so the result reaches this
     * helper.
     */
    private void launchAuthPage(String url, String transparency) {
        miuix.appcompat.app.Fragment fragment = fragmentRef.get();
        if (fragment == null) {
            return;
        }
        NextPayNavigator.startHybridForResult(fragment, url, transparency, null, 28097);
    }

    /**
     * Copies the stored key into the bundle under underageVerifyKey when it is non-empty; the
     * static key is left in place and a null bundle is ignored.
     */
    public static void putVerifyKeyInBundle(Bundle bundle) {
        Logger.i("GartazaHelper", String.format("removeLatestVerifyKeyAndPutInBundle(bundle: %s)", bundle));
        if (bundle == null) {
            return;
        }
        String latestVerifyKey = getUnderageVerifyKey();
        if (!TextUtils.isEmpty(latestVerifyKey)) {
            bundle.putString("underageVerifyKey", latestVerifyKey);
        }
    }

    /**
     * Cancels any earlier request first, so only the latest result reaches the callback.
     */
    private void requestVerifyKey() {
        cancelSubscription();
        // Runs on an IO thread and returns null when the host is gone or the request throws; the
        // result is delivered on the main thread.
        subscription = Observable.fromCallable(new Callable<UnderageVerifyResponse>() {
            @Override
            public UnderageVerifyResponse call() {
                Context context = getHostContext();
                if (context == null) {
                    return null;
                }
                try {
                    UnderageVerifyRequest request = new UnderageVerifyRequest();
                    return RequestManager.getInstance(context.getApplicationContext()).execute(request).getResult();
                } catch (Exception e) {
                    Logger.e("GartazaHelper", "requestUrlAndVerifyKey error", e);
                }
                return null;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new LoggingObserver<UnderageVerifyResponse>() {
            @Override
            public void onNext(UnderageVerifyResponse result) {
                Logger.i("GartazaHelper", "requestUrlAndVerifyKey succeed, result is " + result);

                // Success for an underage account stores the key and opens the identity page,
                // success for other accounts calls onSuccess, and a null or failed result calls
                // onFailure. If the host is gone the flow ends without calling the callback.
                if (result != null && result.isSuccess()) {
                    if (result.isUnderageAccount()) {
                        setUnderageVerifyKey(result.getUnderageVerifyKey());

                        ProgressFragment host = fragmentRef.get();
                        if (host != null) {
                            host.hideProgress();
                            launchAuthPage(result.getIdentityUrl(), "");
                        } else {
                            Logger.d("GartazaHelper", "fragment is destroyed, procedure aborting");
                        }
                    } else {
                        callback.onSuccess();
                    }
                } else {
                    callback.onFailure();
                }
            }

            @Override
            public void onError(Throwable exception) {
                Logger.d("GartazaHelper", "requestUrlAndVerifyKey failed, exception is " + exception);
                callback.onFailure();
            }
        });

    }

    /**
     * Not cancellable; confirm finishes the host activity.
     */
    public void showNotSupportDialog() {
        Context context = getHostContext();
        if (context == null) {
            return;
        }
        notSupportDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.alert_title_default)
                .setMessage(context.getString(R.string.gartaza_dialog_not_support_msg))
                .setPositiveButton(context.getString(R.string.confirm), (dialogInterface, i) -> onNotSupportConfirm(dialogInterface, i))
                .create();
        notSupportDialog.setCancelable(false);
        notSupportDialog.show();
    }

    /**
     * Stores the callback before branching so later asynchronous results can reach it.
     */
    public void checkBeforeRecharge(GartazaCallback callback) {
        this.callback = callback;
        if (isJuvenile()) {
            if (isNextPayVersionSupported()) {
                Logger.i("GartazaHelper", "beforeRecharge, current user is juvenile, start auth logic");

                ProgressFragment host = fragmentRef.get();
                if (host == null) {
                    Logger.i("GartazaHelper", "fragment is destroyed, procedure aborting");
                    return;
                }
                // Progress stays visible until the request result hides it or release runs.
                host.showProgress();

                requestVerifyKey();
            } else {
                showNextPayVersionDialog();
            }
        } else {
            Logger.i("GartazaHelper", "beforeRecharge, current user is adult, call the callback directly");
            callback.onSuccess();
        }
    }

    /**
     * Reads the global flag with default 0, so only a stored 1 counts as juvenile; with no context
     * it returns false and checkBeforeRecharge takes the adult path.
     */
    public boolean isJuvenile() {
        final Context context = getHostContext();
        if (context == null) {
            return false;
        }
        boolean gartaza = Settings.Global.getInt(context.getContentResolver(), "xiaomi_account_is_child", 0) == 1;
        Logger.i("GartazaHelper", "fetch gartaza flag from settings, the value is " + gartaza);
        return gartaza;
    }

    /**
     * Other request codes are ignored; a null data intent counts as failure.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 28097) {
            if (data == null) {
                Logger.d("GartazaHelper", "data is null");
                callback.onFailure();
                return;
            }
            String url = data.getStringExtra("gartaza_auth_url");
            Logger.i("GartazaHelper", "auth result url is " + url);

            if (isAuthSuccessUrl(url)) {
                callback.onSuccess();
            } else {
                callback.onFailure();
            }
        }
    }

    /**
     * Cancels the request before dismissing dialogs, then hides progress and clears the reference
     * so later calls find no host.
     */
    public void release() {
        cancelSubscription();
        dismissDialog(authFailedDialog);
        dismissDialog(nextPayDialog);
        dismissDialog(notSupportDialog);

        ProgressFragment host = fragmentRef.get();
        if (host != null) {
            host.hideProgress();
            fragmentRef.clear();
        }
    }

    /**
     * Receives the outcome of checkBeforeRecharge, either directly or after the identity page
     * returns.
     */
    public interface GartazaCallback {

        void onFailure();

        void onSuccess();
    }

    /**
     * Supplies onFailure, which shows the auth-failed dialog and runs the given runnable on
     * confirm; subclasses still implement onSuccess.
     */
    public static abstract class BaseGartazaCallback implements GartazaCallback {

        private final Runnable runnable;
        private final GartazaHelper helper;

        /**
         * With no runnable, confirm only dismisses the dialog.
         */
        public BaseGartazaCallback(GartazaHelper helper) {
            this(helper, null);
        }

        @Override
        public void onFailure() {
            helper.showAuthFailedDialog(runnable);
        }

        public BaseGartazaCallback(GartazaHelper helper, Runnable runnable) {
            this.runnable = runnable;
            this.helper = helper;
        }
    }
}
