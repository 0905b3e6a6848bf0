/*
 * Serves a bound Android interface through which other apps query and manage payment cards held by
 * this app and its secure element, answering every request through a MiTsmCallback rather than
 * through return values. One ServiceStub is created on the first bind and shared by every later
 * binding. Most entry methods first run checkCallingApp, which maps the calling UID to a package,
 * hashes that package's signing certificate and accepts it when the hash equals this app's own or
 * matches a package-and-signature pair from a fetched whitelist. The card work then mostly runs
 * between Binder.clearCallingIdentity and restoreCallingIdentity. Several methods block the binder
 * thread on a CountDownLatch until an asynchronous card or encryption callback fires, while a few
 * skip the caller check and only hand back an Intent, carrying the parcelled callback, for the
 * client to launch.
 */
package com.miui.dalmedor.service;

import com.miui.tsmclient.service.SEInteractionService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoFactory;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.InAppPayResult;
import com.miui.dalmedor.entity.MipayAddInfo;
import com.miui.dalmedor.entity.MipayLoadInfo;
import com.miui.dalmedor.entity.ServiceWhitelist;
import com.miui.dalmedor.model.BaseRechargeModel;
import com.miui.dalmedor.model.CacheModel;
import com.miui.dalmedor.model.CardProcessorRegistry;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.pay.UPInAppDranoNex;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.ConfigManager;
import com.miui.dalmedor.util.DeviceUtils;
import com.miui.dalmedor.util.IntentUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.tsmclientsdk.MiTsmCallback;
import com.miui.tsmclientsdk.MiTsmResponseParcelable;
import com.dalmedor.smartcard.ByteArray;
import com.dalmedor.smartcard.Coder;
import com.dalmedor.smartcard.exception.InvalidTLVException;
import com.dalmedor.smartcard.exception.TagNotFoundException;
import com.dalmedor.smartcard.terminal.APDUConstants;
import com.unionpay.tsmservice.mi.request.EncryptDataRequestParams;
import com.unionpay.tsmservice.mi.result.EncryptDataResult;

import account.AccountManagerHelper;

import tsm.request.UnionPayIdentifierRequest;

import app.bankcard.BankCardManager;
import app.bankcard.BankCardOperation;
import app.bankcard.BankCardService;
import app.bankcard.UciTransport;

import callback.BulletinCallback;
import common.CardOperation;
import common.CardType;
import common.ProgressCallback;

import card.api.ApiException;

import network.RequestManager;

import app.nfc2.NfcOperatorFactory;

import request.GsonRequest;

import tracking.OneTrackHelper;

import app.bankcard2.UnionPayTsmManager;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;

public class MiTsmService extends Service {

    /**
     * Created on the first onBind and then reused, so every client binding talks to the same stub
     * instance and its stored application context.
     */
    private com.miui.tsmclientsdk.MiTsmService binder;

    @Override
    public IBinder onBind(Intent intent) {
        if (binder == null) {
            // Passing the application context means the stub keeps no reference to this Service
            // instance itself.
            binder = new ServiceStub(getApplicationContext());
        }
        return binder.asBinder();
    }

    /**
     * Implements the remote interface on binder threads; no method returns a value, so a client
     * learns the outcome only through onResult, onError or onProgress on the callback it passed
     * in.
     */
    private static class ServiceStub extends com.miui.tsmclientsdk.MiTsmService.MiTsmServiceStub {
        private Context context;

        public ServiceStub(Context context) {
            this.context = context;
        }

        @Override
        public void registerCallback(final MiTsmCallback callback) throws RemoteException {
            Logger.d("MiTsmService", "isBankCardAvailable");
            // The caller check must come before any clearCallingIdentity call, because it reads
            // Binder.getCallingUid, which after clearing would report this process instead of the
            // client.
            final ServiceResult result = checkCallingApp();
            if (!result.isSuccess()) {
                Logger.d("MiTsmService", "isBankCardAvailable checkCallingApp is fail code:"
                        + result.code + ", msg:" + result.message);
                callback.onError(result.code, result.message);
                return;
            }
            BankCardManager bankCardManager = new BankCardManager(context);
            // Count of one: whichever of onFailed or onSuccess runs first releases await, and both
            // count down only after trying to notify the client.
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            try {
                bankCardManager.queryBankCards(context, new BulletinCallback() {
                    @Override
                    public void onFailed(int errorCode, String msg, Object... obj) {
                        Logger.d("MiTsmService", "isBankCardServiceAvailable onFail errorCode:" + errorCode + ", msg:" + msg);
                        try {
                            callback.onError(errorCode, msg);
                        } catch (RemoteException e) {
                            Logger.e("Notify result error in isBankCardAvailable", e);
                        }
                        // Counting down outside the inner try means a RemoteException from a dead
                        // client still releases the waiting binder thread.
                        countDownLatch.countDown();
                    }

                    @Override
                    public void onSuccess(int resultCode, Object... obj) {
                        Logger.d("MiTsmService", "isBankCardServiceAvailable onSuccess resultCode:" + resultCode);
                        Bundle bundle = new Bundle();
                        bundle.putInt("key_result_code", resultCode);
                        try {
                            callback.onResult(bundle);
                        } catch (RemoteException e) {
                            Logger.e("Notify result error in isBankCardAvailable", e);
                        }
                        countDownLatch.countDown();
                    }
                });
                countDownLatch.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared; the finally block still closes
                // the manager, but no reply reaches the client on this path.
                Thread.currentThread().interrupt();
                Logger.e("isBankCardAvailable is interrupted", e);
            } finally {
                bankCardManager.close();
            }
        }

