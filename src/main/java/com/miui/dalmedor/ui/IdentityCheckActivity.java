package com.miui.dalmedor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.miui.tsmclient.identity.IdentityVerifyManager;
import com.miui.tsmclientsdk.MiTsmCallback;

/**
 * Makes sure the account holder's identity is verified for a business (extra "business", e.g.
 * "mifare"; an optional "productId"). Already verified ends with RESULT_OK at once. Otherwise the
 * account password is confirmed, the verification page opens, and the status is asked again when
 * it returns: RESULT_OK only when the server then reports it verified. Every failure ends with
 * RESULT_CANCELED and shows its reason.
 */
public class IdentityCheckActivity extends BaseActivity {
    private static final int REQUEST_VERIFY = 1;
    private static final String KEY_VERIFY_OPENED = "verify_opened";

    private IdentityVerifyManager verifyManager;
    private boolean verifyOpened;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        verifyManager = new IdentityVerifyManager(this);
        if (savedInstanceState != null) {
            verifyOpened = savedInstanceState.getBoolean(KEY_VERIFY_OPENED, false);
        }
        if (!verifyOpened) {
            queryStatus();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_VERIFY_OPENED, verifyOpened);
    }

    private void queryStatus() {
        verifyManager.queryIdentityStatus(this, getIntent().getExtras(), new MiTsmCallback() {
            @Override
            public void onSuccess(int code, Object... results) {
                runOnUiThread(() -> {
                    if (verifyManager.isIdVerified()) {
                        finishWithResult(RESULT_OK);
                    } else if (verifyOpened) {
                        finishWithResult(RESULT_CANCELED);
                    } else {
                        confirmAccountAndVerify();
                    }
                });
            }

            @Override
            public void onFail(int code, String msg, Object... results) {
                fail(msg);
            }
        });
    }

    private void confirmAccountAndVerify() {
        verifyManager.authAccountPwd(this, new IdentityVerifyManager.AuthAccountCallback() {
            @Override
            public void onSuccess() {
                verifyOpened = true;
                verifyManager.startVerifyIdentity(IdentityCheckActivity.this,
                        getIntent().getStringExtra(IdentityVerifyManager.PARAM_BUSINESS_TYPE),
                        REQUEST_VERIFY, new MiTsmCallback() {
                            @Override
                            public void onFail(int code, String msg, Object... results) {
                                fail(msg);
                            }
                        });
            }

            @Override
            public void onFailed(int code, String msg) {
                fail(msg);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_VERIFY) {
            queryStatus();
        }
    }

    private void fail(String msg) {
        runOnUiThread(() -> {
            if (!TextUtils.isEmpty(msg)) {
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            }
            finishWithResult(RESULT_CANCELED);
        });
    }

    private void finishWithResult(int resultCode) {
        if (isFinishing()) {
            return;
        }
        setResult(resultCode);
        finish();
    }

    @Override
    protected void onDestroy() {
        verifyManager.release();
        super.onDestroy();
    }
}
