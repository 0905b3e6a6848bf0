/*
 * Describes one download request, carrying the server adapter and an optional sync token. execute
 * passes the operation to the adapter's download method, which can read the token back through the
 * getters. The result holds the returned records along with a watermark, a new sync token and a
 * more-available flag, which a caller can use to continue with another operation built from the
 * returned token.
 */
package com.xiaomi.opensdk.pdc;

import java.util.ArrayList;

public class DownloadOperation implements SyncOperation {
    public static class Result extends SyncOperation.Result {
        private long mWatermark;
        private String mSyncToken;
        private boolean mHasMore;
        private ArrayList<SyncRecord> mRecords;

        public long getWatermark() {
            return mWatermark;
        }

        public String getSyncToken() {
            return mSyncToken;
        }

        public boolean hasMore() {
            return mHasMore;
        }

        /**
         * A null record list counts as zero records, and getRecordAt expects an index below this
         * count.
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
                      long watermark,
                      String syncToken,
                      boolean hasMore,
                      ArrayList<SyncRecord> records) {
            super(isSuccess, rawResultText, errorType, code, message);

            mWatermark = watermark;
            mSyncToken = syncToken;
            mHasMore = hasMore;
            mRecords = records;
        }
    }

    private final SyncServerAdapter mSyncServer;
    private final String mSyncToken;

    public DownloadOperation(SyncServerAdapter syncServer, String syncToken) {
        if (syncServer == null) {
            throw new IllegalArgumentException("null parameters");
        }

        mSyncServer = syncServer;
        // The token is not checked, so null is accepted, unlike the adapter.
        mSyncToken = syncToken;
    }

    @Override
    public Result execute() throws SyncException {
        return mSyncServer.download(this);
    }

    public SyncServerAdapter getServerConnector() {
        return mSyncServer;
    }

    public String getSyncToken() {
        return mSyncToken;
    }
}
