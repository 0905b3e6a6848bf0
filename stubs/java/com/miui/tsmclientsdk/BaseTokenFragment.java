// Stand-in for the maker's TSM client SDK (com.miui.tsmclientsdk): client of the wallet's TSM service.
package com.miui.tsmclientsdk;

import android.content.Context;
import android.os.RemoteException;

public class BaseTokenFragment {
    private static final BaseTokenFragment INSTANCE = new BaseTokenFragment();

    public static BaseTokenFragment getInstance() {
        return INSTANCE;
    }

    /** Result: key_cplc_data. */
    public MiTsmFuture getCplcData(Context context) {
        return MiTsmManager.getInstance().getCPLC(context);
    }

    /** Result: mipay_status, key_card_quantity. */
    public MiTsmFuture queryMiPayStatus(Context context) {
        return new TsmServiceCall() {
            @Override
            void call(MiTsmService service, MiTsmCallback callback) throws RemoteException {
                service.unregisterCallback(callback);
            }
        }.start(context);
    }
}
