/*
 * Defines a Binder IPC contract of thirty-four calls, numbered 1 to 34, together with both ends of
 * its wire format. A caller holding an IBinder goes through EvreZaServiceStub.asInterface. That
 * returns the local implementation when caller and service share a process, and otherwise returns
 * an EvreZaServiceProxy. Each proxy method writes the interface token, then its arguments in
 * parameter order, including callback binders, and sends a fixed code with transact. On the
 * receiving side, onTransact checks the token, reads the same fields in the same order, calls the
 * abstract method a subclass implements, and writes a success header. ParcelUtils adds a presence
 * marker so optional Bundles can be null, and proxy and stub must agree on every code and field
 * order.
 */
package evreza.iccoa;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

import evreza.callback.ByteResponse;
import evreza.callback.DataListenerRemote;
import evreza.callback.EvreZaCallback;
import evreza.callback.FileListener;

/**
 * Extends IInterface, so every implementation must supply asBinder. hasFeature is the only method
 * whose binder reply carries a value back. All the others return void, and the reply holds only
 * the exception header.
 */
public interface EvreZaService extends IInterface {
    /**
     * The boolean answer crosses the process boundary as a single int after the reply header.
     */
    boolean hasFeature(String feature) throws RemoteException;

    void registerCallback(EvreZaCallback callback) throws RemoteException;

    /**
     * The callback sits between the action string and the Bundle here. That differs from most
     * methods, where it comes last, and the wire order follows the same layout.
     */
    void requestWithBundle(String action, EvreZaCallback callback, Bundle extra) throws RemoteException;

    void unregisterCallback(EvreZaCallback callback) throws RemoteException;

    /**
     * readRange and sendRange have identical parameters and identical wire layouts. Only the
     * transaction code, 32 versus 11, tells them apart.
     */
    void readRange(byte[] data, int start, int end, EvreZaCallback callback) throws RemoteException;

    void sendWithListener(byte[] data, DataListenerRemote listener, EvreZaCallback callback) throws RemoteException;

    void sendBlob(byte[] data, EvreZaCallback callback) throws RemoteException;

    void sendCommand(byte[] data, EvreZaCallback callback) throws RemoteException;

    void sendDataWithFlag(byte[] data, boolean flag, EvreZaCallback callback) throws RemoteException;

    void sendEcho(byte[] data, EvreZaCallback callback) throws RemoteException;

    void sendFlagged(byte[] data, boolean flag, EvreZaCallback callback) throws RemoteException;

    void sendIndexedData(byte[] data1, int index, byte[] data2, EvreZaCallback callback) throws RemoteException;

    void sendPair(byte[] data1, byte[] data2, EvreZaCallback callback) throws RemoteException;

    void sendPairWithFlag(byte[] data1, byte[] data2, boolean flag, EvreZaCallback callback) throws RemoteException;

    void sendPayload(byte[] data, EvreZaCallback callback) throws RemoteException;

    void sendRange(byte[] data, int start, int end, EvreZaCallback callback) throws RemoteException;

    void sendRaw(byte[] data, EvreZaCallback callback) throws RemoteException;

    void sendSignal(byte[] data, EvreZaCallback callback) throws RemoteException;

    void sendToggle(byte[] data, boolean flag, EvreZaCallback callback) throws RemoteException;

    void sendWithResponse(byte[] data, ByteResponse response, EvreZaCallback callback) throws RemoteException;

    void transmitBlobs(byte[] data1, byte[] data2, EvreZaCallback callback) throws RemoteException;

    void transmitPair(byte[] data1, byte[] data2, EvreZaCallback callback) throws RemoteException;

    void exchangeSizedData(byte[] data1, int start, int end, byte[] data2, EvreZaCallback callback) throws RemoteException;

    void processIntArray(byte[] data, int[] values, boolean flag, EvreZaCallback callback) throws RemoteException;

    /**
     * The int flags argument sits between the third and fourth strings. Both stub and proxy keep
     * that position.
     */
    void applyParams(byte[] payload, String keyId, String nonce, String timestamp, int flags, String extra, EvreZaCallback callback) throws RemoteException;

    void applyParamsWithBundle(byte[] payload, String keyId, String nonce, String timestamp, int flags, String extra, Bundle bundle, EvreZaCallback callback) throws RemoteException;

