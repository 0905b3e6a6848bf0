/*
 * Uploads local records to a sync server and downloads server changes, with the client supplying
 * and receiving data through callbacks. Upload pulls records one at a time from UploadClient and
 * wraps each in an UploadOperation. It groups them in a Batch of up to maxBatchSize, and
 * commitBatch executes the batch, reports each sub-result, and refills the batch with follow-up
 * records until it drains. Download pages through changes by sync token, passes each record to
 * DownloadClient, and saves token and watermark per app and space after each fully handled page.
 * Both paths share one SharedPreferences store, a daily quota and the RETRY_INTERVALS schedule,
 * and stop when the thread is interrupted.
 */
package com.xiaomi.opensdk.pdc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;

import com.xiaomi.opensdk.pdc.Constants.ErrorType;
import com.xiaomi.opensdk.pdc.Constants.RecordStatus;
import com.xiaomi.opensdk.pdc.asset.AssetEntity;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONObject;

/**
 * PdcSyncer类是PDC SDK的核心类. 使用本类提供的接口，可以实现数据的上传与下载.
 * <p/>
 * <ul>
 *     <li>
 *         Uploader
 *         <ul>
 *             <li>{@link #upload(SyncServerAdapter, UploadClient)}</li>
 *             <li>{@link #upload(SyncServerAdapter, int, UploadClient)}</li>
 *         </ul>
 *     </li>
 *     <li>
 *         Downloader
 *         <ul>
 *             <li>{@link #download(SyncServerAdapter, DownloadClient)}</li>
 *         </ul>
 *     </li>
 * </ul>
 */
@SuppressLint("NewApi")
public class PdcSyncer {
    private static final String TAG = "PdcSyncer";
    /**
     * These names are appended to the quota keys so upload and download are counted separately,
     * e.g. "pdc_quota_count" + "upload" gives the key "pdc_quota_countupload".
     */
    private static final String QN_UPLOAD = "upload";
    private static final String QN_DOWNLOAD = "download";

    /**
     * Token and watermark keys get appId + "_" + spaceId appended, so each app and space pair
     * keeps its own download position.
     */
    private static final String PREF_KEY_PDC_SYNCTOKEN = "pdc_syncToken_";
    private static final String PREF_KEY_PDC_WATERMARK = "pdc_watermark_";
    private static final String PREF_KEY_QUOTA_COUNT = "pdc_quota_count";
    private static final String PREF_KEY_QUOTA_DAY = "pdc_quota_day";

    /**
     * Daily limits checked by ensureQuotaNotExceeded; each upload() or download() call counts
     * once, however many records it moves.
     */
    private static final int QT_UPLOAD = 1000;
    private static final int QT_DOWNLOAD = 1000;
    /**
     * Its length of three is the attempt count in both commitBatch and download; entry i is the
     * pause in milliseconds after attempt i ends in a retriable result.
     */
    private static final int[] RETRY_INTERVALS = {
            5 * 1000, // 5s
            10 * 1000, // 10s
            10 * 1000 // 10s
    };
    /**
     * Upper bound that upload enforces on records per commit, and the size used when no size is
     * given.
     */
    private static final int MAX_BATCH_SIZE = 10;

    private Context mContext;
    /**
     * Holds sync tokens, watermarks and quota counters; every write uses commit(), so it is
     * finished before the method goes on.
     */
    private final SharedPreferences mPrefs;

    /**
     * Upload接口的Client，实现回调函数.
     */
    public interface UploadClient {
        /**
         * Returning false makes upload return false at once, and onEndUpload is then not called,
         * because the try/finally starts only after this check.
         */
        boolean onBeginUpload();

        /**
         * Runs from upload's finally block, so it also runs after interruption, a failed commit,
         * or an exception thrown while building operations.
         */
        void onEndUpload();

        /**
         * <p>
         * 获取本地记录.
         * <ul>
         *     <li>本地数据没有处理完的话，请返回{@code new Pair(localId, 本地数据记录)}</li>
         *     <li>所有的数据都处理完的话，请返回{@code null}</li>
         * </ul>
         * </p>
         *
         * @return 本地数据记录或{@code null}.
         */
        Pair<Long, SyncRecord> getNextLocalRecord();

