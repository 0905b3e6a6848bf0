package base;

import android.content.Context;

/**
 * A model a screen or service attaches with its context and the listener that gets its results,
 * and releases when done.
 */
public interface BaseModel {
    void attach(Context context, ResultListener listener);

    void release();
}
