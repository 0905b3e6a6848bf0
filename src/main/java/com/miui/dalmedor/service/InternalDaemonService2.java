package com.miui.dalmedor.service;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.miui.tsmclient.service.InternalDaemonService;

/**
 * Binder interface of {@link InternalDaemonService}: the card activation work that DaemonService
 * hands over, one call per DaemonService action.
 */
public interface InternalDaemonService2 extends IInterface {
    boolean activateCard(Intent intent) throws RemoteException;

    void deactivateCard(Intent intent) throws RemoteException;

    void initSeCards(Intent intent) throws RemoteException;

    void timerDeactivateCard(Intent intent) throws RemoteException;

    void deactivateSeActivatedCards(Intent intent) throws RemoteException;

    void activateKeepActivatedCards(Intent intent) throws RemoteException;

    void clearNotExistedCardsRecord(Intent intent) throws RemoteException;

    void deleteActivateRecord(String aid) throws RemoteException;

    void shutdown() throws RemoteException;

    boolean isUwbPaymentOn() throws RemoteException;

    abstract class Stub extends Binder implements InternalDaemonService2 {
        private static final String DESCRIPTOR = "com.miui.dalmedor.service.InternalDaemonService2";
        static final int TRANSACTION_activateCard = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_deactivateCard = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_initSeCards = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_timerDeactivateCard = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_deactivateSeActivatedCards = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_activateKeepActivatedCards = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_clearNotExistedCardsRecord = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_deleteActivateRecord = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_shutdown = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_isUwbPaymentOn = IBinder.FIRST_CALL_TRANSACTION + 9;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static InternalDaemonService2 asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof InternalDaemonService2) {
                return (InternalDaemonService2) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static Intent readIntent(Parcel data) {
            return data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_activateCard || code > TRANSACTION_isUwbPaymentOn) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_activateCard: {
                    boolean result = activateCard(readIntent(data));
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_deactivateCard:
                    deactivateCard(readIntent(data));
                    break;
                case TRANSACTION_initSeCards:
                    initSeCards(readIntent(data));
                    break;
                case TRANSACTION_timerDeactivateCard:
                    timerDeactivateCard(readIntent(data));
                    break;
                case TRANSACTION_deactivateSeActivatedCards:
                    deactivateSeActivatedCards(readIntent(data));
                    break;
                case TRANSACTION_activateKeepActivatedCards:
                    activateKeepActivatedCards(readIntent(data));
                    break;
                case TRANSACTION_clearNotExistedCardsRecord:
                    clearNotExistedCardsRecord(readIntent(data));
                    break;
                case TRANSACTION_deleteActivateRecord:
                    deleteActivateRecord(data.readString());
                    break;
                case TRANSACTION_shutdown:
                    shutdown();
                    break;
                default: {
                    boolean result = isUwbPaymentOn();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
            }
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements InternalDaemonService2 {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /** Sends one call; the reply's int is the answer of the calls that return a boolean. */
            private int call(int code, Intent intent, String text, boolean withIntent) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (withIntent) {
                        if (intent != null) {
                            data.writeInt(1);
                            intent.writeToParcel(data, 0);
                        } else {
                            data.writeInt(0);
                        }
                    } else if (code == TRANSACTION_deleteActivateRecord) {
                        data.writeString(text);
                    }
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.dataAvail() > 0 ? reply.readInt() : 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean activateCard(Intent intent) throws RemoteException {
                return call(TRANSACTION_activateCard, intent, null, true) != 0;
            }

            @Override
            public void deactivateCard(Intent intent) throws RemoteException {
                call(TRANSACTION_deactivateCard, intent, null, true);
            }

            @Override
            public void initSeCards(Intent intent) throws RemoteException {
                call(TRANSACTION_initSeCards, intent, null, true);
            }

            @Override
            public void timerDeactivateCard(Intent intent) throws RemoteException {
                call(TRANSACTION_timerDeactivateCard, intent, null, true);
            }

            @Override
            public void deactivateSeActivatedCards(Intent intent) throws RemoteException {
                call(TRANSACTION_deactivateSeActivatedCards, intent, null, true);
            }

            @Override
            public void activateKeepActivatedCards(Intent intent) throws RemoteException {
                call(TRANSACTION_activateKeepActivatedCards, intent, null, true);
            }

            @Override
            public void clearNotExistedCardsRecord(Intent intent) throws RemoteException {
                call(TRANSACTION_clearNotExistedCardsRecord, intent, null, true);
            }

            @Override
            public void deleteActivateRecord(String aid) throws RemoteException {
                call(TRANSACTION_deleteActivateRecord, null, aid, false);
            }

            @Override
            public void shutdown() throws RemoteException {
                call(TRANSACTION_shutdown, null, null, false);
            }

            @Override
            public boolean isUwbPaymentOn() throws RemoteException {
                return call(TRANSACTION_isUwbPaymentOn, null, null, false) != 0;
            }
        }
    }
}
