/*
 * Builds a pipe-separated Mi Pay status string and writes it to a global setting. On the worker
 * thread, doWork gathers a vendor pay status from the UnionPay TSM (blocking up to a minute on a
 * semaphore), whether an account exists, the bank and QR bank card counts, and a card limit from
 * the server. It then passes them to generateStatusValue. The support flag and the card limit are
 * both cached in preferences, so a failed or timed-out query falls back to the last stored value,
 * and to 0 if none was stored. scheduleStatusWork sets the backoff that spaces the retries doWork
 * asks for.
 */
package com.miui.dalmedor.worker;

import android.accounts.Account;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import account.AccountManagerHelper;
import app.bankcard2.UnionPayTsmManager;
import com.miui.dalmedor.entity.CardInfoManager;
import fingerprint.FingerprintHelper;
import network.RequestManager;
import tsm.request.UnionPayConfigRequest;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.tsmclient.util.AppUtils;
import com.miui.dalmedor.util.LogUtil;
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.dalmedor.util.SettingsHelper;
import com.unionpay.tsmservice.mi.result.VendorPayStatusResult;

import java.io.IOException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class MiPayStatusEventWorker extends Worker {

    public MiPayStatusEventWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    @NonNull
    public Result doWork() {
        LogUtil.debug(TAG, "do work");
        Context context = getApplicationContext();
        int isSupportedMiPay = queryMiPayStatus();
        int hasAccount = hasAccount();
        int totalCard = CardInfoManager.getInstance(context).getBankCardsCount() + CardInfoManager.getInstance(context).getQRBankCardsCount();
        // With a limit of 0 (no account and nothing cached), every count, even 0, gives 0, so
        // adding a card is reported as not allowed. For example, 3 cards against a limit of 5
        // gives 1.
        int canAddCard = totalCard < getBankCardMaxLimit() ? 1 : 0;
        String statusValue = generateStatusValue(context, isSupportedMiPay, hasAccount, totalCard, canAddCard);
        boolean result = SettingsHelper.putGlobalString(context, CUP_MOBILE_PAY_STATUS, statusValue);
        if (result) {
            return Result.success();
        } else if (getRunAttemptCount() < 2) {
            return Result.retry();
        } else {
            return Result.failure();
        }
    }

    /**
     * Returns 1 or 0 so the value can go straight into the status string; an account whose name is
     * null counts as absent.
     */
    private int hasAccount() {
        Account account = new AccountManagerHelper().getAccount(getApplicationContext());
        return account == null || account.name == null ? 0 : 1;
    }

    /**
     * Without an account the network request is skipped and the cached limit is used. With an
     * account, a successful UnionPayConfigRequest both refreshes the cache and returns the new
     * limit. An unsuccessful response or an IOException falls back to the cache, which is 0 if it
     * was never written.
     */
    private int getBankCardMaxLimit() {
        if (hasAccount() == 0) {
            return PreferenceUtils.getInt(getApplicationContext(), "BANK_CARD_MAX_LIMIT", 0);
        }
        try {
            UnionPayConfigRequest unionPayConfigRequest = new UnionPayConfigRequest();
            // execute returns the response directly, so the request runs on the worker thread
            // inside doWork.
            UnionPayConfigRequest.UnionPayConfigResponse response = RequestManager.getInstance(getApplicationContext()).newCall(unionPayConfigRequest).execute();
            if (response.isSuccess()) {
                int maxCardNumber = response.getData().getAllowMaxCount();
                PreferenceUtils.putInt(getApplicationContext(), "BANK_CARD_MAX_LIMIT", maxCardNumber);
                return maxCardNumber;
            }
        } catch (IOException e) {
            LogUtil.warn(TAG, "UnionPayConfigRequest IOException, " + e);
        }
        return PreferenceUtils.getInt(getApplicationContext(), "BANK_CARD_MAX_LIMIT", 0);
    }

    /**
     * Turns the asynchronous TSM callback into a synchronous result. The semaphore starts with no
     * permits, each callback path releases one, and the worker waits for it. The return value is
     * read from preferences rather than from the callback. A status of 0 in this run or in any
     * earlier run therefore yields 1, and an error or timeout returns whatever was stored before.
     */
    private int queryMiPayStatus() {
        final Semaphore semaphore = new Semaphore(0);
        UnionPayTsmManager.getInstance(getApplicationContext()).queryVendorPayStatus(new UnionPayTsmManager.ResultCallback() {
            @Override
            public void onError(String code, String desc) {
                LogUtil.debug(TAG, " code=" + code + " msg=" + desc);
                semaphore.release();
            }

            @Override
            public void onResult(Bundle result) {
                VendorPayStatusResult vendoreResult = result.getParcelable("result");
                if (vendoreResult != null) {
                    Bundle resultBundle = vendoreResult.getVendorPayStatusResult();
                    if (resultBundle != null) {
                        final int vendorPayStatus = resultBundle.getInt("vendorPayStatus");
                        LogUtil.debug(TAG, " queryVendorPayStatus= " + vendorPayStatus);
                        // vendorPayStatus为0时记为支持小米支付
                        if (vendorPayStatus == 0) {
                            PreferenceUtils.putInt(getApplicationContext(), "IS_SUPPORTED_MI_PAY", 1);
                        }
                    }
                }
                semaphore.release();
            }
        });
        try {
            // Waits at most one minute and ignores the boolean outcome, so on timeout the method
            // goes on with the cached value. A callback that arrives later still writes the
            // preference, but its release is never used.
            semaphore.tryAcquire(1, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            LogUtil.info("semaphore.acquire() exception " + e);
            // Restores the interrupt flag so code further up the worker thread can still see that
            // the thread was interrupted.
            Thread.currentThread().interrupt();
        }
        return PreferenceUtils.getInt(getApplicationContext(), "IS_SUPPORTED_MI_PAY", 0);
    }

    /**
     * The field order is the format: each value is identified only by its position, so inserting
     * or reordering fields shifts every later one. For example, a supported device with an
     * account, fingerprint available, 2 cards, logged in, NFC on, room to add a card and the TSM
     * service installed gives 1|1|1|2|1|1|1|1|1|1|1|1|25|Mi Pay, fourteen fields in all.
     */
    public static String generateStatusValue(Context context, int isSupportedMiPay,
                                             int hasAccount, int totalCard,
                                             int canAddCard) {
        // Only checks that the UnionPay TSM service package is installed; the result fills the
        // twelfth field.
        boolean installTsmService = AppUtils.isPackageInstalled(context, "com.unionpay.tsmservice.mi");
        StringBuilder value = new StringBuilder();
        value.append(isSupportedMiPay)
                .append("|").append(hasAccount)
                .append("|").append(getDeviceSupportFlag(context))
                .append("|").append(totalCard)
                .append("|").append(1)
                .append("|").append(1)
                .append("|").append(1)
                .append("|").append(AppEnvironment.isLoggedIn() ? 1 : 0)
                .append("|").append(isNfcEnabled(context))
                .append("|").append(canAddCard) // 卡数量未超限
                .append("|").append(1)
                .append("|").append(installTsmService ? 1 : 0)
                .append("|").append(25)
                .append("|").append("Mi Pay");
        LogUtil.debug(TAG, "generate value is:" + value);
        return value.toString();
    }

    /**
     * Any exception while getting or querying the adapter is logged and reported as 0. That is the
     * same value given for a device without NFC (null adapter) or with NFC switched off.
     */
    private static int isNfcEnabled(Context context) {
        try {
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
            return (nfcAdapter != null && nfcAdapter.isEnabled()) ? 1 : 0;
        } catch (Exception e) {
            LogUtil.error(TAG, e);
        }
        return 0;
    }

    private static int getDeviceSupportFlag(Context context) {
        FingerprintHelper fingerPrintHelper = new FingerprintHelper(context);
        return fingerPrintHelper.isFingerprintAvailable() ? 1 : 0;
    }

    /**
     * No constraints or delay are set, so the job is eligible to run at once. REPLACE cancels a
     * status job that is still pending or running, so the newest request recomputes everything.
     * The 5-minute exponential backoff spaces the retries doWork asks for.
     */
    public static void scheduleStatusWork(Context context) {
        OneTimeWorkRequest statusRequest = new OneTimeWorkRequest.Builder(MiPayStatusEventWorker.class)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
                .build();
        WorkManager.getInstance(context).enqueueUniqueWork(Mi_PAY_STATUS_WORKER, ExistingWorkPolicy.REPLACE, statusRequest);
    }
    private static final String TAG = "MiPayStatusWorker";
    private static final String Mi_PAY_STATUS_WORKER = "Mi_PAY_STATUS_WORKER";
    /**
     * Name of the global setting that receives the status string.
     */
    private static final String CUP_MOBILE_PAY_STATUS = "cupmobilepaystatus";
}
