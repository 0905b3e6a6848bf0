/*
 * Turns PDC sync and asset operations into requests to the v4.1 records API for one app and one
 * space. Each public method fills a map of string parameters and builds a path under
 * /mic/pdc/v4.1/apps/{app}/spaces/{space}. It passes both to Pdc4Utils.requestServer with the sync
 * base URL in front, then hands the SyncOperationResult to a matching Pdc4Utils parser or copies
 * it into an AssetResult. The record and path builders are shared by the direct create, update and
 * delete calls and by the getXxxJson methods, which return the same request as a {path, params}
 * JSON object without sending it. The only state is the app and space ids, fixed at construction.
 */
package com.xiaomi.micloudsdk.pdc;

import android.util.Log;

import com.xiaomi.micloudsdk.pdc.utils.Pdc4Utils;
import com.xiaomi.micloudsdk.utils.MiCloudConstants;
import com.xiaomi.opensdk.file.model.CommitParameter;
import com.xiaomi.opensdk.file.model.RequestUploadParameter;
import com.xiaomi.opensdk.pdc.BatchUploadOperation;
import com.xiaomi.opensdk.pdc.CreateOperation;
import com.xiaomi.opensdk.pdc.DeleteOperation;
import com.xiaomi.opensdk.pdc.DownloadOperation;
import com.xiaomi.opensdk.pdc.FetchChildrenOperation;
import com.xiaomi.opensdk.pdc.FetchRecordOperation;
import com.xiaomi.opensdk.pdc.FetchRecordsByIndexOperation;
import com.xiaomi.opensdk.pdc.SyncException;
import com.xiaomi.opensdk.pdc.SyncServerAdapter;
import com.xiaomi.opensdk.pdc.UpdateOperation;
import com.xiaomi.opensdk.pdc.UploadOperation;
import com.xiaomi.opensdk.pdc.asset.AssetEntity;
import com.xiaomi.opensdk.pdc.asset.AssetException;
import com.xiaomi.opensdk.pdc.asset.AssetResult;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 针对PDC 4.1 API的{@link SyncServerAdapter}实现。
 */
public class Pdc4SyncServerAdapter implements SyncServerAdapter {
    /**
     * Log tag used by every error and debug message in this class.
     */
    private static final String TAG = "Pdc4SyncServerAdapter";

    /**
     * Application id. Every path builder percent-encodes it, so a null id fails as soon as the
     * first request path is built.
     */
    private final String mAppId;
    /**
     * Space id inside the app. It is encoded as the segment after spaces/ in every request path.
     */
    private final String mSpaceId;

    @Override
    public String getAppId() {
        return mAppId;
    }

    @Override
    public String getSpaceId() {
        return mSpaceId;
    }

    /**
     * Both ids are stored as given. Nothing is checked here, so a bad id only shows up when a
     * request path is built.
     */
    public Pdc4SyncServerAdapter(String appId, String spaceId) {
        mAppId = appId;
        mSpaceId = spaceId;
    }

    /**
     * Describes a create without sending it. The path is relative, with no sync base URL, and
     * params.record is the nested record object, whereas create() sends the same record as one
     * JSON string.
     */
    @Override
    public JSONObject getCreateJson(CreateOperation operationToUpload) throws SyncException {
        try {
            JSONObject params = new JSONObject();
            params.put("record", getCreateRecordJson(operationToUpload));

            JSONObject result = new JSONObject();
            result.put("path", getCreateRequestPath());
            result.put("params", params);

            return result;
        } catch (JSONException e) {
            Log.e(TAG, "getCreateJson error", e);
            throw new SyncException("getCreateJson error");
        }
    }

    /**
     * Unlike delete(), which sends eTag as decimal text, this stores it as a JSON number. The id
     * appears both here and, encoded, in the path.
     */
    @Override
    public JSONObject getDeleteJson(DeleteOperation operationToUpload) throws SyncException {
        try {
            JSONObject params = new JSONObject();
            params.put("type", operationToUpload.getType());
            params.put("id", operationToUpload.getId());
            params.put("eTag", operationToUpload.getETag());

            JSONObject result = new JSONObject();
            result.put("path", getDeleteRequestPath(operationToUpload));
            result.put("params", params);

            return result;
        } catch (JSONException e) {
            Log.e(TAG, "getDeleteJson error", e);
            throw new SyncException("getDeleteJson error");
        }
    }