        @Override
        public void unregisterCallback(MiTsmCallback callback) {
            Logger.d("MiTsmService", "getMiPayStatus");
            // Zero means every check so far has passed; any other value is sent as the error code
            // with the message "not ready".
            int phoneStatus = 0;
            final ServiceResult result = checkCallingApp();
            if (!result.isSuccess()) {
                Logger.d("MiTsmService", "getMiPayStatus checkCallingApp is fail code:" + result.code + ", msg:" + result.message);
                phoneStatus = result.code;
                try {
                    callback.onError(phoneStatus, result.message);
                } catch (RemoteException e) {
                    Logger.e("Notify result error when getMiPayStatus", e);
                }
                return;
            }

            // When isLoggedIn is false the adapter is never examined, so the flow goes straight to
            // the account check with phoneStatus still 0.
            if (AppEnvironment.isLoggedIn()) {
                NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
                if (adapter == null) {
                    phoneStatus = 306;
                } else if (!NfcOperatorFactory.getOperation().isEnabled()) {
                    phoneStatus = 308;
                }
            }

            if (phoneStatus == 0) {
                AccountManagerHelper accountManagerHelper = new AccountManagerHelper();
                if (accountManagerHelper.getAccount(context) == null) {
                    phoneStatus = 304;
                }
            }
            Logger.d("MiTsmService", "getMiPayStatus phoneStatus:" + phoneStatus + ", isSupportNfc:" + AppEnvironment.isLoggedIn());
            if (phoneStatus != 0) {
                try {
                    callback.onError(phoneStatus, "not ready");
                } catch (RemoteException e) {
                    Logger.e("Notify result error when getMiPayStatus", e);
                }
                return;
            }
            // From here on the status and cache reads run under this app's own identity; the
            // finally block restores the client identity even if a read throws.
            long ident = Binder.clearCallingIdentity();
            try {
                long start = System.currentTimeMillis();
                // c holds the status value and q the card quantity; which source fills them
                // depends on isLoggedIn, read a second time here.
                int c, q;
                Bundle bundle = new Bundle();
                CacheModel cacheModel = new CacheModel();
                // Logged-in path initialises SEInteractionService before asking BankCardOperation
                // for its status and counts secure-element cards from the cache; the other path
                // asks UciTransport and uses the general card count.
                if (AppEnvironment.isLoggedIn()) {
                    BankCardOperation bankCardOperation = new BankCardOperation();
                    SEInteractionService.init(context, null);
                    c = bankCardOperation.getStatus(context);
                    q = cacheModel.getSeCardCount();
                } else {
                    UciTransport uciTransport = new UciTransport();
                    c = uciTransport.getStatus();
                    q = cacheModel.getCardCount();
                }
                bundle.putInt("mipay_status", c);
                bundle.putInt("key_card_quantity", q);
                Logger.i("getMipayStatus time = " + (System.currentTimeMillis() - start));
                try {
                    callback.onResult(bundle);
                } catch (RemoteException e) {
                    Logger.e("Notify result error when getMiPayStatus", e);
                }
            } finally {
                Binder.restoreCallingIdentity(ident);
            }
        }

        @Override
        public void disconnect(final MiTsmCallback callback) {
            Logger.d("MiTsmService", "syncBankCardStatus");
            final ServiceResult result = checkCallingApp();
            if (!result.isSuccess()) {
                Logger.d("MiTsmService", "syncBankCardStatus checkCallingApp is fail code:" + result.code + ", msg:" + result.message);
                try {
                    callback.onError(result.code, result.message);
                } catch (RemoteException e) {
                    Logger.e("Notify result error when syncBankCardStatus", e);
                }
                return;
            }
            if (!AppEnvironment.checkLoggedIn(context)) {
                Logger.d("MiTsmService", "syncBankCardStatus not support nfc");
                try {
                    callback.onError(11, "not support nfc");
                } catch (RemoteException e) {
                    Logger.e("Notify result error when syncBankCardStatus", e);
                }
                return;
            }

            // The manager is not closed in this method; each callback branch closes it, so it
            // stays open until updateBankCards reports back.
            final BankCardManager bankCardManager = new BankCardManager(context);
            syncBankCards(context, bankCardManager, new BulletinCallback() {
                @Override
                public void onFailed(int errorCode, String msg, Object... obj) {
                    Logger.v("update card info faled, errorCode = " + errorCode);
                    bankCardManager.close();
                    try {
                        callback.onError(errorCode, msg);
                    } catch (RemoteException e) {
                        Logger.e("Notify result error when syncBankCardStatus", e);
                    }
                }

                @Override
                public void onSuccess(int resultCode, Object... obj) {
                    Logger.d("MiTsmService", "syncBankCardStatus updateBankCards onSuccess resultCode:" + resultCode);
                    bankCardManager.close();
                    Bundle bundle = new Bundle();
                    // The bundle always carries 0, not the resultCode the update reported.
                    bundle.putInt("key_result_code", 0);
                    try {
                        callback.onResult(bundle);
                    } catch (RemoteException e) {
                        Logger.e("Notify result error when syncBankCardStatus", e);
                    }
                }
            });
        }

        @Override
        public void setStatus(final MiTsmCallback callback, String aid, int operationType) throws RemoteException {
            Logger.d("MiTsmService", "manageBankCard");
            final ServiceResult result = checkCallingApp();
            if (!result.isSuccess()) {
                Logger.d("MiTsmService", "manageBankCard checkCallingApp is fail code:" + result.code + ", msg:" + result.message);
                callback.onError(result.code, result.message);
                return;
            }

            int nfcStatus = getNfcStatus();
            Logger.d("MiTsmService", "manageBankCard nfcStatus:" + nfcStatus);
            if (nfcStatus != 0) {
                try {
                    // The NFC status code is passed on as the error code with an empty message.
                    callback.onError(nfcStatus, "");
                } catch (RemoteException e) {
                    Logger.e("response result when manage bank card throw remoteException", e);
                }
                return;
            }
            final long ident = Binder.clearCallingIdentity();
            // Only the AID is filled in on a fresh BankCardInfo; CardInfoManager.deleteCard
            // receives nothing else to identify the card.
            final BankCardInfo cardInfo = new BankCardInfo();
            cardInfo.mAid = aid;
            try {
                // Comparing against the enum ordinal means client and service must agree on the
                // declaration order of CardOperation.
                if (operationType == CardOperation.DELETE.ordinal()) {
                    CardInfoManager cardInfoManager = CardInfoManager.getInstance(context);
                    int resultCode = cardInfoManager.deleteCard(cardInfo, null).code;
                    Logger.d("MiTsmService", "manageBankCard deleteCard resultCode:" + resultCode);
                    if (resultCode == 0) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("key_result_code", resultCode);
                        // A RemoteException thrown by the callback here leaves the method, since
                        // it declares RemoteException, but the finally block still restores the
                        // caller's identity.
                        callback.onResult(bundle);
                    } else {
                        callback.onError(resultCode , "delete from external error, error code : " + resultCode);
                    }
                } else {
                    callback.onError(301, "unsupported operationType: " + operationType);
                }
            } finally {
                Binder.restoreCallingIdentity(ident);
            }
        }

