/*
 * Declares a one-method callback that hands a result Bundle to its receiver.
 */
package com.unionpay.tsmservice.mi.utils;

import android.os.Bundle;

public interface IKeyboardCallback {
    void onResult(Bundle bSuccess);
}