    /**
     * Holds the same record as update() plus the caller's eTag. The record id appears in the path
     * as well as inside the record.
     */
    @Override
    public JSONObject getUpdateJson(UpdateOperation operationToUpload) throws SyncException {
        try {
            JSONObject params = new JSONObject();
            params.put("record", getUpdateRecordJson(operationToUpload));
            params.put("eTag", operationToUpload.getETag());

            JSONObject result = new JSONObject();
            result.put("path", getUpdateRequestPath(operationToUpload));
            result.put("params", params);

            return result;
        } catch (JSONException e) {
            Log.e(TAG, "getUpdateJson error", e);
            throw new SyncException("getUpdateJson error");
        }
    }

    /**
     * The whole record travels as one form value holding its JSON text, e.g.
     * record={"type":...,"contentJson":...,"status":"normal"}. The first argument to requestServer
     * is false for every create, update, delete, batch and asset upload or commit call in this
     * class, and true for every fetch.
     */
    @Override
    public UploadOperation.Result create(CreateOperation operationToUpload) throws SyncException {
        Map<String, String> params = new HashMap<>();
        params.put("record", getCreateRecordJson(operationToUpload).toString());

        String path = getCreateRequestPath();

        Pdc4Utils.SyncOperationResult operationResult =
                Pdc4Utils.requestServer(false, MiCloudConstants.PDC.URL_SYNC_BASE + path, params);

        return Pdc4Utils.parseUploadResult(operationResult);
    }

    /**
     * Builds the record body shared by create() and getCreateJson(). id, uniqueKey and parentId
     * use putOpt, so a null value leaves the key out rather than failing. This lets a create go
     * out without an id.
     */
    private JSONObject getCreateRecordJson(CreateOperation operationToUpload) throws SyncException {
        try {
            // 创建RecordJson
            JSONObject newRecord = new JSONObject();
            newRecord.put("type", operationToUpload.getType());
            newRecord.putOpt("id", operationToUpload.getId());
            newRecord.putOpt("uniqueKey", operationToUpload.getUniqueKey());
            newRecord.putOpt("parentId", operationToUpload.getParentId());
            newRecord.put("contentJson", operationToUpload.getContentJson());


            // 如果带assetList需要拼装
            if (operationToUpload.getAssetList() != null && operationToUpload.getAssetList().length() != 0) {
                // Skipped for both null and an empty array, so assetList is never sent as [].
                newRecord.put("assetList", operationToUpload.getAssetList());
            }

            // 设置status
            newRecord.put("status", "normal");

            return newRecord;
        } catch (JSONException e) {
            Log.e(TAG, "getCreateRecordJson error", e);
            throw new SyncException("getCreateRecordJson error");
        }
    }

    /**
     * Path used by create() and getCreateJson(). It is the same collection path that download()
     * reads from, with both ids percent-encoded; e.g. an app id "a b" becomes "a+b".
     */
    private String getCreateRequestPath() {
        return String.format("/mic/pdc/v4.1/apps/%s/spaces/%s/records",
                URLEncoder.encode(mAppId), URLEncoder.encode(mSpaceId));
    }

    /**
     * eTag is turned into decimal text because every value in the request map is a string.
     * getDeleteJson keeps it numeric instead.
     */
    @Override
    public UploadOperation.Result delete(DeleteOperation operationToUpload) throws SyncException {
        Map<String, String> params = new HashMap<>();
        params.put("type", operationToUpload.getType());
        params.put("id", operationToUpload.getId());
        params.put("eTag", Long.toString(operationToUpload.getETag()));

        String path = getDeleteRequestPath(operationToUpload);

        Pdc4Utils.SyncOperationResult operationResult =
                Pdc4Utils.requestServer(false, MiCloudConstants.PDC.URL_SYNC_BASE + path, params);

        return Pdc4Utils.parseUploadResult(operationResult);
    }

    /**
     * The record id goes into the path as well as the params. Encoding keeps a slash inside an id
     * from adding a path segment; e.g. "x/y" becomes "x%2Fy".
     */
    private String getDeleteRequestPath(DeleteOperation operationToUpload) {
        return String.format("/mic/pdc/v4.1/apps/%s/spaces/%s/records/%s/delete",
                URLEncoder.encode(mAppId), URLEncoder.encode(mSpaceId),
                URLEncoder.encode(operationToUpload.getId()));
    }

