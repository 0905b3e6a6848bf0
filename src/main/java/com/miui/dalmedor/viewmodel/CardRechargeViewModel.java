/*
 * Loads recharge bulletins and deduct-service info for a card and publishes each into its own
 * LiveData, where null means the query failed. It builds on the card held by RechargeViewModel.
 * The bulletin model is created lazily on the first query and reused by later ones. onCleared
 * releases it only if it was ever created.
 */
package com.miui.dalmedor.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import com.miui.dalmedor.entity.BulletinResponseInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.DeductInfo;
import com.miui.dalmedor.model.BulletinModel;
import com.miui.dalmedor.model.DeductInfoModel;
import com.miui.dalmedor.util.Logger;

import callback.BulletinCallback;

import java.util.List;

public class CardRechargeViewModel extends RechargeViewModel {
    private final MutableLiveData<List<BulletinResponseInfo.BulletinInfo>> bulletinsState;
    private final MutableLiveData<DeductInfo> deductState;
    /**
     * Stays null until the first queryBulletin call.
     */
    private BulletinModel bulletinModel;

    public CardRechargeViewModel(@NonNull Application application) {
        super(application);
        bulletinsState = new MutableLiveData<>();
        deductState = new ControlledLiveData<>();
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Guards the case where no bulletin query ever ran.
        if (bulletinModel != null) {
            bulletinModel.release();
        }
    }

    public MutableLiveData<List<BulletinResponseInfo.BulletinInfo>> getBulletins() {
        return bulletinsState;
    }

    public MutableLiveData<DeductInfo> getDeduct() {
        return deductState;
    }

    public void queryBulletin(CardInfo card) {
        if (null == bulletinModel) {
            bulletinModel = BulletinModel.create(getApplication());
        }
        bulletinModel.loadBulletins("recharge", card, null, true, new BulletinCallback() {
            @Override
            public void onFailed(int code, String error, Object... extra) {
                Logger.d("queryCardBulletin fail errorCode:" + code + "errorMsg:" + error);
                // Publishing null on failure lets observers tell a failed query from an empty
                // bulletin list.
                bulletinsState.setValue(null);
            }

            @Override
            public void onSuccess(int code, Object... bulletins) {
                // Assumes the first extra of a successful callback is the bulletin list; the cast
                // is unchecked.
                List<BulletinResponseInfo.BulletinInfo> data = (List<BulletinResponseInfo.BulletinInfo>) bulletins[0];
                bulletinsState.setValue(data);
            }
        });
    }

    public void queryDeduct(CardInfo card) {
        // A new model is created on each query, and this class neither keeps nor releases it.
        DeductInfoModel model = DeductInfoModel.create2(getApplication());
        // Queries with the card held by the parent view model, not the argument.
        model.queryDeductServiceAsync(this.card, new BulletinCallback() {
            @Override
            public void onFailed(int requestCode, String errorMsg, Object... args) {
                deductState.setValue(null);
            }

            @Override
            public void onSuccess(int requestCode, Object... args) {
                // Uses the same convention as the bulletin callback: the first extra is the
                // DeductInfo.
                DeductInfo info = (DeductInfo) args[0];
                deductState.setValue(info);
            }
        });
    }
}
