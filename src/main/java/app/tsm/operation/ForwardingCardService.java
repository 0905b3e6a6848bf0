/*
 * Wraps a BusinessTypeHandler and passes each overridden session and card call to it unchanged,
 * results and exceptions alike. CardSessionHandler keeps one as its request executor around its
 * own operation; inherited methods not overridden here, such as startSyncSession or
 * executeTerminalCommand, run as this wrapper's inherited code, not through the delegate.
 */
package app.tsm.operation;

import android.content.Context;
import android.os.Bundle;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.tsmclient.seitsm.TsmRpcModels;

import java.io.IOException;

import tsmapi.AccountException;

public class ForwardingCardService extends BusinessTypeHandler {
    /**
     * Target of every forwarded call; a null delegate makes each of them throw
     * NullPointerException.
     */
    private BusinessTypeHandler delegate;

    public ForwardingCardService(BusinessTypeHandler businessTypeHandler) {
        this.delegate = businessTypeHandler;
    }

    /**
     * Unlike the card calls below, this one lets IOException, AccountException and
     * InterruptedException through, and runSession in CardSessionHandler turns each into a result.
     */
    @Override
    public ServiceResult continueSession(Context context, CardInfo cardInfo, TsmRpcModels.TsmSessionInfo tsmSessionInfo, Bundle bundle) throws IOException, AccountException, InterruptedException {
        return this.delegate.continueSession(context, cardInfo, tsmSessionInfo, bundle);
    }

    @Override
    public ServiceResult openCard(Context context, CardInfo cardInfo, Bundle bundle) {
        return this.delegate.openCard(context, cardInfo, bundle);
    }

    @Override
    public ServiceResult closeCard(Context context, CardInfo cardInfo, Bundle bundle) {
        return this.delegate.closeCard(context, cardInfo, bundle);
    }

    @Override
    public ServiceResult queryCard(Context context, CardInfo cardInfo, Bundle bundle) {
        return this.delegate.queryCard(context, cardInfo, bundle);
    }

    @Override
    public ServiceResult syncCard(Context context, CardInfo cardInfo, Bundle bundle) {
        return this.delegate.syncCard(context, cardInfo, bundle);
    }

    @Override
    public ServiceResult resetCard(Context context, CardInfo cardInfo, Bundle bundle) {
        return this.delegate.resetCard(context, cardInfo, bundle);
    }

    /**
     * AccountException from the delegate passes up; callers map the session's result with
     * ErrorCodeMapper before going on.
     */
    @Override
    public TsmRpcModels.TsmSessionInfo createSessionInfo(Context context, CardInfo cardInfo, CardOperation.OperationType operationType) throws AccountException {
        return this.delegate.createSessionInfo(context, cardInfo, operationType);
    }

    /**
     * Same as createSessionInfo with the flag z handed on as is.
     */
    @Override
    public TsmRpcModels.TsmSessionInfo createSessionInfoWithFlag(Context context, CardInfo cardInfo, CardOperation.OperationType operationType, boolean z) throws AccountException {
        return this.delegate.createSessionInfoWithFlag(context, cardInfo, operationType, z);
    }

    @Override
    public ServiceResult transferCard(Context context, CardInfo cardInfo, Bundle bundle) {
        return this.delegate.transferCard(context, cardInfo, bundle);
    }

    @Override
    public ServiceResult deleteCard(Context context, CardInfo cardInfo, Bundle bundle) {
        return this.delegate.deleteCard(context, cardInfo, bundle);
    }
}