    /**
     * Sends the record built from the operation together with the caller's eTag. This is the same
     * request as getUpdateJson, but record and eTag are flattened to strings.
     */
    @Override
    public UploadOperation.Result update(UpdateOperation operationToUpload) throws SyncException {
        Map<String, String> params = new HashMap<>();
        params.put("record", getUpdateRecordJson(operationToUpload).toString());
        params.put("eTag", Long.toString(operationToUpload.getETag()));

        String path = getUpdateRequestPath(operationToUpload);

        Pdc4Utils.SyncOperationResult operationResult =
                Pdc4Utils.requestServer(false, MiCloudConstants.PDC.URL_SYNC_BASE + path, params);

        return Pdc4Utils.parseUploadResult(operationResult);
    }

    /**
     * Matches getCreateRecordJson except that id uses put rather than putOpt. An update is
     * expected to carry an id, which update() also encodes into the path.
     */
    private JSONObject getUpdateRecordJson(UpdateOperation operationToUpload) throws SyncException {
        try {
            // 创建RecordJson
            JSONObject newRecord = new JSONObject();
            newRecord.put("type", operationToUpload.getType());
            newRecord.put("id", operationToUpload.getId());
            newRecord.putOpt("uniqueKey", operationToUpload.getUniqueKey());
            newRecord.putOpt("parentId", operationToUpload.getParentId());
            newRecord.put("contentJson", operationToUpload.getContentJson());

            // 如果带assetList需要拼装
            if (operationToUpload.getAssetList() != null && operationToUpload.getAssetList().length() != 0) {
                // Same null-or-empty rule as for a created record.
                newRecord.put("assetList", operationToUpload.getAssetList());
            }

            // 设置status
            newRecord.put("status", "normal");

            return newRecord;
        } catch (JSONException e) {
            Log.e(TAG, "getUpdateRecordJson error", e);
            throw new SyncException("getUpdateRecordJson error");
        }
    }

    /**
     * Ends in /update. Like the delete path, it addresses one record by its encoded id.
     */
    private String getUpdateRequestPath(UpdateOperation operationToUpload) {
        return String.format("/mic/pdc/v4.1/apps/%s/spaces/%s/records/%s/update",
                URLEncoder.encode(mAppId), URLEncoder.encode(mSpaceId),
                URLEncoder.encode(operationToUpload.getId()));
    }

    /**
     * Requests one page of records from the collection path, at most 200 per call, and leaves
     * parsing to Pdc4Utils.parseDownloadResult.
     */
    @Override
    public DownloadOperation.Result download(DownloadOperation operationToDownload)
            throws SyncException {
        Map<String, String> params = new HashMap<>();
        // When the token is null, the parameter is left out altogether rather than sent empty.
        if (null != operationToDownload.getSyncToken()) {
            params.put("syncToken", operationToDownload.getSyncToken());
        }
        // The page size is fixed at 200 here and in fetchChildren and fetchRecordsByIndex.
        params.put("limit", String.valueOf(200));

        String path = String.format("/mic/pdc/v4.1/apps/%s/spaces/%s/records",
                URLEncoder.encode(mAppId), URLEncoder.encode(mSpaceId));

        Pdc4Utils.SyncOperationResult operationResult =
                Pdc4Utils.requestServer(true, MiCloudConstants.PDC.URL_SYNC_BASE + path, params);

        return Pdc4Utils.parseDownloadResult(operationResult);
    }

    /**
     * Puts each operation's own JSON into one array, in iteration order, and sends it as the
     * single batchContent value. Two operations give batchContent=[{...},{...}], and an empty
     * batch gives "[]".
     */
    @Override
    public BatchUploadOperation.Result batchUpload(BatchUploadOperation operationToUpload)
            throws SyncException {
        Map<String, String> params = new HashMap<>();
        JSONArray batchArray = new JSONArray();
        for (UploadOperation item : operationToUpload) {
            batchArray.put(item.getOperationJson());
        }
        params.put("batchContent", batchArray.toString());

        String path = String.format("/mic/pdc/v4.1/apps/%s/spaces/%s/records/batch",
                URLEncoder.encode(mAppId), URLEncoder.encode(mSpaceId));

        Pdc4Utils.SyncOperationResult operationResult =
                Pdc4Utils.requestServer(false, MiCloudConstants.PDC.URL_SYNC_BASE + path, params);

        return Pdc4Utils.parseBatchUploadResult(operationResult);
    }

