/*
 * Confirms a business status with the server. A successful status is polled with doubling delays
 * until the server stops asking to wait, while any other status is sent once with no polling.
 * Errors are logged and end in result 0, so callers see a non-zero code only from polling.
 */
package com.miui.tsmclient.model;

import com.miui.dalmedor.model.ModelBase;
import android.content.Context;

import com.miui.dalmedor.entity.BizStatusConfirmResponseInfo;
import com.miui.dalmedor.entity.ConfirmBizStatusInfo;
import com.miui.dalmedor.util.LogUtil;

import java.io.IOException;

import network.RequestManager;
import tsm.request.BizStatusConfirmRequest;
import tsmapi.AccountException;

public class ConfirmBizStatusModel extends ModelBase {

    public static ConfirmBizStatusModel create(Context context) {
        ConfirmBizStatusModel model = new ConfirmBizStatusModel();
        model.attach(context, null);
        return model;
    }

    /**
     * Result codes: 0 when the server stops asking to wait without failure or returns nothing, 232
     * when it reports failure, 231 when it still asks to wait after five waits.
     */
    private ServiceResult pollBizStatus(ConfirmBizStatusInfo confirmBizStatusInfo) 
                throws IOException, AccountException, InterruptedException {
        Context context = getContext();
        int counter = 0;
        int waitMillis = 1000;

        while (true) {
            BizStatusConfirmResponseInfo response = RequestManager.getInstance(context)
                    .execute(new BizStatusConfirmRequest(context, confirmBizStatusInfo)).getResult();
                    
            if (response == null) {
                break;
            }
            if (!response.needWait()) {
                if (response.isFailed()) {
                    return new ServiceResult(232, response.getMessage(), new Object[0]);
                }
                break;
            }
            
            // waits 1s, 2s, 4s, ... and gives up after the fifth wait
            Thread.sleep(waitMillis);
            waitMillis *= 2;
            int counter2 = counter + 1;

            // Five requests are sent in all; after the fifth wait, 31 s in total, the counter
            // reaches 5 and 231 is returned with the last message and no further request.
            if (counter2 >= 5) {
                return new ServiceResult(231, response.getMessage(), new Object[0]);
            }
            counter = counter2;
        }
        return new ServiceResult(0);
    }

    /** Reports the business status to the server; on a successful result, polls until the server stops asking to wait. */
    public ServiceResult confirmBizStatus(ConfirmBizStatusInfo info) {
        try {
            if (info == null) {
                LogUtil.warn("confirmBizStatus failed.");
                return new ServiceResult(0);
            }

            if (info.isResultSuccess()) {
                return pollBizStatus(info);
            }

            Context context = getContext();
            // For a non-successful status the response is not read, and the method still returns
            // 0.
            RequestManager.getInstance(context).execute(new BizStatusConfirmRequest(context, info));
        } catch (InterruptedException e) {
            LogUtil.error("confirmBizStatus InterruptedException", e);
            // Restores the interrupt flag that the caught exception cleared, so callers can still
            // see it.
            Thread.currentThread().interrupt();
        } catch (IOException e2) {
            LogUtil.error("confirmBizStatus IOException", e2);
        } catch (AccountException e3) {
            LogUtil.error("confirmBizStatus SeiTSMApiException", e3);
        }
        return new ServiceResult(0);
    }
}
