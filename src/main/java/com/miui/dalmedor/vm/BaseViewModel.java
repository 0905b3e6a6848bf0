/*
 * Base AndroidViewModel that adds LoadState, an immutable holder pairing an int code with optional
 * data and a message, which subclasses post through LiveData.
 */
package com.miui.dalmedor.vm;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class BaseViewModel extends AndroidViewModel {
    public BaseViewModel(@NonNull Application application) {
        super(application);
    }

    public static class LoadState<T> {
        private final T data;
        private final String message;
        private final int code;

        /**
         * The code-only form leaves data null and the message empty, e.g. new LoadState<>(1) for
         * the loading state a subclass emits.
         */
        public LoadState(int code) {
            this(code, null, "");
        }

        public LoadState(int code, T data, String message) {
            this.data = data;
            this.message = message;
            this.code = code;
        }

        public T getData() {
            return data;
        }

        public String getMessage() {
            return message;
        }

        public int getCode() {
            return code;
        }
    }


    /**
     * Has source retention only, so the annotation is gone at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface DataLoadStateValue {
    }
}
