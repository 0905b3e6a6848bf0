// Stand-in for the maker's TSM client SDK (com.miui.tsmclientsdk): an operation the device does not support.
package com.miui.tsmclientsdk;

public class UnSupportedException extends Exception {
    public UnSupportedException(String message) {
        super(message);
    }
}
