package app.tsm.operation;

import android.content.Context;
import android.os.Bundle;

import com.dalmedor.smartcard.terminal.IScTerminal;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.model.CardOperations;
import com.miui.tsmclient.model.ServiceResult;

/**
 * Base of the handlers that carry out the operations on one kind of card (the ones
 * CardProcessorRegistry hands out). A handler owns one operation object, made once by
 * createOperation, that talks to the server and the secure element for its card kind. Each card
 * operation answers ERROR_NOT_SUPPORTED until the card kind's handler overrides it.
 *
 * @param <O> the operation object of the card kind
 * @param <C> the card kind
 */
public abstract class BaseCardHandler<O, C extends CardInfo> implements CardOperations<C> {
    /** Result code of an operation the card kind does not offer. */
    public static final int ERROR_NOT_SUPPORTED = 1001;

    protected final O operation;

    protected BaseCardHandler() {
        operation = createOperation();
    }

    protected abstract O createOperation();

    protected ServiceResult notSupported(String operationName) {
        return new ServiceResult(ERROR_NOT_SUPPORTED,
                getClass().getSimpleName() + " does not support " + operationName);
    }

    @Override
    public ServiceResult initTerminal(Context context, IScTerminal terminal, Bundle extras) {
        return notSupported("initTerminal");
    }

    @Override
    public ServiceResult activate(Context context, C cardInfo, Bundle extras) {
        return notSupported("activate");
    }

    @Override
    public ServiceResult lock(Context context, C cardInfo, Bundle extras) {
        return notSupported("lock");
    }

    @Override
    public ServiceResult unlock(Context context, C cardInfo, Bundle extras) {
        return notSupported("unlock");
    }

    @Override
    public ServiceResult delete(Context context, C cardInfo, Bundle extras) {
        return notSupported("delete");
    }

    @Override
    public ServiceResult update(Context context, C cardInfo, Bundle extras) {
        return notSupported("update");
    }

    @Override
    public ServiceResult sync(Context context, C cardInfo, Bundle extras) {
        return notSupported("sync");
    }

    @Override
    public ServiceResult personalize(Context context, C cardInfo, Bundle extras) {
        return notSupported("personalize");
    }

    @Override
    public ServiceResult reset(Context context, C cardInfo, Bundle extras) {
        return notSupported("reset");
    }

    public ServiceResult prepare(Context context, C cardInfo) {
        return notSupported("prepare");
    }

    @Override
    public ServiceResult verify(Context context, C cardInfo, Bundle extras) {
        return notSupported("verify");
    }

    @Override
    public ServiceResult queryStatus(Context context, C cardInfo, Bundle extras) {
        return notSupported("queryStatus");
    }

    @Override
    public ServiceResult download(Context context, C cardInfo, Bundle extras) {
        return notSupported("download");
    }

    @Override
    public ServiceResult install(Context context, C cardInfo, Bundle extras) {
        return notSupported("install");
    }

    @Override
    public ServiceResult getStatus(Context context, C cardInfo) {
        return notSupported("getStatus");
    }

    @Override
    public ServiceResult refresh(Context context, C cardInfo, Bundle extras) {
        return notSupported("refresh");
    }

    /** Nothing is held between operations, so there is nothing to close. */
    @Override
    public void onComplete() {
    }
}
