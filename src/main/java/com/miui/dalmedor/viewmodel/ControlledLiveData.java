/*
 * Wraps each observer so it receives a value only if that value was set while the wrapper was
 * registered, which stops LiveData from replaying an old value to a newly added observer. setValue
 * marks every wrapper before the base class dispatches, and each wrapper forwards once and then
 * clears its mark. In PreferFirstObserver mode, a value set with no observers is kept for the next
 * observe call.
 */
package com.miui.dalmedor.viewmodel;

import android.util.ArraySet;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

public class ControlledLiveData<T> extends MutableLiveData<T> {
    private final DispatchMode dispatchMode;
    /**
     * Identity lookup in findWrapper makes registering the same observer twice a no-op.
     */
    private final ArraySet<ObserverWrapper<T>> observers;
    /**
     * Set only in PreferFirstObserver mode when a value arrives with no observers.
     */
    private boolean pending;

    public ControlledLiveData(@NonNull DispatchMode dispatchMode) {
        this.dispatchMode = dispatchMode;
        this.observers = new ArraySet<>();
    }

    public ControlledLiveData() {
        this(DispatchMode.Normal);
    }

    @MainThread
    @Override
    public void observe(@NonNull LifecycleOwner owner, @NonNull Observer<? super T> observer) {
        if (findWrapper(observer) == null) {
            ObserverWrapper<T> wrapper = new ObserverWrapper<T>(observer);
            // The new wrapper takes the kept value, so LiveData's replay on activation is
            // forwarded instead of dropped.
            if (pending) {
                pending = false;
                wrapper.setPending();
            }
            observers.add(wrapper);
            super.observe(owner, wrapper);
        }
    }

    @MainThread
    @Override
    public void observeForever(@NonNull Observer<? super T> observer) {
        if (findWrapper(observer) == null) {
            ObserverWrapper<T> wrapper = new ObserverWrapper<>(observer);
            observers.add(wrapper);
            super.observeForever(wrapper);
        }
    }

    @MainThread
    @Override
    public void removeObserver(@NonNull Observer<? super T> observer) {
        // Accepts either a wrapper or the observer first passed in, searching by identity when the
        // plain remove fails.
        boolean removed = observers.remove(observer);
        if (!removed) {
            ObserverWrapper<T> wrapper = findWrapper(observer);
            removed = observers.remove(wrapper);
        }

        if (removed) {
            super.removeObserver(observer);
        }
    }

    @MainThread
    @Override
    public void setValue(T value) {
        // With no observer yet, the value is kept for the first one that registers
        if (dispatchMode == DispatchMode.PreferFirstObserver && observers.isEmpty()) {
            pending = true;
        }

        // Marks go on before super.setValue so the synchronous dispatch finds them; inactive
        // observers keep theirs until LiveData delivers on activation.
        for (ObserverWrapper<T> observer : observers) {
            observer.setPending();
        }
        super.setValue(value);
    }

    private ObserverWrapper<T> findWrapper(Observer<? super T> observer) {
        for (ObserverWrapper<T> wrapper : observers) {
            if (wrapper.getObserver() == observer) {
                return wrapper;
            }
        }

        return null;
    }

    private static final class ObserverWrapper<T> implements Observer<T> {
        private final Observer<? super T> observer;
        private boolean dispatched;

        public ObserverWrapper(@NonNull Observer<? super T> observer) {
            this.observer = observer;
        }

        @Override
        public void onChanged(T t) {
            // Forwards at most once per setValue; a redelivery of the same value is dropped.
            if (dispatched) {
                dispatched = false;
                observer.onChanged(t);
            }
        }

        public Observer<? super T> getObserver() {
            return observer;
        }

        public void setPending() {
            this.dispatched = true;
        }
    }
}
