/*
 * Defines the binder interface of a car key service and the server-side Stub that turns incoming
 * transactions into calls on it. A remote caller writes the interface token and then the arguments
 * in a fixed order, and sends one of the codes 1 to 23. onTransact checks the token, reads the
 * arguments back in that same order and calls the matching abstract method, which a concrete
 * subclass implements. Nearly every method takes a ServiceCallback binder, so results go back
 * through that callback. The reply parcel of a handled code carries only the no-exception marker
 * or the descriptor.
 */
package com.miui.dalmedor.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

/**
 * Every method returns void, so a caller learns outcomes only through the ServiceCallback it
 * passes, except sendCommand, which takes no callback at all. The order of declarations here is
 * not the order of transaction codes; the switch in Stub.onTransact is the only mapping from code
 * to method.
 */
public interface IDalmeDorService extends IInterface {
    void addKey(ServiceCallback serviceCallback, Map map) throws RemoteException;

    void bindDaemon(ServiceCallback serviceCallback) throws RemoteException;

    void cancelAuth(ServiceCallback serviceCallback, Map map) throws RemoteException;

    void getCardInfo(ServiceCallback serviceCallback, Map map) throws RemoteException;

    void getKeyState(ServiceCallback serviceCallback, Map map) throws RemoteException;

    void putVehicleData(ServiceCallback serviceCallback, Map map) throws RemoteException;

    void queryKeyStatus(ServiceCallback serviceCallback, Map map) throws RemoteException;

    void registerCallback(ServiceCallback serviceCallback) throws RemoteException;

    void removeKey(ServiceCallback serviceCallback, Map map) throws RemoteException;

    void requestKeyAuth(ServiceCallback serviceCallback, Map map) throws RemoteException;

    void resetSession(ServiceCallback serviceCallback) throws RemoteException;

    void resumeDevice(ServiceCallback serviceCallback, Map map) throws RemoteException;

    void resumeKey(ServiceCallback serviceCallback, Map map) throws RemoteException;

    /**
     * The only method without a callback; its transaction, code 22, carries a single string and
     * nothing else.
     */
    void sendCommand(String command) throws RemoteException;

    /**
     * Travels as an int in the parcel; onTransact treats any nonzero value as true, so 0 means
     * false while 1, 2 or -1 all mean true.
     */
    void setAutoSync(ServiceCallback serviceCallback, boolean enabled) throws RemoteException;

    void suspendDevice(ServiceCallback serviceCallback, Map map) throws RemoteException;

    void suspendKey(ServiceCallback serviceCallback, Map map) throws RemoteException;

    void syncKeys(ServiceCallback serviceCallback, Map map) throws RemoteException;

    void terminateKey(ServiceCallback serviceCallback, Map map) throws RemoteException;

    void unbindDaemon(ServiceCallback serviceCallback) throws RemoteException;

    void unregisterCallback(ServiceCallback serviceCallback) throws RemoteException;

    void updateCardInfo(ServiceCallback serviceCallback, Map map) throws RemoteException;

    void updateKeyState(ServiceCallback serviceCallback, Map map) throws RemoteException;

    /**
     * Abstract because it implements none of the service methods; a concrete subclass supplies
     * them, and this Binder receives and unpacks the transactions meant for them.
     */
    public static abstract class Stub extends Binder implements IDalmeDorService {
        @Override
        public IBinder asBinder() {
            return this;
        }

