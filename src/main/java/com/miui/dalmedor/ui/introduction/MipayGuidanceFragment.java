/*
 * Leads the user into binding a bank card and closes with the result of whichever bind screen it
 * opens. Two events must both happen before work starts: the account is added and the account
 * check passes, and tryStartBinding runs the bank service check task once both flags are set. A
 * passed check with both payment apps new enough asks the presenter for a token; the presenter
 * answers through the BankCardListView callbacks, which are posted to mHandler and open the plain
 * or fast bind screen. Errors lead back through startBinding, which tries quick binding only when
 * the NFC element is ready.
 */
package com.miui.dalmedor.ui.introduction;

import android.accounts.Account;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.miui.dalmedor.R;
import com.miui.dalmedor.check.version.CheckVersionActivity;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.BindBankCardToken2;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.tsmclient.presenter.BankCardListPresenterImpl;
import com.miui.tsmclient.presenter.BankCardListView;
import com.miui.dalmedor.ui.AccountAddCallbackImpl;
import com.miui.dalmedor.ui.BaseCardFragment;
import com.miui.dalmedor.ui.bankcard.BindBankCardActivity;
import com.miui.dalmedor.ui.bankcard.FastBindBankCardActivity;
import com.miui.dalmedor.ui.widget.AlertDialogFragment;
import com.miui.dalmedor.util.DeviceUtils;
import com.miui.dalmedor.util.NfcEEStatusCheckHelper;
import com.miui.dalmedor.util.DialogUtils;

import mvp.BasePresenter;

import task.BankServiceCheckTask;
import task.CancellableTask;

import tracking.OneTrackHelper;

import java.util.ArrayList;
import java.util.List;

