/*
 * Fetches, stores and merges bank card transaction records. loadTransactions queries the UnionPay
 * TSM service for a card token, saves the result and returns the parsed list directly.
 * refreshTransactions saves the fetched records, then looks up a QR token id, queries and saves
 * that token's records, and finally reports stored card and QR records merged. Each token's
 * records sit in the content provider as one JSON string. Saves, merged reads and RPC token
 * lookups run on one single-thread executor and lock the class, so a save queued before a read
 * finishes first.
 */
package app.cardrecord;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.TextUtils;

import com.miui.tsmclient.entity.BankCardTradingRecord;
import com.miui.dalmedor.database.NPDatabaseConstants;
import com.miui.dalmedor.entity.QRTokenIdResponse;
import com.miui.tsmclient.seitsm.TsmRpcClient;
import com.miui.tsmclient.seitsm.TsmRpcModels;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.DeviceUtils;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.dalmedor.database.NPDatabaseConstants;

import network.RequestManager;
import network.ResultCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import app.bankcard2.UnionPayTsmManager;

import tsm.request.GetUPQrTokenIdRequest;

import app.tsm.operation.ErrorCodeMapper;

import tsmapi.AccountException;

public class TradingRecordManager {

    /**
     * Only one thread, so queued saves, merged queries and RPC lookups run in the order they were
     * submitted.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    private TsmRpcClient tsmRpcClient;
    /**
     * Keeps the last enqueued token request so the next lookup can cancel it before sending a new
     * one.
     */
    private GetUPQrTokenIdRequest request;
    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile TradingRecordManager instance = null;

    private TradingRecordManager() {
        this.tsmRpcClient = new TsmRpcClient();
    }

    public static TradingRecordManager getInstance() {
        if (instance == null) {
            synchronized (TradingRecordManager.class) {
                if (instance == null) {
                    instance = new TradingRecordManager();
                }
            }
        }
        return instance;
    }

    /**
     * 获取银行卡的交易记录
     */
    public void loadTransactions(Context context, String tokenId, TradingRecordCallback callback) {
        // Invalid arguments return silently and the callback is never called.
        if (context == null || TextUtils.isEmpty(tokenId) || callback == null) {
            return;
        }

        UnionPayTsmManager unionPayTsmManager = UnionPayTsmManager.getInstance(context);
        unionPayTsmManager.queryTransactionDetails(tokenId, new UnionPayTsmManager.ResultCallback() {
            @Override
            public void onResult(Bundle bundle) {
                List<BankCardTradingRecord> transactionRecords;
                // A null bundle gives the caller an empty list and saves nothing.
                if (bundle == null) {
                    transactionRecords = new ArrayList<BankCardTradingRecord>();
                } else {
                    String jsonString = bundle.getString("transactionDetail");
                    transactionRecords = BankCardTradingRecord.fromJsonArray(jsonString);
                    // The save runs later on the executor; the caller gets the parsed list without
                    // waiting for it.
                    saveRecords(context, transactionRecords, null);
                }
                callback.onResult2(0, transactionRecords);
            }

            @Override
            public void onError(String s, String s1) {
                // Error code and message from the UnionPay service are passed through unchanged.
                callback.onError(s, s1);
            }
        });
    }

    /**
     * 刷新银行卡的交易记录
     */
    public void refreshTransactions(final Context context, final String tokenId, final TradingRecordCallback callback) {
        // Invalid arguments return silently, so the callback is never called.
        if (context == null || TextUtils.isEmpty(tokenId) || callback == null) {
            return;
        }

        UnionPayTsmManager unionPayTsmManager = UnionPayTsmManager.getInstance(context);
        unionPayTsmManager.queryTransactionDetails(tokenId, new UnionPayTsmManager.ResultCallback() {

            @Override
            public void onResult(Bundle bundle) {
                // A null bundle skips the save but still goes on to the QR records.
                if (bundle != null) {
                    String jsonString = bundle.getString("transactionDetail");
                    List<BankCardTradingRecord> transactionRecords = BankCardTradingRecord.fromJsonArray(jsonString);
                    saveRecords(context, transactionRecords, null);
                }
                // Success and error both continue to the QR lookup, whose callbacks end in
                // queryRecords, so the caller receives the merged stored list.
                fetchQrRecords(context, tokenId, callback);
            }

            @Override
            public void onError(String s, String s1) {
                Logger.debug("get new trading record failed, " + s + s1);
                fetchQrRecords(context, tokenId, callback);
            }
        });
    }

