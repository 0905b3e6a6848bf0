/*
 * Repair stage that refreshes a single card named by a cached APDU fix entry. The entry is read
 * once, in the constructor. shouldRun is true only when that entry exists, and run refreshes the
 * matching card through its type's processor and stores the updated card.
 */
package repair;

import android.content.Context;
import android.os.Bundle;

import com.miui.tsmclient.entity.ApduFixEntity;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.RepairStageInfo;
import com.miui.dalmedor.model.CardProcessorRegistry;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.util.Logger;

public class ApduFixStage extends RepairStage {
    private ApduFixEntity apduEntity;

    public ApduFixStage(Context context) {
        super(context);
        stageName = fixApduStage;
        apduEntity = ApduFixEntity.getFromCache(context);
    }

    private void fixApdu() {
        Logger.info("fixApdu start");
        CardInfo cardInfo = CardInfoManager.getInstance(context).getCardInfo(apduEntity.getAid());
        // No local card for the cached AID ends the stage quietly, and success stays true.
        if (cardInfo == null) {
            return;
        }
        ServiceResult result = CardProcessorRegistry.getProcessor(cardInfo.mCardType)
                .refresh(context, cardInfo, new Bundle());
        // A null result or any nonzero code leaves the stored cards untouched without marking the
        // stage failed.
        if (result == null || result.code != 0) return;
        CardInfoManager.getInstance(context).updateCards(cardInfo);
    }

    @Override
    public boolean shouldRun() {
        return apduEntity != null;
    }

    @Override
    public RepairStageInfo run() {
        fixApdu();
        return buildInfo();
    }
}
