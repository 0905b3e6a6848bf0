// Stand-in for the maker's TSM client SDK (com.miui.tsmclientsdk): the wallet's TSM service interface (AIDL style).
package com.miui.tsmclientsdk;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/** Each call answers through its callback. */
public interface MiTsmService extends IInterface {
    void registerCallback(MiTsmCallback callback) throws RemoteException;
    void unregisterCallback(MiTsmCallback callback) throws RemoteException;
    void disconnect(MiTsmCallback callback) throws RemoteException;
    void setStatus(MiTsmCallback callback, String aid, int operationType) throws RemoteException;
    void setTimeout(MiTsmCallback callback, int timeout) throws RemoteException;
    void setProgress(MiTsmCallback callback, int timeout) throws RemoteException;
    void sendRequest(MiTsmCallback callback, String json) throws RemoteException;
    void executeCommand(MiTsmCallback callback, String json, Bundle extra) throws RemoteException;
    void requestAuth(MiTsmCallback callback, String json) throws RemoteException;
    void reportResult(MiTsmCallback callback, String cardInfo, int cardType, String bankCode) throws RemoteException;
    void queryStatus(MiTsmCallback callback, String json) throws RemoteException;
    void cancel(MiTsmCallback callback) throws RemoteException;
    void sendCommand(MiTsmCallback callback, Bundle extra, int inAppChannel) throws RemoteException;
    void fetchData(MiTsmCallback callback, String json) throws RemoteException;
    void performAction(MiTsmCallback callback, Bundle data) throws RemoteException;
    void finishSession(MiTsmCallback callback) throws RemoteException;
    void notifyStatus(MiTsmCallback callback, String gid, int operationType) throws RemoteException;
    void connect(MiTsmCallback callback) throws RemoteException;
    void setAuthCode(MiTsmCallback callback, String type) throws RemoteException;
    void requestSmsCode(MiTsmCallback callback, String cardInfo) throws RemoteException;
    void requestSession(MiTsmCallback callback, String json) throws RemoteException;
    void pause(MiTsmCallback callback) throws RemoteException;
    void startWithOptions(MiTsmCallback callback, Bundle extra, int timeout) throws RemoteException;
    void checkReady(MiTsmCallback callback) throws RemoteException;
    void submitStringList(MiTsmCallback callback, List<String> cardTypeList) throws RemoteException;
    void submitData(MiTsmCallback callback, String dataKey, Bundle extra) throws RemoteException;

    abstract class MiTsmServiceStub extends Binder implements MiTsmService {
        static final String DESCRIPTOR = "com.miui.tsmclientsdk.MiTsmService";

        public MiTsmServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static MiTsmService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof MiTsmService) {
                return (MiTsmService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < FIRST_CALL_TRANSACTION || code > FIRST_CALL_TRANSACTION + 25) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            MiTsmCallback callback = MiTsmCallback.Callback.asInterface(data.readStrongBinder());
            switch (code - FIRST_CALL_TRANSACTION) {
                case 0:
                    registerCallback(callback);
                    break;
                case 1:
                    unregisterCallback(callback);
                    break;
                case 2:
                    disconnect(callback);
                    break;
                case 3:
                    setStatus(callback, data.readString(), data.readInt());
                    break;
                case 4:
                    setTimeout(callback, data.readInt());
                    break;
                case 5:
                    setProgress(callback, data.readInt());
                    break;
                case 6:
                    sendRequest(callback, data.readString());
                    break;
                case 7:
                    executeCommand(callback, data.readString(), readBundle(data));
                    break;
                case 8:
                    requestAuth(callback, data.readString());
                    break;
                case 9:
                    reportResult(callback, data.readString(), data.readInt(), data.readString());
                    break;
                case 10:
                    queryStatus(callback, data.readString());
                    break;
                case 11:
                    cancel(callback);
                    break;
                case 12:
                    sendCommand(callback, readBundle(data), data.readInt());
                    break;
                case 13:
                    fetchData(callback, data.readString());
                    break;
                case 14:
                    performAction(callback, readBundle(data));
                    break;
                case 15:
                    finishSession(callback);
                    break;
                case 16:
                    notifyStatus(callback, data.readString(), data.readInt());
                    break;
                case 17:
                    connect(callback);
                    break;
                case 18:
                    setAuthCode(callback, data.readString());
                    break;
                case 19:
                    requestSmsCode(callback, data.readString());
                    break;
                case 20:
                    requestSession(callback, data.readString());
                    break;
                case 21:
                    pause(callback);
                    break;
                case 22:
                    startWithOptions(callback, readBundle(data), data.readInt());
                    break;
                case 23:
                    checkReady(callback);
                    break;
                case 24:
                    submitStringList(callback, data.createStringArrayList());
                    break;
                case 25:
                    submitData(callback, data.readString(), readBundle(data));
                    break;
                default:
                    break;
            }
            reply.writeNoException();
            return true;
        }

        static Bundle readBundle(Parcel data) {
            return data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
        }

        static void writeBundle(Parcel data, Bundle bundle) {
            if (bundle != null) {
                data.writeInt(1);
                bundle.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }
        }

