/*
 * Decides whether the user still has to accept the privacy declaration, then either records
 * consent and finishes with RESULT_OK or finishes with result code 666. onPostCreate picks the
 * path: a cached earlier consent, the system declaration screen launched for result, or, when
 * logged in and already agreed, a protocol version query through PrivacyUpdateViewModel whose
 * answers reach handleVersionInfo and handleCtaStatus. Every accepting path goes through
 * markCtaAccepted, which stores the flags, queues the status upload and closes the activity.
 * ctaPageStarted is kept in the saved instance state so a recreated fragment does not open the
 * declaration screen a second time.
 */
package app.privacy;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.VersionControlInfo;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.ui.ProgressFragment;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.dalmedor.util.LogUtil;
import com.miui.dalmedor.util.NetworkUtils;
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.dalmedor.util.ViewUtils;
import com.miui.dalmedor.viewmodel.PrivacyUpdateViewModel;
import com.miui.dalmedor.worker.UploadPrivacyStatusWorker;

import miuix.appcompat.app.AlertDialog;

public class CtaDeclareFragment extends ProgressFragment {

    /**
     * Update dialog from showUpdateProtocolDialog, kept so a new one can replace it and onDestroy
     * can dismiss it.
     */
    private AlertDialog ctaDialog;
    /**
     * Set when the declaration screen is launched and guards launchCtaDeclareIntent against a
     * second launch; cleared only by result -3 and restored from the saved state in onPostCreate.
     */
    private boolean ctaPageStarted;
    private PrivacyUpdateViewModel ctaViewModel;

    private void dismissCtaDialog() {
        if (ctaDialog != null && ctaDialog.isShowing()) {
            ctaDialog.dismissWithoutAnimation();
        }
    }

    /**
     * Accepting exit: stores that consent is done and the current time in milliseconds, enqueues
     * the worker that uploads that status, then finishes with RESULT_OK.
     */
    private void markCtaAccepted() {
        PreferenceUtils.putBoolean(mAppContext, "key_privacy_status_done", true);
        PreferenceUtils.putLong(mAppContext, "key_privacy_status", System.currentTimeMillis());
        UploadPrivacyStatusWorker.enqueuePrivacyStatusUpload(mAppContext);
        setResultCode(Activity.RESULT_OK);
        finishActivity();
    }

    /**
     * Declining exit: sets result code 666, the same code onActivityResult maps back to this
     * method, and finishes the activity.
     */
    private void finishWithoutAnimation() {
        setResultCode(666);
        Bundle args = getArguments();
        // The flag is read before finishing; with no arguments it counts as false.
        boolean ignoreFinishAnimation = args != null && args.getBoolean("isIgnoreFinishAnimation", false);
        finishActivity();
        // The exit animation is suppressed only when the caller set isIgnoreFinishAnimation, and
        // only if getActivity() is not null.
        if (ignoreFinishAnimation && getActivity() != null) {
            // Zero for both animations replaces the exit transition of the finish just requested
            // with none.
            getActivity().overridePendingTransition(0, 0);
        }
    }

    /**
     * Accepts and returns true only when both the cached flag and the agreed flag are set;
     * onPostCreate then stops, so neither the query nor the declaration screen follows.
     */
    private boolean isCtaCachedAccepted() {
        if (PreferenceUtils.getBoolean(mAppContext, "key_cta_cached") && PreferenceUtils.isCtaAgreed(mAppContext)) {
            LogUtil.log("user has done for old cta");
            markCtaAccepted();
            return true;
        }
        return false;
    }

    /**
     * Runs for each version info the view model posts. With no confirmation needed it accepts at
     * once. A first-time protocol acts only on a fresh start (savedInstanceState null), accepting
     * if already agreed or else opening the declaration screen; on a restore it does nothing,
     * because the screen launched before recreation is still pending. An update protocol shows the
     * dialog, and any other kind finishes without accepting.
     */
    private void handleVersionInfo(final Bundle savedInstanceState, VersionControlInfo versionControlInfo) {
        if (versionControlInfo.mNeedConfirm) {
            if (versionControlInfo.isConfirmProtocolFirst()) {
                if (savedInstanceState == null) {
                    if (PreferenceUtils.isCtaAgreed(mAppContext)) {
                        markCtaAccepted();
                        return;
                    } else {
                        launchCtaDeclareIntent();
                        return;
                    }
                }
                return;
            } else if (versionControlInfo.isConfirmProtocolToUpdate()) {
                showUpdateProtocolDialog(versionControlInfo);
                return;
            } else {
                finishWithoutAnimation();
                return;
            }
        }
        markCtaAccepted();
    }

    /**
     * Accepts when the result arrives on a fresh start; after a restore the result is ignored.
     */
    private void handleCtaStatus(final Bundle savedInstanceState, ServiceResult ctaStatus) {
        if (savedInstanceState == null) {
            markCtaAccepted();
        }
    }

    private void onCtaCancelClick(DialogInterface dialog, int which) {
        finishWithoutAnimation();
    }

    private void onCtaAgreeClick(DialogInterface dialog, int which) {
        markCtaAccepted();
    }

