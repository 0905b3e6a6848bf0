/*
 * Holds a single Boolean LiveData that starts with no value and can only be set to true, so
 * observers react once setFlag has been called.
 */
package com.miui.dalmedor.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public class FlagViewModel extends AndroidViewModel {
    private MutableLiveData<Boolean> flag;

    public FlagViewModel(@NonNull Application application) {
        super(application);
        flag = new MutableLiveData<>();
    }

    public LiveData<Boolean> getFlag() {
        return flag;
    }

    public void setFlag() {
        flag.setValue(true);
    }
}
