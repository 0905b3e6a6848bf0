/*
 * Wraps account authentication and two identity network calls. checkVerified posts a status
 * request and stores the outcome in verified. queryIdentityInfo posts an info query, and
 * verifyIdentity chains that query into an external VIEW intent whose result comes back through
 * the activity's onActivityResult with requestCode. A new call of either kind cancels the previous
 * request of that kind, and cancelRequests cancels both. AuthCallback turns an account-manager
 * result into a success call or a numeric failure code.
 */
package app.identity;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.miui.dalmedor.entity.IdentityStatusInfo;
import com.miui.dalmedor.entity.IdentityVeirifyInfo;
import com.miui.dalmedor.util.Logger;

import callback.BulletinCallback;

import network.RequestManager;
import network.ResultCallback;

import request.GsonRequest;

import account.AccountManagerHelper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class IdentityVerifier {
    /**
     * The application context lets cancelRequests run without holding an activity.
     */
    private Context appContext;
    /**
     * Starts false and changes only when a status response succeeds.
     */
    private boolean verified;
    private GsonRequest<IdentityStatusInfo> statusRequest;
    private GsonRequest<IdentityVeirifyInfo> verifyRequest;

    public IdentityVerifier(Context c) {
        this.appContext = c.getApplicationContext();
    }

    /**
     * A new helper is made on each call; the outcome reaches callback.run.
     */
    public void authenticate(Activity activity, AuthCallback callback) {
        AccountManagerHelper helper = new AccountManagerHelper();
        helper.authenticate(activity, callback);
    }

    public boolean isVerified() {
        return verified;
    }

    public void checkVerified(final Context context, Bundle options, final BulletinCallback callback) {
        // Cancels the previous status request so only the newest one stays queued.
        if (statusRequest != null) RequestManager.getInstance(context).cancel(statusRequest);
        statusRequest = new GsonRequest<>("POST", "api/%s/identity/verify/isIdentityVerified", IdentityStatusInfo.class, new ResultCallback<IdentityStatusInfo>() {

            @Override
            public void onFailed(int statusCode, String message, IdentityStatusInfo errorResponse) {
                if (callback != null) callback.onFailed(statusCode, message, errorResponse);
            }

            @Override
            public void onSuccess(IdentityStatusInfo response) {
                // Successes are reported with status 0 and the response as the first vararg
                // element.
                verified = response.isVerifiedSuccess();
                if (callback != null) callback.onSuccess(0, response);
            }

        });
        // For options with business "b" and productId "p", the request gets business=b and
        // extraParam={"productId":"p"}. Keys that are absent are simply not sent.
        if (options != null) {
            if (options.containsKey("business")) {
                statusRequest.addParam("business", options.getString("business"));
            }
            if (options.containsKey("productId")) {
                JSONObject extraParam = new JSONObject();
                try {
                    extraParam.put("productId", options.getString("productId"));
                    statusRequest.addParam("extraParam", extraParam.toString());
                } catch (JSONException e) {
                    Logger.logError("parse json error.", e);
                }
            }
        }
        RequestManager.getInstance(context).enqueue(statusRequest);
    }

    public void cancelRequests() {
        if (verifyRequest != null) RequestManager.getInstance(appContext).cancel(verifyRequest);
        if (statusRequest != null) RequestManager.getInstance(appContext).cancel(statusRequest);
    }

    public void queryIdentityInfo(final Context context, String serviceId, final BulletinCallback callback) {
        if (verifyRequest != null) RequestManager.getInstance(context).cancel(verifyRequest);
        verifyRequest = new GsonRequest<>("POST", "api/%s/identity/verify/queryIdentityInfo", IdentityVeirifyInfo.class, new ResultCallback<IdentityVeirifyInfo>() {

            @Override
            public void onFailed(int statusCode, String message, IdentityVeirifyInfo errorResponse) {
                if (callback != null) callback.onFailed(statusCode, message, errorResponse);
            }

            @Override
            public void onSuccess(IdentityVeirifyInfo response) {
                if (callback != null) callback.onSuccess(0, response);
            }

        });
        // The serviceId is sent as the "business" parameter.
        verifyRequest.addParam("business", serviceId);
        RequestManager.getInstance(context).enqueue(verifyRequest);
    }

    public void verifyIdentity(final Activity activity, String serviceId, final int requestCode, final BulletinCallback callback) {
        // Uses the application context for the network call and keeps the activity only to launch
        // the intent.
        queryIdentityInfo(activity.getApplicationContext(), serviceId, new BulletinCallback() {
            @Override
            public void onFailed(int statusCode, String responseMessage, Object... errorResponse) {
                if (callback != null) callback.onFailed(statusCode, responseMessage, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Object... response) {
                // Only a status-0 success whose first element is an IdentityVeirifyInfo opens the
                // intent. Any other success is dropped without calling callback.
                if (statusCode == 0 && response != null) {
                    Object result = response[0];
                    if (result instanceof IdentityVeirifyInfo) {
                        IdentityVeirifyInfo info = (IdentityVeirifyInfo) result;
                        // Hands the verification request over to the wallet app
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The server-supplied requestData is appended as the requestData query
                        // value.
                        intent.setData(Uri.parse("https://app.wallet.example?id=mipay.partnerIdentityVerify&requestData=" + info.getRequestData()));
                        activity.startActivityForResult(intent, requestCode);
                    }
                }
            }
        });
    }

    /**
     * Exceptions from getResult (canceled, authenticator or I/O) map to code 5 with the exception
     * message. A result without a true "booleanResult" maps to code 7.
     */
    public static abstract class AuthCallback implements AccountManagerCallback<Bundle> {
        @Override
        public void run(AccountManagerFuture<Bundle> accountManagerFuture) {
            Bundle resultBundle = null;
            try {
                resultBundle = accountManagerFuture.getResult();
            } catch (OperationCanceledException e) {
                Logger.log("auth failed: user canceled " + e.getMessage());
                onFailure(5, e.getMessage());
                return;
            } catch (AuthenticatorException e) {
                Logger.log("auth failed: authenticator exception " + e.getMessage());
                onFailure(5, e.getMessage());
                return;
            } catch (IOException e) {
                Logger.log("auth failed: io exception " + e.getMessage());
                onFailure(5, e.getMessage());
                return;
            }
            if (accountManagerFuture.isDone() && resultBundle != null
                    && resultBundle.getBoolean("booleanResult")) {
                onSuccess();
            } else {
                Logger.log("auth failed: authentication failed");
                onFailure(7, "authentication failed");
            }
        }

        public abstract void onFailure(int statusCode, String errorMessage);

        public abstract void onSuccess();
    }
}