    void bindService2(FileListener fileListener, EvreZaCallback callback) throws RemoteException;

    void queryByCode(int code, String key, EvreZaCallback callback) throws RemoteException;

    void updateCredentials(byte[] payload, String keyId, String extra, EvreZaCallback callback) throws RemoteException;

    /**
     * registerKeyData and submitKeyRecord share exactly the same parameter list. On the wire they
     * differ only by code, 30 versus 3.
     */
    void registerKeyData(String packageName, byte[] payload, String keyId, String nonce, List<String> values, byte[] payload2, EvreZaCallback callback) throws RemoteException;

    void submitKeyData(String packageName, byte[] payload, String keyId, String nonce, String extra, List<String> values, EvreZaCallback callback) throws RemoteException;

    void submitKeyRecord(String packageName, byte[] payload, String keyId, String nonce, List<String> values, byte[] payload2, EvreZaCallback callback) throws RemoteException;

    void registerKeyWithBundle(String packageName, byte[] payload, String keyId, String nonce, String extra, List<String> values, Bundle bundle, EvreZaCallback callback) throws RemoteException;

    void submitKeyWithBundle(String packageName, byte[] payload, String keyId, String nonce, String extra, List<String> values, Bundle bundle, EvreZaCallback callback) throws RemoteException;

    /**
     * Service-side base class. A subclass implements the interface methods, and this class turns
     * incoming transactions into calls on them. The same object is both the Binder that receives
     * calls and the EvreZaService that answers them.
     */
    abstract class EvreZaServiceStub extends Binder implements EvreZaService {
        public EvreZaServiceStub() {
            // attachInterface records this object under the descriptor string. That is what lets
            // queryLocalInterface in asInterface find it when caller and service run in the same
            // process.
            attachInterface(this, "com.miui.dalmedor.evreza.iccoa2.api.ITsmICCOAEvreZaFramework");
        }

        public static EvreZaService asInterface(IBinder obj) {
            // A null binder yields null rather than a proxy wrapped around nothing.
            if (obj == null) {
                return null;
            }
            // queryLocalInterface returns an object only when the binder lives in this process and
            // was attached under this descriptor. In that case calls go straight to the
            // implementation with no parceling.
            IInterface localService = obj.queryLocalInterface("com.miui.dalmedor.evreza.iccoa2.api.ITsmICCOAEvreZaFramework");
            // The instanceof test means an object attached under the same descriptor but of
            // another type is wrapped in a proxy rather than cast, so the cast below cannot fail.
            if (localService == null || !(localService instanceof EvreZaService)) {
                return new EvreZaServiceProxy(obj);
            }
            return (EvreZaService) localService;
        }

