// Stand-in for the UnionPay TSM service add-on (com.unionpay.tsmservice.mi): a key drawable the keyboard cannot use.
package com.unionpay.tsmservice.mi.widget;

public class KeyboardDrawableErrorException extends Exception {
    public KeyboardDrawableErrorException(String message) {
        super(message);
    }
}