        @Override
        @Deprecated
        public void setTimeout(MiTsmCallback callback, int timeout) throws RemoteException {

        }

        @Override
        public void setProgress(MiTsmCallback callback, int timeout) {
            Intent intent = new Intent("com.miui.dalmedor.action.REQUEST_PIN");
            // Setting the package makes the intent resolve only to components of that one package.
            intent.setPackage("com.miui.dalmedor");
            MiTsmResponseParcelable callbackParcelable = new MiTsmResponseParcelable(callback);
            intent.putExtra("key_response", callbackParcelable);
            Bundle result = new Bundle();
            result.putParcelable("key_intent", intent);
            Logger.d("MiTsmService", "requestPin result:" + result);
            try {
                callback.onResult(result);
            } catch (RemoteException e) {
                Logger.e("requestPin error", e);
            }
        }

        @Override
        public void sendRequest(final MiTsmCallback callback, String json) throws RemoteException {
            Logger.d("MiTsmService", "loadMipayCard");
            final ServiceResult result = checkCallingApp();
            if (!result.isSuccess()) {
                Logger.d("MiTsmService", "loadMipayCard checkCallingApp fail code:" + result.code + ", msg:" + result.message);
                callback.onError(result.code, result.message);
                return;
            }

            int errorCode;
            String msg;
            Bundle resultResponse = new Bundle();
            final long ident = Binder.clearCallingIdentity();
            try {
                MipayLoadInfo info = MipayLoadInfo.fromJson(json);
                int cardType = info.getCardType();

                // The cast relies on the factory returning a BankCardInfo for the "BANKCARD" type,
                // and the later cast likewise on the registry holding a BankCardService under that
                // key.
                BankCardInfo bankCardInfo = (BankCardInfo) CardInfoFactory.makeCardInfo("BANKCARD", null);
                bankCardInfo.mBankCardType = cardType;
                bankCardInfo.mIssuerChannel = 1;
                bankCardInfo.mIssuerId = info.getBankCode();

                BankCardService cardProcessor = (BankCardService) CardProcessorRegistry.getProcessor("BANKCARD");
                ServiceResult queryResult = cardProcessor.queryCardDetails(context, bankCardInfo, null);
                errorCode = queryResult.code;
                msg = queryResult.message;
            } finally {
                Binder.restoreCallingIdentity(ident);
            }
            // The reply goes out after the caller's identity has been restored, and only if the
            // block above completed without throwing.
            doResponse(errorCode, msg, resultResponse, callback);
        }

        @Override
        @Deprecated
        public void executeCommand(MiTsmCallback callback, String json, Bundle extra) throws RemoteException {

        }

        @Override
        @Deprecated
        public void requestAuth(MiTsmCallback callback, String json) throws RemoteException {

        }

        @Override
        public void reportResult(final MiTsmCallback callback, String cardInfo, int cardType, String bankCode) {
            Logger.d("MiTsmService", "addMipayCard encryptInfo:" + cardInfo + ", cardType:" + cardType + ", bankCode:" + bankCode);
            final ServiceResult result = checkCallingApp();
            if (!result.isSuccess()) {
                try {
                    callback.onError(result.code, result.message);
                } catch (RemoteException e) {
                    Logger.e("Notify result error when addMipayCard", e);
                }
                return;
            }

            BankCardOperation bankCardOperation = new BankCardOperation();
            BankCardInfo bankCardInfo = new BankCardInfo();
            bankCardInfo.mBankCardType = cardType;
            bankCardInfo.mIssuerId = bankCode;
            bankCardInfo.mIssuerChannel = 1;
            Bundle bundle = new Bundle();
            // The hex text is decoded to raw bytes, for example "0A1B" becomes the two bytes 0x0A
            // and 0x1B.
            bundle.putByteArray("cipher_card_info", Coder.hexStringToBytes(cardInfo));
            bundle.putString("extra_apply_channel", "00");
            bundle.putString("extra_source_channel", bankCode);
            // Each progress value is relayed straight to the client; a failed relay is only logged
            // and does not stop the issuance.
            ProgressCallback progressCallback = new ProgressCallback() {
                @Override
                public void onProgress(int progress) {
                    try {
                        callback.onProgress(progress);
                    } catch (RemoteException e) {
                        Logger.e("addMipayCard issue error", e);
                    }
                }
            };
            ServiceResult serviceResult = bankCardOperation.addCard(context, bankCardInfo, bundle, progressCallback);
            // -2 with an empty message stands in only when addCard returns null instead of a
            // result.
            int errorCode = -2;
            String msg = "";
            if (serviceResult != null) {
                errorCode = serviceResult.code;
                msg = serviceResult.message;
            }
            Logger.d("MiTsmService", "addMipayCard resultCode:" + errorCode + ", msg:" + msg);
            try {
                if (errorCode == 0) {
                    // A blank BankCardInfo is handed to updateCards as the refresh argument after
                    // a successful add.
                    CardInfoManager.getInstance(context).updateCards(new BankCardInfo());
                    // Clearing removes the cipher bytes and channel extras that were the addCard
                    // input, so the client gets back only key_card_info.
                    bundle.clear();
                    bundle.putString("key_card_info", bankCardOperation.buildCardInfo(bankCardInfo));
                    callback.onResult(bundle);
                } else {
                    callback.onError(errorCode, msg);
                }
            } catch (RemoteException e) {
                Logger.e("addMipayCard error", e);
            }
        }

