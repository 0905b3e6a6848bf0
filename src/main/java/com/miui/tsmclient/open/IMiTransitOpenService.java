/*
 * Defines a Binder IPC contract of seven card operations, each taking a Map of extras and
 * returning a String. Stub is the service side: a subclass implements the seven methods, and
 * onTransact picks one by transaction code, reads the map, calls it and writes the string back.
 * Proxy is the client side and mirrors this. It writes the interface token and the map, calls
 * transact with the same code, then reads the exception header and the string. asInterface chooses
 * between a direct local object and a Proxy.
 */
package com.miui.tsmclient.open;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

public interface IMiTransitOpenService extends IInterface {
    String getServiceStatus(Map extras) throws RemoteException;

    String getSeid(Map extras) throws RemoteException;

    String preIssueCard(Map extras) throws RemoteException;

    String issueCard(Map extras) throws RemoteException;

    String recharge(Map extras) throws RemoteException;

    String deleteCard(Map extras) throws RemoteException;

    String queryCardInfo(Map extras) throws RemoteException;

    /**
     * A service returns a subclass of Stub from its binding and implements the seven abstract
     * methods.
     */
    abstract class Stub extends Binder implements IMiTransitOpenService {
        /**
         * Both sides must use exactly this descriptor, since enforceInterface compares it with the
         * token the proxy writes.
         */
        private static final String DESCRIPTOR = "com.miui.tsmclient.open.IMiTransitOpenService";
        /**
         * These codes are the wire contract between Proxy and onTransact, so renumbering one
         * breaks clients built against the old values. They start at 1, which is
         * IBinder.FIRST_CALL_TRANSACTION.
         */
        static final int TRANSACTION_getServiceStatus = 1;
        static final int TRANSACTION_getSeid = 2;
        static final int TRANSACTION_preIssueCard = 3;
        static final int TRANSACTION_issueCard = 4;
        static final int TRANSACTION_recharge = 5;
        static final int TRANSACTION_deleteCard = 6;
        static final int TRANSACTION_queryCardInfo = 7;

        public Stub() {
            // Registering the descriptor lets queryLocalInterface in the same process return this
            // object directly.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder from the same process yields the Stub itself, whose
         * calls run directly without parceling. Any other binder is wrapped in a Proxy.
         */
        public static IMiTransitOpenService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof IMiTransitOpenService) {
                return (IMiTransitOpenService) iInterface;
            }
            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Descriptor queries from IBinder.getInterfaceDescriptor are answered here without
                // an interface check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getServiceStatus: {
                    // enforceInterface throws SecurityException when the caller's token does not
                    // match DESCRIPTOR, so the method is never reached.
                    data.enforceInterface(DESCRIPTOR);
                    // The map is read with this class's loader so that Parcelable or Serializable
                    // values can be resolved, and it always arrives as a HashMap whatever Map type
                    // the client wrote.
                    String result = getServiceStatus(data.readHashMap(getClass().getClassLoader()));
                    // The no-exception header must come before the result, because Proxy's
                    // readException consumes it before readString.
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_getSeid: {
                    data.enforceInterface(DESCRIPTOR);
                    // Same steps as getServiceStatus; only the method called differs.
                    String result = getSeid(data.readHashMap(getClass().getClassLoader()));
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_preIssueCard: {
                    data.enforceInterface(DESCRIPTOR);
                    String result = preIssueCard(data.readHashMap(getClass().getClassLoader()));
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_issueCard: {
                    data.enforceInterface(DESCRIPTOR);
                    String result = issueCard(data.readHashMap(getClass().getClassLoader()));
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_recharge: {
                    data.enforceInterface(DESCRIPTOR);
                    // The recharge case uses the same pattern, so its order of reads and writes
                    // must match Proxy.recharge.
                    String result = recharge(data.readHashMap(getClass().getClassLoader()));
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_deleteCard: {
                    data.enforceInterface(DESCRIPTOR);
                    String result = deleteCard(data.readHashMap(getClass().getClassLoader()));
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_queryCardInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    String result = queryCardInfo(data.readHashMap(getClass().getClassLoader()));
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
            }
            // Codes outside 1 to 7 fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Client-side implementation: each call marshals its extras into a Parcel and makes a
         * synchronous transact with flags 0, so the caller blocks until the service replies.
         */
        private static class Proxy implements IMiTransitOpenService {

            /**
             * A RemoteException, such as DeadObjectException, is thrown through transact when the
             * remote process has died.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Not part of the interface; it only reports the descriptor the proxy writes.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public String getServiceStatus(Map extras) throws RemoteException {
                // parcel carries the request and parcel2 the reply. Both come from Parcel's pool
                // and are recycled in finally, even when transact or readException throws.
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();

                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeMap(extras);
                    mRemote.transact(TRANSACTION_getServiceStatus, parcel, parcel2, 0);
                    // Rethrows an exception the service side wrote into the reply; otherwise it
                    // consumes the no-exception header.
                    parcel2.readException();
                    // A null string written by the service is read back as null.
                    String result = parcel2.readString();
                    return result;
                } finally {
                    // Neither parcel may be used after recycle, because both return to the shared
                    // pool.
                    parcel2.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public String getSeid(Map extras) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();

                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeMap(extras);
                    // Identical marshalling, with TRANSACTION_getSeid matching its case in
                    // onTransact.
                    mRemote.transact(TRANSACTION_getSeid, parcel, parcel2, 0);
                    parcel2.readException();
                    String result = parcel2.readString();
                    return result;
                } finally {
                    parcel2.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public String preIssueCard(Map extras) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();

                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeMap(extras);
                    // The preIssueCard code, 3, must stay aligned with the Stub case that calls
                    // preIssueCard.
                    mRemote.transact(TRANSACTION_preIssueCard, parcel, parcel2, 0);
                    parcel2.readException();
                    String result = parcel2.readString();
                    return result;
                } finally {
                    parcel2.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public String issueCard(Map extras) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();

                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeMap(extras);
                    // Only the transaction code separates issueCard from the other proxy methods,
                    // so a wrong constant silently invokes a different operation.
                    mRemote.transact(TRANSACTION_issueCard, parcel, parcel2, 0);
                    parcel2.readException();
                    String result = parcel2.readString();
                    return result;
                } finally {
                    parcel2.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public String recharge(Map extras) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();

                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeMap(extras);
                    // Recharge uses code 5. The extras map travels unchanged to the service's
                    // recharge.
                    mRemote.transact(TRANSACTION_recharge, parcel, parcel2, 0);
                    parcel2.readException();
                    String result = parcel2.readString();
                    return result;
                } finally {
                    parcel2.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public String deleteCard(Map extras) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();

                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeMap(extras);
                    // deleteCard is sent with code 6, and the result string comes back the same
                    // way as in the other methods.
                    mRemote.transact(TRANSACTION_deleteCard, parcel, parcel2, 0);
                    parcel2.readException();
                    String result = parcel2.readString();
                    return result;
                } finally {
                    parcel2.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public String queryCardInfo(Map extras) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();

                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeMap(extras);
                    // The last operation, code 7. Adding a method later needs a new code, a Stub
                    // case and a matching proxy method.
                    mRemote.transact(TRANSACTION_queryCardInfo, parcel, parcel2, 0);
                    parcel2.readException();
                    String result = parcel2.readString();
                    return result;
                } finally {
                    parcel2.recycle();
                    parcel.recycle();
                }
            }
        }
    }
}
