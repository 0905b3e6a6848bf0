package com.miui.tsmclient.presenter;

import android.content.Context;
import android.os.Bundle;

import com.miui.tsmclient.common.mvp.IModel;
import com.miui.tsmclient.common.mvp.IPresenter;
import com.miui.tsmclient.common.mvp.IView;

import mvp.BaseModel;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.PublishSubject;

/**
 * Base of the contract presenters that FragmentView drives: it keeps the context, the screen's
 * arguments, the attached view and the subscribed models. Subclasses hook onInit, onAttach,
 * onDetach and onRelease; streams composed with bindToPresenter stop when the presenter is
 * released.
 */
public class BasePresenter<V extends IView> implements IPresenter<V> {
    protected Context mContext;
    private Bundle mArgs;
    private V mView;
    private final List<IModel> mModels = new ArrayList<>();
    private final PublishSubject<Object> mReleased = PublishSubject.create();

    @Override
    public void init(Context context, Bundle arguments) {
        mContext = context;
        mArgs = arguments;
        onInit();
    }

    @Override
    public void attach(V view) {
        mView = view;
        onAttach();
    }

    @Override
    public void detach() {
        onDetach();
        mView = null;
    }

    @Override
    public void subscribe(IModel model) {
        if (model != null && !mModels.contains(model)) {
            mModels.add(model);
            if (model instanceof BaseModel) {
                ((BaseModel) model).init(mContext, this::onChildModelChanged);
            }
        }
    }

    @Override
    public void unsubscribe(IModel model) {
        mModels.remove(model);
    }

    @Override
    public void release() {
        onRelease();
        mReleased.onNext(null);
        for (IModel model : new ArrayList<>(mModels)) {
            model.release();
        }
        mModels.clear();
        mView = null;
    }

    protected void onInit() {
    }

    protected void onAttach() {
    }

    protected void onDetach() {
    }

    protected void onRelease() {
    }

    /**
     * Called with a change a subscribed model reports.
     */
    protected void onChildModelChanged(int what, Bundle data) {
    }

    /** The attached view; null while detached. */
    public V getView() {
        return mView;
    }

    public Context getContext() {
        return mContext;
    }

    public Bundle getArgs() {
        return mArgs;
    }

    /** Delivers the composed stream on the main thread and ends it when this presenter is released. */
    protected <R> Observable.Transformer<R, R> bindToPresenter() {
        return observable -> observable.observeOn(AndroidSchedulers.mainThread()).takeUntil(mReleased);
    }
}
