// Stand-in for the maker's TSM client SDK (com.miui.tsmclientsdk): client of the wallet's TSM service.
package com.miui.tsmclientsdk;

import android.content.Context;

public class MiTsmManager {
    private static final MiTsmManager INSTANCE = new MiTsmManager();

    public static MiTsmManager getInstance() {
        return INSTANCE;
    }

    /** Result: key_result_code. */
    public MiTsmFuture isBankCardAvailable(Context context) {
        return new TsmServiceCall() {
            @Override
            void call(MiTsmService service, MiTsmCallback callback) throws android.os.RemoteException {
                service.registerCallback(callback);
            }
        }.start(context);
    }

    /** Result: key_cplc_data. */
    public MiTsmFuture getCPLC(Context context) {
        return new TsmServiceCall() {
            @Override
            void call(MiTsmService service, MiTsmCallback callback) throws android.os.RemoteException {
                service.connect(callback);
            }
        }.start(context);
    }
}
