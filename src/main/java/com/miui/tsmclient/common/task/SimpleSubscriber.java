package com.miui.tsmclient.common.task;

import com.miui.dalmedor.util.Logger;

import rx.Subscriber;

/**
 * A subscriber that only logs: the completion with its message, an error with its message and
 * cause. Subclasses override what they need, usually onNext.
 */
public class SimpleSubscriber<T> extends Subscriber<T> {
    private final String completedMessage;
    private final String errorMessage;

    public SimpleSubscriber() {
        this(null, null);
    }

    public SimpleSubscriber(String errorMessage) {
        this(null, errorMessage);
    }

    public SimpleSubscriber(String completedMessage, String errorMessage) {
        this.completedMessage = completedMessage;
        this.errorMessage = errorMessage;
    }

    @Override
    public void onCompleted() {
        if (completedMessage != null) {
            Logger.d(completedMessage);
        }
    }

    @Override
    public void onError(Throwable e) {
        Logger.e(errorMessage == null ? "SimpleSubscriber error occurred" : errorMessage, e);
    }

    @Override
    public void onNext(T t) {
    }
}
