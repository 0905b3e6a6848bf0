/*
 * Checks, as a cancellable task, whether the bank service is available through TsmClientManager,
 * and turns the returned bundle into a ServiceResult.
 */
package task;

import android.content.Context;
import android.os.Bundle;

import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.util.Logger;
import com.miui.tsmclientsdk.TsmClientManager;

public class BankServiceCheckTask extends CancellableTask<ServiceResult> {
    private Context context;

    public BankServiceCheckTask(Context context) {
        this.context = context;
    }

    /**
     * Returns code -2 when the call throws. If the bundle has no "key_result_code" entry, the code
     * becomes -1, and the message comes from "key_result_msg".
     */
    private ServiceResult checkAvailability() {
        Logger.i("check bank service availability");
        ServiceResult serviceResult = new ServiceResult(-2);
        try {
            Bundle result = TsmClientManager.getInstance().checkBankServiceAvailable(this.context).getResult();
            serviceResult = new ServiceResult(result.getInt("key_result_code", -1),
                    result.getString("key_result_msg"), new Object[0]);
        } catch (Exception e) {
            Logger.e("checkBankServiceAvailable failed", e);
        }
        return serviceResult;
    }

    @Override
    public ServiceResult compute() throws Exception {
        return checkAvailability();
    }
}
