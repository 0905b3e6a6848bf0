/*
 * Runs a bound service through which other apps query the secure element identifier, launch
 * account login, and run or poll secure element operations; every reply is a Gson-serialized
 * SeOpenResponse JSON string. getSeid, executeSeOperation and getOperationResult share one gate:
 * the user must be logged in, and checkCallingApp must confirm that the binder caller's UID owns
 * the package named by spId and that the server accepts that package's signing certificate.
 * checkCallingApp also writes the caller's package name and version into the request map, and
 * buildExtras later copies them into the bundle for BusinessTypeHandler, so the check must run
 * before the extras are built. Server and secure element work runs after clearing the calling
 * identity, which finally blocks restore.
 */
package com.miui.dalmedor.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import tsmapi.AccountException;

import card.api.ApiException;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.SeInfoResponse;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.tsmclient.ui.MainActivity;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.dalmedor.util.Logger;
import com.miui.tsmclientsdk.MiTsmCallback;
import com.miui.tsmclientsdk.MiTsmResponseParcelable;
import com.dalmedor.smartcard.Coder;

import network.RequestException;

import app.tsm.operation.BusinessTypeHandler;

import response.BaseResponse;

import network.RequestManager;

import seopen.ISeOpenService;

import tsm.request.VerifySpInfoRequest;
import tsm.request.WrapSeInfoRequest;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Gives verified caller apps access to secure element information and operations.
 */
public class MiSeOpenService extends Service {

    /**
     * Created on first bind and reused for every later bind, so all clients share one
     * SeOpenBinder.
     */
    private ISeOpenService binder;

    @Override
    public IBinder onBind(Intent intent) {
        if (binder == null) {
            binder = new SeOpenBinder(this);
        }
        return binder.asBinder();
    }

    /**
     * Non-static so that login can use the service's getResources and startActivity. The context
     * passed in is the service itself.
     */
    private class SeOpenBinder extends ISeOpenService.Stub {
        private Context context;

        public SeOpenBinder(Context context) {
            this.context = context;
        }

        /**
         * Reads the CPLC from the secure element and asks the server to wrap it for spId. The
         * reply code is 22 when not logged in, and the checkCallingApp code when verification
         * fails. It is RESULT_SE_NOT_EXIST when no CPLC could be read, the server's code when the
         * server replies, and 2 on IOException or a null response.
         */
        @Override
        public String getSeid(Map map) throws RemoteException {
            Logger.debug("MiSeOpenService getSeid called");
            if (!AppEnvironment.isLoggedIn()) {
                SeOpenResponse response = new SeOpenResponse(context, 22);
                return response.toString();
            }

            // Must run before clearCallingIdentity, because getPackageInfo reads
            // Binder.getCallingUid, which after clearing would return this process's UID instead
            // of the caller's.
            SeOpenResponse response = checkCallingApp(map);
            if (!response.isSuccess()) {
                return response.toString();
            }

            // From here on, server and terminal calls run under this process's identity. The
            // finally block restores the caller's identity on every return path.
            long token = Binder.clearCallingIdentity();
            try {
                CardInfo info = new CardInfo("DUMMY");
                String cplc = null;
                // Any exception while reading the CPLC is only logged; cplc stays null and the
                // check below answers RESULT_SE_NOT_EXIST.
                try {
                    cplc = info.getTerminal().getCPLC();
                } catch (Exception e) {
                    Logger.logError("getCplc error on getSeid", e);
                }

                if (TextUtils.isEmpty(cplc)) {
                    response = new SeOpenResponse(context, SeOpenResponse.RESULT_SE_NOT_EXIST);
                    return response.toString();
                }

                String spId = (String) map.get("spId");
                WrapSeInfoRequest request = new WrapSeInfoRequest(spId, "", cplc);

                try {
                    SeInfoResponse seInfoResponse = RequestManager.getInstance(context).execute(request).getResponse();
                    if (seInfoResponse != null) {
                        // A successful server reply becomes code 0. Its error description is still
                        // passed to the constructor, which replaces it with an empty message on
                        // success.
                        response = new SeOpenResponse(context,
                                seInfoResponse.isSuccess() ? 0 : seInfoResponse.getErrorCode(),
                                seInfoResponse.getErrorDesc(),
                                seInfoResponse.getData());
                        return response.toString();
                    }
                } catch (IOException e) {
                    Logger.logError("execute GetSeidRequest failed", e);
                }
                // Reached on IOException, or when execute yields a null response.
                response = new SeOpenResponse(context, 2);
                return response.toString();
            } finally {
                Binder.restoreCallingIdentity(token);
            }
        }

