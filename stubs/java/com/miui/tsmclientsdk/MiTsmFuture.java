// Stand-in for the maker's TSM client SDK (com.miui.tsmclientsdk): the pending result of a service call.
package com.miui.tsmclientsdk;

import android.os.Bundle;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Completed once by the call's callback. An error completes it with a Bundle holding
 * key_result_code and key_result_msg, the keys the service's own results use.
 */
public class MiTsmFuture {
    public static final String KEY_RESULT_CODE = "key_result_code";
    public static final String KEY_RESULT_MSG = "key_result_msg";

    private final CountDownLatch mDone = new CountDownLatch(1);
    private volatile Bundle mResult;

    public void setResult(Bundle result) {
        if (mDone.getCount() > 0) {
            mResult = result;
            mDone.countDown();
        }
    }

    public void setError(int code, String msg) {
        Bundle error = new Bundle();
        error.putInt(KEY_RESULT_CODE, code);
        error.putString(KEY_RESULT_MSG, msg);
        setResult(error);
    }

    public Bundle getResult() throws InterruptedException {
        mDone.await();
        return mResult;
    }

    public Bundle getResult(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
        if (!mDone.await(timeout, unit)) {
            throw new TimeoutException("no result within " + timeout + " " + unit);
        }
        return mResult;
    }
}
