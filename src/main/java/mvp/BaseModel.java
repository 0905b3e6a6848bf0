package mvp;

import android.content.Context;
import android.os.Bundle;

import com.miui.tsmclient.common.mvp.IModel;
import com.miui.tsmclient.common.mvp.OnModelChangedListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A model: it keeps the application context and the listener it tells of its changes; subclasses
 * set themselves up in onInit and cancel their work in onRelease.
 */
public class BaseModel implements IModel {
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool();

    private Context mContext;
    private OnModelChangedListener mListener;

    /**
     * Makes a model of the class (which needs a no-argument constructor) and inits it.
     */
    public static <T extends BaseModel> T create(Context context, Class<T> modelClass) {
        try {
            T model = modelClass.getDeclaredConstructor().newInstance();
            model.init(context, null);
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + modelClass.getName(), e);
        }
    }

    public void init(Context context, OnModelChangedListener listener) {
        mContext = context == null ? null : context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mListener = listener;
        onInit();
    }

    protected void onInit() {
    }

    public Context getContext() {
        return mContext;
    }

    /** Tells the listener (if any) that the data named by what changed. */
    protected void notifyChanged(int what, Bundle data) {
        OnModelChangedListener listener = mListener;
        if (listener != null) {
            listener.onModelChanged(what, data);
        }
    }

    /** Tells the listener (if any) that the data named by what changed, with an empty bundle. */
    protected void notifyChanged(int what) {
        notifyChanged(what, new Bundle());
    }

    /** Runs the task on a background thread; its results go out through notifyChanged. */
    protected void runOnBackground(Runnable task) {
        BACKGROUND.execute(task);
    }

    @Override
    public void release() {
        mListener = null;
        onRelease();
    }

    protected void onRelease() {
    }
}
