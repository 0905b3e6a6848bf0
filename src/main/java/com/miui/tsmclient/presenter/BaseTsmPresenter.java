package com.miui.tsmclient.presenter;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import base.BaseModel;
import mvp.BaseView;

/**
 * Shared base for this package's presenters. Besides Presenter's models it takes the models built
 * on ModelBase: subscribing attaches one with the presenter's context, and each result it sends
 * reaches onChildModelChanged on the main thread; a result that arrives while no view is attached
 * waits for the next attach. Unsubscribing releases the model.
 */
public class BaseTsmPresenter<T extends BaseView> extends Presenter<T> {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<Runnable> mPendingResults = new ArrayList<>();

    protected void subscribe(BaseModel model) {
        model.attach(getContext(), (code, data) -> mMainHandler.post(() -> whenAttached(() -> onChildModelChanged(code, data))));
    }

    protected void unsubscribe(BaseModel model) {
        if (model != null) {
            model.release();
        }
    }

    /**
     * Calls the view now if it is attached, else at the next attach: the view is attached only
     * while the screen is resumed, and a screen gets its activity results before it resumes.
     */
    protected void whenAttached(Runnable call) {
        if (getView() == null) {
            mPendingResults.add(call);
            return;
        }
        call.run();
    }

    @Override
    protected void onAttach() {
        super.onAttach();
        List<Runnable> pending = new ArrayList<>(mPendingResults);
        mPendingResults.clear();
        for (Runnable result : pending) {
            if (getView() != null) {
                result.run();
            }
        }
    }

    @Override
    protected void onRelease() {
        mPendingResults.clear();
        super.onRelease();
    }
}