        /**
         * Starts MainActivity for account login and blocks this binder thread until the activity's
         * callback reports success or failure. It requires only a non-empty spId; unlike the other
         * methods, it runs neither the login check nor caller verification.
         */
        @Override
        public String login(Map map) throws RemoteException {
            Logger.debug("MiSeOpenService login called");
            String spId = (String) map.get("spId");
            if (TextUtils.isEmpty(spId)) {
                SeOpenResponse response = new SeOpenResponse(context, SeOpenResponse.RESULT_BAD_REQUEST);
                return response.toString();
            }

            final CountDownLatch countDownLatch = new CountDownLatch(1);
            // Pre-filled with -1. The callbacks overwrite both code and message, because
            // setResultCode alone does not recompute the message.
            final SeOpenResponse response = new SeOpenResponse(context, -1);
            Intent loginIntent = new Intent(MiSeOpenService.this, MainActivity.class);
            loginIntent.putExtra("login_callback", new MiTsmResponseParcelable(new MiTsmCallback.Callback() {
                @Override
                public void onResult(Bundle bundle) throws RemoteException {
                    // Any result from the login activity counts as success; the bundle content is
                    // not read.
                    response.setResultCode(SeOpenResponse.RESULT_SUCCESS);
                    response.setResultMsg(getResources().getString(R.string.alert_account_success));
                    // Release the waiting caller only once the result is filled in
                    if (countDownLatch != null) {
                        countDownLatch.countDown();
                    }
                    Logger.debug("onSuccess account");
                }

                @Override
                public void onFailed(int i, String s) throws RemoteException {
                    // Failure code and message are passed through unchanged.
                    response.setResultCode(i);
                    response.setResultMsg(s);
                    if (countDownLatch != null) {
                        countDownLatch.countDown();
                    }
                    Logger.debug("onFailed account error:" + i + " message:" + s);
                }

                @Override
                public void onProgress(int i) throws RemoteException {

                }

                @Override
                public String getId() throws RemoteException {
                    return null;
                }
            }));
            loginIntent.setPackage("com.miui.dalmedor");
            // A service context has no task of its own, so Android requires FLAG_ACTIVITY_NEW_TASK
            // to start an activity from it.
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(loginIntent);
            try {
                // There is no timeout: if neither callback fires, this call and its binder thread
                // wait until interrupted.
                countDownLatch.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and replies with -1 and the exception message.
                Thread.currentThread().interrupt();
                return new SeOpenResponse(context, -1, e.getMessage(), null).toString();
            }
            return response.toString();
        }

        /**
         * After the same gate as getSeid, hands the map-derived bundle to BusinessTypeHandler and
         * wraps its code and message. The first data element becomes data when present; otherwise
         * data is null.
         */
        @Override
        public String executeSeOperation(Map map) throws RemoteException {
            Logger.debug("MiSeOpenService executeSeOperation called");
            if (!AppEnvironment.isLoggedIn()) {
                SeOpenResponse response = new SeOpenResponse(context, 22);
                return response.toString();
            }

            SeOpenResponse response = checkCallingApp(map);
            if (!response.isSuccess()) {
                Logger.debug("MiSeOpenService executeSeOperation checkResponse:" + response);
                return response.toString();
            }

            long token = Binder.clearCallingIdentity();
            try {
                BusinessTypeHandler typeHandler = new BusinessTypeHandler();
                ServiceResult result = typeHandler.executeSeOperation(context, buildExtras(map));
                if (result.data != null && result.data.length > 0) {
                    response = new SeOpenResponse(context, result.code, result.message, result.data[0]);
                } else {
                    response = new SeOpenResponse(context, result.code, result.message, null);
                }
                return response.toString();
            } finally {
                Binder.restoreCallingIdentity(token);
            }
        }

