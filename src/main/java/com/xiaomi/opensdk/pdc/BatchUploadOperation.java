/*
 * Groups upload operations into one list that goes to the server adapter in a single call: execute
 * hands the whole list to batchUpload and returns the combined result. Callers fill the list
 * through the inherited ArrayList methods before calling execute.
 */
package com.xiaomi.opensdk.pdc;

import java.util.ArrayList;

public class BatchUploadOperation extends ArrayList<UploadOperation> implements SyncOperation {
    private static final long serialVersionUID = 1L;

    public static class Result extends SyncOperation.Result {
        private ArrayList<UploadOperation.Result> mSubResults;

        /**
         * Reports zero when no per-item results were supplied, so callers can loop from zero to
         * this count without a null check.
         */
        public int getSubResultCount() {
            return mSubResults == null ? 0 : mSubResults.size();
        }

        public UploadOperation.Result getSubResultAt(int index) {
            return mSubResults.get(index);
        }

        public Result(boolean isSuccess,
                      String rawResultText,
                      Constants.ErrorType errorType,
                      long code,
                      String message,
                      ArrayList<UploadOperation.Result> subResults) {
            super(isSuccess, rawResultText, errorType, code, message);
            mSubResults = subResults;
        }

    }

    private final SyncServerAdapter mSyncServer;

    public BatchUploadOperation(SyncServerAdapter syncServer) {
        if (syncServer == null) {
            throw new IllegalArgumentException("null parameters");
        }

        mSyncServer = syncServer;
    }

    @Override
    public Result execute() throws SyncException {
        return mSyncServer.batchUpload(this);
    }
}
