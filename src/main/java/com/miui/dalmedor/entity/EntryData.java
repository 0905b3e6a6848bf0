package com.miui.dalmedor.entity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A payment entry of another app: the package that must be installed and the link that opens it.
 * It is given as JSON {"packageName": ..., "entryUri": ...}.
 */
public class EntryData {
    private String mPackageName;
    private String mEntryUri;

    public void parseEntryData(String entryData) {
        if (TextUtils.isEmpty(entryData)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(entryData);
            mPackageName = json.optString("packageName", null);
            mEntryUri = json.optString("entryUri", null);
        } catch (JSONException e) {
            mPackageName = null;
            mEntryUri = null;
        }
    }

    /** The entry is configured and its app is installed. */
    public boolean isSupport(Context context) {
        if (TextUtils.isEmpty(mPackageName) || TextUtils.isEmpty(mEntryUri) || context == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(mPackageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Opens the entry with the payment data appended as the "payData" parameter. */
    public boolean enterEntry(Activity activity, String payData, int requestCode) {
        if (activity == null || !isSupport(activity)) {
            return false;
        }
        Uri uri = Uri.parse(mEntryUri);
        if (!TextUtils.isEmpty(payData)) {
            uri = uri.buildUpon().appendQueryParameter("payData", payData).build();
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage(mPackageName);
        try {
            activity.startActivityForResult(intent, requestCode);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
