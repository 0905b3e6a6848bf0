package com.miui.tsmclient.model;

import android.content.Context;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.util.Logger;

import java.io.IOException;

import app.tsm.operation.BusinessTypeHandler;
import tsmapi.AccountException;

/**
 * The phone's embedded secure element as a whole. Its restriction is lifted by the TSM server:
 * a session is opened for the element and the server's commands are run on it.
 */
public class EseModel {
    private final Context context;

    public EseModel(Context context) {
        this.context = context;
    }

    /**
     * Code 0 when the server's commands ran; the server's code when it refused; 2 when it could
     * not be reached; 11 when interrupted.
     */
    public ServiceResult unRestrict(Context context) {
        if (context == null) {
            context = this.context;
        }
        BusinessTypeHandler handler = new BusinessTypeHandler();
        CardInfo element = new CardInfo("DUMMY");
        try {
            return handler.continueSession(context, element, handler.startSession(context, element, null), null);
        } catch (AccountException e) {
            Logger.w("EseModel: unrestrict refused", e);
            return new ServiceResult(e.getErrorCode(), e.getMessage(), new Object[0]);
        } catch (IOException e) {
            Logger.w("EseModel: unrestrict failed", e);
            return new ServiceResult(2, e.getMessage(), new Object[0]);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new ServiceResult(11);
        }
    }
}