        @Override
        public void queryStatus(final MiTsmCallback callback, String json) throws RemoteException {
            Logger.d("MiTsmService", "addMipay");
            final ServiceResult result = checkCallingApp();
            if (!result.isSuccess()) {
                Logger.d("MiTsmService", "addMipay checkCallingApp is fail code:" + result.code + ", msg:" + result.message);
                callback.onError(result.code, result.message);
                return;
            }

            MipayAddInfo info = MipayAddInfo.fromJson(json);
            String pan = info.getPan();
            String mobile = info.getMobile();
            // For example, pan "1234" and mobile "5678" give the single list entry "1234|5678".
            String data = pan + "|" + mobile;

            List<String> list = new ArrayList<>();
            list.add(data);
            EncryptDataRequestParams params = new EncryptDataRequestParams();
            params.setData(list);

            // One-element arrays let the anonymous callback hand values back to this method; the
            // countDown in the callback happens-before the return from await, so the writes are
            // visible once await returns.
            final String[] errorInfo = new String[1];
            final String[] ret = new String[1];
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            int errorCode;
            String msg;
            final Bundle bundle = new Bundle();
            long ident = Binder.clearCallingIdentity();
            try {
                UnionPayTsmManager.getInstance(context).encryptData(params, new UnionPayTsmManager.ResultCallback() {
                    @Override
                    public void onResult(Bundle result) {
                        Logger.d("MiTsmService", "addMipay encryptData onResult");
                        EncryptDataResult encryptDataResult = result.getParcelable("result");
                        // A missing result leaves ret[0] null, which later stores a null
                        // cipher_card_info instead of decoded bytes.
                        if (encryptDataResult == null) {
                            ret[0] = null;
                        } else {
                            // Only the first encrypted entry is read, matching the single entry
                            // placed in the request list.
                            ret[0] = encryptDataResult.getEncryptData().get(0);
                        }
                        countDownLatch.countDown();
                    }

                    @Override
                    public void onError(String code, String message) {
                        Logger.d("MiTsmService", "addMipay encryptData onError code:" + code + ", msg:" + message);
                        errorInfo[0] = code + ":" + message;
                        countDownLatch.countDown();
                    }
                });
                countDownLatch.await();

                BankCardOperation bankCardOperation = new BankCardOperation();
                BankCardInfo bankCardInfo = new BankCardInfo();
                bankCardInfo.mBankCardType = info.getCardType();
                bankCardInfo.mIssuerId = info.getBankCode();
                bankCardInfo.mIssuerChannel = 1;
                // The null check is needed because ret[0] stays null both when the result lacked
                // data and when encryption reported an error.
                bundle.putByteArray("cipher_card_info", ret[0] == null ? null : Coder.hexStringToBytes(ret[0]));
                bundle.putString("extra_apply_channel", "00");
                bundle.putString("bank_channel_data", info.getBankChannelData());
                bundle.putString("extra_source_channel", info.getBankCode());
                ServiceResult serviceResult = bankCardOperation.addCard(context, bankCardInfo, bundle, null);
                // -2 with an empty message is the outcome only when addCard returns null.
                errorCode = -2;
                msg = "";
                if (serviceResult != null) {
                    errorCode = serviceResult.code;
                    msg = serviceResult.message;
                }
                if (errorCode == 0) {
                    // The bundle is emptied of the addCard input before the client reply is put in
                    // it; on failure it is left as it was but is not sent, since doResponse sends
                    // the bundle only for code 0.
                    bundle.clear();
                    if (serviceResult != null) {
                        // On code 0 the first data element is read as a Bundle holding
                        // key_card_info.
                        Bundle b = (Bundle) serviceResult.data[0];
                        bundle.putString("key_card_info", b.getString("key_card_info"));
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                Logger.e("addMipay failed with an interruptedException", e);
                // An interrupted wait becomes code 3 with the exception's message, and the
                // thread's interrupt flag is set again.
                errorCode = 3;
                msg = e.getMessage();
            } finally {
                Binder.restoreCallingIdentity(ident);
            }
            // This check runs after the finally block, so an error text from encryption replaces
            // the addCard or interruption outcome; for example onError("E1", "bad") leads to
            // onError(310, "E1:bad") even though addCard still ran.
            if (!TextUtils.isEmpty(errorInfo[0])) {
                errorCode = 310;
                msg = errorInfo[0];
            }
            doResponse(errorCode, msg, bundle, callback);
        }

        @Override
        public void cancel(final MiTsmCallback callback) throws RemoteException {
            Logger.d("MiTsmService", "deleteAllBankCard");
            final ServiceResult result = checkCallingApp();
            if (!result.isSuccess()) {
                Logger.d("MiTsmService", "deleteAllBankCard checkCallingApp is fail code:" + result.code + ", msg:" + result.message);
                callback.onError(result.code, result.message);
                return;
            }

            BankCardManager bankCardManager = new BankCardManager(context);
            try {
                int resultCode = bankCardManager.deleteBankCards2(context);
                Logger.d("MiTsmService", "deleteAllBankCard resultCode:" + resultCode);
                if (resultCode == 0) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("key_result_code", resultCode);
                    // The refresh has no callback, so its outcome never reaches the client and
                    // does not change the reply.
                    syncBankCardsSilently(context, bankCardManager);
                    callback.onResult(bundle);
                } else {
                    callback.onError(resultCode, "");
                }
            } finally {
                bankCardManager.close();
            }
        }

        @Override
        public void sendCommand(MiTsmCallback callback, Bundle extra, int inAppChannel) {
            if (extra == null) {
                extra = new Bundle();
            }
            // The channel is added to the caller's own Bundle before putExtras copies it, so the
            // passed-in extras object is changed as well.
            extra.putInt("inapp_channel", inAppChannel);
            Intent intent = new Intent("com.miui.dalmedor.action.REQUEST_INAPP_TRANSACTION");
            intent.setPackage("com.miui.dalmedor");
            intent.putExtras(extra);
            MiTsmResponseParcelable callbackParcelable = new MiTsmResponseParcelable(callback);
            // key_response is set after putExtras, so a key_response supplied in the caller's
            // extras is replaced by the real callback.
            intent.putExtra("key_response", callbackParcelable);

            if (UPInAppDranoNex.getAndClearKeepTaskFlag()) {
                // When the flag is set the activity opens as a new document-style task entry;
                // otherwise NEW_TASK with CLEAR_TASK starts it in a task whose earlier activities
                // are cleared.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            Bundle result = new Bundle();
            result.putParcelable("key_intent", intent);
            Logger.d("MiTsmService", "requestInappTransaction result:" + result);
            try {
                callback.onResult(result);
            } catch (RemoteException e) {
                Logger.e("requestInappTransaction error", e);
            }
        }

        @Override
        @Deprecated
        public void fetchData(MiTsmCallback callback, String json) {
        }

        @Override
        public void performAction(MiTsmCallback callback, Bundle data) {
            Intent intent = new Intent("com.miui.dalmedor.action.NOTIFY_PAY_RESULT");
            intent.setPackage("com.miui.dalmedor");
            InAppPayResult inAppPayResult = new InAppPayResult(data);
            intent.putExtra("key_result", inAppPayResult);
            intent.putExtra("key_response", new MiTsmResponseParcelable(callback));
            Bundle result = new Bundle();
            result.putParcelable("key_intent", intent);
            Logger.d("MiTsmService", "notifyPayResult result:" + result);
            try {
                callback.onResult(result);
            } catch (RemoteException e) {
                Logger.e("notifyPayResult error", e);
            }
        }

        @Override
        public void finishSession(final MiTsmCallback callback) throws RemoteException {
            Logger.d("MiTsmService", "getCardsState");
            final ServiceResult result = checkCallingApp();
            if (!result.isSuccess()) {
                Logger.d("MiTsmService", "getCardsState checkCallingApp is fail code:" + result.code + ", msg:" + result.message);
                callback.onError(result.code, result.message);
                return;
            }

            final long ident = Binder.clearCallingIdentity();
            Bundle bundle;
            try {
                bundle = IntentUtils.getCardsStatus(context);
            } finally {
                Binder.restoreCallingIdentity(ident);
            }
            callback.onResult(bundle);
        }

        @Override
        public void notifyStatus(final MiTsmCallback callback, String gid, int operationType) throws RemoteException {
            Logger.d("MiTsmService", "manageVirtualSimCard");
            if (!AppEnvironment.isLoggedIn()) {
                callback.onError(11, context.getResources().getString(R.string.error_not_support_nfc));
                return;
            }
            final ServiceResult result = checkCallingApp();
            if (!result.isSuccess()) {
                Logger.d("MiTsmService", "manageVirtualSimCard checkCallingApp is fail code:" + result.code + ", msg:" + result.message);
                callback.onError(result.code, result.message);
                return;
            }

            final CardInfo cardInfo = new CardInfo("VSIM");
            cardInfo.mAid = gid;
            final long ident = Binder.clearCallingIdentity();
            try {
                int resultCode;
                if (operationType == CardOperation.INSTALL.ordinal()) {
                    resultCode = CardInfoManager.getInstance(context).issue(cardInfo, null).code;
                } else if (operationType == CardOperation.DELETE.ordinal()) {
                    resultCode = CardInfoManager.getInstance(context).deleteCard(cardInfo, null).code;
                } else {
                    resultCode = 301;
                }
                Logger.d("MiTsmService", "manageVirtualSimCard resultCode:" + resultCode);
                if (resultCode == 0) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("key_result_code", resultCode);
                    callback.onResult(bundle);
                } else {
                    // The error text includes both the requested operationType and the resulting
                    // code.
                    callback.onError(resultCode, "failed to manage vitual sim, operationType: " + operationType + ", errorCode: " + resultCode);
                }
            } finally {
                Binder.restoreCallingIdentity(ident);
            }
        }

        @Override
        public void connect(final MiTsmCallback callback) throws RemoteException {
            Logger.d("MiTsmService", "getCPLC");
            final ServiceResult result = checkCallingApp();
            if (!result.isSuccess()) {
                Logger.d("MiTsmService", "getCPLC checkCallingApp fail code:" + result.code + ", msg:" + result.message);
                callback.onError(result.code, result.message);
                return;
            }
            if (!AppEnvironment.checkLoggedIn(context)) {
                Logger.d("MiTsmService", "getCPLC not support nfc");
                callback.onError(11, "not support nfc");
                return;
            }
            int errorCode;
            String msg = null;
            // The bundle is sent only when errorCode is 0; the error paths send the message
            // instead.
            Bundle bundle = null;

            try {
                bundle = new Bundle();
                CardInfo tsmCardInfo = new CardInfo("DUMMY");
                String cplcInfo = tsmCardInfo.getTerminal().getCPLC();
                bundle.putString("key_cplc_data", cplcInfo);
                errorCode = 0;
            } catch (IOException e) {
                errorCode = 1;
                msg = e.getMessage();
                Logger.w("IOException when getCPLC");
            } catch (InterruptedException e) {
                errorCode = 3;
                msg = e.getMessage();
                Logger.w("InterruptedException when getCPLC");
            }
            Logger.d("MiTsmService", "getCPLC errorCode: " + errorCode + ", msg: " + msg);
            if (errorCode == 0) {
                callback.onResult(bundle);
            } else {
                callback.onError(errorCode, msg);
            }
        }

        @Override
        public void setAuthCode(final MiTsmCallback callback, String type) throws RemoteException {
            Logger.d("MiTsmService", "getCardsQuantity cardType:" + type);
            if (!AppEnvironment.isLoggedIn()) {
                Logger.d("MiTsmService", "getCardsQuantity not support nfc");
                callback.onError(11, context.getResources().getString(R.string.error_not_support_nfc));
                return;
            }

            final ServiceResult result = checkCallingApp();
            if (!result.isSuccess()) {
                Logger.d("MiTsmService", "getCardsQuantity checkCallingApp is fail code:" + result.code + ", msg:" + result.message);
                callback.onError(result.code, result.message);
                return;
            }

            int errorCode;
            String msg = null;
            int quantity = 0;
            Bundle bundle = new Bundle();
            final long ident = Binder.clearCallingIdentity();
            try {
                // valueOf needs the exact constant name, so "bank" in lower case is rejected with
                // IllegalArgumentException.
                switch (CardType.valueOf(type)) {
                    case BANK:
                        errorCode = 0;
                        quantity = IntentUtils.getBankCardCount(context);
                        bundle.putInt("key_card_quantity", quantity);
                        break;
                    case TRAFFIC:
                        errorCode = 0;
                        quantity = IntentUtils.getTrafficCardCount(context);
                        bundle.putInt("key_card_quantity", quantity);
                        break;
                    default:
                        errorCode = -1;
                }
            } catch (InvalidTLVException e) {
                errorCode = 103;
                msg = e.getMessage();
            } catch (IOException e) {
                errorCode = 1;
                msg = e.getMessage();
            } catch (TagNotFoundException e) {
                errorCode = 102;
                msg = e.getMessage();
            } catch (IllegalArgumentException e) {
                // A card type the service does not know is answered like the ones it does not count.
                errorCode = -1;
                msg = e.getMessage();
            } finally {
                Binder.restoreCallingIdentity(ident);
            }
            Logger.d("MiTsmService", "getCardsQuantity errorCode:" + errorCode + ", msg:" + msg);

            if (errorCode == 0) {
                callback.onResult(bundle);
            } else {
                callback.onError(errorCode, msg);
            }
        }

        @Override
        @Deprecated
        public void requestSmsCode(MiTsmCallback callback, String cardInfo) throws RemoteException {
            Logger.d("MiTsmService", "getActiveCards cardType:" + cardInfo);
            Bundle bundle = new Bundle();
            callback.onResult(bundle);
        }

        @Override
        @Deprecated
        public void requestSession(MiTsmCallback callback, String json) throws RemoteException {
        }

        @Override
        public void pause(final MiTsmCallback callback) throws RemoteException {
            if (!AppEnvironment.isLoggedIn()) {
                Logger.d("MiTsmService", "getTransCardState not support nfc");
                callback.onError(11, context.getResources().getString(R.string.error_not_support_nfc));
                return;
            }

            final ServiceResult result = checkCallingApp();
            if (!result.isSuccess()) {
                Logger.d("MiTsmService", "getTransCardState checkCallingApp is fail code:" + result.code + ", msg:" + result.message);
                callback.onError(result.code, result.message);
                return;
            }

            Logger.v("MiTsmService getTransCardState");
            final long ident = Binder.clearCallingIdentity();
            Bundle bundle;
            try {
                bundle = IntentUtils.getTransCardState(context);
            } finally {
                Binder.restoreCallingIdentity(ident);
            }
            callback.onResult(bundle);
        }

        @Override
        public void startWithOptions(final MiTsmCallback callback, Bundle extra, int timeout) throws RemoteException {
            if (extra == null) {
                extra = new Bundle();
            }
            Intent intent = new Intent("com.miui.dalmedor.action.REQUEST_PIN");
            intent.setPackage("com.miui.dalmedor");
            intent.putExtras(extra);
            MiTsmResponseParcelable callbackParcelable = new MiTsmResponseParcelable(callback);
            intent.putExtra("key_response", callbackParcelable);
            Bundle result = new Bundle();
            result.putParcelable("key_intent", intent);
            Logger.d("MiTsmService", "requestPinWithBundle result:" + result);
            try {
                callback.onResult(result);
            } catch (RemoteException e) {
                Logger.e("requestPinWithBundle error", e);
            }
        }

        @Override
        public void checkReady(final MiTsmCallback callback) throws RemoteException {
            Logger.d("MiTsmService", "getSeBankCards");
            final ServiceResult result = checkCallingApp();
            if (!result.isSuccess()) {
                Logger.d("MiTsmService", "getSeBankCards checkCallingApp is fail code:" + result.code + ", msg:" + result.message);
                callback.onError(result.code, result.message);
                return;
            }

            Bundle bundle = new Bundle();
            // Declared as HashMap because putSerializable needs a Serializable value, which
            // HashMap is and the Map interface is not.
            HashMap<String, String> cardMap = new HashMap<>();
            Map<String, ByteArray> activeCards = null;
            try {
                CardInfo tsmCardInfo = CardInfoFactory.makeCardInfo("BANKCARD", null);
                String hexString = Coder.bytesToHexString(APDUConstants.PBOC_CARD_AID_PREFIX);
                activeCards = tsmCardInfo.getTerminal().getCardActivationState(hexString);
            } catch (InterruptedException e) {
                Logger.e("failed to get ese bank cards", e);
            }
            if (activeCards != null) {
                for (Map.Entry<String, ByteArray> entry : activeCards.entrySet()) {
                    cardMap.put(entry.getKey(), entry.getValue().toString());
                }
            }
            bundle.putSerializable("se_bank_card", cardMap);
            callback.onResult(bundle);
        }

        @Override
        public void submitStringList(final MiTsmCallback callback, List<String> cardTypeList) throws RemoteException {
            Logger.d("MiTsmService", "getCardInfo cardTypes:" + cardTypeList);
            final ServiceResult result = checkCallingApp();
            if (!result.isSuccess()) {
                Logger.d("MiTsmService", "getCardInfo checkCallingApp is fail code:" + result.code + ", msg:" + result.message);
                callback.onError(result.code, result.message);
                return;
            }
            BaseRechargeModel baseRechargeModel = null;
            try {
                baseRechargeModel = new BaseRechargeModel(context);
                Bundle bundle = new Bundle();
                if (cardTypeList != null) {
                    final JSONArray array = new JSONArray();
                    // An empty list gives a latch of zero, so await returns at once and the reply
                    // is "[]".
                    final CountDownLatch countDownLatch = new CountDownLatch(cardTypeList.size());
                    for (String cardType : cardTypeList) {
                        // When isLoggedIn is false only "QRBANKCARD" is queried; every other type
                        // is skipped.
                        if (!AppEnvironment.isLoggedIn() && !cardType.equals("QRBANKCARD")) {
                            // skipped types are not queried, so release their latch slot here
                            countDownLatch.countDown();
                            continue;
                        }
                        CardInfo cardInfo = CardInfoFactory.makeCardInfo(cardType, null);
                        baseRechargeModel.queryCardInfo(context, cardInfo, null, new BulletinCallback() {
                            @Override
                            public void onSuccess(int resultCode, Object... obj) {
                                Logger.d("MiTsmService", "queryCardInfo onSuccess");
                                CardInfo queriedInfo = (CardInfo) obj[0];
                                // Putting entries under a lock on the array guards against
                                // callbacks running on different threads; entries appear in the
                                // order the callbacks run, not in list order.
                                synchronized (array) {
                                    array.put(queriedInfo.serialize());
                                }
                                countDownLatch.countDown();
                            }

                            @Override
                            public void onFailed(int errorCode, String msg, Object... obj) {
                                Logger.d("MiTsmService", "queryCardInfo onFail errorCode:" + errorCode + ", msg:" + msg + ", object:" + obj);
                                // A failed query adds nothing to the array but still releases its
                                // slot, so one failure cannot block the reply.
                                countDownLatch.countDown();
                            }
                        });
                    }
                    countDownLatch.await();
                    bundle.putString("key_card_info", array.toString());
                    callback.onResult(bundle);
                } else {
                    callback.onError(5, "cardTypes is null");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                Logger.e("getCardInfo is interrupted", e);
            } finally {
                // The model may still be null if its constructor threw, hence the check before
                // closing.
                if (baseRechargeModel != null) {
                    baseRechargeModel.close();
                }
            }
        }

        @Override
        public void submitData(final MiTsmCallback callback, String dataKey, Bundle extra) throws RemoteException {
            Logger.d("MiTsmService", "getData key:" + dataKey);
            final ServiceResult result = checkCallingApp();
            if (!result.isSuccess()) {
                Logger.d("MiTsmService", "getData checkCallingApp is fail code:" + result.code + ", msg:" + result.message);
                callback.onError(result.code, result.message);
                return;
            }
            if ("DATA_KEY_GET_TRUST_ID".equals(dataKey)) {
                Bundle bundle = new Bundle();
                bundle.putString("DATA_RESPONSE_KEY_TRUST_ID",
                        DeviceUtils.getHashedDeviceId(context, null));
                String deviceModelAddition = PreferenceUtils.getString(context, "unionPayIdentifier", "");
                Logger.d("MiTsmService", "getData deviceModelAdditional:" + deviceModelAddition);
                // An absent or empty preference counts as not cached, so the network is asked
                // again on the next call until a value has been stored.
                if (TextUtils.isEmpty(deviceModelAddition)) {
                    ServiceResult serviceResult = getDeviceModelAdditional(context);
                    if (serviceResult.isSuccess() && serviceResult.data != null && serviceResult.data.length > 0) {
                        deviceModelAddition = (String) serviceResult.data[0];
                        PreferenceUtils.putString(context, "unionPayIdentifier", deviceModelAddition);
                    } else {
                        Logger.d("MiTsmService", "getData getDeviceModelAdditional error:");
                        callback.onError(1, "");
                        return;
                    }
                }
                Logger.secure("device model additional: " + deviceModelAddition);

                bundle.putString("DATA_RESPONSE_KEY_DEVICE_MODEL_ADDITIONAL", deviceModelAddition);
                callback.onResult(bundle);
            } else {
                callback.onError(-1, "not support the key " + dataKey);
            }
        }

        private ServiceResult getDeviceModelAdditional(Context context) {
            // Runs the identifier request synchronously through RequestManager and, when the
            // request reports success, returns code 0 with the identifier as the only data
            // element. Any other outcome, including an IOException, returns code 1 with no data,
            // which is why the caller checks data before reading it.
            try {
                GsonRequest<UnionPayIdentifierRequest.UnionPayIdentifierResponse> unionPayIdentifierRequest
                        = new UnionPayIdentifierRequest();
                RequestManager requestManager = RequestManager.getInstance(context);
                UnionPayIdentifierRequest.UnionPayIdentifierResponse response =
                        requestManager
                                .newCall(unionPayIdentifierRequest).execute();
                if (unionPayIdentifierRequest.isSuccessful()) {
                    String unionPayIdentifier = response.getIdentifier();
                    return new ServiceResult(0, "", new Object[]{unionPayIdentifier});
                }
            } catch (IOException e) {
                Logger.w("occurs an exception: " + e.getMessage());
            }
            return new ServiceResult(1);
        }

        /**
         * Sends the bundle only for code 0 and otherwise the code with its message, so callers can
         * pass a bundle that is empty or partly filled on failure.
         */
        private void doResponse(int resultCode, String msg, Bundle bundle, MiTsmCallback callback) throws RemoteException {
            Logger.d("MiTsmService", "doResponse resultCode:" + resultCode + ", msg:" + msg);
            if (resultCode == 0) {
                callback.onResult(bundle);
            } else {
                callback.onError(resultCode, msg);
            }
        }

        /**
         * Returns 2 when the device has no NFC adapter, 16 when NFC is present but the operation
         * reports it disabled, and 0 when ready; these codes differ from the 306 and 308 used by
         * the readiness check in unregisterCallback.
         */
        private int getNfcStatus() {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
            if (adapter == null) {
                return 2;
            }
            if (!NfcOperatorFactory.getOperation().isEnabled()) {
                return 16;
            }
            return 0;
        }

        private void syncBankCardsSilently(Context context, BankCardManager bankCardManager) {
            // Passing a null callback means the refresh's outcome is reported to no one.
            syncBankCards(context, bankCardManager, null);
        }

        private void syncBankCards(Context context, BankCardManager bankCardManager, BulletinCallback callback) {
            // A blank BankCardInfo is the argument updateBankCards receives for every refresh
            // started from here.
            BankCardInfo bankCardInfo = new BankCardInfo();
            bankCardManager.updateBankCards(context, bankCardInfo, callback);
        }

        // ==================== Check callers ==================== //
        private ServiceResult checkCallingApp() {
            // Every entry method calls this before clearing the calling identity, so the UID read
            // here is the client's.
            int ident = Binder.getCallingUid();
            // Only the first package registered for the UID is checked, so for a UID shared by
            // several packages the others are never considered.
            String appPackageName = getPackageNameForUid(ident);
            if (TextUtils.isEmpty(appPackageName)) {
                Logger.d("MiTsmService", "checkCallingApp appPackageName is empty");
                return buildFailResult(appPackageName, "", "invalid packageName", 20);
            }

            // getAppSignature returns null when the package cannot be found or has no signatures,
            // which fails the check below with code 20.
            String signature = getAppSignature(appPackageName);
            if (TextUtils.isEmpty(appPackageName) || TextUtils.isEmpty(signature)) {
                Logger.d("MiTsmService", "checkCallingApp appPackageName:" + appPackageName + ", appSignature:" + signature);
                return buildFailResult(appPackageName, signature, "invalid signature", 20);
            }
            // A caller signed with the same certificate as this app's own package is accepted
            // without consulting the whitelist.
            if (TextUtils.equals(signature, getSystemSignature())) {
                return buildSuccessResult(appPackageName, signature, "match, use system signature");
            }
            ServiceResult matchResult;
            try {
                ConfigManager configManager = ConfigManager.getInstance(context);
                // The first lookup passes false to fetchWhitelist and, only if it does not yield a
                // success, a second lookup passes true, the pass logged as a whitelist reload.
                matchResult = matchWhitelist(appPackageName, signature, configManager.fetchWhitelist(false, "MI_TSM_SERVICE_WHITELIST"));
                if (matchResult != null && matchResult.isSuccess()) {
                    return matchResult;
                }
                Logger.i("reload whitelist");
                matchResult = matchWhitelist(appPackageName, signature, configManager.fetchWhitelist(true, "MI_TSM_SERVICE_WHITELIST"));
            } catch (ApiException e) {
                Logger.e("checkCallingApp error", e);
                // A whitelist fetch failure becomes the caller-check failure itself, with the
                // ApiException's own code and message.
                return buildFailResult(appPackageName, signature, e.mErrorMsg, e.mErrorCode);
            }
            // Null here means the reloaded list was empty; a non-empty list without a match
            // already returned its own failure with code 20 from matchWhitelist.
            if (matchResult != null) {
                return matchResult;
            }
            Logger.d("MiTsmService", "checkCallingApp not in whitelist");
            return buildFailResult(appPackageName, signature, "not in whitelist", 20);
        }

        /**
         * Returns null for a null or empty list so the caller can tell no list apart from no
         * match; otherwise success on the first entry whose package name and signature both equal
         * the caller's, or a failure with code 20. Both are compared with equals, so the signature
         * text must match the list's hex form exactly, including letter case.
         */
        private ServiceResult matchWhitelist(String appPackageName, String signature, List<ServiceWhitelist> whitelistList) {
            if (CollectionUtils.isListEmpty(whitelistList)) {
                return null;
            }
            for (ServiceWhitelist item : whitelistList) {
                if (item.getPackageName().equals(appPackageName) && item.getSignature().equals(signature)) {
                    return buildSuccessResult(appPackageName, signature, "match");
                }
            }
            return buildFailResult(appPackageName, signature, "mismatch", 20);
        }

        /**
         * Returns an empty string when the platform knows no package for the UID, which
         * checkCallingApp turns into an invalid package name failure.
         */
        private String getPackageNameForUid(int ident) {
            PackageManager packageManager = context.getPackageManager();
            String[] packageNames = packageManager.getPackagesForUid(ident);
            if (packageNames == null || packageNames.length == 0) {
                return "";
            }
            return packageNames[0];
        }

        private String getSystemSignature() {
            return getAppSignature("com.miui.dalmedor");
        }

        /**
         * Hashes the first signing certificate with SHA-1 and returns the 20-byte digest as 40 hex
         * characters; later certificates in the array are ignored. Returns null when the package
         * is unknown, SHA-1 is unavailable or no signatures are present.
         */
        private String getAppSignature(String packageName) {
            try {
                PackageManager packageManager = context.getPackageManager();
                PackageInfo pkgInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                if (pkgInfo != null && pkgInfo.signatures != null && pkgInfo.signatures.length > 0) {
                    MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
                    messageDigest.update(pkgInfo.signatures[0].toByteArray());
                    return Coder.bytesToHexString(messageDigest.digest());
                }
            } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
                Logger.e("getSignature failed.", e);
            }
            return null;
        }

        /**
         * Every caller-check failure is recorded as a tracking event before the result is built;
         * the result carries only the code, while the message goes only to the log.
         */
        private ServiceResult buildFailResult(String appPackageName, String signature, String msg, int errorCode) {
            reportServiceCall(appPackageName, signature, false, errorCode);
            Logger.w(msg + " " + appPackageName + " " + signature);
            return new ServiceResult(errorCode);
        }

        /**
         * Successes are only logged; no tracking event is sent for them.
         */
        private ServiceResult buildSuccessResult(String appPackageName, String signature, String msg) {
            Logger.i(msg + " " + appPackageName + " " + signature);
            return new ServiceResult(0);
        }

        /**
         * Sends one "tsm_callService" event holding the service name, package, signature, outcome
         * flag and error code.
         */
        private void reportServiceCall(String appPackageName, String signature, boolean isSuccess, int errorCode) {
            OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
            params.putParam("tsm_service", "MiTsmService")
                    .putParam("tsm_service_package_name", appPackageName)
                    .putParam("tsm_service_signature", signature)
                    .putParam("tsm_service_isSuccess", isSuccess)
                    .putParam("tsm_service_error_code", errorCode);
            OneTrackHelper.track("tsm_callService", params);
        }
    }

}