        public Stub() {
            // Registers this object under the descriptor, so a same-process queryLocalInterface
            // with that descriptor returns this object itself instead of a proxy.
            attachInterface(this, "com.miui.dalmedor.service.IDalmeDorService");
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Every user transaction code carries the interface token
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                // Throws SecurityException if the parcel's leading token differs from this
                // descriptor, so a call meant for another interface is rejected before any
                // argument is read. It also consumes the token, so the reads below start at the
                // first argument.
                data.enforceInterface("com.miui.dalmedor.service.IDalmeDorService");
            }
            // Each code fixes an argument layout: a client sending code 7 must write a binder and
            // then a map, in that order, or every read below misaligns.
            switch (code) {
                case 1:
                    registerCallback(ServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 2:
                    unregisterCallback(ServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 3:
                    bindDaemon(ServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 4:
                    unbindDaemon(ServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 5:
                    resetSession(ServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 6:
                    // The callback binder is read first, then one int for the flag; for example, a
                    // caller writing 0 disables auto sync and one writing 1 enables it.
                    setAutoSync(ServiceCallback.Stub.asInterface(data.readStrongBinder()), data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case 7:
                    // readHashMap resolves map values with the class loader of the runtime
                    // subclass, so any custom Parcelable values must be visible to that loader.
                    // Codes 7 to 21 and 23 share this binder-then-map layout and differ only in
                    // the method they call.
                    terminateKey(ServiceCallback.Stub.asInterface(data.readStrongBinder()), data.readHashMap(getClass().getClassLoader()));
                    reply.writeNoException();
                    return true;
                case 8:
                    suspendKey(ServiceCallback.Stub.asInterface(data.readStrongBinder()), data.readHashMap(getClass().getClassLoader()));
                    reply.writeNoException();
                    return true;
                case 9:
                    resumeKey(ServiceCallback.Stub.asInterface(data.readStrongBinder()), data.readHashMap(getClass().getClassLoader()));
                    reply.writeNoException();
                    return true;
                case 10:
                    suspendDevice(ServiceCallback.Stub.asInterface(data.readStrongBinder()), data.readHashMap(getClass().getClassLoader()));
                    reply.writeNoException();
                    return true;
                case 11:
                    resumeDevice(ServiceCallback.Stub.asInterface(data.readStrongBinder()), data.readHashMap(getClass().getClassLoader()));
                    reply.writeNoException();
                    return true;
                case 12:
                    putVehicleData(ServiceCallback.Stub.asInterface(data.readStrongBinder()), data.readHashMap(getClass().getClassLoader()));
                    reply.writeNoException();
                    return true;
                case 13:
                    updateCardInfo(ServiceCallback.Stub.asInterface(data.readStrongBinder()), data.readHashMap(getClass().getClassLoader()));
                    reply.writeNoException();
                    return true;
                case 14:
                    getCardInfo(ServiceCallback.Stub.asInterface(data.readStrongBinder()), data.readHashMap(getClass().getClassLoader()));
                    reply.writeNoException();
                    return true;
                case 15:
                    queryKeyStatus(ServiceCallback.Stub.asInterface(data.readStrongBinder()), data.readHashMap(getClass().getClassLoader()));
                    reply.writeNoException();
                    return true;
                case 16:
                    getKeyState(ServiceCallback.Stub.asInterface(data.readStrongBinder()), data.readHashMap(getClass().getClassLoader()));
                    reply.writeNoException();
                    return true;
                case 17:
                    syncKeys(ServiceCallback.Stub.asInterface(data.readStrongBinder()), data.readHashMap(getClass().getClassLoader()));
                    reply.writeNoException();
                    return true;
                case 18:
                    cancelAuth(ServiceCallback.Stub.asInterface(data.readStrongBinder()), data.readHashMap(getClass().getClassLoader()));
                    reply.writeNoException();
                    return true;
                case 19:
                    removeKey(ServiceCallback.Stub.asInterface(data.readStrongBinder()), data.readHashMap(getClass().getClassLoader()));
                    reply.writeNoException();
                    return true;
                case 20:
                    addKey(ServiceCallback.Stub.asInterface(data.readStrongBinder()), data.readHashMap(getClass().getClassLoader()));
                    reply.writeNoException();
                    return true;
                case 21:
                    requestKeyAuth(ServiceCallback.Stub.asInterface(data.readStrongBinder()), data.readHashMap(getClass().getClassLoader()));
                    reply.writeNoException();
                    return true;
                case 22:
                    // Reads only a string; no callback binder precedes it, unlike every other
                    // numbered code.
                    sendCommand(data.readString());
                    reply.writeNoException();
                    return true;
                case 23:
                    updateKeyState(ServiceCallback.Stub.asInterface(data.readStrongBinder()), data.readHashMap(getClass().getClassLoader()));
                    reply.writeNoException();
                    return true;
                // Interface descriptor query
                case IBinder.INTERFACE_TRANSACTION:
                    // Answers the descriptor query without enforceInterface, because this code
                    // lies outside the user call range checked above.
                    reply.writeString("com.miui.dalmedor.service.IDalmeDorService");
                    return true;
                default:
                    // Codes not listed here, including other system transactions, fall to Binder's
                    // default handling, which returns false for codes it does not know.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
