/*
 * Serves a lazily created binder, reused for later binds, whose getStatus reports NFC and account
 * availability as an integer built from added bit flags.
 */
package com.miui.tsmclient.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.IBinder;
import android.os.RemoteException;

import account.AccountManagerHelper;

import aidl.ITsmStatus;

import app.nfc2.NfcOperatorFactory;

public class MiTsmStatusService extends Service {

    private ITsmStatus statusBinder;

    @Override
    public IBinder onBind(Intent intent) {
        if (statusBinder == null) {
            statusBinder = new StatusBinder(this);
        }
        return statusBinder.asBinder();
    }

    private class StatusBinder extends ITsmStatus.Stub {

        private Context context;
        private AccountManagerHelper helper;

        public StatusBinder(Context context) {
            this.context = context;
            helper = new AccountManagerHelper();
        }

        @Override
        public int getStatus() throws RemoteException {
            // The flags are distinct bits, so adding them acts like OR-ing: no adapter and no
            // account gives 0x02 + 0x20 = 0x22. Since the checks use else-if, 0x10 appears only
            // when an adapter exists, and a ready device with an account returns 0.
            int status = 0x00;
            if (NfcAdapter.getDefaultAdapter(context) == null) {
                status += 0x02;
            } else if (!NfcOperatorFactory.getOperation().isEnabled()) {
                status += 0x10;
            }
            if (helper.getAccount(context) == null) {
                status += 0x20;
            }
            return status;
        }
    }
}
