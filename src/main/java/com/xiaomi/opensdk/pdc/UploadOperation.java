/*
 * Extends SyncOperation with an operation that can express itself as JSON and returns a per-record
 * Result carrying a conflict type, the stored record and the server's conflicting record.
 */
package com.xiaomi.opensdk.pdc;

import com.xiaomi.opensdk.pdc.Constants.ConflictType;
import com.xiaomi.opensdk.pdc.Constants.ErrorType;

import org.json.JSONObject;

public interface UploadOperation extends SyncOperation {
    class Result extends SyncOperation.Result {
        private final ConflictType mConflictType;
        private final SyncRecord mRecord;
        private final SyncRecord mConflictRecord;

        /**
         * commitBatch reads this only on success: NONE passes getRecord to onRecordUploaded, and
         * any other value passes getConflictRecord to onUploadConflict.
         */
        public ConflictType getConflictType() {
            return mConflictType;
        }

        public SyncRecord getRecord() {
            return mRecord;
        }

        public SyncRecord getConflictRecord() {
            return mConflictRecord;
        }

        public Result(boolean isSuccess, String description, ErrorType errorType, long retryTime,
                      String result, ConflictType conflictType,
                      SyncRecord record, SyncRecord conflictRecord) {
            super(isSuccess, description, errorType, retryTime, result);
            mConflictType = conflictType;
            mRecord = record;
            mConflictRecord = conflictRecord;
        }
    }

    JSONObject getOperationJson() throws SyncException;
}
