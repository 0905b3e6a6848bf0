/*
 * Leads the user into binding a bank card once two conditions hold: an account login has succeeded
 * and NFC is enabled. Each condition sets its own flag and calls preparePay, so whichever arrives
 * second starts the preparation task. The task result comes back through mHandler as
 * MSG_UPGRADE_RESULT. On success, if checkNfcEEStatus passes, the presenter's quick card list
 * query chooses between the fast-bind screen and manual card-number entry; otherwise manual entry
 * opens directly. Whatever the launched bind screen returns is passed on to the host activity, and
 * then the fragment finishes. One progress dialog covers the flow, and cancelling it cancels the
 * activity.
 */
package com.miui.tsmclient.ui.introduction;

import android.accounts.Account;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.miui.tsmclient.R;
import com.miui.tsmclient.analytics.SensorsAnalyticManager;
import com.miui.tsmclient.common.mvp.IPresenter;
import com.miui.dalmedor.entity.AddAccountCallback;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.util.DialogUtils;
import com.miui.dalmedor.model.BaseResponse;
import com.miui.dalmedor.model.ErrorCode;
import com.miui.tsmclient.presenter.BankCardIntroContract;
import com.miui.tsmclient.presenter.BankCardIntroPresenter;
import com.miui.dalmedor.task.PrepareMipayTask;
import com.miui.dalmedor.task.TaskListener;
import com.miui.dalmedor.ui.BaseCardFragment;
import com.miui.dalmedor.ui.bankcard.BindBankCardActivity;
import com.miui.dalmedor.ui.bankcard.FastBindBankCardActivity;
import com.miui.tsmclient.ui.widget.SimpleDialogFragment;

import java.util.ArrayList;
import java.util.List;

import miui.app.Activity;
import miui.app.ProgressDialog;
import miui.util.async.Task;
import miui.util.async.TaskManager;

public class BankCardIntroFragment extends BaseCardFragment<BankCardInfo> implements BankCardIntroContract.View {

    /**
     * Handler message code that carries the prepare task's result object.
     */
    private static final int MSG_UPGRADE_RESULT = 1;

    /**
     * onActivityResult does not tell these two request codes apart; both results are forwarded the
     * same way.
     */
    private static final int REQUEST_CODE_BIND_BANK_CARD = 1;
    private static final int REQUEST_CODE_QUICK_BIND_BANK_CARD = 2;

    private ProgressDialog mDialog;
    private BankCardIntroPresenter mPresenter;

    /**
     * preparePay starts only when both of these flags are true. Each flag is set by its own
     * asynchronous event.
     */
    private boolean mHasMiAccount = false;
    private boolean mIsNfcEnable = false;
    /**
     * The most recent prepare task. It is cancelled before a replacement is created.
     */
    private PrepareMipayTask mTask;

    private TaskListener mPrepareTaskListener = new TaskListener() {
        @Override
        public Object onResult(TaskManager manager, Task<?> task, Object result) {
            // Hands the task result to mHandler so it is processed in handleMessage, not inside
            // the task callback. The result is returned unchanged.
            mHandler.obtainMessage(MSG_UPGRADE_RESULT,
                    result).sendToTarget();
            return result;
        }
    };

    @Override
    protected void handleMessage(Message msg, Activity activity) {
        super.handleMessage(msg, activity);

        switch (msg.what) {
            case MSG_UPGRADE_RESULT:
                // -2 is the code used when the result is missing or is not a BaseResponse, so that
                // case takes the error branch below.
                int resultCode = -2;
                String msgStr = null;
                if (msg.obj != null && msg.obj instanceof BaseResponse) {
                    BaseResponse resp = (BaseResponse) msg.obj;
                    msgStr = resp.mMsg;
                    resultCode = resp.mResultCode;
                }

                // Zero means preparation succeeded. On the quick-list path the dialog stays up
                // until one of the query callbacks dismisses it.
                if (resultCode == 0) {
                    if (checkNfcEEStatus()) {
                        mPresenter.queryQuickBankCardList();
                    }else {
                        startBankcardNumActivity();
                    }
                } else {
                    // Any nonzero code shows its error text as a toast and ends the activity as
                    // cancelled.
                    dismissDialog(mDialog);
                    Toast.makeText(activity
                            , ErrorCode.getErrorText(activity, resultCode, msgStr)
                            , Toast.LENGTH_LONG).show();
                    activity.setResult(Activity.RESULT_CANCELED);
                    activity.finish();
                }
                break;
        }
    }


    @Override
    protected IPresenter onCreatePresenter() {
        // The presenter is created lazily and reused, so repeated calls return the same instance.
        if (null == mPresenter) {
            mPresenter = new BankCardIntroPresenter();
        }
        return mPresenter;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The dialog goes up before login so that it covers the wait until preparation finishes or
        // the login-failed dialog replaces it.
        showDialog();
        loginXiaomiAccount();


        Bundle arguments = getArguments();
        // This default channel is used unless the arguments supply a non-empty one.
        String source = "mipay";
        if (arguments != null) {
            String tempSource = arguments.getString("extra_source_channel");
            if (!TextUtils.isEmpty(tempSource)){
                source = tempSource;
            }
        }
        SensorsAnalyticManager.SensorsParamsBuilder builder = new SensorsAnalyticManager.SensorsParamsBuilder();
        builder.put("tsm_screenName", "mipayGuidance");
        builder.put("tsm_sourceChannel", source);
        SensorsAnalyticManager.recordEvent("tsm_dalmeDorFragment", builder);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result from either bind screen, including a cancel, is copied to the host activity
        // before finishing.
        getActivity().setResult(resultCode, data);
        finish();
    }

