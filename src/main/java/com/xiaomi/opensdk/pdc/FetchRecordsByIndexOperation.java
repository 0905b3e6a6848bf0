/*
 * Describes a range query over a named index, bounded by optional begin and end keys given as JSON
 * objects and optionally run in reverse order. execute passes the operation to the adapter's
 * fetchRecordsByIndex method, which reads the range back through the getters. The result returns a
 * page of records, a more-available flag and a begin key, which a caller can feed into a new
 * operation to continue the scan.
 */
package com.xiaomi.opensdk.pdc;

import java.util.ArrayList;

import org.json.JSONObject;

public class FetchRecordsByIndexOperation implements SyncOperation {

    public static class Result extends SyncOperation.Result {
        private final JSONObject mBeginKey;
        private final boolean mHasMore;
        private final ArrayList<SyncRecord> mRecords;

        public JSONObject getBeginKey() {
            return mBeginKey;
        }

        public boolean hasMore() {
            return mHasMore;
        }

        /**
         * Returns zero for a null record list, so an empty page needs no special handling.
         */
        public int getRecordCount() {
            return mRecords == null ? 0 : mRecords.size();
        }

        public SyncRecord getRecordAt(int index) {
            return mRecords.get(index);
        }

        public Result(boolean isSuccess,
                      String rawResultText,
                      Constants.ErrorType errorType,
                      long code,
                      String message,
                      JSONObject beginKey,
                      boolean hasMore,
                      ArrayList<SyncRecord> records) {
            super(isSuccess, rawResultText, errorType, code, message);

            mBeginKey = beginKey;
            mHasMore = hasMore;
            mRecords = records;
        }
    }

    private final SyncServerAdapter mSyncServer;
    private final JSONObject mBeginKey;
    private final JSONObject mEndKey;
    private final String mIndexName;
    private final boolean mIsReverse;

    /**
     * Only the adapter is checked for null. The index name and both keys are stored as given and
     * not copied, so later changes to the JSON objects are seen by getBeginKey and getEndKey.
     */
    public FetchRecordsByIndexOperation(SyncServerAdapter syncServer,
                                        String indexName,
                                        JSONObject beginKey,
                                        JSONObject endKey,
                                        boolean isReverse) {
        if (syncServer == null) {
            throw new IllegalArgumentException("null parameters");
        }

        mSyncServer = syncServer;
        mBeginKey = beginKey;
        mEndKey = endKey;
        mIndexName = indexName;
        mIsReverse = isReverse;
    }

    @Override
    public Result execute() throws SyncException {
        return mSyncServer.fetchRecordsByIndex(this);
    }

    public SyncServerAdapter getServerConnector() {
        return mSyncServer;
    }

    public JSONObject getBeginKey() {
        return mBeginKey;
    }

    public JSONObject getEndKey() {
        return mEndKey;
    }

    public String getIndexName() {
        return mIndexName;
    }

    public boolean isReverse() {
        return mIsReverse;
    }
}