        /**
         * On success, the handler's string is returned as is, without an SeOpenResponse wrapper.
         * Only ApiException and AccountException are converted; the converted response is returned
         * after the finally block restores the caller identity.
         */
        @Override
        public String getOperationResult(Map map) throws RemoteException {
            Logger.debug("MiSeOpenService getOperationResult called");
            if (!AppEnvironment.isLoggedIn()) {
                SeOpenResponse response = new SeOpenResponse(context, 22);
                return response.toString();
            }

            SeOpenResponse response = checkCallingApp(map);
            if (!response.isSuccess()) {
                Logger.debug("MiSeOpenService getOperationResult checkResponse:" + response);
                return response.toString();
            }

            long token = Binder.clearCallingIdentity();
            try {
                BusinessTypeHandler typeHandler = new BusinessTypeHandler();
                return typeHandler.getOperationResult(context, buildExtras(map));
            } catch (ApiException e) {
                Logger.logError("getOperationResult failed", e);
                response = new SeOpenResponse(context, e.mErrorCode, e.mErrorMsg, null);
            } catch (AccountException e) {
                Logger.logError("getOperationResult failed", e);
                response = new SeOpenResponse(context, e.getErrorCode(), e.getMessage(), null);
            } finally {
                Binder.restoreCallingIdentity(token);
            }
            return response.toString();
        }

        /**
         * Defaults to RESULT_APP_NOT_TRUSTED, so a UID that does not own spId, a package without
         * signatures, or a null server response all yield 20. The first signature is hex-encoded
         * and sent with spId to the server. A server success maps to RESULT_SUCCESS; anything else
         * maps to the server's code and description. RequestException keeps its status code, while
         * other exceptions are logged and leave the default.
         */
        private SeOpenResponse checkCallingApp(Map map) {
            String spId = (String) map.get("spId");
            if (TextUtils.isEmpty(spId)) {
                Logger.debug("MiSeOpenService checkCallingApp spId is null");
                return new SeOpenResponse(context, SeOpenResponse.RESULT_BAD_REQUEST);
            }
            SeOpenResponse response = new SeOpenResponse(context, SeOpenResponse.RESULT_APP_NOT_TRUSTED);

            try {
                PackageInfo packageInfo = getPackageInfo(map, spId);
                if (packageInfo != null && packageInfo.signatures != null && packageInfo.signatures.length > 0) {
                    String sign = Coder.bytesToHexString(packageInfo.signatures[0].toByteArray());
                    VerifySpInfoRequest request = new VerifySpInfoRequest(spId, "", sign);
                    BaseResponse data = RequestManager.getInstance(context).execute(request).getResponse();
                    if (data != null) {
                        response = new SeOpenResponse(context,
                                data.isSuccess() ? SeOpenResponse.RESULT_SUCCESS : data.getErrorCode(),
                                data.getErrorDesc(), null);
                    }
                }
            } catch (RequestException e) {
                Logger.logError("MiSeOpenService checkCallingApp InternalIOException ", e);
                response = new SeOpenResponse(context, e.getStatusCode(), e.getMessage(), null);
            } catch (Exception e) {
                Logger.logError("checkCallingApp error occurred", e);
            }
            return response;
        }

