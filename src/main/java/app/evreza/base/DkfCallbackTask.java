/*
 * Exposes the task's remote result callback so that subclass execute methods can pass it to
 * service calls.
 */
package app.evreza.base;

import android.content.Context;

import remote.IResultCallback;

public abstract class DkfCallbackTask extends DkfTask {

    public DkfCallbackTask(Context context) {
        super(context);
    }

    public IResultCallback getCallback() {
        return this.callback;
    }
}
