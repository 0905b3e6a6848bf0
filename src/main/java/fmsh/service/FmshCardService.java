/*
 * Payment model for a card type whose reset, install, NFC payment and activate operations return
 * the fixed result code 17 without doing work, while personalize returns 0. Status queries go
 * through handleUnfinishedOrders. When the card holds unfinished transfer-out info, that method
 * unlocks the card and, if the unlock succeeds, refreshes it with the same bundle. It then locks
 * the card and returns the lock result. The owned CardServiceBase is used only on completion, when
 * its pending work is cancelled.
 */
package fmsh.service;

import android.content.Context;
import android.nfc.Tag;
import android.os.Bundle;

import com.miui.dalmedor.entity.FmshCardInfo;
import com.miui.dalmedor.model.PaymentModel;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.pay.OrderInfo;
import com.miui.dalmedor.util.Logger;

public class FmshCardService extends PaymentModel<FmshCardInfo> {

    private CardServiceBase baseService = new CardServiceBase();

    public FmshCardService(String tag) {
        super(tag);
    }

    @Override
    public ServiceResult reset(Context context, FmshCardInfo cardInfo, Bundle extras) {
        return new ServiceResult(17);
    }

    @Override
    public ServiceResult personalize(Context context, FmshCardInfo cardInfo, Bundle extras) {
        return new ServiceResult(0);
    }

    @Override
    public ServiceResult install(Context context, FmshCardInfo cardInfo, Bundle extras) {
        return new ServiceResult(17);
    }

    @Override
    public ServiceResult payWithNfc(Context context, FmshCardInfo cardInfo, OrderInfo orderInfo, Tag tag, Bundle extras) {
        return new ServiceResult(17);
    }

    @Override
    public ServiceResult activate(Context context, FmshCardInfo cardInfo, Bundle extras) {
        // Delegates to install, so activation also yields code 17.
        return install(context, cardInfo, extras);
    }

    @Override
    public void onComplete() {
        // On completion, what the base service instance this object owns still runs is cancelled.
        baseService.cancelAll();
    }

    @Override
    public ServiceResult getStatus(Context context, FmshCardInfo cardInfo) {
        // With false, the first term of the logging check is already true, so each status query
        // logs the order count and result code.
        return handleUnfinishedOrders(context, cardInfo, false);
    }

    private ServiceResult handleUnfinishedOrders(Context context, FmshCardInfo cardInfo, boolean checkGetOrder) {
        if (cardInfo.getUnfinishTransferOutInfo() != null) {
            Bundle unlockRequestBundle = new Bundle();
            ServiceResult serviceResult = unlock(context, cardInfo, unlockRequestBundle);
            if (serviceResult.isSuccess()) {
                refresh(context, cardInfo, unlockRequestBundle);
            }
        }

        // Runs whether or not the unlock branch ran or succeeded, and this lock result, not the
        // unlock result, is what the caller gets.
        ServiceResult ret = lock(context, cardInfo, null);

        if (!checkGetOrder || ret.code != 0 || !cardInfo.mHasIssue || !cardInfo.hasUnfinishedOrder()) {
            Logger.info(" unfinishedOrders size:" + cardInfo.mUnfinishOrderInfos.size() + ", resultCode:" + ret.code);
        }

        return ret;
    }

}
