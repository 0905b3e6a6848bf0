/*
 * Drives identity verification through two cancellable network requests and an account credential
 * check. queryIdentityStatus asks whether the identity is verified and caches the answer for
 * isIdVerified, while requestIdentityVerify fetches verification data that startVerifyIdentity
 * turns into a VIEW intent opened for a result. Each request field holds at most one request:
 * starting a new one cancels the previous one, and release cancels both. authAccountPwd passes an
 * AuthAccountCallback to the account manager, and that callback maps the future's outcome to
 * onSuccess or a numeric failure code.
 */
package com.miui.tsmclient.identity;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.miui.tsmclient.account.TSMAccountManager;
import com.miui.tsmclient.common.net.HttpClient;
import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.tsmclient.common.net.request.SecureRequest;
import com.miui.dalmedor.entity.IdentityStatusInfo;
import com.miui.dalmedor.entity.IdentityVeirifyInfo;
import com.miui.dalmedor.util.LogUtils;
import com.miui.tsmclientsdk.MiTsmCallback;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class IdentityVerifyManager {
    public static final String PARAM_BUSINESS_TYPE = "business";
    public static final String EXTRA_PARAM = "extraParam";
    public static final String PRODUCT_ID = "productId";

    public static final String MIFARE_TYPE = "mifare_type";
    public static final String BUSINESS_MIFARE = "mifare";

    /**
     * Base of the verification page link; startVerifyIdentity appends the server's request data
     * right after the trailing requestData= without any URL encoding.
     */
    private static final String URL_VERIFY_IDENTITY = "https://app.mipay.com?id=mipay.partnerIdentityVerify" +
            "&requestData=";

    /**
     * Application context, so holding it does not keep an activity alive; it is used only by
     * release.
     */
    private Context mContext;

    private SecureRequest<IdentityVeirifyInfo> mIdentityVerifyRequest;
    private SecureRequest<IdentityStatusInfo> mIdentityStatusRequest;

    /**
     * Last verified state reported by queryIdentityStatus; it stays false until a status query
     * succeeds and is not reset when a query fails.
     */
    private boolean mIdentityVerified;

    public IdentityVerifyManager(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Cancels any request still held, through the client obtained with the application context;
     * the fields keep their references afterwards.
     */
    public void release() {
        if (null != mIdentityVerifyRequest) {
            HttpClient.getInstance(mContext).cancel(mIdentityVerifyRequest);
        }
        if (null != mIdentityStatusRequest) {
            HttpClient.getInstance(mContext).cancel(mIdentityStatusRequest);
        }
    }

    /**
     * Both extras and callback may be null: null extras add no business or product parameters, and
     * a null callback only skips notification.
     */
    public void queryIdentityStatus(final Context context, Bundle extras,
                                    final MiTsmCallback callback) {

        // Cancel the earlier status query so that only the newest one is kept live and updates
        // mIdentityVerified.
        if (null != mIdentityStatusRequest) {
            HttpClient.getInstance(context).cancel(mIdentityStatusRequest);
        }

        mIdentityStatusRequest = new SecureRequest<>(1,
                "api/%s/identity/verify/isIdentityVerified",
                IdentityStatusInfo.class, new ResponseListener<IdentityStatusInfo>() {
            @Override
            public void onSuccess(IdentityStatusInfo info) {
                // Cache before notifying so that a callback calling isIdVerified already sees the
                // new value.
                mIdentityVerified = info.isVerifiedSuccess();
                if (null != callback) {
                    // Request id 0 marks success, and the info object is the single extra
                    // argument.
                    callback.onSuccess(0, info);
                }
            }

            @Override
            public void onFailed(int code, String message, IdentityStatusInfo info) {
                if (null != callback) {
                    callback.onFail(code, message, info);
                }
            }
        });

        if (null != extras) {
            if (extras.containsKey(PARAM_BUSINESS_TYPE)) {
                String business = extras.getString(PARAM_BUSINESS_TYPE);
                mIdentityStatusRequest.addParams(PARAM_BUSINESS_TYPE, business);
            }
            // The product id is wrapped in a JSON object; for example, productId p1 gives
            // extraParam {"productId":"p1"}. If the put fails, the parameter is skipped and the
            // request is still sent.
            if (extras.containsKey(PRODUCT_ID)) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put(PRODUCT_ID, extras.getString(PRODUCT_ID));
                    mIdentityStatusRequest.addParams(EXTRA_PARAM, jsonObject.toString());
                } catch (JSONException e) {
                    LogUtils.e("parse json error.", e);
                }
            }
        }

        HttpClient.getInstance(context).enqueue(mIdentityStatusRequest);
    }

    /**
     * Fetches the data needed to open the verification page; business goes to addParams without a
     * null check.
     */
    public void requestIdentityVerify(Context context, String business,
                                      final MiTsmCallback callback) {
        // As with the status query, a newer call cancels and replaces the pending request.
        if (null != mIdentityVerifyRequest) {
            HttpClient.getInstance(context).cancel(mIdentityVerifyRequest);
        }

        mIdentityVerifyRequest = new SecureRequest<>(1,
                "api/%s/identity/verify/queryIdentityInfo",
                IdentityVeirifyInfo.class, new ResponseListener<IdentityVeirifyInfo>() {
            @Override
            public void onSuccess(IdentityVeirifyInfo response) {
                if (null != callback) {
                    callback.onSuccess(0, response);
                }
            }

            @Override
            public void onFailed(int code, String message, IdentityVeirifyInfo info) {
                if (null != callback) {
                    callback.onFail(code, message, info);
                }
            }
        });
        mIdentityVerifyRequest.addParams(PARAM_BUSINESS_TYPE, business);
        HttpClient.getInstance(context).enqueue(mIdentityVerifyRequest);
    }

    public void startVerifyIdentity(final Activity activity, String business,
                                    final int requestCode, final MiTsmCallback callback) {
        // The request uses the application context, while the activity itself is captured only to
        // start the page once data arrives.
        requestIdentityVerify(activity.getApplicationContext(), business, new MiTsmCallback() {
            @Override
            public void onSuccess(int requestId, Object ...args) {
                // Only a success whose first argument is an IdentityVeirifyInfo opens the page;
                // the caller's callback never receives success, and the outcome comes back through
                // the activity's result for requestCode.
                if (requestId == 0 && args != null && args[0] instanceof IdentityVeirifyInfo) {
                    IdentityVeirifyInfo info = (IdentityVeirifyInfo) args[0];
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(URL_VERIFY_IDENTITY + info.getRequestData()));
                    activity.startActivityForResult(intent, requestCode);
                }
            }

            @Override
            public void onFail(int requestId, String msg, Object ...args) {
                if (null != callback) {
                    // Failures are forwarded unchanged, with args passed on as the varargs array.
                    callback.onFail(requestId, msg, args);
                }
            }
        });
    }

    public boolean isIdVerified() {
        return mIdentityVerified;
    }

    /**
     * Creates a new TSMAccountManager on each call and passes authCallback as the account manager
     * callback for the credential check.
     */
    public void authAccountPwd(Activity activity, final AuthAccountCallback authCallback) {
        TSMAccountManager accountManager = new TSMAccountManager();
        accountManager.confirmCredentials(activity, authCallback);
    }

    /**
     * Adapts an AccountManagerFuture to two callbacks: any of the three checked exceptions from
     * getResult gives code 5 with the exception message, and a result whose boolean flag is not
     * true gives code 7.
     */
    public static abstract class AuthAccountCallback implements AccountManagerCallback<Bundle> {

        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            Bundle result;
            try {
                // getResult may block if the future is not yet done; each caught exception ends
                // run right away with failure code 5.
                result = future.getResult();
            } catch (OperationCanceledException e) {
                LogUtils.d("auth failed: user canceled " + e.getMessage());
                onFailed(5, e.getMessage());
                return;
            } catch (AuthenticatorException e) {
                LogUtils.d("auth failed: authenticator exception " + e.getMessage());
                onFailed(5, e.getMessage());
                return;
            } catch (IOException e) {
                LogUtils.d("auth failed: io exception " + e.getMessage());
                onFailed(5, e.getMessage());
                return;
            }

            // getBoolean returns false when the key is absent, so a result bundle without it
            // counts as failed authentication with code 7.
            if (future.isDone() && result != null
                    && result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT)) {
                onSuccess();
            } else {
                LogUtils.d("auth failed: authentication failed");
                onFailed(7, "authentication failed");
            }
        }

        public abstract void onSuccess();
        public abstract void onFailed(int code, String msg);
    }
}