        /**
         * 上传结果成功时，回调此函数.
         *
         * @param localId        本地ID
         * @param localRecord    本地存储的数据
         * @param uploadedRecord 上传到付费云的数据
         */
        void onRecordUploaded(Long localId, SyncRecord localRecord, SyncRecord uploadedRecord);

        /**
         * 更新冲突时回调. 返回的记录会作为下一个记录重新上传.
         *
         * @param localId        本地数据ID
         * @param conflictType   冲突类型.请判断是否更新本地数据{@link Constants.ConflictType}
         * @param localRecord    更新的本地数据
         * @param conflictRecord 服务器冲突的数据
         * @return 需要重试返回新的{@link SyncRecord}, 不需要重试返回{@code null}
         */
        SyncRecord onUploadConflict(Long localId, Constants.ConflictType conflictType,
                                    SyncRecord localRecord, SyncRecord conflictRecord);

        /**
         * 服务无法使用时,告诉客户端重试时间(毫秒)
         *
         * @param retryAfter 请在{@code SystemClock.elapsedRealtime()}后的{@code retryAfter}重试
         */
        void onServiceUnavailable(long retryAfter);

        /**
         * <p>
         * 收到不合法的记录时，回调此函数. 该数据不会再被上传.
         * <ul>
         *     <li>返回{@code null}或删除本地没成功上传的数据，不会再次处理该数据</li>
         *     <li>如果返回新的{@link SyncRecord},则作为下一个记录，并标记本地不合法的数据</li>
         * </ul>
         * </p>
         *
         * @param localId     本地数据ID
         * @param localRecord 不合法的记录
         * @param errorType   错误类型{@link ErrorType}
         * @return 需要重试返回新的{@link SyncRecord}, 不需要重试返回{@code null}
         */
        SyncRecord onInvalidRecord(Long localId, SyncRecord localRecord, Constants.ErrorType errorType);
    }

    /**
     * Download接口的Client，实现回调函数.
     */
    public interface DownloadClient {
        /**
         * Returning false ends download with false before any request is made, and onEndDownload
         * is not called in that case.
         */
        boolean onBeginDownload();

        /**
         * Runs from download's finally block whenever onBeginDownload returned true, including
         * after errors and interruption.
         */
        void onEndDownload();

        /**
         * 收到服务器数据记录时回调.
         *
         * @param record 服务器数据记录
         * @return 数据成功处理. 返回{@code true}, 数据成功处理; 返回{@code false},数据没处理完. 没有成功处理的数据下次同步时会再收到.
         */
        boolean onRecordDownloaded(SyncRecord record);

        /**
         * 需要重新同步本地所有数据.
         * <p>
         * 本地数据清空，然后用{@link PdcSyncer#upload(SyncServerAdapter, com.xiaomi.opensdk.pdc.PdcSyncer.UploadClient)}上传所有的本地数据.
         * </p>
         */
        void onResync();

        /**
         * 服务无法使用时,告诉客户端重试时间(毫秒)
         *
         * @param retryAfter 请在{@code SystemClock.elapsedRealtime()}后的{@code retryAfter}重试
         */
        void onServiceUnavailable(long retryAfter);
    }

    /**
     * The eTag of -1 makes createUploadOp treat the record as a create, since any eTag of zero or
     * below means create; localId is stored in the id field.
     */
    public static SyncRecord newSyncRecordForCreate(String localId, String uniqueKey,
                                                    String localParentId, String type,
                                                    JSONObject contentJson,
                                                    AssetEntity[] assetEntities) {
        return new SyncRecord(-1L, localId, uniqueKey, localParentId,
                type, contentJson, assetEntities, Constants.RecordStatus.NORMAL);
    }

    /**
     * eTag must be above zero for createUploadOp to build an update, because with zero or less the
     * record is sent as a create; a null serverId makes createUploadOp throw
     * IllegalStateException.
     */
    public static SyncRecord newSyncRecordForUpdate(long eTag, String serverId,
                                                    String uniqueKey,
                                                    String parentId, String type,
                                                    JSONObject contentJson,
                                                    AssetEntity[] assetEntities) {
        return new SyncRecord(eTag, serverId,
                uniqueKey, parentId, type,
                contentJson, assetEntities,
                Constants.RecordStatus.NORMAL);
    }

