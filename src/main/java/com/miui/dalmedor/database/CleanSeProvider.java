/*
 * Content provider whose only real work is the call method "getLogoutPrePages". When CleanSeModel
 * counts cards to clean, AppEnvironment.isLoggedIn() is true and the current account is valid, it
 * returns a Bundle with one intent for the CLEAN_SE action in com.miui.dalmedor. Otherwise it
 * returns null. Insert, delete, update, query and getType do nothing and return null or 0. On
 * creation the provider passes whether the device reports the NFC system feature to
 * AppUtils.setComponentEnabled for its own class.
 */
package com.miui.dalmedor.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.miui.tsmclient.model.CleanSeModel;
import com.miui.tsmclient.util.AppUtils;
import com.miui.dalmedor.util.LogUtils;
import com.miui.dalmedor.util.AppEnvironment;

import java.util.ArrayList;

import auth.Account2;
import auth.AccountManager;

public class CleanSeProvider extends ContentProvider {

    /**
     * Any count of 0 returns null, whatever the other two checks give; all three values are logged
     * first, so a null result can be traced in the log.
     */
    private Bundle buildLogoutPrePages(Bundle extras) {
        int count = CleanSeModel.countCardsToClean(getContext());
        boolean supportNfc = AppEnvironment.isLoggedIn();
        boolean isAccountValid = isAccountValid();
        LogUtils.log("CleanSeProvider", "getIssuedCardCount:" + count + ", isSupportNfc:" + supportNfc
                + ", isAccountValid:" + isAccountValid);
        if (count != 0 && supportNfc && isAccountValid) {
            Bundle bundle = new Bundle();
            // The caller reads the list under the key logoutPrePageIntents, and it always holds
            // exactly one intent.
            ArrayList<Intent> intentList = new ArrayList<>();
            final Intent intent = new Intent();
            intent.setPackage("com.miui.dalmedor");
            intent.setAction("com.miui.dalmedor.action.CLEAN_SE");
            // These extras carry fixed values for the receiving page: priority 5 and source
            // channel signOut.
            intent.putExtra("exempt_add_force_split_flag", true);
            intent.putExtra("loginLogoutPagePriority", 5);
            intent.putExtra("tsm_source_channel", "signOut");
            intentList.add(intent);
            bundle.putParcelableArrayList("logoutPrePageIntents", intentList);
            LogUtils.log("CleanSeProvider", "CleanSeProvider bundle " + bundle);
            return bundle;
        } else {
            return null;
        }
    }

    /**
     * True only for a non-null account whose isValid() returns true; a null account stops the
     * check before isValid is called.
     */
    private boolean isAccountValid() {
        Account2 ac = AccountManager.getInstance().getAccount(getContext());
        return ac != null && ac.isValid();
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        return 0;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection,
                        @Nullable String selection, @Nullable String[] selectionArgs,
                        @Nullable String sortOrder) {
        return null;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Bundle call(@NonNull String authority, @NonNull String method, @Nullable String arg,
                       @Nullable Bundle extras) {
        LogUtils.log("CleanSeProvider", "call " + method);
        Bundle result;
        // Exact, case-sensitive match; every other method name yields null.
        if ("getLogoutPrePages".equals(method)) {
            result = buildLogoutPrePages(extras);
        } else {
            result = null;
        }
        return result;
    }

    @Override
    public boolean onCreate() {
        // Updates this provider's component state on creation
        AppUtils.setComponentEnabled(getContext(), CleanSeProvider.class.getName(),
                getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC));
        return false;
    }
}