    @Override
    public void onPause() {
        dismissDialog(mDialog);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The task manager is shut down and pending messages are dropped so no task result reaches
        // handleMessage after destruction.
        mTaskManager.shutdown();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected boolean needLogin() {
        // Returns false because login is started explicitly in onActivityCreated through
        // loginXiaomiAccount.
        return false;
    }

    @Override
    protected void onNFCEnable() {
        super.onNFCEnable();
        // Records that NFC is ready. preparePay still waits if login has not succeeded yet.
        mIsNfcEnable = true;
        preparePay();
    }

    private void startBankcardNumActivity() {
        Intent intent = new Intent(mContext, BindBankCardActivity.class);
        Bundle bundle = getArguments();
        // The fragment's own arguments are forwarded so the bind screen gets the same extras, such
        // as the source channel.
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivityForResult(intent, REQUEST_CODE_BIND_BANK_CARD);
        clickAddBankCardSensorsAnalytic();
    }

    private void startFastBankcardActivity(List<BankCardInfo> cards) {
        Intent intent = new Intent(mContext, FastBindBankCardActivity.class);
        Bundle bundle = getArguments();
        // When arguments exist, the card list is put into that same bundle object.
        if (bundle == null) {
            bundle = new Bundle();
        }

        // Copied into an ArrayList because putParcelableArrayList takes that type.
        ArrayList<BankCardInfo> cardInfoArrayList = new ArrayList<>(cards);
        bundle.putParcelableArrayList("card_info_list", cardInfoArrayList);
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_CODE_QUICK_BIND_BANK_CARD);
        clickAddBankCardSensorsAnalytic();
    }

    private void clickAddBankCardSensorsAnalytic() {
        SensorsAnalyticManager.SensorsParamsBuilder builder = new SensorsAnalyticManager.SensorsParamsBuilder();
        builder.put("tsm_screenName", "mipayGuidance");
        builder.put("tsm_clickId", "bindNow");
        SensorsAnalyticManager.recordEvent("tsm_pageClick", builder);
    }

    private void preparePay() {
        // Returns early until both login and NFC are ready, so only the second of the two events
        // gets past this check.
        if (!mIsNfcEnable || !mHasMiAccount) {
            return;
        }

        showDialog();

        // Any earlier task is cancelled before the new one is created and queued.
        if (null != mTask) {
            mTask.cancel();
        }

        mTask = new PrepareMipayTask(mContext);
        mTask.addListener(mPrepareTaskListener);
        mTaskManager.add(mTask);
    }

    private void loginXiaomiAccount() {
        // On failure, a dialog offers a retry of login or finishing. On success, the login flag is
        // set and preparePay is tried.
        AddAccountCallback callback = new AddAccountCallback((Activity) getActivity()) {
            @Override
            public void onFailed(int errorCode, String errorMsg) {
                showAccountLoginFailedDialog();
            }

            @Override
            public void onSuccess(Account account) {
                mHasMiAccount = true;
                preparePay();
            }
        };
        login(callback);
    }

    private void showAccountLoginFailedDialog() {
        dismissDialog(mDialog);
        // The dialog is not cancelable, so the user must choose retry or leave.
        SimpleDialogFragment fragment = new SimpleDialogFragment.SimpleDialogFragmentBuilder(1)
                .setTitle(getString(R.string.alert_title_add_account_error))
                .setMessage(getString(R.string.alert_msg_add_account_error))
                .setCancelable(false)
                .create();

        fragment.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                loginXiaomiAccount();
            }
        });
        fragment.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        // Allowing state loss lets the dialog show even if the login callback arrives after the
        // fragment's state is saved.
        DialogUtils.showDialogAllowingStateLoss(fragment, getFragmentManager(), null);
    }

    private void showDialog() {
        // A new dialog is created only when none is showing, so repeated calls keep a single
        // dialog on screen.
        if (mDialog == null || !mDialog.isShowing()) {
            mDialog = ProgressDialog.show(getActivity(),
                    "",
                    mContext.getString(R.string.loading),
                    false,
                    true,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling ends the activity as cancelled, but only if the fragment
                            // is still valid when the cancel arrives.
                            if (isFragmentValid()) {
                                getActivity().setResult(Activity.RESULT_CANCELED);
                                finish();
                            }
                        }
                    });
        }
    }

    private void dismissDialog(ProgressDialog dialog) {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    @Override
    public void onQueryQuickBankCardListResult(final List<BankCardInfo> cards) {
        // Posted to mHandler so the dialog dismissal and the activity start run through the
        // fragment's handler, whichever thread the presenter calls back on.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                dismissDialog(mDialog);
                startFastBankcardActivity(cards);
            }
        });
    }

    @Override
    public void onQueryQuickBankCardListError(int errorCode, String errorMsg, List<BankCardInfo> cards) {
        // Any query error falls back to manual card-number entry. The error code, message and card
        // list are ignored.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                dismissDialog(mDialog);
                startBankcardNumActivity();
            }
        });
    }
}
