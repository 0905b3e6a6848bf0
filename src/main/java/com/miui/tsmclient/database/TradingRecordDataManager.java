/*
 * Keeps a per-token cache of bank card trading records in a content provider, where each row holds
 * a JSON array of records under a key equal to a token id. Fresh records arrive through
 * UPTsmAddonManager.saveTradingRecords callbacks, are parsed from the bundle's "transactionDetail"
 * string and merged in through save. getNewTradingRecordList then chains to a QR token lookup,
 * fetches that token's records the same way, and finally reads both cached lists, merges them and
 * sorts them newest first. Every cache read and write runs on the single-thread mExecutor inside a
 * lock on the class object, so a save queued before callBackRecordList is applied before that
 * read.
 */
package com.miui.tsmclient.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.miui.tsmclient.common.net.HttpClient;
import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.tsmclient.entity.BankCardTradingRecord;
import com.miui.dalmedor.entity.QRTokenIdResponse;
import com.miui.tsmclient.model.mitsm.MiTsmErrorCode;
import com.miui.tsmclient.net.request.QueryQRTokenIdRequest;
import tsmapi.AccountException;
import com.miui.tsmclient.seitsm.TsmRpcClient;
import com.miui.tsmclient.seitsm.TsmRpcModels;
import com.miui.tsmclient.ui.bankcard.UPTsmAddonManager;
import com.miui.dalmedor.util.DeviceUtils;
import com.miui.tsmclient.util.EnvironmentConfig;
import com.miui.dalmedor.util.LogUtils;
import com.miui.dalmedor.database.NPDatabaseConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TradingRecordDataManager {

    /**
     * Result sink for callers: onResult carries status 0 with a record list, or with null when it
     * comes from save and delete, and onError passes the addon's error strings through unchanged.
     */
    public interface IDataCallBack {
        void onResult(int statusCode, List<BankCardTradingRecord> records);

        void onError(String errorCode, String errorDesc);
    }

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * instance.
     */
    private static volatile TradingRecordDataManager sInstance;
    /**
     * One worker thread runs every queued save, delete and list read in the order they were
     * submitted.
     */
    private Executor mExecutor = Executors.newSingleThreadExecutor();
    private TsmRpcClient mSeiTsmAuthManger = new TsmRpcClient();
    /**
     * Holds the addon manager from the latest getNewTradingRecord or getNewTradingRecordList call,
     * and releaseTsmAddon releases only that one. The managers created in getNewQRRecordList are
     * not stored here.
     */
    private UPTsmAddonManager manager;
    /**
     * The QR token request currently in flight, kept so that the next getQRTokenId call can cancel
     * it before it enqueues a new one.
     */
    private QueryQRTokenIdRequest mQueryQRTokenIdRequest;

    public static TradingRecordDataManager getInstance() {
        if (sInstance == null) {
            synchronized (TradingRecordDataManager.class) {
                if (sInstance == null) {
                    sInstance = new TradingRecordDataManager();
                }
            }
        }
        return sInstance;
    }

    private TradingRecordDataManager() {
    }

    /**
     * The version code is compared inclusively against 18, so 17 gives false and 18 gives true.
     */
    public boolean isSupportTradingRecord(Context context) {
        int unionpayVersion = DeviceUtils.getAppVersionCode(context, "com.unionpay.tsmservice.mi");
        LogUtils.t("check unionpay version, the version code is " + unionpayVersion);
        return unionpayVersion >= 18;
    }

    /**
     * Fetches the newest records for one token only, with no merge with older cached records. A
     * null bundle yields an empty list with status 0. A null context, a null callback or an empty
     * token returns at once and no callback is ever made.
     */
    public void getNewTradingRecord(final Context context, final String tokenId, final IDataCallBack callback) {
        if (context == null || TextUtils.isEmpty(tokenId)  || callback == null) {
            return;
        }

        manager = new UPTsmAddonManager(context);
        manager.saveTradingRecords(tokenId, new UPTsmAddonManager.IUpTsmAddonCallback() {

            @Override
            public void onResult(Bundle bundle) {
                List<BankCardTradingRecord> recordListServer;
                if (bundle == null) {
                    recordListServer = new ArrayList<BankCardTradingRecord>();
                } else {
                    // save is asynchronous, so the callback below can fire before these records
                    // reach the cache.
                    recordListServer = BankCardTradingRecord.fromJsonArray(bundle.getString("transactionDetail"));
                    save(context, recordListServer, null);
                }
                callback.onResult(0, recordListServer);
            }

            @Override
            public void onError(String errorCode, String errorDesc) {
                callback.onError(errorCode, errorDesc);
            }
        });
    }

    /**
     * Refresh path for the full list. Both outcomes of the token fetch fall through to the QR
     * lookup, so an addon error here is only logged and never reaches callback.onError. The
     * callback finally receives the merged list read from the cache.
     */
    public void getNewTradingRecordList(final Context context, final String tokenId, final IDataCallBack callback) {
        if (context == null || TextUtils.isEmpty(tokenId) || callback == null) {
            return;
        }
        manager = new UPTsmAddonManager(context);
        manager.saveTradingRecords(tokenId, new UPTsmAddonManager.IUpTsmAddonCallback() {
            @Override
            public void onResult(Bundle bundle) {
                if (bundle != null) {
                    List<BankCardTradingRecord> recordListServer = BankCardTradingRecord.fromJsonArray(bundle.getString("transactionDetail"));
                    save(context, recordListServer, null);
                }
                getNewQRRecordList(context, tokenId, callback);
            }
            @Override
            public void onError(String errorCode, String errorDesc) {
                LogUtils.d("get new trading record failed, " + errorCode + errorDesc);
                getNewQRRecordList(context, tokenId, callback);
            }
        });
    }

    /**
     * Resolves the QR token id, pulls that token's records into the cache, then always ends in
     * callBackRecordList. If the lookup fails, an empty QR id is passed, so only the main token's
     * cache is read.
     */
    private void getNewQRRecordList(final Context context, final String tokenId, final IDataCallBack callback) {
        LogUtils.d("TradingRecordDataManager getNewQRRecordList");
        if (context == null || TextUtils.isEmpty(tokenId) || callback == null) {
            return;
        }
        getQRTokenId(context, tokenId, new ResponseListener<QRTokenIdResponse>() {
            @Override
            public void onSuccess(final QRTokenIdResponse data) {
                // A local manager separate from the field, so releaseTsmAddon does not release
                // this one.
                UPTsmAddonManager manager = new UPTsmAddonManager(context);
                manager.saveTradingRecords(data.getQRTokenId(), new UPTsmAddonManager.IUpTsmAddonCallback() {
                    @Override
                    public void onResult(Bundle bundle) {
                        if (bundle != null) {
                            List<BankCardTradingRecord> recordListServer = BankCardTradingRecord.fromJsonArray(bundle.getString("transactionDetail"));
                            save(context, recordListServer, null);
                        }
                        callBackRecordList(callback, context, tokenId, data.getQRTokenId());
                    }

                    @Override
                    public void onError(String errorCode, String errorDesc) {
                        LogUtils.d("get new QR trading record failed, " + errorCode + errorDesc);
                        callBackRecordList(callback, context, tokenId, data.getQRTokenId());
                    }
                });
            }

            @Override
            public void onFailed(int errorCode, String errorMsg, QRTokenIdResponse data) {
                LogUtils.d("get QR token id failed, " + errorCode + errorMsg);
                callBackRecordList(callback, context, tokenId, "");
            }
        });
    }

    /**
     * Gets the QR token id from one of two sources. With NFC support it enqueues an HTTP request
     * through HttpClient, after cancelling the previously stored request. Otherwise it makes a
     * blocking RPC on a new single-thread executor.
     */
    private void getQRTokenId(final Context context, final String vcRefId, final ResponseListener<QRTokenIdResponse> listener) {
        if (EnvironmentConfig.isSupportNfc()) {
            HttpClient.getInstance(context).cancel(mQueryQRTokenIdRequest);
            mQueryQRTokenIdRequest = new QueryQRTokenIdRequest(vcRefId, listener);
            HttpClient.getInstance(context).enqueue(mQueryQRTokenIdRequest);
        } else {
            Executors.newSingleThreadExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // Starts at -1, so a null RPC response counts as a failure and reaches
                    // onFailed with an empty description.
                    int errorCode = -1;
                    String errorDesc = "";
                    try {
                        TsmRpcModels.UpQrTokenIdResponse upQrTokenIdResponse = mSeiTsmAuthManger.queryUpQrTokenId(context, vcRefId);
                        if (upQrTokenIdResponse != null) {
                            // MiTsmErrorCode.format turns the RPC result into an int, and only 0
                            // leads to onSuccess.
                            errorCode = MiTsmErrorCode.format(upQrTokenIdResponse.getResult());
                            errorDesc = upQrTokenIdResponse.getErrorDesc();
                        }
                        LogUtils.d("getQRTokenId result: " + errorCode);
                        if (errorCode == 0) {
                            listener.onSuccess(new QRTokenIdResponse(upQrTokenIdResponse.getQrTokenId()));
                            return;
                        }
                    } catch (AccountException e) {
                        errorCode = e.getErrorCode();
                        errorDesc = e.getMessage();
                        // An account error becomes onFailed with the exception's code and message.
                        // Other exception types are not caught here.
                        LogUtils.e("getQRTokenId throw exception", e);
                    }
                    listener.onFailed(errorCode, errorDesc, null);
                }
            });
        }
    }

    /**
     * Queued on mExecutor behind any pending saves, so the records saved by the earlier callbacks
     * are already in the cache when it reads.
     */
    private void callBackRecordList(final IDataCallBack callback, final Context context, final String tokenId, final String qrTokenId) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (TradingRecordDataManager.class) {
                    // A cache miss comes back as an empty string and is parsed like any stored
                    // value. The addAll below needs the parsed list to accept additions.
                    List<BankCardTradingRecord> recordList = BankCardTradingRecord.fromJsonArray(query(context, tokenId));
                    if (!TextUtils.isEmpty(qrTokenId)) {
                        recordList.addAll(BankCardTradingRecord.fromJsonArray(query(context, qrTokenId)));
                    }
                    // Sorts by transaction date, newest first: comparing o2 to o1 puts a record
                    // dated the 5th ahead of one dated the 3rd.
                    Collections.sort(recordList, new Comparator<BankCardTradingRecord>() {
                        @Override
                        public int compare(BankCardTradingRecord o1, BankCardTradingRecord o2) {
                            Date d1 = o1.getTransactionNormalDate();
                            return o2.getTransactionNormalDate().compareTo(d1);
                        }
                    });
                    callback.onResult(0, recordList);
                    return;
                }
            }
        });
    }

    /**
     * Returns the JSON string in the "value" column of the first row matching key. It returns an
     * empty string when there is no row, when the cursor is null or when reading throws, and the
     * cursor is closed in every case.
     */
    private String query(final Context context, final String key) {
        String selection = "key = ?";
        String[] selectionArgs = new String[] {String.valueOf(key)};
        Cursor cursor = context.getContentResolver().query(NPDatabaseConstants.CONTENT_URI_TRADING_RECORDS,
                NPDatabaseConstants.PROJECTION_TRADING_RECORDS, selection, selectionArgs, null);
        try {
            if (cursor != null && cursor.moveToNext()) {
                int valueIndex = cursor.getColumnIndex("value");
                return cursor.getString(valueIndex);
            }
        } catch (Exception e) {
            LogUtils.e("query trading records from db failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return "";
    }

    /**
     * Puts the new records ahead of the cached ones for the token of the first record, so the
     * whole batch is filed under that one key. It keeps at most ten records and writes the JSON
     * back with insert. Null or empty input returns at once without calling callBack.
     */
    public void save(final Context context, final List<BankCardTradingRecord> tradingRecords, final IDataCallBack callBack) {
        LogUtils.d("TradingRecordDataManager save");
        if (context == null || tradingRecords == null || tradingRecords.isEmpty()) {
            return;
        }

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (TradingRecordDataManager.class) {
                    String key = tradingRecords.get(0).getTokenId();
                    List<BankCardTradingRecord> recordList = BankCardTradingRecord.fromJsonArray(query(context, key));
                    // Walking backwards and inserting each record at index 0 keeps the batch in
                    // its own order: new [A,B] added to cached [C] gives [A,B,C].
                    for (int i = tradingRecords.size() - 1; i >= 0; i--) {
                        recordList.add(0, tradingRecords.get(i));
                    }
                    // keep only the 10 newest records
                    if (recordList.size() > 10) {
                        // For example, 4 new records plus 8 cached ones make 12, which is cut to
                        // the first 10, so the two oldest cached entries are dropped.
                        recordList = recordList.subList(0, 10);
                    }
                    ContentValues values = new ContentValues(2);
                    values.put("key", key);
                    values.put("value", BankCardTradingRecord.toJson(recordList));
                    context.getContentResolver().insert(NPDatabaseConstants.CONTENT_URI_TRADING_RECORDS, values);
                    if (callBack != null) {
                        callBack.onResult(0, null);
                    }
                    return;
                }
            }
        });
    }

    /**
     * Removes the cached row for tokenId on the worker thread, then reports status 0 with a null
     * list. A null context or an empty tokenId is ignored without a callback.
     */
    public void delete(final Context context, final String tokenId, final IDataCallBack callBack) {
        LogUtils.d("TradingRecordDataManager delete");
        if (context == null || TextUtils.isEmpty(tokenId)) {
            return;
        }

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (TradingRecordDataManager.class) {
                    String where = "key = ?";
                    String[] selectionArgs = new String[] {tokenId};
                    int result = context.getContentResolver().delete(NPDatabaseConstants.CONTENT_URI_TRADING_RECORDS, where, selectionArgs);
                    LogUtils.i("delete " + tokenId + ", cache count: " + result);
                    if (callBack != null) {
                        callBack.onResult(0, null);
                    }
                    return;
                }
            }
        });
    }

    /**
     * Releases only the manager stored by the latest getNewTradingRecord or
     * getNewTradingRecordList call.
     */
    public void releaseTsmAddon() {
        if (manager != null) {
            manager.releaseTsmAddon();
        }
    }
}
