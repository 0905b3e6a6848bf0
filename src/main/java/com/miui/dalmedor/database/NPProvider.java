/*
 * Serves two kinds of access. The first is one table, "trading_records", held by NPDatabaseHelper
 * and reached through a single URI for query, insert, update and delete. The second is a set of
 * named call methods that return Bundles of device, account, card, share, remote config and
 * secure-setting data. Table writes notify observers of the URI only when rows change, and insert
 * works as an upsert on the "key" column. Every call method runs under a lock on the class, so
 * calls are serialized, blocking network requests included. An empty or unknown method returns an
 * empty Bundle.
 */
package com.miui.dalmedor.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.GroupConfigInfo;
import com.miui.dalmedor.entity.SeInfoResponse;
import com.miui.dalmedor.entity.ShareParams;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.tsmclient.util.AppUtils;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.DeviceUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.tsmclient.util.PhoneNumberUtils2;
import com.miui.dalmedor.util.SettingsHelper;
import com.miui.dalmedor.util.UriTextReader;

import network.RequestManager;

import request.GsonRequest;

import java.io.IOException;
import java.util.List;


import card.api.ApiException;
import card.api.CardService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tsm.request.BankAuthorizationStatusRequest;
import tsm.request.GroupConfigRequest;
import tsm.request.WrapSeInfoRequest;

import app.share.ShareHelper;
import app.share.WeChatShare;

import auth.Account2;
import auth.AccountManager;

public class NPProvider extends ContentProvider {
    /**
     * Created in onCreate; every table operation dereferences it.
     */
    private NPDatabaseHelper dbHelper;
    /**
     * Built lazily by getUriMatcher rather than in onCreate.
     */
    private UriMatcher uriMatcher;

    private int matchUri(Uri uri, String tag) {
        // Only the trading_records path maps to 0. Any other URI gets -1, the no-match code given
        // to the UriMatcher constructor, and throws, so the "!= 0" checks in the table methods
        // only ever see 0.
        int matchResult = getUriMatcher().match(uri);
        if (matchResult >= 0) {
            Logger.info(tag + ": uri=" + uri + ", match is " + matchResult);
            return matchResult;
        }
        throw new IllegalArgumentException("Unknown uri: " + uri);
    }

    /**
     * Returns {"cplc": value}. When logged in, the value is the CPLC read through a placeholder
     * card's terminal; otherwise it is a hashed device id. On any caught exception the object
     * stays empty and "{}" is returned.
     */
    private String getCplc() {
        CardInfo dummy = new CardInfo("DUMMY");
        JSONObject result = new JSONObject();
        try {
            if (AppEnvironment.checkLoggedIn(getContext())) {
                result.put("cplc", dummy.getTerminal().getCPLC());
            } else {
                result.put("cplc", DeviceUtils.getHashedDeviceId(getContext(), dummy));
            }
        } catch (IOException e) {
            Logger.error("get cplc throw IOException", e);
        } catch (InterruptedException e2) {
            // The interrupt flag is restored so code further up the call stack still sees the
            // interruption.
            Thread.currentThread().interrupt();
            Logger.error("get cplc throw InterruptedException", e2);
        } catch (JSONException e3) {
            Logger.error("get cplc throw JSONException", e3);
        }
        return result.toString();
    }

