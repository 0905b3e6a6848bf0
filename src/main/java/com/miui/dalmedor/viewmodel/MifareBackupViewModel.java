/*
 * Reads and writes a backup setting through DoorCardConfigRequest and RequestManager.
 * queryBackupStatus publishes the result on backupStatusLive, while saveBackupStatus only logs its
 * outcome. Both use the one backupQuery field: each call cancels the request held there before
 * sending a new one, and onCleared cancels the last. When the setting is reported as, or saved as,
 * enabled, preference "user_mifare_settings_tips" is set to 2.
 */
package com.miui.dalmedor.viewmodel;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.PreferenceUtils;

import network.RequestManager;
import network.ResultCallback;

import tsm.request.DoorCardConfigRequest;

public class MifareBackupViewModel extends AndroidViewModel {

    /**
     * Lets the anonymous callbacks publish on the private LiveData.
     */
    static MutableLiveData getBackupStatusLiveData(MifareBackupViewModel viewModel) {
        return viewModel.backupStatusLive;
    }

    /**
     * Return viewModel.context.
     */
    static Context getContext(MifareBackupViewModel viewModel) {
        return viewModel.context;
    }
    /**
     * The Application passed to the constructor; used for RequestManager and preferences.
     */
    private Context context;
    private MutableLiveData<Boolean> backupStatusLive = new MutableLiveData<Boolean>();
    private DoorCardConfigRequest backupQuery;

    @Override
    protected void onCleared() {
        // Cancels the request still pending and clears the field before the base cleanup.
        if (this.backupQuery != null) {
            RequestManager.getInstance(this.context).cancelRequest(this.backupQuery);
            this.backupQuery = null;
        }
        super.onCleared();
    }

    public MifareBackupViewModel(@NonNull Application application) {
        super(application);
        this.context = application;
    }

    public MutableLiveData<Boolean> getBackupStatus() {
        return this.backupStatusLive;
    }

    public void queryBackupStatus() {
        // Cancelling first means a response to an earlier query or save cannot arrive after this
        // one is sent.
        RequestManager.getInstance(this.context).cancelRequest(this.backupQuery);
        this.backupQuery = new DoorCardConfigRequest(new ResultCallback<DoorCardConfigRequest.DoorCardConfigResponse>() {
            public void onFailed(int n, String string2, DoorCardConfigRequest.DoorCardConfigResponse doorCardConfigResponse) {
                Logger.d("queryMifareCardBackupSettingStatus onFail called! errorMsg:" + string2 + " errorCode:" + n);
                // A failure publishes false, the same as a response that is not backupable.
                MifareBackupViewModel.getBackupStatusLiveData(MifareBackupViewModel.this).setValue(false);
            }

            public void onSuccess(DoorCardConfigRequest.DoorCardConfigResponse doorCardConfigResponse) {
                // A null response counts as not backupable.
                boolean bl = false;
                if (doorCardConfigResponse != null) {
                    bl = doorCardConfigResponse.isBackupable();
                }
                MifareBackupViewModel.getBackupStatusLiveData(MifareBackupViewModel.this).setValue(bl);
                if (bl) {
                    PreferenceUtils.putInt(MifareBackupViewModel.getContext(MifareBackupViewModel.this), "user_mifare_settings_tips", 2);
                }
            }
        });
        RequestManager.getInstance(this.context).sendRequest(this.backupQuery);
    }

    public void saveBackupStatus(final boolean b) {
        RequestManager.getInstance(this.context).cancelRequest(this.backupQuery);
        // The requested value b is given to the request. The preference is written only when the
        // save succeeds with b true, and backupStatusLive is not changed here.
        this.backupQuery = new DoorCardConfigRequest(b, new ResultCallback<DoorCardConfigRequest.DoorCardConfigResponse>() {
            public void onFailed(int n, String string2, DoorCardConfigRequest.DoorCardConfigResponse doorCardConfigResponse) {
                Logger.d("saveMifareCardBackupSettingStatus onFail called! errorMsg:" + string2 + " errorCode:" + n);
            }

            public void onSuccess(DoorCardConfigRequest.DoorCardConfigResponse doorCardConfigResponse) {
                Logger.d("saveMifareCardBackupSettingStatus onSuccess:");
                if (b) {
                    PreferenceUtils.putInt(MifareBackupViewModel.getContext(MifareBackupViewModel.this), "user_mifare_settings_tips", 2);
                }
            }
        });
        RequestManager.getInstance(this.context).sendRequest(this.backupQuery);
    }
}