        /**
         * Looks spId up only among the packages that share the calling UID, so spId must name one
         * of them. When found, it adds callerPackageName, packageName, appVersionName and
         * appVersionCode to the caller's map as strings, and buildExtras reads the last three. A
         * UID with no packages, or whose packages exclude spId, yields null.
         */
        private PackageInfo getPackageInfo(Map map, String spId) {
            PackageInfo packageInfo = null;
            int callerUid = Binder.getCallingUid();
            PackageManager packageManager = context.getPackageManager();
            String[] packages = packageManager.getPackagesForUid(callerUid);
            if (packages != null && packages.length != 0) {
                try {
                    List<String> packageList = Arrays.asList(packages);
                    if (packageList.contains(spId)) {
                        map.put("callerPackageName", spId);
                        Logger.debug("MiSeOpenService getPackageInfo packageName:" + spId);
                        packageInfo = packageManager.getPackageInfo(spId, PackageManager.GET_SIGNATURES);
                        if (packageInfo != null) {
                            map.put("packageName", packageInfo.packageName);
                            map.put("appVersionName", packageInfo.versionName);
                            // Stored as a decimal string so that buildExtras can read it with the
                            // same String cast as the other fields.
                            map.put("appVersionCode", String.valueOf(packageInfo.getLongVersionCode()));
                        } else {
                            return null;
                        }
                    }
                } catch (PackageManager.NameNotFoundException ex) {
                    Logger.logError("getPackageInfo error occurred", ex);
                    return null;
                }
                return packageInfo;
            } else {
                Logger.debug("MiSeOpenService getPackageInfo packages is null");
                return null;
            }
        }

        /**
         * Copies only non-empty string entries, so empty values are dropped rather than sent.
         * extraData must be a Map and is serialized with Gson into the extra_data string. A null
         * map gives an empty bundle.
         */
        private Bundle buildExtras(Map map) {
            Bundle params = new Bundle();
            if (map != null) {
                String sessionId = (String) map.get("sessionId");
                if (!TextUtils.isEmpty(sessionId)) {
                    params.putString("sessionId", sessionId);
                }
                String authType = (String) map.get("authType");
                if (!TextUtils.isEmpty(authType)) {
                    params.putString("authType", authType);
                }
                String jwtToken = (String) map.get("jwtToken");
                if (!TextUtils.isEmpty(jwtToken)) {
                    params.putString("jwtToken", jwtToken);
                }
                String operation = (String) map.get("operation");
                if (!TextUtils.isEmpty(operation)) {
                    params.putString("operation", operation);
                }
                String packageName = (String) map.get("packageName");
                if (!TextUtils.isEmpty(packageName)) {
                    params.putString("packageName", packageName);
                }
                String appVersionName = (String) map.get("appVersionName");
                if (!TextUtils.isEmpty(appVersionName)) {
                    params.putString("appVersionName", appVersionName);
                }
                String appVersionCode = (String) map.get("appVersionCode");
                if (!TextUtils.isEmpty(appVersionCode)) {
                    params.putString("appVersionCode", appVersionCode);
                }
                Map extraData = (Map) map.get("extraData");
                if (extraData != null) {
                    params.putString("extra_data", new Gson().toJson(extraData));
                }
            }
            return params;
        }
    }

    /**
     * Gson serializes this class in toString, so resultCode, resultMsg and data become the JSON
     * keys of every reply. The constants are the codes this file sets itself.
     */
    private static final class SeOpenResponse {
        static final int RESULT_BAD_REQUEST = 1;
        static final int RESULT_APP_NOT_TRUSTED = 20;

        private static final int RESULT_SUCCESS = 0;
        static final int RESULT_SE_NOT_EXIST = 13;

        @SerializedName("resultCode")
        private int resultCode;

        @SerializedName("resultMsg")
        private String resultMsg;

        @SerializedName("data")
        private Object data;

        public boolean isSuccess() {
            return resultCode == RESULT_SUCCESS;
        }

        SeOpenResponse(Context context, int resultCode) {
            this(context, resultCode, null);
        }

        SeOpenResponse(Context context, int resultCode, Object data) {
            this(context, resultCode, null, data);
        }

        /**
         * resultCode is assigned before isSuccess runs, because the message depends on it. Code 0
         * always gets an empty message; any other code gets the text ErrorMessages resolves from
         * the code and the given message, which may be null.
         */
        SeOpenResponse(Context context, int resultCode, String resultMsg, Object data) {
            this.resultCode = resultCode;
            this.resultMsg = isSuccess() ? "" : ErrorMessages.getErrorMessage(context, resultCode, resultMsg);
            this.data = data;
        }

        public void setResultMsg(String msg) {
            this.resultMsg = msg;
        }

        /**
         * Changes only the code; the message from construction stays, so callers that change the
         * outcome also set the message.
         */
        public void setResultCode(int code) {
            this.resultCode = code;
        }

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }
}
