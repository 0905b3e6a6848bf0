/*
 * Answers the "issue" call with a Bundle whose "resultCode" gives the first failed precondition: 0
 * when all pass, 1 when not logged in, 2 when the account is missing or invalid, 3 without
 * network, 4 when the server access check fails or errors. The checks run in that order and stop
 * at the first failure, so the network request is made only after the local checks pass. The table
 * operations hold no data and return null or 0.
 */
package com.miui.dalmedor.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.miui.dalmedor.entity.evreza.AccessControlResponseInfo;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NetworkUtils;

import network.RequestManager;

import request.GsonRequest;

import java.io.IOException;

import tsm.request.CarKeyAccessCheckRequest;

import auth.Account2;
import auth.AccountManager;

public class BLECarKeyFeatureProvider extends ContentProvider {

    private Bundle buildResultBundle() {
        Context context = getContext();
        int resultCode = 0;
        if (!AppEnvironment.checkLoggedIn(context)) {
            resultCode = 1;
        } else if (!isAccountActive(context)) {
            resultCode = 2;
        } else if (!NetworkUtils.isNetworkAvailable(context)) {
            resultCode = 3;
        } else if (!isInBleWhiteList(context)) {
            resultCode = 4;
        }
        Bundle resultBundle = new Bundle();
        resultBundle.putInt("resultCode", resultCode);
        return resultBundle;
    }

    private boolean isInBleWhiteList(Context context) {
        // The access check for "ISSUE" over "BLE" runs synchronously, and its outcome is read back
        // from the request after execute. An IOException counts as not allowed, giving result code
        // 4.
        GsonRequest<AccessControlResponseInfo> request = new CarKeyAccessCheckRequest(context, "ISSUE", "BLE", null);
        try {
            RequestManager.getInstance(context).execute(request);
            return request.isSuccess();
        } catch (IOException e) {
            Logger.error("check ble white list error", e);
            return false;
        }
    }

    private boolean isAccountActive(Context context) {
        Account2 account = AccountManager.getInstance().getAccount(context);
        // A null account and an invalid one both give false, which becomes result code 2.
        return account != null && account.isValid();
    }

    @Nullable
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    public Bundle call(@NonNull String str, @Nullable String str2, @Nullable Bundle bundle) {
        // Any other method name goes to the base ContentProvider.call, which returns null.
        if ("issue".equals(str)) {
            return buildResultBundle();
        }
        return super.call(str, str2, bundle);
    }

    public boolean onCreate() {
        return false;
    }

    @Nullable
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues contentValues) {
        return null;
    }

    @Nullable
    public Cursor query(@NonNull Uri uri, @Nullable String[] strArr, @Nullable String str, @Nullable String[] strArr2, @Nullable String str2) {
        return null;
    }

    public int update(@NonNull Uri uri, @Nullable ContentValues contentValues, @Nullable String str, @Nullable String[] strArr) {
        return 0;
    }

    public int delete(@NonNull Uri uri, @Nullable String str, @Nullable String[] strArr) {
        return 0;
    }
}
