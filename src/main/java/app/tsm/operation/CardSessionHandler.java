package app.tsm.operation;

import android.content.Context;
import android.os.Bundle;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.tsmclient.model.ServiceResult;

public class CardSessionHandler extends BaseCardHandler {
    protected CardRequestExecutor requestExecutor = new CardRequestExecutor(this.service);


    /**
     * Every request routed through this handler runs as a card transfer, whatever the bundle
     * holds.
     */
    @Override
    public ServiceResult performRequest(Context context, CardInfo cardInfo, Bundle bundle) {
        return this.requestExecutor.transferCard(context, cardInfo, bundle);
    }
}
