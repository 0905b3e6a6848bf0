/*
 * Defines a Binder interface for secure-element, supplementary-domain and hardware-wallet
 * operations, along with the server-side stub that turns incoming transactions into calls on it. A
 * client writes the interface token and then the arguments into a Parcel under one of the
 * transaction codes. onTransact checks the token and reads the arguments in the order the method
 * declares them. It then calls the matching abstract method and writes a no-exception header
 * followed by the int or String result. The transaction numbers and argument order form a wire
 * format that the sending proxy and this stub must both follow.
 */
package cn.gov.gallador.dcep.semanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SeSdkOpenService extends IInterface {
    /**
     * The five strings cross the wire in this parameter order, because the stub reads them
     * positionally. The int result is a status code, and the implementation in this document
     * returns 0 for success.
     */
    int createSSD(String organization, String ssdAid, String ssdSignDataBase64,
                  String syncSignDataBase64, String timeStamp) throws RemoteException;

    int deleteSSD(String organization, String ssdAid, String ssdSignDataBase64,
                  String syncSignDataBase64, String timeStamp) throws RemoteException;

    /**
     * This method takes no arguments and returns an int status. In the implementation shown, it
     * only checks the login state.
     */
    int checkSeDevice() throws RemoteException;

    /**
     * This method returns null on any failure in the implementation shown, so callers cannot tell
     * why no value came back.
     */
    String getCplc() throws RemoteException;

    String getSeid() throws RemoteException;

    String getVersion() throws RemoteException;

    /**
     * The seven strings are read back positionally by the stub, so any proxy must write them in
     * exactly this order.
     */
    int addHardwareWallet(String contextId, String aid, String walletInstNo, String org,
                          String sign, String timeStamp, String walletIdWithMask)
            throws RemoteException;

    /**
     * This method takes the same seven-string layout as addHardwareWallet, in the same order.
     */
    int removeHardwareWallet(String contextId, String aid, String walletInstNo, String org,
                             String sign, String timeStamp, String walletIdWithMask)
            throws RemoteException;

    int queryHardwareWallet(String contextId) throws RemoteException;

    int doesSupportHardwareWallet() throws RemoteException;

    int showProblemsGuide() throws RemoteException;

    String getAvailableModes() throws RemoteException;

    /**
     * The six strings are read in order by the stub. The implementation shown ignores all of them.
     */
    String getSupportedModes(String appTypeId,
                             String androidId,
                             String integratorId,
                             String packagename,
                             String userId,
                             String channel) throws RemoteException;

    /**
     * The two strings travel first and the amount last, and the amount is read with readLong. A
     * sender must therefore write a 64-bit long and not an int.
     */
    int notifyBalanceChange(String contentId, String opType, long changedAmount)
            throws RemoteException;

    /**
     * The implementor extends this Binder stub and supplies the interface methods. The stub only
     * decodes parcels and encodes replies.
     */
    abstract class SeSdkOpenServiceStub extends Binder implements SeSdkOpenService {
        /**
         * This is the interface token. Callers must write it with writeInterfaceToken, and it is
         * also returned for INTERFACE_TRANSACTION so clients can identify the binder.
         */
        private static final String DESCRIPTOR = "cn.gov.gallador.dcep.semanager.SeSdkOpenService";

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION and do not follow declaration order; for
         * example, notifyBalanceChange is +8 although it is declared last. Renumbering any of them
         * breaks clients built against the current numbers.
         */
        static final int TRANSACTION_createSSD = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_deleteSSD = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_checkSeDevice = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getCplc = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getSeid = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_addHardwareWallet = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_removeHardwareWallet = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_queryHardwareWallet = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_notifyBalanceChange = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_doesSupportHardwareWallet = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_showProblemsGuide = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_getVersion = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_getAvailableModes = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_getSupportedModes = IBinder.FIRST_CALL_TRANSACTION + 13;

        /**
         * Registering under DESCRIPTOR lets queryLocalInterface return this object to callers in
         * the same process, so their calls skip parceling.
         */
        public SeSdkOpenServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // every call transaction, known or not, must carry this interface's token
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                // enforceInterface throws a SecurityException when the token at the head of the
                // parcel does not match DESCRIPTOR. No method is reached in that case.
                data.enforceInterface(DESCRIPTOR);
            }
            int result;
            switch (code) {
                // INTERFACE_TRANSACTION lies outside the call-transaction range, so it is answered
                // without the token check above.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_createSSD:
                    // Java evaluates arguments left to right, so the five readString calls consume
                    // the parcel in declaration order: organization first, timeStamp last.
                    result = createSSD(data.readString(), data.readString(), data.readString(),
                            data.readString(), data.readString());
                    // The client reads the exception header before the value, so writeNoException
                    // must come first. Without it, the proxy would misread the result.
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                case TRANSACTION_deleteSSD:
                    result = deleteSSD(data.readString(), data.readString(), data.readString(),
                            data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                case TRANSACTION_checkSeDevice:
                    result = checkSeDevice();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                case TRANSACTION_getCplc:
                    // getCplc may return null. writeString encodes null, and the client reads it
                    // back as null.
                    String strCplc = getCplc();
                    reply.writeNoException();
                    reply.writeString(strCplc);
                    return true;
                case TRANSACTION_getSeid:
                    String strSeid = getSeid();
                    reply.writeNoException();
                    reply.writeString(strSeid);
                    return true;
                case TRANSACTION_addHardwareWallet:
                    result = addHardwareWallet(data.readString(), data.readString(),
                            data.readString(), data.readString(), data.readString(),
                            data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                case TRANSACTION_removeHardwareWallet:
                    result = removeHardwareWallet(data.readString(), data.readString(),
                            data.readString(), data.readString(), data.readString(),
                            data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                case TRANSACTION_queryHardwareWallet:
                    result = queryHardwareWallet(data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                case TRANSACTION_notifyBalanceChange:
                    // The two strings come off the parcel before the long, matching the order in
                    // which the proxy writes them.
                    result = notifyBalanceChange(data.readString(), data.readString(),
                            data.readLong());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                case TRANSACTION_doesSupportHardwareWallet:
                    result = doesSupportHardwareWallet();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                case TRANSACTION_showProblemsGuide:
                    result = showProblemsGuide();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                case TRANSACTION_getVersion:
                    String version = getVersion();
                    reply.writeNoException();
                    reply.writeString(version);
                    return true;
                case TRANSACTION_getAvailableModes:
                    String modes = getAvailableModes();
                    reply.writeNoException();
                    reply.writeString(modes);
                    return true;
                case TRANSACTION_getSupportedModes:
                    String modes2 = getSupportedModes(data.readString(), data.readString(),
                            data.readString(), data.readString(), data.readString(),
                            data.readString());
                    reply.writeNoException();
                    reply.writeString(modes2);
                    return true;
            }
            // Codes not matched above fall through to Binder.onTransact. That handles system codes
            // and returns false for unrecognised ones.
            return super.onTransact(code, data, reply, flags);
        }
    }
}