        private static class Proxy implements MiTsmService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            private Parcel start(MiTsmCallback callback) {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeStrongBinder(callback == null ? null : callback.asBinder());
                return data;
            }

            private void call(int index, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(FIRST_CALL_TRANSACTION + index, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerCallback(MiTsmCallback callback) throws RemoteException {
                Parcel data = start(callback);
                call(0, data);
            }

            @Override
            public void unregisterCallback(MiTsmCallback callback) throws RemoteException {
                Parcel data = start(callback);
                call(1, data);
            }

            @Override
            public void disconnect(MiTsmCallback callback) throws RemoteException {
                Parcel data = start(callback);
                call(2, data);
            }

            @Override
            public void setStatus(MiTsmCallback callback, String aid, int operationType) throws RemoteException {
                Parcel data = start(callback);
                data.writeString(aid);
                data.writeInt(operationType);
                call(3, data);
            }

            @Override
            public void setTimeout(MiTsmCallback callback, int timeout) throws RemoteException {
                Parcel data = start(callback);
                data.writeInt(timeout);
                call(4, data);
            }

            @Override
            public void setProgress(MiTsmCallback callback, int timeout) throws RemoteException {
                Parcel data = start(callback);
                data.writeInt(timeout);
                call(5, data);
            }

            @Override
            public void sendRequest(MiTsmCallback callback, String json) throws RemoteException {
                Parcel data = start(callback);
                data.writeString(json);
                call(6, data);
            }

            @Override
            public void executeCommand(MiTsmCallback callback, String json, Bundle extra) throws RemoteException {
                Parcel data = start(callback);
                data.writeString(json);
                writeBundle(data, extra);
                call(7, data);
            }

            @Override
            public void requestAuth(MiTsmCallback callback, String json) throws RemoteException {
                Parcel data = start(callback);
                data.writeString(json);
                call(8, data);
            }

            @Override
            public void reportResult(MiTsmCallback callback, String cardInfo, int cardType, String bankCode) throws RemoteException {
                Parcel data = start(callback);
                data.writeString(cardInfo);
                data.writeInt(cardType);
                data.writeString(bankCode);
                call(9, data);
            }

            @Override
            public void queryStatus(MiTsmCallback callback, String json) throws RemoteException {
                Parcel data = start(callback);
                data.writeString(json);
                call(10, data);
            }

            @Override
            public void cancel(MiTsmCallback callback) throws RemoteException {
                Parcel data = start(callback);
                call(11, data);
            }

            @Override
            public void sendCommand(MiTsmCallback callback, Bundle extra, int inAppChannel) throws RemoteException {
                Parcel data = start(callback);
                writeBundle(data, extra);
                data.writeInt(inAppChannel);
                call(12, data);
            }

            @Override
            public void fetchData(MiTsmCallback callback, String json) throws RemoteException {
                Parcel data = start(callback);
                data.writeString(json);
                call(13, data);
            }

            @Override
            public void performAction(MiTsmCallback callback, Bundle extra) throws RemoteException {
                Parcel data = start(callback);
                writeBundle(data, extra);
                call(14, data);
            }

            @Override
            public void finishSession(MiTsmCallback callback) throws RemoteException {
                Parcel data = start(callback);
                call(15, data);
            }

            @Override
            public void notifyStatus(MiTsmCallback callback, String gid, int operationType) throws RemoteException {
                Parcel data = start(callback);
                data.writeString(gid);
                data.writeInt(operationType);
                call(16, data);
            }

            @Override
            public void connect(MiTsmCallback callback) throws RemoteException {
                Parcel data = start(callback);
                call(17, data);
            }

            @Override
            public void setAuthCode(MiTsmCallback callback, String type) throws RemoteException {
                Parcel data = start(callback);
                data.writeString(type);
                call(18, data);
            }

            @Override
            public void requestSmsCode(MiTsmCallback callback, String cardInfo) throws RemoteException {
                Parcel data = start(callback);
                data.writeString(cardInfo);
                call(19, data);
            }

            @Override
            public void requestSession(MiTsmCallback callback, String json) throws RemoteException {
                Parcel data = start(callback);
                data.writeString(json);
                call(20, data);
            }

            @Override
            public void pause(MiTsmCallback callback) throws RemoteException {
                Parcel data = start(callback);
                call(21, data);
            }

            @Override
            public void startWithOptions(MiTsmCallback callback, Bundle extra, int timeout) throws RemoteException {
                Parcel data = start(callback);
                writeBundle(data, extra);
                data.writeInt(timeout);
                call(22, data);
            }

            @Override
            public void checkReady(MiTsmCallback callback) throws RemoteException {
                Parcel data = start(callback);
                call(23, data);
            }

            @Override
            public void submitStringList(MiTsmCallback callback, List<String> cardTypeList) throws RemoteException {
                Parcel data = start(callback);
                data.writeStringList(cardTypeList);
                call(24, data);
            }

            @Override
            public void submitData(MiTsmCallback callback, String dataKey, Bundle extra) throws RemoteException {
                Parcel data = start(callback);
                data.writeString(dataKey);
                writeBundle(data, extra);
                call(25, data);
            }
        }
    }
}
