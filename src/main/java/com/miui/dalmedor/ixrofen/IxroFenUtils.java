/*
 * Chooses the handler for an HCI event by asking a fixed list of handlers, in order, whether they
 * support the AID and payload. The first match wins, so list order sets priority. A null AID or no
 * match returns null.
 */
package com.miui.dalmedor.ixrofen;

import com.miui.dalmedor.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class IxroFenUtils {
    public static IIxroFenHandler getIxroFenHandler(byte[] aid, byte[] data) {
        if (aid == null) return null;
        // A fresh list of new handler instances is built on every call.
        List<IIxroFenHandler> list = new ArrayList<>();
        list.add(new BankIxroFenHandler());
        list.add(new TLVHciHandler());
        list.add(new ShIxroFenHandler());
        list.add(new SZTHciHandler());
        list.add(new CQV2HciHandler());
        list.add(new CityUCardHciHandler());
        list.add(new NonTransactionHciHandler());
        list.add(new CpuCardIxroFenHandler());

        for (IIxroFenHandler handler : list) {
            if (handler.isSupport(aid, data)) {
                LogUtils.d("hci will be handled by " + handler.getClass().getName());
                return handler;
            }
        }
        return null;
    }
}
