/*
 * Turns secure HTTP calls to the sync server into uniform outcome objects, then parses their JSON
 * payloads into operation-specific results. requestServer sends a GET or POST and wraps the
 * response body in a SyncOperationResult. It maps transport and HTTP failures to an error type and
 * a retry delay, and body codes are classified by convertErrorCode. A caller then passes that
 * SyncOperationResult to one of the parse methods, which read its data object and build SyncRecord
 * lists through parseSyncRecord. All members are static, and the only shared value is the fixed
 * retry delay.
 */
package com.xiaomi.micloudsdk.pdc.utils;

import android.util.Log;

import com.xiaomi.micloudsdk.exception.CloudServerException;
import com.xiaomi.micloudsdk.request.utils.Request;
import com.xiaomi.opensdk.exception.RetriableException;
import com.xiaomi.opensdk.pdc.BatchUploadOperation;
import com.xiaomi.opensdk.pdc.Constants;
import com.xiaomi.opensdk.pdc.DownloadOperation;
import com.xiaomi.opensdk.pdc.FetchChildrenOperation;
import com.xiaomi.opensdk.pdc.FetchRecordOperation;
import com.xiaomi.opensdk.pdc.FetchRecordsByIndexOperation;
import com.xiaomi.opensdk.pdc.SyncException;
import com.xiaomi.opensdk.pdc.SyncRecord;
import com.xiaomi.opensdk.pdc.UploadOperation;
import com.xiaomi.opensdk.pdc.asset.AssetUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pdc4Utils {
    private static final String TAG = "Pdc4Utils";

    /**
     * Milliseconds, so 300000 is five minutes. It is used wherever a failure is retriable but no
     * delay comes from the server: the body's retriable flag, a retriable IOException, or HTTP
     * 500. Only HTTP 503 takes its delay from the exception instead.
     */
    private static final int DEFAULT_RETRY_TIME = 300000; // 5 minutes

    /**
     * Common outcome of one server call. It is either built from a response JSON object, or filled
     * in by hand in requestServer's failure paths, where data stays null and code stays 0.
     */
    public static class SyncOperationResult {
        public String reason;
        public boolean isSuccess;
        public String result;
        public String description;
        public Constants.ErrorType errorType;
        public long retryTime;

        public JSONObject data;

        public SyncOperationResult() {}

        /**
         * Only "code" is required, because getInt throws JSONException when it is absent or not a
         * number; the other fields are read with opt getters. For example, {"code":10009} gives
         * RETRIABLE_ERROR with isSuccess false, and retryTime stays 0 because the retriable flag
         * is absent.
         */
        public SyncOperationResult(JSONObject json) throws JSONException, SyncException {
            // The "reason" string goes into result. optString yields an empty string when the key
            // is missing.
            this.result = json.optString("reason");
            this.description = json.optString("description");
            this.code = json.getInt("code");
            this.errorType = convertErrorCode(code);
            // isSuccess is fixed here, before the retriable override below. A body with code 0 and
            // retriable true therefore stays successful while errorType becomes RETRIABLE_ERROR.
            this.isSuccess = (errorType == Constants.ErrorType.OK);
            if (json.optBoolean("retriable")) {
                this.errorType = Constants.ErrorType.RETRIABLE_ERROR;
                this.retryTime = DEFAULT_RETRY_TIME;
            }
            // Null when "data" is absent or not an object. The parse methods read it only on their
            // success branch.
            this.data = json.optJSONObject("data");
        }

        /**
         * Raw server code as read from the body. It remains 0 in results that requestServer builds
         * by hand.
         */
        public int code;
    }

    /**
     * Classifies a server body code. Codes not listed fall to the default and are treated as
     * unretriable; for example, 52000 gives NEED_RESYNC, while 12345 gives UNRETRIABLE_ERROR.
     */
    public static Constants.ErrorType convertErrorCode(int code) throws SyncException {
        switch (code) {
            case 0:
                return Constants.ErrorType.OK;
            case 10009:
                return Constants.ErrorType.RETRIABLE_ERROR;
            case 10008:
                return Constants.ErrorType.UNRETRIABLE_ERROR;
            case 10001:
            case 10011:
                return Constants.ErrorType.RETRIABLE_ERROR;
            case 40000:
            case 40001:
            case 40003:
            case 40005:
                return Constants.ErrorType.UNRETRIABLE_ERROR;
            case 40002:
                return Constants.ErrorType.UNRETRIABLE_ERROR;
            case 40006:
                return Constants.ErrorType.UNRETRIABLE_ERROR;
            case 50002:
                return Constants.ErrorType.RETRIABLE_ERROR;
            case 50003:
                return Constants.ErrorType.UNRETRIABLE_ERROR;
            case 50017:
                return Constants.ErrorType.UNRETRIABLE_ERROR;
            case 52000:
                return Constants.ErrorType.NEED_RESYNC;
            case 53000:
                return Constants.ErrorType.RETRIABLE_ERROR;
            default:
                return Constants.ErrorType.UNRETRIABLE_ERROR;
        }
    }

    /**
     * Transport and HTTP-status failures come back as a failed SyncOperationResult, so the caller
     * can schedule a retry or re-authenticate. Encoding, cipher, JSON and non-retriable IO
     * failures are thrown as SyncException instead.
     */
    public static SyncOperationResult requestServer(final boolean isGet,
            final String url,
            final Map<String, String> params) throws SyncException {
        try {
            Log.v(TAG, "requestServer started at " + url + "  isGet : " + isGet);
            // The response text must be a JSON object. Any other text makes the JSONObject
            // constructor fail, and that failure surfaces as a SyncException from the last catch.
            String content = isGet ? Request.secureGet(url, params)
                    : Request.securePost(url, params);
            JSONObject result = new JSONObject(content);
            SyncOperationResult ret = new SyncOperationResult(result);
            // The failure is only logged here. The caller still learns of it through isSuccess and
            // errorType on the returned object.
            if (!ret.isSuccess) {
                Log.w(TAG, "Got error: " + content);
            }
            return ret;
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "requestServer error", e);
            throw new SyncException("requestServer error:" + e);
        } catch (IllegalBlockSizeException e) {
            Log.e(TAG, "requestServer error", e);
            throw new SyncException("requestServer error:" + e);
        } catch (BadPaddingException e) {
            Log.e(TAG, "requestServer error", e);
            throw new SyncException("requestServer error:" + e);
        } catch (IOException e) {
            Log.e(TAG, "requestServer error", e);
            // A retriable IO failure is turned into a result rather than an exception, carrying
            // the fixed five-minute delay.
            if (RetriableException.isRetriableException(e)) {
                SyncOperationResult ret = new SyncOperationResult();
                ret.isSuccess = false;
                ret.errorType = Constants.ErrorType.RETRIABLE_ERROR;
                ret.retryTime = DEFAULT_RETRY_TIME;
                return ret;
            }
            throw new SyncException("requestServer error:" + e);
        } catch (CloudServerException e) {
            Log.e(TAG, "requestServer error:" + e.getStatusCode(), e);
            SyncOperationResult ret = new SyncOperationResult();
            // Maps the HTTP status to an error type. 401 and 403 mean the credentials failed, 500
            // retries after the fixed delay, and 503 retries after the delay carried by the
            // exception. Any other status is unretriable, with the exception message as
            // description; data stays null in every case.
            switch (e.getStatusCode()) {
                case 401:
                case 403:
                    ret.isSuccess = false;
                    ret.errorType = Constants.ErrorType.AUTH_FAILED;
                    break;
                case 500:
                    ret.isSuccess = false;
                    ret.errorType = Constants.ErrorType.RETRIABLE_ERROR;
                    ret.retryTime = DEFAULT_RETRY_TIME;
                    break;
                case 503:
                    ret.isSuccess = false;
                    ret.errorType = Constants.ErrorType.RETRIABLE_ERROR;
                    ret.retryTime = e.retryTime;
                    break;
                default:
                    ret.isSuccess = false;
                    ret.errorType = Constants.ErrorType.UNRETRIABLE_ERROR;
                    ret.description = e.getMessage();
            }
            return ret;
        } catch (JSONException e) {
            Log.e(TAG, "requestServer error", e);
            throw new SyncException("requestServer error:" + e);
        }
    }

    /**
     * Only "status" is validated, and it must be "normal" or "deleted". Missing fields default to
     * -1 for eTag and null for the strings. For example, {"id":"a","status":"deleted"} gives a
     * DELETED record with eTag -1 and no content, while a missing status throws "Unknown status
     * null for a".
     */
    public static SyncRecord parseSyncRecord(JSONObject record) throws SyncException {
        long eTag = record.optLong("eTag", -1);
        String id = record.optString("id", null);
        String uniqueKey = record.optString("uniqueKey", null);
        String parentId = record.optString("parentId", null);
        String type = record.optString("type", null);
        String statusStr = record.optString("status", null);
        Constants.RecordStatus status;
        if ("normal".equals(statusStr)) {
            status = Constants.RecordStatus.NORMAL;
        } else if ("deleted".equals(statusStr)) {
            status = Constants.RecordStatus.DELETED;
        } else {
            throw new SyncException("Unknown status " + statusStr + " for " + id);
        }
        JSONObject contentJson = record.optJSONObject("contentJson");
        JSONArray assetArray = record.optJSONArray("assetList");
        // Assets are parsed with the record's type passed along. Without an "assetList" array, the
        // record gets a null asset list.
        if (assetArray != null) {
            return new SyncRecord(eTag, id, uniqueKey, parentId, type, contentJson,
                    AssetUtils.parseJSONArrayToEntities(assetArray, type), status);
        } else {
            return new SyncRecord(eTag, id, uniqueKey, parentId, type, contentJson,
                    null, status);
        }
    }

    /**
     * On success, "conflictType" must be one of four strings. A missing key reads as an empty
     * string and throws SyncException. With "none", the stored record comes from "record"; with
     * any other type, only the server's conflicting copy from "conflictRecord" is returned.
     */
    public static UploadOperation.Result parseUploadResult(SyncOperationResult ret)
            throws SyncException {
        if (ret.isSuccess) {
            try {
                String conflictTypeStr = ret.data.optString(
                        "conflictType");
                SyncRecord record = null;
                SyncRecord conflictRecord = null;
                Constants.ConflictType conflictType = Constants.ConflictType.NONE;
                if ("none".equals(conflictTypeStr)) {
                    conflictType = Constants.ConflictType.NONE;
                } else if ("eTag".equals(conflictTypeStr)) {
                    conflictType = Constants.ConflictType.ETAG;
                } else if ("id".equals(conflictTypeStr)) {
                    conflictType = Constants.ConflictType.ID;
                } else if ("uniqueKey".equals(conflictTypeStr)) {
                    conflictType = Constants.ConflictType.UNIQUE_KEY;
                } else {
                    throw new SyncException("Unknown conflict type " + conflictTypeStr);
                }

                // Exactly one of record and conflictRecord is set. getJSONObject throws when the
                // expected object is missing, which becomes a SyncException.
                if (conflictType == Constants.ConflictType.NONE) {
                    record = parseSyncRecord(
                            ret.data.getJSONObject("record"));
                    conflictRecord = null;
                } else {
                    conflictRecord = parseSyncRecord(ret.data.getJSONObject(
                            "conflictRecord"));
                    record = null;
                }

                return new UploadOperation.Result(ret.isSuccess, ret.description, ret.errorType,
                        ret.retryTime, ret.result, conflictType, record, conflictRecord);
            } catch (JSONException e) {
                Log.e(TAG, "parseUploadResult error ", e);
                throw new SyncException("parseUploadResult error " + e);
            }
        } else {
            // A failed call carries its status through unchanged, with no conflict and no records.
            return new UploadOperation.Result(ret.isSuccess, ret.description, ret.errorType,
                    ret.retryTime, ret.result, Constants.ConflictType.NONE, null, null);
        }
    }

    /**
     * On success, "syncToken", "hasMore" and "records" are required. "watermark" is optional, and
     * optLong turns a missing one into 0. On failure, the watermark is -1 and the token and
     * records are null.
     */
    public static DownloadOperation.Result parseDownloadResult(SyncOperationResult ret)
            throws SyncException {
        if (ret.isSuccess) {
            try {
                long watermark = ret.data.optLong("watermark");
                String syncToken = ret.data.getString("syncToken");
                boolean hasMore = ret.data.getBoolean("hasMore");
                JSONArray recordArray = ret.data.getJSONArray("records");
                ArrayList<SyncRecord> records = new ArrayList<SyncRecord>(recordArray.length());
                // A single record with an unknown status throws from parseSyncRecord, and that
                // aborts the whole page rather than skipping the record.
                for (int i=0; i<recordArray.length(); i++) {
                    records.add(parseSyncRecord(recordArray.getJSONObject(i)));
                }
                return new DownloadOperation.Result(ret.isSuccess, ret.description, ret.errorType,
                        ret.retryTime, ret.result, watermark, syncToken, hasMore, records);
            } catch (JSONException e) {
                Log.e(TAG, "parseDownloadResult error ", e);
                throw new SyncException("parseDownloadResult error " + e);
            }
        } else {
            return new DownloadOperation.Result(ret.isSuccess, ret.description, ret.errorType,
                    ret.retryTime, ret.result, -1, null, false, null);
        }
    }

    /**
     * Each element of "list" is a complete result object with its own code, run through the
     * SyncOperationResult constructor. Single items can therefore fail or conflict while the batch
     * as a whole succeeds.
     */
    public static BatchUploadOperation.Result parseBatchUploadResult(SyncOperationResult ret)
            throws SyncException {
        if (ret.isSuccess) {
            try {
                JSONArray array = ret.data.optJSONArray("list");
                // When "list" is absent, the try block is left without returning. Control falls to
                // the final return, which gives a null list even though the call succeeded.
                if (array != null) {
                    ArrayList<UploadOperation.Result> list = new ArrayList<UploadOperation.Result>(
                            array.length());
                    for (int i=0; i<array.length(); i++) {
                        JSONObject result = array.getJSONObject(i);
                        UploadOperation.Result uploadResult = parseUploadResult(
                                new SyncOperationResult(result));
                        if (!uploadResult.isSuccess()) {
                            // The new Throwable only attaches a stack trace to the warning; the
                            // failed item is still added to the list.
                            Log.w(TAG, "Sub item " + i + " got error: " + result, new Throwable());
                        }
                        list.add(uploadResult);
                    }
                    return new BatchUploadOperation.Result(ret.isSuccess, ret.description,
                            ret.errorType, ret.retryTime, ret.result, list);
                }
            } catch (JSONException e) {
                Log.e(TAG, "parseBatchUploadResult error ", e);
                throw new SyncException("parseBatchUploadResult error " + e);
            }
        }
        return new BatchUploadOperation.Result(ret.isSuccess, ret.description, ret.errorType,
                ret.retryTime, ret.result, null);
    }


    /**
     * A successful response without a "record" object yields a null record rather than an error.
     * Only opt getters read data here, so no JSONException handling is needed.
     */
    public static FetchRecordOperation.Result parseFetchRecordResult(SyncOperationResult ret)
            throws SyncException {
        if (ret.isSuccess) {
            JSONObject recordJson = ret.data.optJSONObject("record");
            SyncRecord record = null;
            if (recordJson != null) {
                record = parseSyncRecord(recordJson);
            }
            return new FetchRecordOperation.Result(ret.isSuccess, ret.description,
                    ret.errorType, ret.retryTime, ret.result, record);
        } else {
            return new FetchRecordOperation.Result(ret.isSuccess, ret.description,
                    ret.errorType, ret.retryTime, ret.result, null);
        }
    }

    /**
     * Success also requires a data object. A successful call without data takes the else branch
     * and reports success with a null cursor and null records.
     */
    public static FetchChildrenOperation.Result parseFetchChildrenResult(SyncOperationResult ret)
            throws SyncException {
        if (ret.isSuccess && ret.data != null) {
            try {
                // The cursor is null when the server sends none. Together with hasMore, it tells
                // the caller whether and where to continue paging.
                String cursor = ret.data.optString("cursor", null);
                boolean hasMore = ret.data.getBoolean("hasMore");
                JSONArray recordArray = ret.data.getJSONArray("records");
                ArrayList<SyncRecord> records = new ArrayList<SyncRecord>(recordArray.length());
                for (int i=0; i<recordArray.length(); i++) {
                    records.add(parseSyncRecord(recordArray.getJSONObject(i)));
                }
                return new FetchChildrenOperation.Result(ret.isSuccess, ret.description,
                        ret.errorType, ret.retryTime, ret.result, cursor, hasMore, records);
            } catch (JSONException e) {
                Log.e(TAG, "FetchChildrenOperation error ", e);
                throw new SyncException("FetchChildrenOperation error " + e);
            }
        } else {
            return new FetchChildrenOperation.Result(ret.isSuccess, ret.description,
                    ret.errorType, ret.retryTime, ret.result, null, false, null);
        }
    }


    /**
     * Same shape as the children fetch, except that the paging position is the "beginKey" JSON
     * object. That object is null when absent, and it is handed back for the next request.
     */
    public static FetchRecordsByIndexOperation.Result parseFetchRecordsByIndexResult(SyncOperationResult ret)
            throws SyncException {
        if (ret.isSuccess && ret.data != null) {
            try {
                boolean hasMore = ret.data.getBoolean("hasMore");
                JSONArray recordArray = ret.data.getJSONArray("records");
                JSONObject key = ret.data.optJSONObject("beginKey");
                ArrayList<SyncRecord> records = new ArrayList<SyncRecord>(recordArray.length());
                for (int i=0; i<recordArray.length(); i++) {
                    records.add(parseSyncRecord(recordArray.getJSONObject(i)));
                }
                return new FetchRecordsByIndexOperation.Result(ret.isSuccess, ret.description,
                        ret.errorType, ret.retryTime, ret.result, key, hasMore, records);
            } catch (JSONException e) {
                Log.e(TAG, "FetchChildrenOperation error ", e);
                throw new SyncException("FetchChildrenOperation error " + e);
            }
        } else {
            return new FetchRecordsByIndexOperation.Result(ret.isSuccess, ret.description,
                    ret.errorType, ret.retryTime, ret.result, null, false, null);
        }
    }
}