public class MipayGuidanceFragment extends BaseCardFragment<BankCardInfo>
        implements BankCardListView, AccountAddCallbackImpl.AccountAddListener {

    private BankCardListPresenterImpl presenter;
    /**
     * The running check task; a new one cancels the old one, and onDestroy cancels it too.
     */
    private BankServiceCheckTask bindTask;

    /**
     * Cached so repeated upgrade prompts reuse one dialog and onDestroy can close it.
     */
    private AlertDialogFragment upgradeDialog;
    /**
     * Set by onAccountAdded; together with started it gates tryStartBinding.
     */
    private boolean accountAdded = false;
    /**
     * Set once the account check passes, in onPreCheckPassed.
     */
    private boolean started = false;
    /**
     * True when the fragment was recreated from saved state; then the bind flow is not started
     * again.
     */
    private boolean restored;
    /**
     * Presenter callbacks and the task result are posted here so their UI work runs on the thread
     * that built the fragment, and onDestroy can drop whatever is still queued.
     */
    private final Handler mHandler = new FragmentHandler();

    @Override
    protected boolean shouldCheckAccount() {
        return false;
    }

    private void trackBindClick() {
        OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
        params.putParam("tsm_screenName", "mipayGuidance");
        params.putParam("tsm_clickId", "bindNow");
        OneTrackHelper.track("tsm_pageClick", params);
    }

    /**
     * Every bind screen's result, whatever its request code (1 to 4), is forwarded to the host
     * activity, which then closes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mActivity.setResult(resultCode, data);
        finishActivity();
    }

    @Override
    protected BasePresenter createPresenter() {
        // Built once, so repeated calls return the same instance that the bind flow later calls.
        if (null == presenter) {
            presenter = new BankCardListPresenterImpl();
        }
        return presenter;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Read by onAccountVerified, which skips the bind flow on a recreated fragment.
        restored = (null != savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only a fresh start asks for the account and records the page view, so a recreation
        // repeats neither.
        if (null == savedInstanceState) {
            addAccount();

            Bundle args = argumentsOrEmpty();
            // Example: with no "extra_source_channel" or an empty one, the event records "mipay".
            String sourceChannel = TextUtils.isEmpty(
                    args.getString("extra_source_channel")) ?
                    "mipay" :
                    args.getString("extra_source_channel");

            OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
            eventParams.putParam("tsm_screenName",
                    "mipayGuidance");
            eventParams.putParam("tsm_sourceChannel", sourceChannel);

            OneTrackHelper.track("tsm_dalmeDorFragment", eventParams);
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_container, container, false);
    }

    /**
     * Returns the fragment's own arguments when set, so keys added later stay in that Bundle;
     * otherwise a new empty Bundle that is not kept.
     */
    private Bundle argumentsOrEmpty() {
        Bundle args = getArguments();
        if (null == args) {
            args = new Bundle();
        }
        return args;
    }

    @Override
    protected void handleFragmentMessage(Message msg, final FragmentActivity activity) {
        super.handleFragmentMessage(msg, activity);

        // 1: result of the bank service check task
        if (msg.what == 1) {
            int code;
            String message = null;

            // A result that is missing or not a ServiceResult is treated as failure code -2.
            Object obj = msg.obj;
            if (obj != null && obj instanceof ServiceResult) {
                ServiceResult result = (ServiceResult) obj;
                message = result.message;
                code = result.code;
            } else {
                code = -2;
            }

            // Code 0 means the check passed; the token request goes ahead only when both payment
            // apps are new enough, else the user is asked to upgrade.
            if (code == 0) {
                if (isPaymentAppReady()) {
                    presenter.checkServiceAvailableForToken2();
                } else {
                    dismissLoading();
                    showUpgradeDialog();
                }
            } else {
                dismissLoading();
                String errorMsg = ErrorMessages.getErrorMessage(activity, code, message);
                Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show();
                // Any other code shows its error text as a toast, then closes the host activity as
                // cancelled.
                activity.setResult(Activity.RESULT_CANCELED);
                activity.finish();
            }
        }
    }

    private void showAddAccountError() {
        dismissLoading();
        // Not cancelable, so the user must choose: try adding the account again or leave.
        AlertDialogFragment dialog = new AlertDialogFragment.Builder(1)
                .setTitle(getString(R.string.alert_title_add_account_error))
                .setMessage(getString(R.string.alert_msg_add_account_error))
                .setCancelable(false).build();
        dialog.setPositiveButtonRes(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                addAccount();
            }
        });
        dialog.setNegativeButtonRes(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishActivity();
            }
        });
        // Allowing state loss lets the dialog show even when the failure arrives after state was
        // saved.
        DialogUtils.showDialogAllowingStateLoss(dialog, getFragmentManager(), "miuix");
    }

    private void dismissUpgradeDialog() {
        // Only a showing dialog is dismissed and forgotten; one that is not showing stays cached.
        if (upgradeDialog != null && upgradeDialog.isShowing()) {
            upgradeDialog.dismissAllowingStateLoss();
            upgradeDialog = null;
        }
    }

    /**
     * Opens the version check screen, then closes this one.
     */
    private final DialogInterface.OnClickListener upgradeConfirmListener = (dialog, which) -> {
        Intent intent = new Intent(mActivity, CheckVersionActivity.class);
        mActivity.startActivity(intent);
        finishActivity();
    };
    private final DialogInterface.OnClickListener upgradeCancelListener = (dialog, which) -> {
        finishActivity();
    };

    private void showUpgradeDialog() {
        // Returns when detached, since resources are needed to build the dialog.
        if (null == getContext()) {
            return;
        }

        if (null == upgradeDialog) {
            Resources resources = getResources();
            upgradeDialog = new AlertDialogFragment.Builder(1)
                    .setTitle(resources.getString(R.string.union_pay_version_too_low_title))
                    .setMessage(resources.getString(R.string.union_pay_version_too_low_content))
                    .setCancelable(false).build();
            upgradeDialog.setNegativeButtonRes(R.string.cancel, upgradeCancelListener);
            upgradeDialog.setPositiveButtonText(resources.getString(R.string.union_pay_version_too_low_button),
                    upgradeConfirmListener);
        }
        // A dialog already added is not shown a second time.
        if (!upgradeDialog.isAdded()) {
            upgradeDialog.show(getFragmentManager(), "upgradeAppDialog");
        }
    }

    /**
     * A dialog restored under the tag used in showUpgradeDialog gets the same cancel and upgrade
     * listeners again.
     */
    @Override
    protected void onRestoreDialog(AlertDialogFragment dialog, String tag) {
        super.onRestoreDialog(dialog, tag);
        if ("upgradeAppDialog".equals(tag)) {
            dialog.setNegativeButtonRes(R.string.cancel, upgradeCancelListener);
            dialog.setPositiveButtonText(getResources().getString(R.string.union_pay_version_too_low_button), upgradeConfirmListener);
        }
    }

    private boolean isPaymentAppReady() {
        // Both installed version codes must reach their fixed minimums, 57 and 280, for the token
        // flow.
        int unionPayVersion = DeviceUtils.getVersionCode(mAppContext, "com.unionpay.tsmservice.mi");
        int nextPayVersion = DeviceUtils.getVersionCode(mAppContext, "com.miui.nextpay");
        return unionPayVersion >= 57 && nextPayVersion >= 280;
    }

    /**
     * The account half of the gate; binding starts now only if the account check already passed.
     */
    @Override
    public void onAccountAdded(Account account) {
        accountAdded = true;
        tryStartBinding();
    }

    /**
     * Any failure shows the retry-or-leave dialog.
     */
    @Override
    public void onAccountAddFailed(int errorCode, String errorDesc) {
        showAddAccountError();
    }

    private void addAccount() {
        requireAccount(new AccountAddCallbackImpl(mActivity, this));
    }

    private void tryStartBinding() {
        // Example: if onAccountVerified arrives first, started is true but accountAdded false, so
        // nothing runs; the later onAccountAdded call finds both true and starts the task.
        if (started && accountAdded) {
            showProgress();
            // A running task is cancelled so only one result reaches the handler.
            if (null != bindTask) {
                bindTask.cancel();
                bindTask = null;
            }

            bindTask = new BankServiceCheckTask(mAppContext);
            bindTask.setListener(bindCallback);
            bindTask.execute(executor);
        }
    }

    private void queryBankCards() {
        Bundle args = argumentsOrEmpty();
        // A card number in the arguments goes straight to the plain bind screen instead of listing
        // quick cards.
        if (args.containsKey("bank_card_no")) {
            openBindBankCard();
        } else {
            presenter.queryQuickBankCardList();
        }
    }

    private void onTokenReceived(BindBankCardToken2 card) {
        dismissLoading();
        Bundle bundle = argumentsOrEmpty();
        // An empty quick list or a given card number uses the plain bind screen (request 4);
        // otherwise the fast bind screen (request 3), both carrying the token.
        if (card.isQuickBankCardListEmpty()
                || bundle.containsKey("bank_card_no")) {
            openBindBankCardWithToken(card);
        } else {
            openFastBindWithToken(card);
        }
    }

    private void dismissLoading() {
        hideProgress();
    }

    /**
     * After the presenter reports a bind error, the flow starts over from startBinding.
     */
    private void retryAfterError() {
        dismissLoading();
        startBinding();
    }

    /**
     * After a service error, the flow starts over from startBinding.
     */
    private void retryAfterFailure() {
        dismissLoading();
        startBinding();
    }

    private void openBindBankCard() {
        Intent it = new Intent(mAppContext, BindBankCardActivity.class);
        it.putExtras(argumentsOrEmpty());
        startActivityForResult(it, 1);
        // Zero animations keep the switch to the bind screen instant.
        getActivity().overridePendingTransition(0, 0);
        trackBindClick();
    }

    private void openBindBankCardWithToken(BindBankCardToken2 token) {
        Intent it = new Intent(mAppContext, BindBankCardActivity.class);
        Bundle args = argumentsOrEmpty();
        if (token != null) {
            // The token goes into the arguments Bundle, so when arguments exist it stays there and
            // travels with any later bind intent built from them.
            args.putParcelable("newBindBankCardList",
                    token);
        }
        it.putExtra("isSupportToken2", true);
        it.putExtras(args);
        startActivityForResult(it, 4);
        getActivity().overridePendingTransition(0, 0);
        trackBindClick();
    }

    private void openFastBind(List<BankCardInfo> quickBankCards) {
        Intent it = new Intent(mAppContext, FastBindBankCardActivity.class);
        Bundle args = argumentsOrEmpty();
        // The cards are copied into an ArrayList because putParcelableArrayList takes that type.
        args.putParcelableArrayList("card_info_list",
                new ArrayList<>(quickBankCards));

        it.putExtras(args);
        startActivityForResult(it, 2);
        getActivity().overridePendingTransition(0, 0);
        trackBindClick();
    }

    private void openFastBindWithToken(BindBankCardToken2 token) {
        Intent it = new Intent(mAppContext, FastBindBankCardActivity.class);
        Bundle args = argumentsOrEmpty();
        if (token != null) {
            args.putParcelable("newBindBankCardList",
                    token);
        }
        it.putExtra("isSupportToken2", true);
        it.putExtras(args);
        startActivityForResult(it, 3);
        getActivity().overridePendingTransition(0, 0);
        trackBindClick();
    }

    /** Quick binding lists the cards the banks hold for the user; it needs the element reachable over NFC. */
    private boolean supportsQuickBind() {
        return new NfcEEStatusCheckHelper(mAppContext).checkNfcEEStatus() == NfcEEStatusCheckHelper.STATUS_OK;
    }

    private void startBinding() {
        // When the NFC check fails, quick listing is skipped and the plain bind screen opens.
        if (supportsQuickBind()) {
            queryBankCards();
        } else {
            openBindBankCard();
        }
    }

    private CancellableTask.Listener bindCallback = new CancellableTask.Listener() {
        @Override
        public void onCancelled(CancellableTask task) {
        }

        @Override
        public void onSuccess(CancellableTask task, Object result) {
            // Only success is handled: the result is posted as message 1 to mHandler, while cancel
            // and failure do nothing here.
            mHandler.obtainMessage(1, result).sendToTarget();
        }

        @Override
        public void onFailure(CancellableTask task, Exception exception) {
        }
    };

    private void onPreCheckPassed() {

        started = true;
        tryStartBinding();
    }

    @Override
    public void onDestroy() {
        dismissUpgradeDialog();

        // Drops queued presenter callbacks and task results so none of them runs on a destroyed
        // fragment.
        mHandler.removeCallbacksAndMessages(null);
        if (bindTask != null) {
            bindTask.cancel();
            bindTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The progress indicator is hidden whenever the screen leaves the foreground.
        dismissLoading();
        super.onPause();
    }

    @Override
    public void onAccountVerified() {
        // A restored fragment skips this, so binding is not started again after recreation.
        if (!restored) {
            super.onAccountVerified();
            onPreCheckPassed();
        }
    }

    @Override
    public void onServiceAvailable() {
        // The service is usable, so the next step is the token request, whose answer comes through
        // showNewBankCardBound.
        presenter.queryBindBankCardListV2();
    }

    @Override
    public void showServiceError(int errorCode, String errorDesc) {
        // Errors from the service check restart the flow through startBinding.
        mHandler.post(this::retryAfterFailure);
    }

    @Override
    public void showQuickBankCardList(final List<BankCardInfo> cards) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                dismissLoading();
                // Opens the fast bind screen with the listed cards, using request code 2.
                openFastBind(cards);
            }
        });
    }

    @Override
    public void showQuickBankCardListResult(int resultCode, String resultDesc, List<BankCardInfo> cards) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                dismissLoading();
                // Whatever resultCode says, the plain bind screen opens.
                openBindBankCard();
            }
        });
    }

    @Override
    public void showNewBankCardBound(BindBankCardToken2 card) {
        // Posted so the token is handled on mHandler's thread.
        mHandler.post(() -> onTokenReceived(card));
    }

    @Override
    public void showBindBankCardError(int errorCode, String errorDesc) {
        mHandler.post(this::retryAfterError);
    }
}
