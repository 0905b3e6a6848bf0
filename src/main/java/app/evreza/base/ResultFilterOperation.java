/*
 * Base for callback tasks whose subclasses decide, result by result, whether to accept it.
 */
package app.evreza.base;

import android.content.Context;

public abstract class ResultFilterOperation<R> extends DkfCallbackTask {


    public ResultFilterOperation(Context context) {
        super(context);
    }

    protected abstract boolean acceptResult(R result);
}