        @Override
        public IBinder asBinder() {
            // The stub is its own binder, so passing this service to another process sends this
            // object.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // One variable serves all five boolean cases: 15, 16, 21, 26 and 34. It starts true,
            // and only a wire value of exactly 0 clears it, so 1 or any other nonzero int decodes
            // as true. Each transaction gets its own onTransact call, so the value never carries
            // over between calls.
            boolean flag = true;
            // only user call codes carry the interface token
            if (!(code < IBinder.FIRST_CALL_TRANSACTION || code > IBinder.LAST_CALL_TRANSACTION)) {
                // enforceInterface throws SecurityException when the caller's token differs from
                // this descriptor. It also consumes the token, so the reads in each case start at
                // the first argument.
                data.enforceInterface("com.miui.dalmedor.evreza.iccoa2.api.ITsmICCOAEvreZaFramework");
            }
            // interface descriptor query
            if (code == IBinder.INTERFACE_TRANSACTION) {
                // This code is above LAST_CALL_TRANSACTION, so no token was checked; the reply holds only the
                // descriptor string.
                reply.writeString("com.miui.dalmedor.evreza.iccoa2.api.ITsmICCOAEvreZaFramework");
                return true;
            }
            // Most cases read arguments with calls nested inside the method call. Java evaluates
            // arguments left to right, so the reads happen in parameter order, which is the order
            // the proxy wrote them. Reordering parameters here without changing the matching proxy
            // method would misread every later field.
            switch (code) {
                case 1: {
                    // Code 1 carries nothing but the callback binder.
                    registerCallback(EvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    // writeNoException writes the success header that the proxy's readException
                    // consumes. If the method threw, control leaves onTransact before this header
                    // is written.
                    reply.writeNoException();
                    return true;
                }
                case 2: {
                    // Layout: array, two strings, callback. It matches updateCredentials in the
                    // proxy.
                    updateCredentials(data.createByteArray(), data.readString(), data.readString(), EvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 3: {
                    // Layout: string, array, two strings, string list, array, callback. Case 30
                    // reads the identical layout.
                    submitKeyRecord(data.readString(), data.createByteArray(), data.readString(), data.readString(), data.createStringArrayList(), data.createByteArray(), EvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 4: {
                    sendPair(data.createByteArray(), data.createByteArray(), EvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 5: {
                    // The Bundle is read last, after the callback binder, through ParcelUtils. A
                    // leading 0 therefore yields a null Bundle without unparcelling anything.
                    requestWithBundle(data.readString(), EvreZaCallback.Stub.asInterface(data.readStrongBinder()), ParcelUtils.readParcelable(data, Bundle.CREATOR));
                    reply.writeNoException();
                    return true;
                }
                case 6: {
                    // Same layout as code 1. Only the code decides between registering and
                    // unregistering.
                    unregisterCallback(EvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 7: {
                    // Layout: array, three strings, an int, a fourth string, then the callback.
                    applyParams(data.createByteArray(), data.readString(), data.readString(), data.readString(), data.readInt(), data.readString(), EvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 8: {
                    // Like case 3, but a third string stands before the string list and no second
                    // array follows it.
                    submitKeyData(data.readString(), data.createByteArray(), data.readString(), data.readString(), data.readString(), data.createStringArrayList(), EvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 9: {
                    // Two binders arrive back to back: first the DataListenerRemote, then the
                    // callback, matching sendWithListener's write order. Swapping the reads would
                    // hand each asInterface the other binder.
                    sendWithListener(data.createByteArray(), DataListenerRemote.DataListenerStub.asInterface(data.readStrongBinder()), EvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 10: {
                    sendEcho(data.createByteArray(), EvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 11: {
                    // start and end are two plain ints read in that order and passed through
                    // unchanged.
                    sendRange(data.createByteArray(), data.readInt(), data.readInt(), EvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 12: {
                    // The two ints sit between the two arrays, so they must be read second and
                    // third.
                    exchangeSizedData(data.createByteArray(), data.readInt(), data.readInt(), data.createByteArray(), EvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 13: {
                    // The ByteResponse binder comes before the callback binder, as
                    // sendWithResponse writes them.
                    sendWithResponse(data.createByteArray(), ByteResponse.Stub.asInterface(data.readStrongBinder()), EvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 14: {
                    sendPayload(data.createByteArray(), EvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 15: {
                    // Unlike most cases, the arguments go into locals first. The flag is decoded
                    // by an if statement and must be read after both arrays and before the
                    // callback binder, matching processIntArray's write order.
                    byte[] payload = data.createByteArray();
                    int[] values = data.createIntArray();
                    if (data.readInt() == 0) {
                        flag = false;
                    }
                    processIntArray(payload, values, flag, EvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 16: {
                    byte[] payload = data.createByteArray();
                    // Example: the proxy writes 1 for true, readInt returns 1, the if is skipped
                    // and flag stays true. A written 0 sets it to false.
                    if (data.readInt() == 0) {
                        flag = false;
                    }
                    sendToggle(payload, flag, EvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 17: {
                    // transmitBlobs, transmitPair in case 18 and sendPair in case 4 all read the
                    // same two arrays plus callback. Only the code differs.
                    transmitBlobs(data.createByteArray(), data.createByteArray(), EvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 18: {
                    transmitPair(data.createByteArray(), data.createByteArray(), EvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 19: {
                    sendCommand(data.createByteArray(), EvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 20: {
                    // Here an int comes before the string, the reverse of most cases, because
                    // queryByCode in the proxy writes its int first.
                    queryByCode(data.readInt(), data.readString(), EvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 21: {
                    byte[] payload = data.createByteArray();
                    // Same decoding as case 16, feeding sendFlagged instead of sendToggle.
                    if (data.readInt() == 0) {
                        flag = false;
                    }
                    sendFlagged(payload, flag, EvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 22: {
                    sendBlob(data.createByteArray(), EvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 23: {
                    // The string argument is the only field. No callback binder follows it for
                    // this code.
                    boolean hasFeature = hasFeature(data.readString());
                    reply.writeNoException();
                    // The result int must follow the header. The proxy calls readException first
                    // and reads this int second, so it turns 1 back into true and 0 into false.
                    reply.writeInt(hasFeature ? 1 : 0);
                    return true;
                }
                case 24: {
                    // Layout: array, three strings, int, string, optional Bundle, callback. The
                    // Bundle comes before the callback here, unlike case 5, where it comes after.
                    applyParamsWithBundle(data.createByteArray(), data.readString(), data.readString(), data.readString(), data.readInt(), data.readString(), ParcelUtils.readParcelable(data, Bundle.CREATOR), EvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 25: {
                    // Layout: string, array, three strings, string list, optional Bundle,
                    // callback. Case 31 reads the same layout.
                    registerKeyWithBundle(data.readString(), data.createByteArray(), data.readString(), data.readString(), data.readString(), data.createStringArrayList(), ParcelUtils.readParcelable(data, Bundle.CREATOR), EvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 26: {
                    byte[] payload = data.createByteArray();
                    // Same decoding as case 16, feeding sendDataWithFlag.
                    if (data.readInt() == 0) {
                        flag = false;
                    }
                    sendDataWithFlag(payload, flag, EvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 27: {
                    sendRaw(data.createByteArray(), EvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 28: {
                    sendSignal(data.createByteArray(), EvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 29: {
                    // Two binders: the FileListener first, then the callback, as bindService2 in
                    // the proxy writes them.
                    bindService2(FileListener.FileListenerStub.asInterface(data.readStrongBinder()), EvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 30: {
                    // Reads exactly the same layout as case 3. Only the code decides whether
                    // registerKeyData or submitKeyRecord runs.
                    registerKeyData(data.readString(), data.createByteArray(), data.readString(), data.readString(), data.createStringArrayList(), data.createByteArray(), EvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 31: {
                    // Same layout as case 25. Only the code picks submitKeyWithBundle over
                    // registerKeyWithBundle.
                    submitKeyWithBundle(data.readString(), data.createByteArray(), data.readString(), data.readString(), data.readString(), data.createStringArrayList(), ParcelUtils.readParcelable(data, Bundle.CREATOR), EvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 32: {
                    // Same layout as case 11, dispatched to readRange instead of sendRange.
                    readRange(data.createByteArray(), data.readInt(), data.readInt(), EvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 33: {
                    // The int index sits between the two arrays, so it must be read second.
                    sendIndexedData(data.createByteArray(), data.readInt(), data.createByteArray(), EvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 34: {
                    // Both arrays are read into locals before the flag int, which comes third on
                    // the wire, ahead of the callback.
                    byte[] first = data.createByteArray();
                    byte[] second = data.createByteArray();
                    if (data.readInt() == 0) {
                        flag = false;
                    }
                    sendPairWithFlag(first, second, flag, EvreZaCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Codes outside 1 to 34 fall through to Binder.onTransact. It handles the
                    // platform's own codes and returns false for any code it does not know.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client side, used when the service lives in another process. Each method packs its
         * arguments into a Parcel, sends a blocking transaction on the binder and surfaces a
         * remote failure through readException. It holds no state beyond the binder.
         */
        private static class EvreZaServiceProxy implements EvreZaService {
            /**
             * The binder handed to asInterface. It is set once in the constructor and used for
             * every transact.
             */
            private IBinder remote;

            EvreZaServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                // Returns the wrapped binder, not this proxy. Handing the interface on to another
                // process therefore sends the original service binder.
                return this.remote;
            }

            public void registerCallback(EvreZaCallback callback) throws RemoteException {
                // data carries the request and reply receives the answer. Both come from Parcel's
                // pool and go back to it in the finally block, even when transact or readException
                // throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token must be written first, because the stub's enforceInterface reads
                    // it before any argument.
                    data.writeInterfaceToken("com.miui.dalmedor.evreza.iccoa2.api.ITsmICCOAEvreZaFramework");
                    // writeStrongInterface writes the callback as its binder object, or null for a
                    // null callback. The stub hands that binder to
                    // EvreZaCallback.Stub.asInterface.
                    data.writeStrongInterface(callback);
                    // Flag 0 makes the call synchronous: transact returns only after the stub has
                    // run the method and filled reply.
                    this.remote.transact(1, data, reply, 0);
                    // readException consumes the header written by writeNoException. If the
                    // service wrote an exception instead, it is rethrown here in the caller.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void unregisterCallback(EvreZaCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miui.dalmedor.evreza.iccoa2.api.ITsmICCOAEvreZaFramework");
                    data.writeStrongInterface(callback);
                    // The request is byte-for-byte the same as registerCallback's. Only code 6
                    // instead of 1 changes the outcome.
                    this.remote.transact(6, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void bindService2(FileListener fileListener, EvreZaCallback evreZaCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miui.dalmedor.evreza.iccoa2.api.ITsmICCOAEvreZaFramework");
                    // The listener binder is written before the callback binder, the order case 29
                    // reads them.
                    data.writeStrongInterface(fileListener);
                    data.writeStrongInterface(evreZaCallback);
                    this.remote.transact(29, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void requestWithBundle(String action, EvreZaCallback callback, Bundle extra) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miui.dalmedor.evreza.iccoa2.api.ITsmICCOAEvreZaFramework");
                    data.writeString(action);
                    data.writeStrongInterface(callback);
                    // The Bundle goes last, after the callback, matching case 5. A null extra is
                    // written as a single 0 int.
                    ParcelUtils.writeParcelable(data, extra, 0);
                    this.remote.transact(5, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void sendDataWithFlag(byte[] data1, boolean flag, EvreZaCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miui.dalmedor.evreza.iccoa2.api.ITsmICCOAEvreZaFramework");
                    data.writeByteArray(data1);
                    // The boolean travels as an int, 1 or 0, which case 26 decodes.
                    data.writeInt(flag ? 1 : 0);
                    data.writeStrongInterface(callback);
                    this.remote.transact(26, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void sendPair(byte[] data1, byte[] data2, EvreZaCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miui.dalmedor.evreza.iccoa2.api.ITsmICCOAEvreZaFramework");
                    data.writeByteArray(data1);
                    data.writeByteArray(data2);
                    data.writeStrongInterface(callback);
                    // sendPair (code 4), transmitBlobs (17) and transmitPair (18) write the same
                    // two arrays plus callback. Only the code differs.
                    this.remote.transact(4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void transmitPair(byte[] in1, byte[] in2, EvreZaCallback cb) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miui.dalmedor.evreza.iccoa2.api.ITsmICCOAEvreZaFramework");
                    data.writeByteArray(in1);
                    data.writeByteArray(in2);
                    data.writeStrongInterface(cb);
                    // Same layout as sendPair, sent under code 18.
                    this.remote.transact(18, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void sendCommand(byte[] data1, EvreZaCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miui.dalmedor.evreza.iccoa2.api.ITsmICCOAEvreZaFramework");
                    data.writeByteArray(data1);
                    data.writeStrongInterface(callback);
                    // One array plus callback, the same shape used by codes 10, 14, 22, 27 and 28.
                    // Only the code selects the method.
                    this.remote.transact(19, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void sendPayload(byte[] data1, EvreZaCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miui.dalmedor.evreza.iccoa2.api.ITsmICCOAEvreZaFramework");
                    data.writeByteArray(data1);
                    data.writeStrongInterface(callback);
                    this.remote.transact(14, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void sendRaw(byte[] buf, EvreZaCallback cb) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miui.dalmedor.evreza.iccoa2.api.ITsmICCOAEvreZaFramework");
                    data.writeByteArray(buf);
                    data.writeStrongInterface(cb);
                    this.remote.transact(27, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void sendIndexedData(byte[] data1, int index, byte[] data2, EvreZaCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miui.dalmedor.evreza.iccoa2.api.ITsmICCOAEvreZaFramework");
                    data.writeByteArray(data1);
                    // The index int is written between the two arrays, the position case 33
                    // expects.
                    data.writeInt(index);
                    data.writeByteArray(data2);
                    data.writeStrongInterface(callback);
                    this.remote.transact(33, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void sendPairWithFlag(byte[] data1, byte[] data2, boolean flag, EvreZaCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miui.dalmedor.evreza.iccoa2.api.ITsmICCOAEvreZaFramework");
                    data.writeByteArray(data1);
                    data.writeByteArray(data2);
                    // Both arrays go first, then the flag int, then the callback, the order case
                    // 34 reads them into locals.
                    data.writeInt(flag ? 1 : 0);
                    data.writeStrongInterface(callback);
                    this.remote.transact(34, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void sendSignal(byte[] message, EvreZaCallback cb) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miui.dalmedor.evreza.iccoa2.api.ITsmICCOAEvreZaFramework");
                    data.writeByteArray(message);
                    data.writeStrongInterface(cb);
                    this.remote.transact(28, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void sendWithResponse(byte[] byte_arr, ByteResponse byte_response, EvreZaCallback digital_key_callback) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.miui.dalmedor.evreza.iccoa2.api.ITsmICCOAEvreZaFramework");
                    parcel.writeByteArray(byte_arr);
                    // The ByteResponse binder is written before the callback binder, matching case
                    // 13.
                    parcel.writeStrongInterface(byte_response);
                    parcel.writeStrongInterface(digital_key_callback);
                    this.remote.transact(13, parcel, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public void sendWithListener(byte[] byte_arr, DataListenerRemote data_listener_remote, EvreZaCallback digital_key_callback) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.miui.dalmedor.evreza.iccoa2.api.ITsmICCOAEvreZaFramework");
                    parcel.writeByteArray(byte_arr);
                    // The listener binder comes before the callback binder, matching case 9.
                    parcel.writeStrongInterface(data_listener_remote);
                    parcel.writeStrongInterface(digital_key_callback);
                    this.remote.transact(9, parcel, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public void exchangeSizedData(byte [] byte_arr,int start, int end, byte[] byte_arr2, EvreZaCallback callback) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.miui.dalmedor.evreza.iccoa2.api.ITsmICCOAEvreZaFramework");
                    parcel.writeByteArray(byte_arr);
                    // The two ints go between the arrays, as case 12 reads them. For example,
                    // start 0 and end 8 become the second and third fields of the request.
                    parcel.writeInt(start);
                    parcel.writeInt(end);
                    parcel.writeByteArray(byte_arr2);
                    parcel.writeStrongInterface(callback);
                    this.remote.transact(12, parcel, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public void transmitBlobs(byte[] byte_arr, byte[] byte_arr2, EvreZaCallback digital_key_callback) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.miui.dalmedor.evreza.iccoa2.api.ITsmICCOAEvreZaFramework");
                    parcel.writeByteArray(byte_arr);
                    parcel.writeByteArray(byte_arr2);
                    parcel.writeStrongInterface(digital_key_callback);
                    this.remote.transact(17, parcel, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public void processIntArray(byte[] byte_arr, int [] int_arr,boolean flag, EvreZaCallback callback) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.miui.dalmedor.evreza.iccoa2.api.ITsmICCOAEvreZaFramework");
                    parcel.writeByteArray(byte_arr);
                    // writeIntArray writes a length and then the values. Case 15 rebuilds the
                    // array with createIntArray, and a null array arrives as null.
                    parcel.writeIntArray(int_arr);
                    parcel.writeInt(flag? 1 : 0);
                    parcel.writeStrongInterface(callback);
                    this.remote.transact(15, parcel, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public boolean hasFeature(String feature) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                // Defaults to false, so only a nonzero reply int turns it true.
                boolean result = false;
                try {
                    data.writeInterfaceToken("com.miui.dalmedor.evreza.iccoa2.api.ITsmICCOAEvreZaFramework");
                    data.writeString(feature);
                    this.remote.transact(23, data, reply, 0);
                    reply.readException();
                    // This int is readable only because readException has already consumed the
                    // header in front of it.
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    // The result is read and returned inside try, before finally recycles reply,
                    // so no read touches a recycled Parcel.
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void sendRange(byte[] byte_arr, int start, int end, EvreZaCallback callback) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.miui.dalmedor.evreza.iccoa2.api.ITsmICCOAEvreZaFramework");
                    parcel.writeByteArray(byte_arr);
                    parcel.writeInt(start);
                    parcel.writeInt(end);
                    parcel.writeStrongInterface(callback);
                    this.remote.transact(11, parcel, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public void sendEcho(byte[] byte_arr, EvreZaCallback digital_key_callback) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.miui.dalmedor.evreza.iccoa2.api.ITsmICCOAEvreZaFramework");
                    parcel.writeByteArray(byte_arr);
                    parcel.writeStrongInterface(digital_key_callback);
                    this.remote.transact(10, parcel, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            public void readRange(byte[] data, int start, int end, EvreZaCallback callback) throws RemoteException {
                Parcel data2 = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data2.writeInterfaceToken("com.miui.dalmedor.evreza.iccoa2.api.ITsmICCOAEvreZaFramework");
                    data2.writeByteArray(data);
                    // Writes the same layout as sendRange, but under code 32 rather than 11.
                    data2.writeInt(start);
                    data2.writeInt(end);
                    data2.writeStrongInterface(callback);
                    this.remote.transact(32, data2, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data2.recycle();
                }
            }

            public void sendBlob(byte[] data1, EvreZaCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miui.dalmedor.evreza.iccoa2.api.ITsmICCOAEvreZaFramework");
                    data.writeByteArray(data1);
                    data.writeStrongInterface(callback);
                    this.remote.transact(22, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void sendFlagged(byte[] data1, boolean flag, EvreZaCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miui.dalmedor.evreza.iccoa2.api.ITsmICCOAEvreZaFramework");
                    data.writeByteArray(data1);
                    data.writeInt(flag ? 1 : 0);
                    data.writeStrongInterface(callback);
                    this.remote.transact(21, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void sendToggle(byte[] data1, boolean flag, EvreZaCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miui.dalmedor.evreza.iccoa2.api.ITsmICCOAEvreZaFramework");
                    data.writeByteArray(data1);
                    data.writeInt(flag ? 1 : 0);
                    data.writeStrongInterface(callback);
                    this.remote.transact(16, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void queryByCode(int version, String key, EvreZaCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miui.dalmedor.evreza.iccoa2.api.ITsmICCOAEvreZaFramework");
                    // The int parameter is named version here and code in the interface. It is
                    // written before the key string because case 20 reads it first.
                    data.writeInt(version);
                    data.writeString(key);
                    data.writeStrongInterface(callback);
                    this.remote.transact(20, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void applyParams(byte[] payload, String keyId, String nonce, String timestamp, int flags, String extra, EvreZaCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miui.dalmedor.evreza.iccoa2.api.ITsmICCOAEvreZaFramework");
                    data.writeByteArray(payload);
                    data.writeString(keyId);
                    data.writeString(nonce);
                    data.writeString(timestamp);
                    // flags is written after the three strings and before extra, matching case 7.
                    data.writeInt(flags);
                    data.writeString(extra);
                    data.writeStrongInterface(callback);
                    this.remote.transact(7, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void updateCredentials(byte[] payload, String keyId, String extra, EvreZaCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miui.dalmedor.evreza.iccoa2.api.ITsmICCOAEvreZaFramework");
                    data.writeByteArray(payload);
                    data.writeString(keyId);
                    data.writeString(extra);
                    data.writeStrongInterface(callback);
                    // Code 2 carries the array, keyId, extra and callback in that order.
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void submitKeyData(String packageName, byte[] payload, String keyId, String nonce, String extra, List<String> data1, EvreZaCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miui.dalmedor.evreza.iccoa2.api.ITsmICCOAEvreZaFramework");
                    data.writeString(packageName);
                    data.writeByteArray(payload);
                    data.writeString(keyId);
                    data.writeString(nonce);
                    data.writeString(extra);
                    // writeStringList writes a count and then each string. Case 8 rebuilds the
                    // list with createStringArrayList, and a null list arrives as null.
                    data.writeStringList(data1);
                    data.writeStrongInterface(callback);
                    this.remote.transact(8, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void submitKeyRecord(String packageName, byte[] payload, String keyId, String nonce, List<String> data1, byte[] payload2, EvreZaCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miui.dalmedor.evreza.iccoa2.api.ITsmICCOAEvreZaFramework");
                    data.writeString(packageName);
                    data.writeByteArray(payload);
                    data.writeString(keyId);
                    data.writeString(nonce);
                    // The list is followed by a second array before the callback, which is where
                    // this layout differs from submitKeyData.
                    data.writeStringList(data1);
                    data.writeByteArray(payload2);
                    data.writeStrongInterface(callback);
                    this.remote.transact(3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void registerKeyData(String packageName, byte[] payload, String keyId, String nonce, List<String> data1, byte[] payload2, EvreZaCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miui.dalmedor.evreza.iccoa2.api.ITsmICCOAEvreZaFramework");
                    data.writeString(packageName);
                    data.writeByteArray(payload);
                    data.writeString(keyId);
                    data.writeString(nonce);
                    data.writeStringList(data1);
                    data.writeByteArray(payload2);
                    data.writeStrongInterface(callback);
                    // Identical writes to submitKeyRecord. Only code 30 instead of 3 routes the
                    // call to registerKeyData.
                    this.remote.transact(30, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void registerKeyWithBundle(String packageName, byte[] payload, String keyId, String nonce, String extra, List<String> data1, Bundle extra2, EvreZaCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miui.dalmedor.evreza.iccoa2.api.ITsmICCOAEvreZaFramework");
                    data.writeString(packageName);
                    data.writeByteArray(payload);
                    data.writeString(keyId);
                    data.writeString(nonce);
                    data.writeString(extra);
                    data.writeStringList(data1);
                    // The optional Bundle, a 0 marker or a 1 followed by its contents, is written
                    // before the callback, matching case 25.
                    ParcelUtils.writeParcelable(data, extra2, 0);
                    data.writeStrongInterface(callback);
                    this.remote.transact(25, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void submitKeyWithBundle(String packageName, byte[] data1, String keyId, String nonce, String extra, List<String> payload, Bundle extra2, EvreZaCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miui.dalmedor.evreza.iccoa2.api.ITsmICCOAEvreZaFramework");
                    data.writeString(packageName);
                    data.writeByteArray(data1);
                    data.writeString(keyId);
                    data.writeString(nonce);
                    data.writeString(extra);
                    data.writeStringList(payload);
                    // Same layout as registerKeyWithBundle, sent under code 31 instead of 25.
                    ParcelUtils.writeParcelable(data, extra2, 0);
                    data.writeStrongInterface(callback);
                    this.remote.transact(31, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void applyParamsWithBundle(byte[] data1, String data1String1, String data1String2, String data1String3, int index, String data2, Bundle extra2, EvreZaCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miui.dalmedor.evreza.iccoa2.api.ITsmICCOAEvreZaFramework");
                    data.writeByteArray(data1);
                    data.writeString(data1String1);
                    data.writeString(data1String2);
                    data.writeString(data1String3);
                    // This int is named index here, but the stub passes it as the flags argument
                    // of applyParamsWithBundle. It sits after the three strings and before the
                    // last string.
                    data.writeInt(index);
                    data.writeString(data2);
                    ParcelUtils.writeParcelable(data, extra2, 0);
                    data.writeStrongInterface(callback);
                    this.remote.transact(24, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Optional-Parcelable helpers used by both the stub and the proxy. writeParcelable and
     * readParcelable must always be used as a pair so the marker int lines up with the reader.
     */
    class ParcelUtils {
        // a leading int marks whether a value follows (1) or it is null (0)
        private static <T extends Parcelable> void writeParcelable(Parcel dest, T obj, int flags) {
            // A non-null object gets marker 1 followed by whatever its writeToParcel emits. For
            // example, a Bundle becomes the int 1 and then the Bundle's own fields.
            if (obj != null) {
                dest.writeInt(1);
                obj.writeToParcel(dest, flags);
                return;
            }
            // A null object writes only the 0 marker and nothing else, so the reader consumes one
            // int and moves on.
            dest.writeInt(0);
        }

        private static <T> T readParcelable(Parcel source, Parcelable.Creator<T> creator) {
            // Reads the marker first. Zero returns null without touching the creator. Any nonzero
            // value lets createFromParcel read the object that follows, so a Bundle written with
            // marker 1 is rebuilt by Bundle.CREATOR.
            if (source.readInt() != 0) {
                return creator.createFromParcel(source);
            }
            return null;
        }
    }
}