    /**
     * Reads one record by id. The parameter map stays empty because the path already holds
     * everything the request needs.
     */
    @Override
    public FetchRecordOperation.Result fetchRecord(FetchRecordOperation operationToFetch)
            throws SyncException {
        Map<String, String> params = new HashMap<>();
        String path = String.format("/mic/pdc/v4.1/apps/%s/spaces/%s/records/%s",
                URLEncoder.encode(mAppId), URLEncoder.encode(mSpaceId),
                URLEncoder.encode(operationToFetch.getId()));
        Pdc4Utils.SyncOperationResult result =
                Pdc4Utils.requestServer(true, MiCloudConstants.PDC.URL_SYNC_BASE + path, params);
        return Pdc4Utils.parseFetchRecordResult(result);
    }

    /**
     * Lists the children of one parent. type carries the parent's type and the parent id is
     * encoded into the path. cursor is added only when non-null, so a call without a cursor sends
     * none.
     */
    @Override
    public FetchChildrenOperation.Result fetchChildren(FetchChildrenOperation operationToFetch) throws SyncException {
        Map<String, String> params = new HashMap<>();
        params.put("type", operationToFetch.getParentType());
        if (operationToFetch.getCursor() != null) {
            params.put("cursor", operationToFetch.getCursor());
        }
        params.put("limit", String.valueOf(200));
        String path = String.format("/mic/pdc/v4.1/apps/%s/spaces/%s/records/%s/children",
                URLEncoder.encode(mAppId), URLEncoder.encode(mSpaceId),
                URLEncoder.encode(operationToFetch.getParentId()));
        Pdc4Utils.SyncOperationResult result =
                Pdc4Utils.requestServer(true, MiCloudConstants.PDC.URL_SYNC_BASE + path, params);
        return Pdc4Utils.parseFetchChildrenResult(result);
    }

    /**
     * Range query over a named index. beginKey and endKey are sent as their toString text, so both
     * must be non-null. isReverse becomes "true" or "false", and the limit is 200.
     */
    @Override
    public FetchRecordsByIndexOperation.Result fetchRecordsByIndex(FetchRecordsByIndexOperation operationToFetch) throws SyncException {
        Map<String, String> params = new HashMap<>();
        params.put("indexName", operationToFetch.getIndexName());
        params.put("beginKey", operationToFetch.getBeginKey().toString());
        params.put("endKey", operationToFetch.getEndKey().toString());
        params.put("isReverse", Boolean.toString(operationToFetch.isReverse()));
        params.put("limit", String.valueOf(200));
        String path = String.format("/mic/pdc/v4.1/apps/%s/spaces/%s/records/index",
                URLEncoder.encode(mAppId), URLEncoder.encode(mSpaceId));
        Pdc4Utils.SyncOperationResult result =
                Pdc4Utils.requestServer(true, MiCloudConstants.PDC.URL_SYNC_BASE + path, params);
        return Pdc4Utils.parseFetchRecordsByIndexResult(result);
    }

    /**
     * Wraps the storage parameters as {"storage": ...} and sends that JSON as fullJson, together
     * with the record type, to the assets/upload path. A JSONException while building the body and
     * a SyncException from the request are both rethrown as AssetException with the cause kept, so
     * callers handle one exception type.
     */
    @Override
    public AssetResult requestUploadAsset(String type, RequestUploadParameter parameter) throws AssetException {
        Map<String, String> params = new HashMap<>();
        params.put("type", type);

        try {
            JSONObject json = new JSONObject();
            json.put("storage", parameter.toJsonObject());
            params.put("fullJson", json.toString());

            // Logged at debug level after fullJson is in the map, so the log shows the exact form
            // values that are sent.
            Log.d(TAG, "requestUploadAsset:" + params);
        } catch (JSONException e) {
            throw new AssetException("JSONException in requestUploadAsset", e);
        }

        String path = String.format("/mic/pdc/v4.1/apps/%s/spaces/%s/records/assets/upload",
                URLEncoder.encode(mAppId), URLEncoder.encode(mSpaceId));

        Pdc4Utils.SyncOperationResult operationResult;
        try {
            operationResult =
                    Pdc4Utils.requestServer(false, MiCloudConstants.PDC.URL_SYNC_BASE + path, params);
        } catch (SyncException e) {
            Log.e(TAG, "requestUploadAsset SyncException", e);
            throw new AssetException("SyncException in requestUploadAsset", e);
        }
        // Every field of the request result is copied over unchanged. Callers read success, error
        // type, retry time and code from the AssetResult.
        return new AssetResult(operationResult.isSuccess,
                operationResult.description, operationResult.errorType,
                operationResult.retryTime, operationResult.result,
                operationResult.code, operationResult.data);
    }

