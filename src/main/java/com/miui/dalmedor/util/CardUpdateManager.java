package com.miui.dalmedor.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.miui.dalmedor.entity.VersionControlInfo;
import com.miui.dalmedor.model.ErrorMessages;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import auth.Account2;
import card.api.ApiException;
import card.api.ApiRequest;
import card.api.BaseService;
import card.api.CardOperation;
import endpoint.AuthEndpoint;
import network.ResultCallback;

/**
 * The version of a service's user protocol (per card type) that the user agreed to: kept on the
 * device, asked of the server (which says whether the current version still needs agreement) and
 * reported to it. Server calls run off the main thread; their callbacks come on the main thread
 * until release.
 */
public class CardUpdateManager {
    static final String PATH_QUERY = "api/%s/protocol/versionControl/query";
    static final String PATH_CONFIRM = "api/%s/protocol/versionControl/confirm";
    private static final String KEY_CONFIRMED_VERSION = "key_confirmed_version_control_id_";
    private static final CardUpdateManager INSTANCE = new CardUpdateManager();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile int generation;
    private volatile VersionControlInfo versionControlInfo;

    private CardUpdateManager() {
    }

    public static CardUpdateManager getInstance() {
        return INSTANCE;
    }

    /** The protocol version the user agreed to for the card type, 0 when none. */
    public static long getConfirmedVersionId(Context context, String cardType) {
        return PreferenceUtils.getLong(context, KEY_CONFIRMED_VERSION + cardType, 0L);
    }

    public static void saveConfirmedVersionId(Context context, String cardType, long versionControlId) {
        PreferenceUtils.putLong(context, KEY_CONFIRMED_VERSION + cardType, versionControlId);
    }

    /** The info of the last successful query, or null. */
    public VersionControlInfo getVersionControlInfo() {
        return versionControlInfo;
    }

    /**
     * Asks the server for the current protocol of the service (the card type) for the operation;
     * the callback gets the info or the error code.
     */
    public void queryVersionControl(Context context, String serviceName, CardOperation operation,
                                    VersionControlCallback callback) {
        final Context appContext = context.getApplicationContext();
        final int current = generation;
        executor.execute(() -> {
            try {
                Object data = new ProtocolService().call(appContext, PATH_QUERY, "serviceName", serviceName,
                        "action", operation == null ? null : operation.name());
                VersionControlInfo info = new Gson().fromJson(String.valueOf(data), VersionControlInfo.class);
                versionControlInfo = info;
                post(current, () -> callback.onSuccess(info));
            } catch (ApiException e) {
                Logger.e("query version control failed: " + e.mErrorCode + " " + e.mErrorMsg);
                post(current, () -> callback.onFailure(e.mErrorCode));
            }
        });
    }

    /** Reports to the server that the user agreed to the protocol version. */
    public void confirmProtocolVersion(Context context, long versionControlId, ResultCallback<Object> callback) {
        final Context appContext = context.getApplicationContext();
        final int current = generation;
        executor.execute(() -> {
            try {
                Object data = new ProtocolService().call(appContext, PATH_CONFIRM,
                        "versionControlId", String.valueOf(versionControlId));
                if (callback != null) {
                    post(current, () -> callback.onSuccess(data));
                }
            } catch (ApiException e) {
                Logger.e("confirm protocol version failed: " + e.mErrorCode + " " + e.mErrorMsg);
                if (callback != null) {
                    post(current, () -> callback.onFailed(e.mErrorCode, e.mErrorMsg, null));
                }
            }
        });
    }

    /** Callbacks of calls made before this are no longer delivered. */
    public void release() {
        generation++;
    }

    private void post(int callGeneration, Runnable runnable) {
        mainHandler.post(() -> {
            if (callGeneration == generation) {
                runnable.run();
            }
        });
    }

    /**
     * The outcome of a query: the info or the error code. Implement either pair; onSuccess hands on
     * to onVersionControl and onFailure to onResultCode.
     */
    public interface VersionControlCallback {
        default void onSuccess(VersionControlInfo info) {
            onVersionControl(info);
        }

        default void onFailure(Integer code) {
            onResultCode(code);
        }

        default void onVersionControl(VersionControlInfo info) {
        }

        default void onResultCode(Integer code) {
        }
    }

    /** The protocol calls of the signed-in account on the TSM server. */
    private static class ProtocolService extends BaseService {
        @Override
        protected void initClient() {
            this.endpoint = new AuthEndpoint();
        }

        Object call(Context context, String path, String... params) throws ApiException {
            Account2 account = accountHelper.getAccount(context, endpoint.getServiceId());
            if (account == null || !account.isValid()) {
                throw new ApiException(ErrorMessages.ERROR_GET_ACCOUNT, "account is missing or invalid");
            }
            ApiRequest.RequestBuilder builder = ApiRequest.RequestBuilder.newBuilder(account, endpoint, path,
                    ApiRequest.ResponseFormat.json);
            for (int i = 0; i + 1 < params.length; i += 2) {
                builder.addParam(params[i], params[i + 1]);
            }
            try {
                return executeRequest(context, account, builder.build());
            } catch (IOException e) {
                throw new ApiException(ErrorMessages.ERROR_NETWORK, e.getMessage());
            }
        }
    }
}