    /**
     * Leaves every data field null and sets status DELETED, which is what createUploadOp demands
     * for a delete; with an eTag of zero or less the record is taken as a create and rejected for
     * its DELETED status.
     */
    public static SyncRecord newSyncRecordForDelete(long eTag, String serverId, String type) {
        return new SyncRecord(eTag, serverId, null, null, type, null, null,
                Constants.RecordStatus.DELETED);
    }

    /**
     * A builder made with new instead of buildFrom starts with eTag 0 and a null status, which
     * createUploadOp rejects as a create that is not NORMAL unless setETag or setStatus is called.
     */
    public static class SyncRecordBuilder {
        private long eTag;
        private String id;
        private String uniqueKey;
        private String parentId;
        private String type;
        private JSONObject contentJson;
        private AssetEntity[] assetEntities;
        private RecordStatus status;

        /**
         * Copies field references, so contentJson and assetEntities are the same objects as in
         * oldRecord; changing them through either record affects both.
         */
        public static SyncRecordBuilder buildFrom(SyncRecord oldRecord) {
            SyncRecordBuilder builder = new SyncRecordBuilder();
            builder.eTag = oldRecord.eTag;
            builder.id = oldRecord.id;
            builder.uniqueKey = oldRecord.uniqueKey;
            builder.parentId= oldRecord.parentId;
            builder.type = oldRecord.type;
            builder.contentJson = oldRecord.contentJson;
            builder.assetEntities = oldRecord.assetEntities;
            builder.status = oldRecord.status;
            return builder;
        }

        public SyncRecordBuilder setETag(long eTag) {
            this.eTag = eTag;
            return this;
        }

        public SyncRecordBuilder setId(String id) {
            this.id = id;
            return this;
        }

        public SyncRecordBuilder setUniqueKey(String uniqueKey) {
            this.uniqueKey = uniqueKey;
            return this;
        }

        public SyncRecordBuilder setParentId(String parentId) {
            this.parentId = parentId;
            return this;
        }

        public SyncRecordBuilder setType(String type) {
            this.type = type;
            return this;
        }

        public SyncRecordBuilder setContentJson(JSONObject contentJson) {
            this.contentJson = contentJson;
            return this;
        }

        public SyncRecordBuilder setAssetEntities(AssetEntity[] assetEntities) {
            this.assetEntities = assetEntities;
            return this;
        }

        public SyncRecordBuilder setStatus(RecordStatus status) {
            this.status = status;
            return this;
        }

        /**
         * Each call makes a new SyncRecord from the current fields, so one builder can yield
         * several records.
         */
        public SyncRecord build() {
            return new SyncRecord(eTag, id, uniqueKey, parentId, type, contentJson,
                    assetEntities, status);
        }

    }

    /**
     * Three parallel lists: the op, the local record and the local id at index j belong together,
     * and commitBatch takes sub-result j to match index j.
     */
    private static class Batch {
        public BatchUploadOperation batchOp;
        public ArrayList<SyncRecord> localRecords;
        public ArrayList<Long> localIds;

        /**
         * batchSize only sets the initial list capacity, and upload enforces the limit; a negative
         * value makes ArrayList throw IllegalArgumentException.
         */
        public Batch(SyncServerAdapter adapter, int batchSize) {
            batchOp = new BatchUploadOperation(adapter);
            localRecords = new ArrayList<SyncRecord>(batchSize);
            localIds = new ArrayList<Long>(batchSize);
        }
    }