    /**
     * Builds the same {"storage": ...} fullJson body as requestUploadAsset, but from a
     * CommitParameter, and sends it to the assets/commit path. Errors are wrapped in the same way.
     */
    @Override
    public AssetResult commitAsset(String type, CommitParameter parameter)
            throws AssetException {
        Map<String, String> params = new HashMap<>();
        params.put("type", type);

        try {
            JSONObject json = new JSONObject();
            json.put("storage", parameter.toJsonObject());
            params.put("fullJson", json.toString());

            Log.d(TAG, "commitAsset:" + params);
        } catch (JSONException e) {
            throw new AssetException("JSONException in commitAsset", e);
        }

        String path = String.format("/mic/pdc/v4.1/apps/%s/spaces/%s/records/assets/commit",
                URLEncoder.encode(mAppId), URLEncoder.encode(mSpaceId));

        Pdc4Utils.SyncOperationResult operationResult;
        try {
            operationResult =
                    Pdc4Utils.requestServer(false, MiCloudConstants.PDC.URL_SYNC_BASE + path, params);
        } catch (SyncException e) {
            Log.e(TAG, "commitAsset SyncException", e);
            throw new AssetException("SyncException in commitAsset", e);
        }
        return new AssetResult(operationResult.isSuccess,
                operationResult.description, operationResult.errorType,
                operationResult.retryTime, operationResult.result,
                operationResult.code, operationResult.data);
    }

    /**
     * Asks about one asset of a record. The asset id is encoded into the path, while the record id
     * and the asset's type go in the params. requestServer gets true, as in the other fetches.
     */
    @Override
    public AssetResult requestDownload(String recordID, AssetEntity assetEntity) throws AssetException {
        Map<String, String> params = new HashMap<>();
        params.put("type", assetEntity.type);
        params.put("id", recordID);

        Log.d(TAG, "requestDownload:" + params);

        String path = String.format("/mic/pdc/v4.1/apps/%s/spaces/%s/records/assets/%s",
                URLEncoder.encode(mAppId), URLEncoder.encode(mSpaceId),
                URLEncoder.encode(assetEntity.assetID));

        Pdc4Utils.SyncOperationResult operationResult;
        try {
            operationResult =
                    Pdc4Utils.requestServer(true, MiCloudConstants.PDC.URL_SYNC_BASE + path, params);
        } catch (SyncException e) {
            Log.e(TAG, "requestDownload SyncException", e);
            throw new AssetException("SyncException in requestDownload", e);
        }
        return new AssetResult(operationResult.isSuccess,
                operationResult.description, operationResult.errorType,
                operationResult.retryTime, operationResult.result,
                operationResult.code, operationResult.data);
    }

    /**
     * Uses the same parameters and error handling as requestDownload. Only the path differs: it
     * adds /playurl after the encoded asset id.
     */
    @Override
    public AssetResult getAssetUrl(String recordID, AssetEntity assetEntity)
            throws AssetException {
        Map<String, String> params = new HashMap<>();
        params.put("type", assetEntity.type);
        params.put("id", recordID);

        Log.d(TAG, "getAssetUrl:" + params);

        String path = String.format("/mic/pdc/v4.1/apps/%s/spaces/%s/records/assets/%s/playurl",
                URLEncoder.encode(mAppId), URLEncoder.encode(mSpaceId),
                URLEncoder.encode(assetEntity.assetID));

        Pdc4Utils.SyncOperationResult operationResult;
        try {
            operationResult =
                    Pdc4Utils.requestServer(true, MiCloudConstants.PDC.URL_SYNC_BASE + path, params);
        } catch (SyncException e) {
            Log.e(TAG, "getAssetUrl SyncException", e);
            throw new AssetException("SyncException in getAssetUrl", e);
        }
        return new AssetResult(operationResult.isSuccess,
                operationResult.description, operationResult.errorType,
                operationResult.retryTime, operationResult.result,
                operationResult.code, operationResult.data);
    }
}
