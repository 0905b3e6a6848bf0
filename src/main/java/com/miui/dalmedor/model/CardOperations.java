/*
 * Declares the operations each card kind must provide. Every operation takes the context, card
 * info of the implementation's CardInfo subtype and optional extras, and answers with a
 * ServiceResult. initTerminal is the one entry that takes a secure element terminal instead of a
 * card. cancel is the only operation with a default body, so implementers may leave it out.
 */
package com.miui.dalmedor.model;

import com.miui.tsmclient.model.ServiceResult;
import android.content.Context;
import android.os.Bundle;

import app.share.Finishable;
import app.tsm.operation.BusinessTypeHandler;

import com.miui.dalmedor.entity.CardInfo;
import com.dalmedor.smartcard.terminal.IScTerminal;

public interface CardOperations<T extends CardInfo> extends Finishable {
    /**
     * Takes an IScTerminal and extras rather than a card, unlike every other operation here.
     */
    ServiceResult initTerminal(Context context, IScTerminal terminal, Bundle extras);

    ServiceResult activate(Context context, T cardInfo, Bundle extras);

    ServiceResult lock(Context context, T cardInfo, Bundle extras);

    ServiceResult unlock(Context context, T cardInfo, Bundle extras);

    ServiceResult delete(Context context, T cardInfo, Bundle extras);

    ServiceResult update(Context context, T cardInfo, Bundle extras);

    ServiceResult sync(Context context, T cardInfo, Bundle extras);

    ServiceResult personalize(Context context, T cardInfo, Bundle extras);

    ServiceResult reset(Context context, T cardInfo, Bundle extras);

    ServiceResult verify(Context context, T cardInfo, Bundle extras);

    ServiceResult queryStatus(Context context, T cardInfo, Bundle extras);

    ServiceResult download(Context context, T cardInfo, Bundle extras);

    ServiceResult install(Context context, T cardInfo, Bundle extras);

    /**
     * The only card operation that takes no extras bundle.
     */
    ServiceResult getStatus(Context context, T cardInfo);

    ServiceResult refresh(Context context, T cardInfo, Bundle extras);

    /**
     * Withdraws an authorisation the card holds (as the service's cancelAuth asks); kinds that
     * hold none answer that they do not support it.
     */
    default ServiceResult cancel(Context context, T cardInfo, Bundle extras) {
        // The message names the implementing class, e.g. a class FooOperations yields
        // "FooOperations does not support cancel".
        return new ServiceResult(BusinessTypeHandler.ERROR_NOT_SUPPORTED,
                getClass().getSimpleName() + " does not support cancel", new Object[0]);
    }
}
