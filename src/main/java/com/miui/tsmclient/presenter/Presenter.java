package com.miui.tsmclient.presenter;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import mvp.BaseModel;
import mvp.BasePresenter;
import mvp.BaseView;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.PublishSubject;

/**
 * Base of the presenters that TsmBaseFragment drives: it keeps the context, the screen's arguments
 * and saved state, the attached view and the subscribed models. Subclasses hook onInit, onAttach,
 * onDetach and onRelease; streams composed with bindToPresenter stop when the presenter is
 * released.
 */
public class Presenter<T extends BaseView> implements BasePresenter {
    protected Context mContext;
    private Bundle mArgs;
    private Bundle mSavedState;
    private T mView;
    private final List<BaseModel> mModels = new ArrayList<>();
    private final PublishSubject<Object> mReleased = PublishSubject.create();

    @Override
    public void init(Context context, Bundle arguments, Bundle savedInstanceState) {
        mContext = context;
        mArgs = arguments;
        mSavedState = savedInstanceState;
        onInit();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(BaseView view) {
        mView = (T) view;
        onAttach();
    }

    @Override
    public void detach() {
        onDetach();
        mView = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void subscribe(BaseModel model) {
        if (model != null && !mModels.contains(model)) {
            mModels.add(model);
        }
    }

    @Override
    public void unsubscribe(BaseModel model) {
        mModels.remove(model);
    }

    @Override
    public void release() {
        onRelease();
        mReleased.onNext(null);
        for (BaseModel model : new ArrayList<>(mModels)) {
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
    public T getView() {
        return mView;
    }

    public Context getContext() {
        return mContext;
    }

    public Bundle getArgs() {
        return mArgs;
    }

    public Bundle getSavedState() {
        return mSavedState;
    }

    /** Delivers the composed stream on the main thread and ends it when this presenter is released. */
    protected <R> Observable.Transformer<R, R> bindToPresenter() {
        return observable -> observable.observeOn(AndroidSchedulers.mainThread()).takeUntil(mReleased);
    }
}
