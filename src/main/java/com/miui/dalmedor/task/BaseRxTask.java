/*
 * Runs a load step as an RxJava OnSubscribe. Each subscription builds a fresh result object by
 * reflection and lets the subclass fill it in doLoad. The result is then emitted once and followed
 * by onCompleted, or onError is reported if doLoad throws.
 */
package com.miui.dalmedor.task;

import android.content.Context;

import com.miui.dalmedor.util.LogUtils;

import rx.Observable;
import rx.Subscriber;

public abstract class BaseRxTask<R> implements Observable.OnSubscribe<R> {
    private R mResult;
    private Context mContext;
    private Class<R> mResultClazz;

    public BaseRxTask(Context context, Class<R> clazz) {
        this.mResultClazz = clazz;
        this.mContext = context;
        // Void is refused because its constructor is not accessible, so the reflective creation in
        // call could never succeed.
        if (Void.class.equals(mResultClazz)) {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public void call(Subscriber<? super R> subscriber) {
        try {
            // This needs a public no-argument constructor. A failure here is thrown out of call
            // rather than passed to onError, and each subscription replaces mResult.
            mResult = mResultClazz.newInstance();
        } catch (InstantiationException e) {
            throw new IllegalStateException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }

        try {
            doLoad(mResult);
            subscriber.onNext(mResult);
            subscriber.onCompleted();
        } catch (Exception e) {
            LogUtils.e("error when running task", e);
            subscriber.onError(e);
        }
    }

    protected abstract void doLoad(R result);

    public Context getContext() {
        return mContext;
    }
}
