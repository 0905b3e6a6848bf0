/*
 * Adapts eid card info to BaseCardHandler by supplying an EidCardListAdapter as its operation.
 * Both sync and getStatus pass the same context and card to EidCardHelper.createHandler and return
 * its result; sync never reads its Bundle.
 */
package eid;

import android.content.Context;
import android.os.Bundle;

import app.tsm.operation.BaseCardHandler;

import com.miui.dalmedor.entity.EidCardInfo;
import com.miui.tsmclient.model.ServiceResult;

public class EidCardProcessor extends BaseCardHandler<EidCardListAdapter, EidCardInfo> {

    @Override
    protected EidCardListAdapter createOperation() {
        return new EidCardListAdapter();
    }

    @Override
    public ServiceResult sync(Context context, EidCardInfo cardInfo, Bundle arguments) {
        return EidCardHelper.createHandler(context, cardInfo);
    }

    @Override
    public ServiceResult getStatus(Context context, EidCardInfo cardInfo) {
        return EidCardHelper.createHandler(context, cardInfo);
    }
}
