package com.miui.dalmedor.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.t_2;

import com.miui.tsmclient.entity.BLECarKeyInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.tsmclient.model.ServiceResult;

import gc.f_2;

import callback.LoggingObserver;

public class DeleteCardViewModel extends AndroidViewModel {
    private f_2 subscription;
    private t_2<ServiceResult> deleteResult = new t_2<>();

    public DeleteCardViewModel(@NonNull Application application) {
        super(application);
    }

    private ServiceResult removeCard(BLECarKeyInfo item) throws Exception {
        return CardInfoManager.getInstance(getApplication()).deleteCard(item, null);
    }

    @Override
    protected void onCleared() {
        f_2 previous = this.subscription;
        if (previous != null) {
            previous.unsubscribe();
        }
        super.onCleared();
    }

    /**
     * Errors are ignored and post nothing to deleteResult. Each call overwrites subscription
     * without unsubscribing the previous one, so onCleared cancels only the latest deletion.
     */
    public void deleteCard(final BLECarKeyInfo item) {
        this.subscription = gc.a_2.n(() -> removeCard(item)).B(mc.a_2.b()).t(ic.a_2.b()).z(new LoggingObserver<ServiceResult>() {
            @Override
            public void onNext(ServiceResult data) {
                deleteResult.n(data);
            }

            @Override
            public void onError(Throwable e) {
            }
        });
    }

    public t_2<ServiceResult> getDeleteResult() {
        return this.deleteResult;
    }
}
