package com.dalmedor.smartcard.handler;

import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.os.Bundle;

import com.dalmedor.smartcard.Coder;

import java.util.Arrays;

/** Recognises a MIFARE Classic card (door cards): "card_type" 3 and its "uid" as hex. */
public class MifareCardHandler implements ISmartCardHandler {
    @Override
    public Bundle handle(Tag tag) {
        if (!Arrays.asList(tag.getTechList()).contains(MifareClassic.class.getName())) {
            return null;
        }
        Bundle result = new Bundle();
        result.putBoolean("success", true);
        result.putInt("card_type", 3);
        result.putString("uid", Coder.bytesToHexString(tag.getId()));
        return result;
    }
}
