/*
 * Requests the child records of one parent, identified by type and id, and can resume from a
 * cursor. execute hands the operation to the adapter's fetchChildren method, which reads these
 * values through the getters. The result carries a page of records, the cursor to use next and a
 * more-available flag, so a caller can keep paging by building a new operation with the returned
 * cursor while hasMore is true.
 */
package com.xiaomi.opensdk.pdc;

import java.util.ArrayList;

public class FetchChildrenOperation implements SyncOperation {

    public static class Result extends SyncOperation.Result {
        private final String mCursor;
        private final boolean mHasMore;
        private final ArrayList<SyncRecord> mRecords;

        public String getCursor() {
            return mCursor;
        }

        public boolean hasMore() {
            return mHasMore;
        }

        /**
         * A null record list is reported as zero records, so loops bounded by this count do
         * nothing on an empty page.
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
                      String cursor,
                      boolean hasMore,
                      ArrayList<SyncRecord> records) {
            super(isSuccess, rawResultText, errorType, code, message);
            mCursor = cursor;
            mHasMore = hasMore;
            mRecords = records;
        }
    }

    private final SyncServerAdapter mSyncServer;
    private final String mParentType;
    private final String mParentId;
    private final String mCursor;

    public FetchChildrenOperation(
            SyncServerAdapter syncServer, String parentType, String parentId, String cursor) {
        // Only the adapter is required, and parent type, parent id and cursor may each be null.
        if (syncServer == null) {
            throw new IllegalArgumentException("null parameters");
        }

        mSyncServer = syncServer;
        mParentType = parentType;
        mParentId = parentId;
        mCursor = cursor;
    }

    @Override
    public Result execute() throws SyncException {
        return mSyncServer.fetchChildren(this);
    }

    public SyncServerAdapter getServerConnector() {
        return mSyncServer;
    }

    public String getParentType() {
        return mParentType;
    }

    public String getParentId() {
        return mParentId;
    }

    public String getCursor() {
        return mCursor;
    }
}
