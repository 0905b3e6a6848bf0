/*
 * Gives each model a weakly held context, an optional result listener and its own cached thread
 * pool, with init and onDestroy as hooks for subclasses. attach stores the context and listener
 * and then runs init. release clears the listener, runs onDestroy and shuts the pool down, after
 * which execute can no longer run work.
 */
package com.miui.dalmedor.model;

import android.content.Context;
import android.os.Bundle;

import base.BaseModel;
import base.ResultListener;
import com.miui.dalmedor.util.AppEnvironment;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ModelBase implements BaseModel {
    private ExecutorService executor;
    private ResultListener listener;
    private WeakReference<Context> contextRef;

    public ModelBase() {
        executor = Executors.newCachedThreadPool();
    }

    /**
     * Needs a public no-argument constructor. Any reflection failure is rethrown as
     * IllegalArgumentException carrying only the original message.
     */
    public static <T extends ModelBase> T createInstance(Context context, Class<T> tClass) {
        try {
            T inst = tClass.newInstance();
            inst.attach(context, null);
            return inst;
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    @Override
    public void attach(Context context, ResultListener listener) {
        contextRef = new WeakReference<>(context);
        this.listener = listener;
        init();
    }

    // Falls back to the application context once the weak reference is gone.
    public Context getContext() {
        Context context = null;
        if(contextRef != null){
            context = contextRef.get();
        }
        if(context == null){
            context = AppEnvironment.getContext();
        }
        return context;
    }

    protected final void sendCode(int code) {
        sendResult(code, null);
    }

    protected final void sendResult(int code, Bundle data) {
        // A null bundle is replaced with an empty one so listeners never see null; with no
        // listener set, the result is dropped.
        if (data == null) {
            data = new Bundle();
        }
        if (listener != null) {
            listener.onResult(code, data);
        }
    }

    protected void init() {
    }

    protected void onDestroy() {

    }

    protected void execute(Runnable runnable) {
        this.executor.submit(runnable);
    }

    @Override
    public void release() {
        // The listener is cleared before onDestroy, so results sent during teardown are dropped;
        // shutdownNow then interrupts running tasks.
        this.listener = null;
        onDestroy();
        this.executor.shutdownNow();
    }
}
