/*
 * Declares one server request that runs through execute and reports a Result holding a success
 * flag, an error type, a retry time, a description and a raw result text, with retriability judged
 * from the error type alone.
 */
package com.xiaomi.opensdk.pdc;

import android.text.TextUtils;

import com.xiaomi.opensdk.pdc.Constants.ErrorType;

public interface SyncOperation {
    /**
     * 执行一次操作
     *
     * @return 操作结果
     * @throws SyncException SyncException
     */
    Result execute() throws SyncException;

    class Result {
        private boolean mIsSuccess;
        private String mDescription;
        private ErrorType mErrorType;
        private long mRetryTime;
        private String mResult;

        public boolean isSuccess() {
            return mIsSuccess;
        }

        public String getResult() {
            return mResult;
        }

        /**
         * Appends the raw result when it is neither null nor empty, e.g. description "failed" and
         * result "timeout" give "failed [reason : timeout]".
         */
        public String getDescription() {
            if (!TextUtils.isEmpty(mResult)) {
                return mDescription + " [reason : " + mResult + "]";
            } else {
                return mDescription;
            }
        }

        public long getRetryTime() {
            return mRetryTime;
        }

        public ErrorType getErrorType() {
            return mErrorType;
        }

        /**
         * True only for RETRIABLE_ERROR; PdcSyncer uses this to decide whether to try again.
         */
        public boolean isRetriable() {
            return mErrorType == ErrorType.RETRIABLE_ERROR;
        }

        public Result(boolean isSuccess, String description, ErrorType errorType, long retryTime,
                      String result) {
            mIsSuccess = isSuccess;
            mDescription = description;
            mErrorType = errorType;
            mRetryTime = retryTime;
            mResult = result;
        }
    }
}
