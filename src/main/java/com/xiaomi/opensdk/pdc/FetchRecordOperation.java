/*
 * Fetches one record by id. execute passes the operation to the adapter's fetchRecord method,
 * which reads the id back through getId, and the result wraps the single record returned.
 */
package com.xiaomi.opensdk.pdc;

public class FetchRecordOperation implements SyncOperation {
    public static class Result extends SyncOperation.Result {
        private final SyncRecord mRecord;

        public SyncRecord getRecord() {
            return mRecord;
        }

        public Result(boolean isSuccess,
                      String rawResultText,
                      Constants.ErrorType errorType,
                      long code,
                      String message,
                      SyncRecord record) {
            super(isSuccess, rawResultText, errorType, code, message);
            mRecord = record;
        }
    }

    private final SyncServerAdapter mSyncServer;
    private final String mId;

    public FetchRecordOperation(SyncServerAdapter syncServer, String id) {

        // Unlike the other fetch operations here, the id is required as well as the adapter, so a
        // request without a target fails when it is constructed rather than at execute.
        if (syncServer == null || id == null) {
            throw new IllegalArgumentException("null parameters");
        }

        mSyncServer = syncServer;
        mId = id;
    }

    @Override
    public Result execute() throws SyncException {
        return mSyncServer.fetchRecord(this);
    }

    public SyncServerAdapter getServerConnector() {
        return mSyncServer;
    }

    public String getId() {
        return mId;
    }
}