    /**
     * Any earlier dialog is dismissed first so only one is on screen. The dialog cannot be
     * cancelled, so the user must pick agree, which accepts, or cancel, which finishes with 666.
     */
    private void showUpdateProtocolDialog(VersionControlInfo versionControlInfo) {
        dismissCtaDialog();
        ctaDialog = new AlertDialog.Builder(mActivity)
                .setTitle(R.string.cta_update_protocol_dialog_title)
                .setMessage(Html.fromHtml(versionControlInfo.mRichText))
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, this::onCtaCancelClick)
                .setPositiveButton(R.string.agree, this::onCtaAgreeClick)
                .create();
        ctaDialog.show();
        // Lets the links inside the HTML message respond to taps.
        ctaDialog.getMessageView().setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void launchCtaDeclareIntent() {
        // Keeps a second call from starting the screen again while one is already pending.
        if (ctaPageStarted) {
            return;
        }
        ctaPageStarted = true;
        Intent intent = new Intent("miui.intent.action.CTA_DECLARE");
        String privacyProtocol = "https://privacy.example/smartcards/zh_CN/";
        String userAgreement = NetworkUtils.getUrl("views/smartCardProtocol/userServicesProtocol.html");

        intent.putExtra("app_name", getString(R.string.tsm_name));
        // Logged-in users get the three permissions as runtime permissions, others get the same
        // three as optional ones; each description array lines up by index with its permission
        // array.
        if (AppEnvironment.isLoggedIn()) {
            intent.putExtra("all_purpose", getResources().getString(R.string.cta_main_purpose_nfc));
            intent.putExtra("runtime_perm", new String[]{"android.permission-group.LOCATION", "android.permission.READ_SMS", "android.permission.READ_PHONE_NUMBERS"});
            intent.putExtra("runtime_perm_desc", new String[]{getString(R.string.cta_runtime_perm_desc_location), getString(R.string.cta_runtime_perm_desc_sms), getString(R.string.cta_runtime_perm_desc_phone)});
        } else {
            intent.putExtra("all_purpose", getResources().getString(R.string.cta_main_purpose_nonenfc));
            intent.putExtra("optional_perm", new String[]{"android.permission-group.LOCATION", "android.permission.READ_SMS", "android.permission.READ_PHONE_NUMBERS"});
            intent.putExtra("optional_perm_desc", new String[]{getString(R.string.cta_optional_perm_desc_location), getString(R.string.cta_optional_perm_desc_sms), getString(R.string.cta_optional_perm_desc_phone)});
        }
        intent.putExtra("privacy_policy", privacyProtocol);
        intent.putExtra("user_agreement", userAgreement);
        intent.putExtra("optional_perm_show", false);
        Bundle args = getArguments();
        if (args != null) {
            // The lock-screen flag and the split flag are forwarded only when arguments exist.
            intent.putExtra("show_locked", args.getBoolean("isShowWhenLocked", false));
            boolean addSplitFlag = args.getBoolean("addSplitFlag", false);
            if (addSplitFlag) {
                ViewUtils.addMiuiFlags(intent, 4);
            }
        }

        intent.setPackage("com.miui.securitycenter");
        PackageManager pm = mActivity.getPackageManager();
        // If no activity in that package answers the current action, the older action is used
        // instead; the package stays set.
        if (pm.queryIntentActivities(intent, 0).isEmpty()) {
            // SecurityCenter cta is old
            LogUtil.log("security center action is old");
            intent.setAction("miui.intent.action.SYSTEM_PERMISSION_DECLARE_NEW");
        }

        try {
            // Request code 200 is the only one onActivityResult acts on.
            startForResult(intent, 200);
        } catch (ActivityNotFoundException e) {
            // security center missing: treat the declaration as accepted
            markCtaAccepted();
        }
    }

    /**
     * A protocol update is looked for only where the full service runs (the app is logged in);
     * otherwise only the first consent is asked for.
     */
    private boolean needsPrivacyUpdateCheck() {
        return AppEnvironment.isLoggedIn();
    }

    @Override
    protected boolean shouldCheckAccount() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 200) {
            switch (resultCode) {
                case 1:
                    markCtaAccepted();
                    break;
                case -3:
                    ctaPageStarted = false;
                    launchCtaDeclareIntent();
                    break;
                case 666:
                    finishWithoutAnimation();
                    break;
            }
        }
    }

    @Override
    public void onAccountBound() {
        // Finishes with 666, without recording consent.
        finishWithoutAnimation();
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restored before anything can call launchCtaDeclareIntent, so a screen launched
            // before recreation is not started again.
            ctaPageStarted = savedInstanceState.getBoolean("cta_page_started");
        }
        if (isCtaCachedAccepted()) {
            return;
        }
        // Logged in and not yet agreed opens the declaration screen directly, while agreed goes on
        // to query for protocol changes; when not logged in, a stored agreement alone is enough to
        // accept.
        if (needsPrivacyUpdateCheck()) {
            if (!PreferenceUtils.isCtaAgreed(mAppContext)) {
                launchCtaDeclareIntent();
                return;
            }
            ViewModelProvider viewModelProvider = new ViewModelProvider(this);
            ctaViewModel = viewModelProvider.get(PrivacyUpdateViewModel.class);
            // The observers are bound to this fragment's lifecycle and capture savedInstanceState
            // so the handlers can tell a fresh start from a restore.
            ctaViewModel.getVersionControlLiveData().observe(this, versionControlInfo -> handleVersionInfo(savedInstanceState, versionControlInfo));
            ctaViewModel.getResultLiveData().observe(this, ctaStatus -> handleCtaStatus(savedInstanceState, ctaStatus));
            // The query starts only after both observers are registered.
            ctaViewModel.queryPrivacyUpdate();
        } else {
            if (PreferenceUtils.isCtaAgreed(mAppContext)) {
                markCtaAccepted();
            } else {
                launchCtaDeclareIntent();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Closes the update dialog before the fragment is torn down.
        dismissCtaDialog();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onPostCreate on recreation.
        outState.putBoolean("cta_page_started", ctaPageStarted);
    }
}
