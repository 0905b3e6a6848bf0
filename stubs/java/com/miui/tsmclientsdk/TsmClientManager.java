// Stand-in for the maker's TSM client SDK (com.miui.tsmclientsdk): client of the wallet's TSM service.
package com.miui.tsmclientsdk;

import android.content.Context;

public class TsmClientManager {
    private static final TsmClientManager INSTANCE = new TsmClientManager();

    public static TsmClientManager getInstance() {
        return INSTANCE;
    }

    /** Result: key_result_code, key_result_msg. */
    public MiTsmFuture checkBankServiceAvailable(Context context) {
        return MiTsmManager.getInstance().isBankCardAvailable(context);
    }
}
