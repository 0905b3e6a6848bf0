package mvp;

import android.content.Context;
import android.os.Bundle;

/**
 * A model: it keeps the application context and the arguments it was made with; subclasses set
 * themselves up in onInit and cancel their work in onRelease.
 */
public class BaseModel implements com.miui.tsmclient.common.mvp.IModel {
    private Context mContext;
    private Bundle mArguments;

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

    public void init(Context context, Bundle arguments) {
        mContext = context == null ? null : context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mArguments = arguments;
        onInit();
    }

    protected void onInit() {
    }

    public Context getContext() {
        return mContext;
    }

    public Bundle getArguments() {
        return mArguments;
    }

    public void release() {
        onRelease();
    }

    protected void onRelease() {
    }
}