    /**
     * PdcSyncer构造函数
     *
     * @param context 当前环境的Context
     */
    public PdcSyncer(Context context) {
        mContext = context;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /**
     * 上传数据，以默认批量参数<b>MAX_BATCH_SIZE</b>批量上传数据到PDC云存储.
     *
     * <p/>
     * 设置好{@link PdcSyncer.UploadClient}后，{@link PdcSyncer.UploadClient}会自动回调函数，开始逐条所有上传数据.
     *
     * @param adapter 需要第三方去实现的接口. 接入方提供服务器的地址和结果
     * @param client  需要第三方去实现的接口
     * @return {@code true}表示上传完成，{@code false}表示发生了错误
     * @see #newSyncRecordForCreate(String, String, String, String, JSONObject, AssetEntity[])
     * @see #newSyncRecordForUpdate(long, String, String, String, String, JSONObject, AssetEntity[])
     * @see #newSyncRecordForDelete(long, String, String)
     */
    public boolean upload(SyncServerAdapter adapter, UploadClient client) {
        // Delegates with MAX_BATCH_SIZE, i.e. ten records per commit.
        return upload(adapter, MAX_BATCH_SIZE, client);
    }

    @SuppressLint("NewApi")
    /**
     * 上传数据，以maxBatchSize为批量参数批量上传数据到PDC云存储.
     *
     * <p/>
     * 设置好{@link PdcSyncer.UploadClient}后，{@link PdcSyncer.UploadClient}会自动回调函数，开始逐条所有上传数据.
     *
     * @param adapter       需要第三方去实现的接口. 接入方提供服务器的地址和结果
     * @param client        需要第三方去实现的接口
     * @param maxBatchSize  每次思上传多少条数据，不能超过10条
     * @return {@code true}表示上传完成，{@code false}表示发生了错误
     * @see #newSyncRecordForCreate(String, String, String, String, JSONObject, AssetEntity[])
     * @see #newSyncRecordForUpdate(long, String, String, String, String, JSONObject, AssetEntity[])
     * @see #newSyncRecordForDelete(long, String, String)
     */
    public boolean upload(SyncServerAdapter adapter, int maxBatchSize, UploadClient client) {
        // The quota is counted before the size check and before onBeginUpload, so a call rejected
        // by either still uses one of the day's 1000 uploads.
        if (!ensureQuotaNotExceeded(QN_UPLOAD, QT_UPLOAD)) {
            return false;
        }
        if (maxBatchSize > MAX_BATCH_SIZE) {
            throw new IllegalArgumentException("batch size cannot exceed " + MAX_BATCH_SIZE);
        }

        // Gathers records that met a conflict or were found invalid during this call, so a
        // callback that hands one back can be logged; matching depends on SyncRecord's equals and
        // hashCode.
        HashSet<SyncRecord> badRecords = new HashSet<SyncRecord>();

        if (!client.onBeginUpload()) {
            return false;
        }

        try {
            Batch batch = new Batch(adapter, maxBatchSize);
            // Interruption is checked once per pulled record; an interrupted thread leaves the
            // loop and returns false after onEndUpload.
            while (!Thread.currentThread().isInterrupted()) {
                Pair<Long, SyncRecord> pair = client.getNextLocalRecord();
                if (pair == null) {
                    // flush what is left, including follow-up records of earlier commits
                    while (!batch.batchOp.isEmpty()) {
                        if (!commitBatch(adapter, client, batch, maxBatchSize, badRecords)) {
                            return false;
                        }
                    }
                    return true;
                }
                SyncRecord localRecord = pair.second;
                // An IllegalStateException for an ill-formed record is not caught, so it leaves
                // upload after onEndUpload runs, and records queued but not yet committed are not
                // sent.
                UploadOperation op = createUploadOp(adapter, localRecord);
                batch.batchOp.add(op);
                batch.localRecords.add(localRecord);
                batch.localIds.add(pair.first);
                // A while rather than an if, because follow-ups can refill the batch. For example,
                // with maxBatchSize 10, nine conflicts answered with new records plus one
                // retriable record leave ten records to commit again.
                while (batch.batchOp.size() >= maxBatchSize) {
                    if (!commitBatch(adapter, client, batch, maxBatchSize, badRecords)) {
                        return false;
                    }
                }
            }
            return false;
        } finally {
            client.onEndUpload();
        }
    }

    /**
     * Chooses the operation from eTag and status. An eTag of zero or less is a create; otherwise
     * DELETED is a delete and anything else an update. For example, eTag 5 with NORMAL builds an
     * update, and eTag 0 with DELETED throws.
     */
    private UploadOperation createUploadOp(SyncServerAdapter adapter, SyncRecord localRecord) {
        SyncFactory factory = new SyncFactory(adapter);
        if (localRecord.eTag <= 0) { // create
            if (localRecord.type == null) {
                throw new IllegalStateException("type is required for create");
            }
            if (localRecord.status != RecordStatus.NORMAL) {
                throw new IllegalStateException("Cannot create a deleted record");
            }
            return factory.newCreateOp(localRecord.type, localRecord.id, localRecord.uniqueKey,
                    localRecord.parentId, localRecord.contentJson, localRecord.assetEntities);
        } else if (localRecord.status == RecordStatus.DELETED) { // delete
            if (localRecord.type == null) {
                throw new IllegalStateException("type is required for delete");
            }
            if (localRecord.id == null) {
                throw new IllegalStateException("id is required for delete");
            }
            // A delete may carry only type, id and eTag.
            if (localRecord.uniqueKey != null || localRecord.assetEntities != null
                    || localRecord.contentJson != null || localRecord.parentId != null) {
                throw new IllegalStateException("do not set data fields for delete");
            }

            return factory.newDeleteOp(localRecord.type, localRecord.id, localRecord.eTag);
        } else { // update
            if (localRecord.type == null) {
                throw new IllegalStateException("type is required for update");
            }
            if (localRecord.id == null) {
                throw new IllegalStateException("id is required for update");
            }
            return factory.newUpdateOp(localRecord.type, localRecord.id, localRecord.uniqueKey,
                    localRecord.parentId, localRecord.contentJson, localRecord.eTag, localRecord.assetEntities);
        }
    }

    /**
     * Makes up to three attempts. On a successful batch it walks the sub-results. If every one is
     * retriable, it sleeps RETRY_INTERVALS[i] and re-executes the same batch; otherwise it swaps
     * the follow-ups into batch and returns true. A retriable batch failure moves to the next
     * attempt with no pause, while other failures, SyncException, interruption or running out of
     * attempts return false.
     */
    private boolean commitBatch(SyncServerAdapter adapter, UploadClient client, Batch batch, int maxBatchSize,
                                HashSet<SyncRecord> badRecords) {
        try {
            for (int i = 0; i < RETRY_INTERVALS.length; i++) {
                if (Thread.currentThread().isInterrupted()) {
                    return false;
                }

                BatchUploadOperation.Result ret = batch.batchOp.execute();

                if (ret.isSuccess()) {
                    Batch nextBatch = new Batch(adapter, maxBatchSize);
                    int retriableCount = 0;
                    for (int j = 0; j < ret.getSubResultCount(); j++) {
                        // Stays null for a plain success and for failures that are neither
                        // retriable nor invalid, so those records get no follow-up; the latter
                        // also get no callback.
                        SyncRecord nextRecord = null;
                        UploadOperation.Result subRet = ret.getSubResultAt(j);

                        if (subRet.isSuccess()) {
                            if (subRet.getConflictType() == Constants.ConflictType.NONE) {
                                client.onRecordUploaded(batch.localIds.get(j),
                                        batch.localRecords.get(j), subRet.getRecord());
                            } else {
                                // The record is added before the callback, so a callback returning
                                // that same record is detected by the contains check. The check
                                // only logs, and the returned record is still queued.
                                badRecords.add(batch.localRecords.get(j));
                                nextRecord = client.onUploadConflict(batch.localIds.get(j),
                                        subRet.getConflictType(), batch.localRecords.get(j), subRet.getConflictRecord());
                                if (badRecords.contains(nextRecord)) {
                                    Log.wtf(TAG, "onUploadConflict: Repetitive bad record");
                                }
                            }
                        } else if (subRet.isRetriable()) {
                            // A retriable record is resent unchanged in the next batch.
                            nextRecord = batch.localRecords.get(j);
                            retriableCount++;
                        } else if (isInvalidRecord(subRet.getErrorType())) {
                            badRecords.add(batch.localRecords.get(j));
                            nextRecord = client.onInvalidRecord(batch.localIds.get(j),
                                batch.localRecords.get(j), subRet.getErrorType());
                            if (badRecords.contains(nextRecord)) {
                                Log.wtf(TAG, "onUploadConflict: Repetitive bad record");
                            }
                        }

                        // Create follow up operation if nextRecord is not null
                        if (nextRecord != null) {
                            nextBatch.batchOp.add(createUploadOp(adapter, nextRecord));
                            nextBatch.localRecords.add(nextRecord);
                            // The follow-up keeps the original local id, so later callbacks name
                            // the same local entry.
                            nextBatch.localIds.add(batch.localIds.get(j));
                        }

                    }
                    // Only when every sub-result was retriable is the batch kept and retried after
                    // a pause. One other outcome is enough to move on to nextBatch, which then
                    // holds the retriable records along with the follow-ups.
                    if (retriableCount != ret.getSubResultCount()) {
                        // replace current batch with next batch to flush
                        batch.batchOp = nextBatch.batchOp;
                        batch.localRecords = nextBatch.localRecords;
                        batch.localIds = nextBatch.localIds;
                        return true;
                    }
                    // sleep for RETRY_INTERVALS[i] milliseconds
                    Thread.sleep(RETRY_INTERVALS[i]);
                } else {
                    // Goes to the next attempt immediately, without a sleep.
                    if (ret.isRetriable()) {
                        continue;
                    } else {
                        Log.w(TAG, "BatchResult Error:" + ret.getErrorType() + " description:"
                                + ret.getDescription());
                        return false;
                    }
                }
            }
        } catch (SyncException e) {
            // A SyncException from execute ends the commit with false after logging, and upload
            // then returns false.
            Log.w(TAG, "SyncException in commitBatch()", e);
        } catch (InterruptedException e) {
            // Thread.sleep clears the interrupt status when it throws, so upload stops here only
            // because commitBatch returns false.
            Log.w(TAG, "InterruptedException in commitBatch()", e);
        }
        return false;
    }

    /**
     * 下载数据.
     * <p>
     * 设置好{@link PdcSyncer.DownloadClient}后，{@link PdcSyncer.DownloadClient}会自动回调函数，通知服务器数据到来
     * </p>
     *
     * @param adapter 需要第三方去实现的接口. 接入方提供服务器的地址和API的结果.
     * @param client  需要第三方去实现的接口,接入方处理下载数据的地方.
     * @return {@code true}表示下载完成，{@code false}表示发生了错误
     */
    public boolean download(SyncServerAdapter adapter, DownloadClient client) {
        // As in upload, the quota is counted before onBeginDownload is asked.
        if (!ensureQuotaNotExceeded(QN_DOWNLOAD, QT_DOWNLOAD)) {
            return false;
        }

        if (!client.onBeginDownload()) {
            return false;
        }

        try {
            // With no saved token this is null, so a first download starts without one.
            String syncToken = getSyncToken(adapter.getAppId(), adapter.getSpaceId());
            // Defaults to -1 when nothing is saved for this app and space.
            long watermark = getWatermark(adapter.getAppId(), adapter.getSpaceId());

            DownloadOperation.Result ret = null;
            do {
                if (Thread.currentThread().isInterrupted()) {
                    return false;
                }
                // execute a download op
                for (int i = 0; i < RETRY_INTERVALS.length; i++) {
                    // A fresh operation for each attempt, always with the same token.
                    DownloadOperation retOp = new DownloadOperation(adapter, syncToken);
                    ret = retOp.execute();

                    if (ret.isSuccess()) {
                        break;
                    }
                    // Sleeps after each retriable failure, including the last one, and then leaves
                    // the loop with an unsuccessful ret.
                    if (ret.isRetriable()) {
                        // sleep for RETRY_INTERVALS[i] milliseconds
                        Thread.sleep(RETRY_INTERVALS[i]);
                    } else {
                        return false;
                    }
                }

                // receive records from server
                if (ret.isSuccess()) {
                    // callback for customer to process server data
                    boolean allProcessed = true;
                    // Every record on the page is offered even after one returns false. The method
                    // then returns false without saving the token, so the next download asks again
                    // from the old token.
                    for (int i = 0; i < ret.getRecordCount(); i++) {
                        if (!client.onRecordDownloaded(ret.getRecordAt(i))) {
                            allProcessed = false;
                        }
                    }
                    if (!allProcessed) {
                        return false;
                    }

                    // update syncToken and local watermark
                    syncToken = ret.getSyncToken();
                    // Saved after each page, so a failure on a later page resumes from here.
                    watermark = ret.getWatermark();
                    saveSyncToken(adapter.getAppId(), adapter.getSpaceId(),
                            syncToken, watermark);
                } else if (shouldResync(ret.getErrorType())) {
                    client.onResync();
                    clearSyncToken(adapter.getAppId(), adapter.getSpaceId());
                }
            } while (ret.hasMore());
        } catch (InterruptedException e) {
            // Only Thread.sleep in the retry loop throws this here.
            Log.w(TAG, "InterruptedException in download()", e);
            return false;
        } catch (SyncException e) {
            Log.w(TAG, "SyncException in download()", e);
            return false;
        } finally {
            client.onEndDownload();
        }
        return true;
    }

    /**
     * 清除本地缓存的同步参数, 包括syncToken和watermark.
     *
     * @param appId    在{@link SyncServerAdapter#getAppId()}或开发者联盟申请的<b>应用ID</b>
     * @param spaceIds 用户同步的spaceIds
     */
    public void clearSyncToken(String appId, String[] spaceIds) {
        // All removals go through one editor and one commit. For example, appId "a" and spaceId
        // "s" remove "pdc_syncToken_a_s" and "pdc_watermark_a_s".
        SharedPreferences.Editor edit = mPrefs.edit();
        for (String spaceId : spaceIds) {
            edit.remove(PREF_KEY_PDC_SYNCTOKEN + appId + "_" + spaceId)
                    .remove(PREF_KEY_PDC_WATERMARK + appId + "_" + spaceId);
        }
        edit.commit();
    }

    /**
     * 清除本地缓存的同步参数, 包括syncToken和watermark.
     *
     * @param appId   在{@link SyncServerAdapter#getAppId()}或开发者联盟申请的<b>应用ID</b>
     * @param spaceId 用户同步的spaceId
     */
    public void clearSyncToken(String appId, String spaceId){
        clearSyncToken(appId, new String[]{spaceId});
    }

    /**
     * Both values are written in one commit, so token and watermark are saved together.
     */
    private void saveSyncToken(String appId, String spaceId, String syncToken, long watermark) {
        mPrefs.edit()
                .putString(PREF_KEY_PDC_SYNCTOKEN + appId + "_" + spaceId, syncToken)
                .putLong(PREF_KEY_PDC_WATERMARK + appId + "_" + spaceId, watermark)
                .commit();
    }

    private String getSyncToken(String appId, String spaceId) {
        return mPrefs.getString(PREF_KEY_PDC_SYNCTOKEN + appId + "_" + spaceId, null);
    }

    private long getWatermark(String appId, String spaceId) {
        return mPrefs.getLong(PREF_KEY_PDC_WATERMARK + appId + "_" + spaceId, -1);
    }

    private boolean ensureQuotaNotExceeded(String quotaName, int quotaLimit) {
        String countKey = PREF_KEY_QUOTA_COUNT + quotaName;
        String dayKey = PREF_KEY_QUOTA_DAY + quotaName;
        long lastDay = mPrefs.getLong(dayKey, 0);
        // Whole days since the epoch in UTC, e.g. 172800000 ms gives day 2; the count starts over
        // when this differs from the stored day.
        long today = System.currentTimeMillis() / 86400000;
        int count = 0;
        if (today == lastDay) {
            count = mPrefs.getInt(countKey, 0);
        }
        // A stored count of 1000 for today becomes 1001, which is over the limit, so the call is
        // rejected and nothing is written. On a new day the count restarts at 1.
        count++;
        if (count > quotaLimit) {
            Log.wtf(TAG, "quota " + quotaName + "exceeds limit " + quotaLimit);
            return false;
        } else {
            mPrefs.edit().putLong(dayKey, today).putInt(countKey, count).commit();
            return true;
        }
    }

    public boolean shouldResync(ErrorType errorType) {
        return errorType == ErrorType.NEED_RESYNC;
    }

    /**
     * Only UNRETRIABLE_ERROR counts; commitBatch drops other non-retriable failed sub-results
     * without a callback.
     */
    public boolean isInvalidRecord(ErrorType errorType) {
        return errorType == ErrorType.UNRETRIABLE_ERROR;
    }
}
