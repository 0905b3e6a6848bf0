/*
 * Runs Alipay authorization through the SDK. startAuth submits a runnable to a lazily created
 * cached thread pool, and the runnable calls authV2 off the caller's thread and posts the raw
 * result map to a handler. The handler parses that map into an AuthResult and broadcasts it as
 * JSON to one package. handleResult expects that JSON under the key authResult and returns the
 * auth code only on success.
 */
package app.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.AuthTask;
import com.google.gson.Gson;
import com.miui.dalmedor.util.Logger;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 *  支付宝鉴权工具
 */
public class AlipayAuthTool implements AuthDelegate {
    /**
     * Created by the first startAuth and shared by later requests until release shuts it down.
     */
    private ExecutorService authExecutor;

    public AlipayAuthTool() {
    }

    @Override
    public Bundle handleResult(Context context, Bundle authResult) {
        Bundle result = null;
        if (authResult != null) {
            String authResultStr = authResult.getString("authResult");
            AuthResult authResultEntity = new Gson().fromJson(authResultStr,AuthResult.class);
            // Gson returns null for a null or empty string, so a missing authResult extra ends
            // here.
            if (authResultEntity == null) {
                return null;
            }
            Logger.verbose("resultStatus:"+authResultEntity.getResultStatus()+" resultCode:"+authResultEntity.getResultCode());
            if ("9000".equals(authResultEntity.getResultStatus()) && "200".equals(authResultEntity.getResultCode())) {
                result = new Bundle();
                result.putString("authCode", authResultEntity.getAuthCode());
            } else {
                result = null;
            }
        }
        return result;
    }

    @Override
    public void startAuth(Activity activity, String info, Bundle extras) {
        if(authExecutor == null){
            authExecutor = Executors.newCachedThreadPool();
        }
        AuthRunnable aliAuthTask = new AuthRunnable(activity,info);
        authExecutor.submit(aliAuthTask);
    }

    @Override
    public void release() {
        if(authExecutor!=null){
            authExecutor.shutdownNow();
        }
    }

    /**
     * Holds the activity weakly so a queued auth does not keep a finished activity alive. If the
     * activity is gone when run starts, no SDK call or message follows.
     */
    private static final class AuthRunnable implements Runnable {
        private AuthResultHandler handler;
        private WeakReference<Activity> activityRef;
        private String authInfo;

        AuthRunnable(Activity activity,String info){
            this.handler = new AuthResultHandler(activity);
            this.activityRef = new WeakReference<Activity>(activity);
            this.authInfo = info;
        }

        @Override
        public void run() {
            Activity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            AuthTask authTask = new AuthTask(activity);
            // authV2 blocks until the user finishes or leaves the authorization, which is why it
            // runs on the pool.
            Map<String, String> result = authTask.authV2(authInfo, true);
            Message message = new Message();
            message.what = 1;
            message.obj = result;
            handler.sendMessage(message);
        }
    }

    private static class AuthResultHandler extends Handler {
        private WeakReference<Activity> activityRef;

        AuthResultHandler(Activity activity){
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Logger.debug("AliAuthTool auth finish");
            if (msg.what == 1) {
                @SuppressWarnings("unchecked")
                AuthResult authResult = new AuthResult((Map<String, String>) msg.obj);
                Activity activity = activityRef.get();
                if (msg.what != 1 || activity == null) {
                    return;
                }
                // The broadcast carries the JSON-encoded AuthResult under authResult, which
                // handleResult reads back, plus the fixed string authCode under refundAuthResult.
                final String REFUND_AUTH_RESULT_KEY = "refundAuthResult";
                final String REFUND_AUTH_RESULT_CODE = "authCode";
                Intent intent = new Intent("com.miui.dalmedor.ALIAUTH_RESULT");
                intent.setPackage("com.miui.dalmedor");
                intent.putExtra("authResult", new Gson().toJson(authResult));
                intent.putExtra(REFUND_AUTH_RESULT_KEY, REFUND_AUTH_RESULT_CODE);
                activity.sendBroadcast(intent);
            }
        }
    }

    /**
     * Filled by the constructor from the SDK map and rebuilt by Gson in handleResult, so its field
     * names are the JSON keys both sides share.
     */
    private static class AuthResult {

        private String resultStatus;
        private String result;
        private String memo;

        private String resultCode;
        private String alipayOpenId;
        private String authCode;

        public AuthResult(Map<String, String> rawResult) {
            if (rawResult == null) {
                return;
            }

            for (String key : rawResult.keySet()) {
                if (TextUtils.equals(key, "resultStatus")) {
                    resultStatus = rawResult.get(key);
                } else if (TextUtils.equals(key, "result")) {
                    result = rawResult.get(key);
                } else if (TextUtils.equals(key, "memo")) {
                    memo = rawResult.get(key);
                }
            }

            if (TextUtils.isEmpty(result)) {
                return;
            }
            // result is split on & after quotes are removed. For example,
            // result_code="200"&auth_code="abc" gives resultCode 200 and authCode abc, and unknown
            // pairs are skipped.
            String[] resultValue = result.replace("\"", "").split("&");
            for (String value : resultValue) {
                if (value.startsWith("alipay_open_id")) {
                    alipayOpenId = splitValue(value);
                    continue;
                }

                if (value.startsWith("auth_code")) {
                    authCode = splitValue(value);
                    continue;
                }

                if (value.startsWith("result_code")) {
                    resultCode = splitValue(value);
                    continue;
                }
            }
        }

        private String splitValue(String content) {
            // Keeps the text between the first and second =, or an empty string when there is no
            // value. For example, auth_code=x=y gives x.
            String[] parts = content.split("=");
            return parts.length > 1 ? parts[1] : "";
        }

        public String getAuthCode() {
            return authCode;
        }

        public String getResultCode() {
            return resultCode;
        }

        public String getResultStatus() {
            return resultStatus;
        }
    }
}
