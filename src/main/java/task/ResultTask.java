/*
 * Adapts a synchronous job to an RxJava OnSubscribe. For each subscription it builds a fresh
 * result object by reflection, lets execute fill it, and emits it once with onNext, then
 * onCompleted. An exception thrown from execute goes to onError.
 */
package task;

import android.content.Context;

import com.miui.dalmedor.util.Logger;
import rx.Observable;
import rx.Subscriber;

public abstract class ResultTask<R> implements Observable.OnSubscribe<R> {
    private Context context;
    private Class<R> resultClass;
    private R result;


    /**
     * Void is rejected because it has no instance that newInstance could create.
     */
    public ResultTask(Context context, Class<R> resultClass) {
        this.resultClass = resultClass;
        this.context = context;
        if (Void.class.equals(this.resultClass)) {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public void call(Subscriber<? super R> resultObserver) {
        try {
            // Instantiation failures are thrown as IllegalStateException out of call rather than
            // sent to onError. The result field is overwritten on every subscription.
            result = resultClass.newInstance();
        } catch (InstantiationException e) {
            throw new IllegalStateException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        try {
            execute(result);
            resultObserver.onNext(result);
            resultObserver.onCompleted();
        } catch (Exception e) {
            Logger.e("error when running task", e);
            resultObserver.onError(e);
        }
    }

    protected abstract void execute(R result);

    public Context getContext() {
        return context;
    }
}