    /**
     * Builds {"phoneNumberList":[{"simIndex":i,"number":n},...]} with one entry per line pair; two
     * lines give two entries. A pair that fails JSON conversion is skipped and the rest are kept.
     */
    private String getPhoneNumberList() {
        List<Pair<Integer, String>> lineNumberList = PhoneNumberUtils2.getLineNumbers(getContext());
        JSONArray phoneNumberJSONArray = new JSONArray();
        for (Pair<Integer, String> pair : lineNumberList) {
            JSONObject lineNumberJSONObject = new JSONObject();
            try {
                lineNumberJSONObject.put("simIndex", pair.first);
                lineNumberJSONObject.put("number", pair.second);
                phoneNumberJSONArray.put(lineNumberJSONObject);
            } catch (JSONException e) {
                Logger.error("get phone throw JSONException", e);
            }
        }
        JSONObject result = new JSONObject();
        try {
            result.put("phoneNumberList", phoneNumberJSONArray);
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        return result.toString();
    }

    /**
     * Synchronized so that concurrent first callers build only one matcher.
     */
    private synchronized UriMatcher getUriMatcher() {
        if (this.uriMatcher == null) {
            this.uriMatcher = new UriMatcher(-1);
            this.uriMatcher.addURI("com.miui.dalmedor.nextpay.provider", "trading_records", 0);
        }
        return this.uriMatcher;
    }

    /**
     * Returns null for a missing or invalid account, so "get_user_id" stores a null "result".
     */
    private String getUserId() {
        Account2 account = AccountManager.getInstance().getAccount(getContext());
        if (account == null || !account.isValid()) {
            return null;
        }
        return account.getUserId();
    }

    /**
     * Uses the same CPLC-or-hashed-id choice as getCplc, sent with type "EID", and blocks on the
     * future. Any exception or an empty response leaves "wrapSeInfo" as "", so the key is always
     * present.
     */
    private void putWrapSeInfo(Bundle bundle) {
        try {
            CardInfo dummy = new CardInfo("DUMMY");
            String cplc = AppEnvironment.checkLoggedIn(getContext()) ? dummy.getTerminal().getCPLC() : DeviceUtils.getHashedDeviceId(getContext(), dummy);
            GsonRequest<SeInfoResponse> request = new WrapSeInfoRequest("", "EID", cplc);
            SeInfoResponse response = RequestManager.getInstance(getContext()).submit(request).get();
            if (!(response == null || response.getData() == null)) {
                bundle.putString("wrapSeInfo", response.getData().toString());
                return;
            }
        } catch (Exception e) {
            Logger.error("getWrapSeInfo error ", e);
        }
        bundle.putString("wrapSeInfo", "");
    }

    /**
     * Null params, for example from unparsable JSON, yield an empty Bundle.
     */
    private Bundle share(ShareParams shareParams) {
        return shareParams == null ? new Bundle() : ShareHelper.getInstance(getContext()).buildShareBundle(shareParams);
    }

    private void notifyUriChange(Uri uri) {
        // Guards against a null context, which has no resolver to notify.
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    /**
     * Blocks on the request future and puts the server's status. On any exception or empty
     * response, "status" defaults to 1, so the key is always set.
     */
    private void putBankAuthorizationStatus(Bundle bundle) {
        try {
            BankAuthorizationStatusRequest request = new BankAuthorizationStatusRequest(null);
            BankAuthorizationStatusRequest.BankAuthorizationStatusResponse response = RequestManager.getInstance(getContext()).submit(request).get();
            if (!(response == null || response.getData() == null)) {
                bundle.putInt("status", response.getData() == null ? 1 : response.getData().getStatus());
                return;
            }
        } catch (Exception e) {
            Logger.error("queryBankAuthorizationStatus error ", e);
        }
        bundle.putInt("status", 1);
    }

    public Bundle call(String method, String arg, Bundle extras) {
        Bundle result = new Bundle();
        // The lock is on the class, so calls are serialized across every instance and a slow
        // network request holds up all other methods until it returns.
        synchronized (NPProvider.class) {
            if (!TextUtils.isEmpty(method)) {
                Context context = getContext();
                switch (method) {
                    case "get_cplc":
                        result.putString("result", getCplc());
                        break;
                    case "get_phone_number":
                        result.putString("result", getPhoneNumberList());
                        break;
                    case "check_pay_string": {
                        CardService cardService = new CardService();
                        try {
                            // Missing extras give an empty pay type. On ApiException no
                            // "payString" key is put, so callers see the key absent.
                            result.putString("payString", cardService.checkPayString(context, arg, extras == null ? "" : extras.getString("payType")));
                            break;
                        } catch (ApiException e) {
                            Logger.error("checkPayString throw AuthApiException", e);
                            break;
                        }
                    }
                    case "add_user_auth_code": {
                        CardService cardService2 = new CardService();
                        try {
                            result.putString("payUrl", cardService2.addUserAuthCode(context, arg));
                            break;
                        } catch (ApiException e2) {
                            Logger.error("addUserAuthCode throw AuthApiException", e2);
                            break;
                        }
                    }
                    case "verify_order": {
                        CardService cardService3 = new CardService();
                        try {
                            result.putBoolean("verifyResult", cardService3.verifyOrder(context, arg));
                            break;
                        } catch (ApiException e3) {
                            Logger.error("verifyOrder throw AuthApiException", e3);
                            break;
                        }
                    }
                    case "has_mipay_card":
                        // Which list counts depends on login: full bank cards when logged in, QR
                        // bank cards otherwise. The result is true when that list is non-empty.
                        result.putBoolean("hasMiPayCard", !CollectionUtils.isListEmpty(AppEnvironment.isLoggedIn() ? CardInfoManager.getInstance(context).getBankCards(null) : CardInfoManager.getInstance(context).getQrBankCards(null)));
                        break;
                    case "query_bank_authorization_status":
                        putBankAuthorizationStatus(result);
                        break;
                    case "mipay_share": {
                        // The share parameters are read as text from the content URI in extras and
                        // parsed from JSON. This branch returns the share Bundle itself rather
                        // than result.
                        Bundle shareResult = share(ShareParams.fromJson(UriTextReader.readText(context, extras.getString("shareParamsContentUri"))));
                        Logger.debug("WXShare NPProvider shareResult:" + shareResult.toString());
                        return shareResult;
                    }
                    case "get_share_type_list": {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("shareTypeList", WeChatShare.buildIntJsonList());
                        } catch (JSONException e4) {
                            Logger.error("getShareTypeList throw JSONException", e4);
                        }
                        result.putString("result", jsonObject.toString());
                        break;
                    }
                    case "get_wrap_se_info":
                        putWrapSeInfo(result);
                        break;
                    case "get_user_id":
                        result.putString("result", getUserId());
                        break;
                    case "get_url_host_white_list": {
                        // hostWhiteList stays "" unless the request succeeds and its content list
                        // is non-empty, and only the first entry is returned.
                        GsonRequest<GroupConfigInfo> request = new GroupConfigRequest(null, "URL_HOST_WHITE_LIST", null);
                        String hostWhiteList = "";
                        try {
                            GroupConfigInfo data = RequestManager.getInstance(context).submit(request).get();
                            if (request.isSuccess()) {
                                List<String> contentList = data.getContentList(null, "URL_HOST_WHITE_LIST");
                                if (!CollectionUtils.isListEmpty(contentList)) {
                                    hostWhiteList = contentList.get(0);
                                }
                            }
                        } catch (IOException e5) {
                            Logger.error("ConfigListSyncRequest Exception occurred", e5);
                        }
                        result.putString("result", hostWhiteList);
                        break;
                    }
                    case "put_setting_secure_int": {
                        if (context == null) {
                            Logger.debug("NPProvider write setting secure context is null");
                            break;
                        }
                        if (extras == null) {
                            Logger.debug("NPProvider write setting secure extras is null");
                            break;
                        }
                        String key = extras.getString("settingSecureKey");
                        // Bundle.getInt returns 0 when "settingSecureValue" is absent, so a
                        // missing value writes 0.
                        int value = extras.getInt("settingSecureValue");
                        Logger.debug("NPProvider put setting secure key:" + key + ", value:" + value);
                        SettingsHelper.putSecureInt(getContext(), key, value);
                        break;
                    }
                    case "get_setting_secure_int":
                        if (context == null) {
                            Logger.debug("NPProvider get setting secure context is null");
                            break;
                        }
                        if (extras == null) {
                            Logger.debug("NPProvider get setting secure extras is null");
                            break;
                        }
                        try {
                            // A setting that does not exist throws SettingNotFoundException, and
                            // no "settingSecureValue" key is put.
                            int value = SettingsHelper.getSecureInt(context, extras.getString("settingSecureKey"));
                            Logger.debug("NPProvider get setting secure result:" + value);
                            result.putInt("settingSecureValue", value);
                            break;
                        } catch (Settings.SettingNotFoundException e6) {
                            Logger.error("NPProvider get setting secure error", e6);
                            break;
                        }
                    case "clear_application_user_data":
                        if (context == null) {
                            Logger.debug("NPProvider clearApplicationUserData context is null");
                            break;
                        }
                        Logger.debug("NPProvider clearApplicationUserData");
                        // The clear result is only logged; the returned Bundle stays empty.
                        Logger.debug("NPProvider clearApplicationUserData clearResult:" + AppUtils.clearUserData(context));
                        break;
                    default:
                        break;
                }
            }
        }
        return result;
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        if (matchUri(uri, "delete") != 0) {
            return 0;
        }
        // Deletes the rows that match the caller's selection; observers are told only when at
        // least one row went.
        int rowsAffected = db.delete("trading_records", selection, selectionArgs);
        if (rowsAffected > 0) {
            notifyUriChange(uri);
        }
        return rowsAffected;
    }

    public String getType(Uri uri) {
        return null;
    }

    public Uri insert(Uri uri, ContentValues values) {
        Cursor cursor = null;
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        if (matchUri(uri, "insert") != 0) {
            return null;
        }
        // the key is bound as an argument instead of being spliced into the SQL
        String selection = "key=?";
        // String.valueOf turns a missing "key" value into the text "null", so such values match a
        // stored key of "null" rather than failing.
        String[] selectionArgs = new String[]{String.valueOf(values.getAsString("key"))};
        try {
            cursor = db.query("trading_records", new String[]{"rowid"}, selection, selectionArgs, null, null, null);
            // An existing row with the same key is updated through update, which sends its own
            // change notification, and the returned URI carries the first matching rowid. No new
            // row is inserted.
            if (cursor.getCount() > 0) {
                int rowsAffected = update(uri, values, selection, selectionArgs);
                if (rowsAffected > 0 && cursor.moveToFirst()) {
                    return ContentUris.withAppendedId(uri, cursor.getLong(0));
                }
                return null;
            }
            // SQLiteDatabase.insert returns -1 on failure, which yields null with no notification.
            long rowId = db.insert("trading_records", null, values);
            if (rowId > 0) {
                notifyUriChange(uri);
                return ContentUris.withAppendedId(uri, rowId);
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public boolean onCreate() {
        // The helper is built here, so every table method depends on onCreate having run first.
        this.dbHelper = new NPDatabaseHelper(getContext());
        return true;
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        if (matchUri(uri, "query") != 0) {
            return null;
        }
        // The returned cursor is left open; the caller owns it and must close it.
        return db.query("trading_records", projection, selection, selectionArgs, null, null, sortOrder);
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        if (matchUri(uri, "update") != 0) {
            return 0;
        }
        // A null selection updates every row in the table, as SQLite applies no WHERE clause.
        int rowsAffected = db.update("trading_records", values, selection, selectionArgs);
        if (rowsAffected > 0) {
            notifyUriChange(uri);
        }
        return rowsAffected;
    }
}
