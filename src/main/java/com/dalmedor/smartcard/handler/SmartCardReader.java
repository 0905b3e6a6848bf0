package com.dalmedor.smartcard.handler;

import android.app.Activity;

/** A {@link TagReader} that knows transit cards, bank cards and MIFARE Classic cards. */
public class SmartCardReader extends TagReader {
    public SmartCardReader(Activity activity) {
        super(activity);
        addSmartCardHandler(new TransCardHandler());
        addSmartCardHandler(new BankCardHandler());
        addSmartCardHandler(new MifareCardHandler());
    }
}