    /**
     * 获取二维码卡片交易记录
     */
    private void fetchQrRecords(Context context, String tokenId, TradingRecordCallback callback) {
        Logger.debug("TradingRecordDataManager getNewQRRecordList");
        if (context == null || TextUtils.isEmpty(tokenId) || callback == null) {
            return;
        }

        // QrTokenCallback carries the card token along so it can be merged with the QR token
        // later.
        requestQrTokenId(context, tokenId, new QrTokenCallback(this, context, callback, tokenId));
    }

    // Goes through the request manager when the check passes, otherwise calls the RPC client directly
    private void requestQrTokenId(Context context, String tokenId, ResultCallback<QRTokenIdResponse> callback) {
        // Logged-in users go through the request queue; otherwise the RPC client is called on the
        // executor.
        if (AppEnvironment.isLoggedIn()) {
            // Any earlier pending token request is cancelled before the field is replaced, so only
            // the newest lookup is in flight.
            RequestManager.getInstance(context).cancel(this.request);
            this.request = new GetUPQrTokenIdRequest(tokenId, callback);
            RequestManager.getInstance(context).enqueue(this.request);
        } else {
            this.executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Stays -1 when the RPC returns null, which ends in onFailed(-1, "", null).
                    int result = -1;
                    String desc = "";
                    try {
                        TsmRpcModels.UpQrTokenIdResponse qrTokenIdResponse = tsmRpcClient.queryUpQrTokenId(context, tokenId);
                        if (qrTokenIdResponse != null) {
                            // The RPC result code is mapped before the check, so only a mapped
                            // code of 0 counts as success.
                            result = ErrorCodeMapper.mapErrorCode(qrTokenIdResponse.getResult());
                            desc = qrTokenIdResponse.getErrorDesc();
                        }
                        Logger.debug("getQRTokenId result: " + result);
                        if (result == 0) {
                            QRTokenIdResponse response = new QRTokenIdResponse(qrTokenIdResponse.getQrTokenId());
                            callback.onSuccess(response);
                            return; // 确保成功时不执行失败回调
                        }
                    } catch (AccountException e) {
                        result = e.getErrorCode();
                        desc = e.getMessage();
                        Logger.logException("getQRTokenId throw exception", e);
                    }
                    // Reached for any non-zero result and after an AccountException.
                    callback.onFailed(result, desc, null);
                }
            });
        }
    }

    // Merges the stored card and QR records, newest first, and reports at most 30 of them
    void queryRecords(TradingRecordCallback callback, Context context, String cardToken, String qrToken) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                // Same class lock as saveRecords, so a merge never reads while a save is writing.
                synchronized (TradingRecordManager.class) {
                    List<BankCardTradingRecord> result = BankCardTradingRecord.fromJsonArray(readStoredJson(context, cardToken));
                    // With an empty QR token only the card token's records are merged.
                    if (!TextUtils.isEmpty(qrToken)) {
                        List<BankCardTradingRecord> transactionRecords = BankCardTradingRecord.fromJsonArray(readStoredJson(context, qrToken));
                        result.addAll(transactionRecords);
                    }
                    // The comparator compares o2 to o1, so later dates sort first: records from
                    // the 5th and the 9th come out as 9th, 5th.
                    Collections.sort(result, new Comparator<BankCardTradingRecord>() {
                        @Override
                        public int compare(BankCardTradingRecord o1, BankCardTradingRecord o2) {
                            Date date = o1.getTransactionNormalDate();
                            return o2.getTransactionNormalDate().compareTo(date);//时间倒叙排
                        }
                    });
                    List<BankCardTradingRecord> finalList;
                    // Example: 45 merged records yield the 30 newest; subList returns a view of
                    // the sorted list.
                    if (result.size() > 30)
                        finalList = result.subList(0, 30);
                    else
                        finalList = result;
                    callback.onResult2(0, finalList);
                }
            }
        });
    }

    // A missing date counts as expired; otherwise expired once more than maxDays whole days have passed
    private boolean isExpired(Date date, int maxDays) {
        // Whole days come from integer division. Example with maxDays 30: 30 days 23 hours gives
        // 30 and is kept, while 31 days gives 31 and is expired. A future date gives a negative
        // count and is kept.
        if (date == null) {
            return true;
        }
        long nowMillis = System.currentTimeMillis();
        long datehMillis = date.getTime();
        long days = (nowMillis - datehMillis) / (1000 * 60 * 60 * 24);
        return days > maxDays;
    }

    private String readStoredJson(Context context, String tokenId) {
        // The token is escaped as an SQL literal; String.valueOf turns a null token into the text
        // "null".
        String selection = "key =" + DatabaseUtils.sqlEscapeString(String.valueOf(tokenId));
        Cursor cursor = context.getContentResolver().query(NPDatabaseConstants.CONTENT_URI_TRADING_RECORDS, NPDatabaseConstants.PROJECTION_TRADING_RECORDS, selection, null, null);
        try {
            if (cursor != null) {
                // Only the first matching row's value is returned.
                while (cursor.moveToNext()) {
                    String col = cursor.getString(cursor.getColumnIndex("value"));
                    return col;
                }
            }
        } catch (Exception e) {
            Logger.logException("query trading records from db failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Empty string when there is no row, no cursor or the query threw.
        return "";
    }

    public boolean isUnionPaySupported(Context context) {
        // Version code of the installed UnionPay TSM service package; support needs at least 18.
        int versionCode = DeviceUtils.getVersionCode(context, "com.unionpay.tsmservice.mi");
        Logger.verbose("check unionpay version, the version code is " + versionCode);
        return versionCode >= 18;
    }

    public void saveRecords(Context context, List<BankCardTradingRecord> records, TradingRecordCallback callback) {
        Logger.debug("TradingRecordDataManager save");
        // A null callback is allowed; nothing is reported then.
        if (context == null || records == null || records.isEmpty())
            return;

        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (TradingRecordManager.class) {
                    // Stored copies of the new records are replaced, unless the new record came from a push
                    String cacheId = records.get(0).getTokenId();
                    List<BankCardTradingRecord> storedRecords = BankCardTradingRecord.fromJsonArray(readStoredJson(context, cacheId));
                    for (BankCardTradingRecord newRecord : records) {
                        // For each new record, at most one equal stored record is removed; for a
                        // push-source record the stored duplicate stays, so both copies are kept.
                        for (Iterator<BankCardTradingRecord> iterator = storedRecords.iterator(); iterator.hasNext(); ) {
                            if (newRecord.equals(iterator.next()) && !newRecord.isPushSource()) {
                                iterator.remove();
                                break;
                            }
                        }
                    }
                    // New records go to the front of the stored list.
                    storedRecords.addAll(0, records);
                    // Records older than 30 days are dropped, new ones included; null entries are
                    // kept.
                    for (Iterator<BankCardTradingRecord> iterator = storedRecords.iterator(); iterator.hasNext(); ) {
                        BankCardTradingRecord storedRecord = iterator.next();
                        if (storedRecord != null) {
                            if (isExpired(storedRecord.getTransactionNormalDate(), 30)) {
                                iterator.remove();
                            }
                        }
                    }
                    ContentValues values = new ContentValues(2);
                    values.put("key", cacheId);
                    values.put("value", BankCardTradingRecord.toJson(storedRecords));
                    // The row is written under the token key with the pruned list as JSON.
                    context.getContentResolver().insert(NPDatabaseConstants.CONTENT_URI_TRADING_RECORDS, values);
                    if (callback != null) {
                        // Success is reported with code 0 and a null list.
                        callback.onResult2(0, null);
                    }
                }
            }
        });
    }

    /**
     * onResult2 always carries code 0 in this code; onError carries the UnionPay service's error
     * code and message.
     */
    public interface TradingRecordCallback {
        void onResult2(int resultCode, List<BankCardTradingRecord> list);

        void onError(String s, String s1);
    }

}
