package com.miui.dalmedor.model;

import android.content.Context;
import android.nfc.Tag;
import android.os.Bundle;

import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.pay.OrderInfo;
import com.miui.tsmclient.model.ServiceResult;

import app.tsm.operation.CardRequestExecutor;

/**
 * The payment operations of an ASYNC card kind: each call runs on the executor's worker, one after
 * the other, and the caller waits for its answer.
 */
public class AsyncPayApi extends PayApi {
    private final CardRequestExecutor<PayApi> executor;

    public AsyncPayApi(CardRequestExecutor<PayApi> executor) {
        this.executor = executor;
    }

    @Override
    public ServiceResult pay(Context context, PayableCardInfo info, OrderInfo orderInfo, Tag tag, Bundle extras) {
        return executor.execute(api -> api.pay(context, info, orderInfo, tag, extras));
    }

    @Override
    public ServiceResult query(Context context, PayableCardInfo cardInfo, Bundle extras) {
        return executor.execute(api -> api.query(context, cardInfo, extras));
    }
}
