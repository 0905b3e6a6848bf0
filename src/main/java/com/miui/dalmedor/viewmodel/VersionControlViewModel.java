/*
 * Relays version-control checks from the shared CardUpdateManager singleton into two LiveData, one
 * holding the result code and one the VersionControlInfo. queryVersionControl passes the caller's
 * origin and card operation through and forwards each callback as it arrives.
 * getCurrentVersionControlInfo reads the manager's stored value directly, without waiting for a
 * query.
 */
package com.miui.dalmedor.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.miui.dalmedor.entity.VersionControlInfo;
import com.miui.dalmedor.util.CardUpdateManager;

import card.api.CardOperation;

public class VersionControlViewModel extends AndroidViewModel {

    private MutableLiveData<VersionControlInfo> versionControlLiveData = new ControlledLiveData<>();

    private MutableLiveData<Integer> resultCodeLiveData = new ControlledLiveData<>();

    public VersionControlViewModel(@NonNull Application application) {
        super(application);
    }

    public MutableLiveData<Integer> getResultCodeLiveData() {
        return resultCodeLiveData;
    }

    public VersionControlInfo getCurrentVersionControlInfo() {
        return CardUpdateManager.getInstance().getVersionControlInfo();
    }

    public MutableLiveData<VersionControlInfo> getVersionControlLiveData() {
        return versionControlLiveData;
    }

    public void queryVersionControl(final String from, final CardOperation cardOperation) {
        // Which callbacks fire, and how often, is decided by the manager; each callback just sets
        // the matching LiveData.
        CardUpdateManager.getInstance().queryVersionControl(getApplication(), from, cardOperation, new CardUpdateManager.VersionControlCallback() {
            @Override
            public void onResultCode(Integer resultCode) {
                resultCodeLiveData.setValue(resultCode);
            }

            @Override
            public void onVersionControl(VersionControlInfo versionControlInfo) {
                versionControlLiveData.setValue(versionControlInfo);
            }

        });
    }
}
