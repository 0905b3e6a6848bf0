/*
 * Runs a bound Android service that exposes SeSdkOpenService to other apps through one binder
 * object created on first bind. Each call first passes a gate that checks some of the following:
 * network, login, account, NFC and secure element, and the calling app's signature, checked
 * against a local list or a server request. The call then clears the Binder calling identity so
 * its work runs as this app, and it restores that identity in a finally block. The work goes
 * through the card-info manager, a business-type session helper or RPC requests. Internal result
 * codes are translated into the SDK's small code set through the static resultCodes table, and
 * some answers are cached in preferences.
 */
package cn.gov.gallador.dcep.semanager;

import android.accounts.Account;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.nfc.NfcAdapter;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoFactory;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.DCEPAvailableModesInfo;
import com.miui.dalmedor.entity.DCEPCardInfo;
import com.miui.dalmedor.entity.DCEPModeResponse;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.tsmclient.seitsm.TsmRpcModels;
import com.miui.dalmedor.ui.dcep.DCEPProblemsGuideActivity;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.dalmedor.util.DeviceUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NetworkUtils;
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.tsmclientsdk.MiTsmResponseParcelable;
import com.miui.tsmclientsdk.TsmCallback;
import com.dalmedor.smartcard.Coder;

import account.AccountManagerHelper;
import card.api.ApiException;
import tsmapi.AccountException;
import network.RequestException;
import app.nfc2.NfcOperatorFactory;
import app.tsm.operation.BusinessTypeHandler;
import request.BaseRequest;
import response.BaseResponse;
import network.RequestManager;
import network.RpcResult;
import tsm.request.CheckDCEPDeviceServiceRequest;
import tsm.request.CheckDeviceServiceRequest;
import tsm.request.VerifySpInfoRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

public class SeSdkService extends Service {
    /**
     * This table maps internal codes to SDK codes. Any code absent from it becomes 1 through
     * mapErrorCode; for example, 10083 becomes 2, 14 becomes 8, and an unlisted 500 becomes 1.
     */
    private static final SparseIntArray resultCodes = new SparseIntArray();
    /**
     * These strings are compared with contains against Coder.encodeMD5 of the caller's first
     * signature in hex. The entries must therefore match that method's output format exactly, and
     * the comparison is consulted only when verifyCallingApp is passed true.
     */
    private static final List<String> trustedSignatureHashes = new ArrayList<>();
    private SeSdkOpenService binder;

    static {
        // internal result codes mapped to the codes returned to SDK callers
        resultCodes.put(0, 0);
        resultCodes.put(10007, 3);
        resultCodes.put(10083, 2);
        resultCodes.put(10084, 1);
        resultCodes.put(10085, 1);
        // 10086 and 10087 both map to 1 here. However, addHardwareWallet and removeHardwareWallet
        // catch them before mapping and return 0, while queryHardwareWallet deliberately maps
        // 10087 and so reports 1.
        resultCodes.put(10086, 1);
        resultCodes.put(10087, 1);
        resultCodes.put(10011, 1);
        resultCodes.put(3605, 1);
        resultCodes.put(201, 1);
        resultCodes.put(14, 8);
        resultCodes.put(10092, 9);

        // MD5 of caller signatures that are trusted without a server check
        trustedSignatureHashes.add("F36FB57978D932388F8C4D18F14A90B3");
        trustedSignatureHashes.add("C0C1B79FFCD6313E1BE7D77005CA6469");
    }

    static SparseIntArray getResultCodes() {
        return resultCodes;
    }

    /**
     * This accessor returns the raw static list. Anything that changes the list changes the check
     * for every later call.
     */
    static List getTrustedSignatureHashes() {
        return trustedSignatureHashes;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // One binder is kept for the service's lifetime, so every bound client shares it and its
        // sessionHelper. onBind runs on the main thread.
        if (binder == null) {
            binder = new SeSdkServiceBinder(this);
        }

        return binder.asBinder();
    }

    /**
     * Calls from other processes arrive on Binder pool threads, so several of these methods can
     * run at once against the same context and sessionHelper.
     */
    private static class SeSdkServiceBinder extends SeSdkOpenService.SeSdkOpenServiceStub {

        private BusinessTypeHandler sessionHelper;
        private Context context;

        public SeSdkServiceBinder(Context context) {
            this.context = context;
            this.sessionHelper = new BusinessTypeHandler();
        }

        /**
         * The checks run in a fixed order, and the first failure wins. Being offline gives 4 and
         * being logged out gives 7; for example, a caller who is both offline and logged out gets
         * 4. Only after both pass is the calling app verified.
         */
        private int checkServiceAvailable() {
            if (!NetworkUtils.isNetworkAvailable(this.context)) {
                return 4;
            } else if (!AppEnvironment.isLoggedIn()) {
                return 7;
            }

            return checkCallingApp();
        }

        private int checkSecureElement() {
            // An unavailable secure element also yields 7, which is the same code
            // checkServiceAvailable uses for not being logged in.
            return NfcOperatorFactory.getOperation().isAvailable() ? 0 : 7;
        }

        private int checkAccountLogin() {
            Account account = new AccountManagerHelper().getAccount(this.context);
            // Having no account, or an account without a name, gives 8.
            return (account == null || account.name == null) ? 8 : 0;
        }

        private int checkNfcEnabled() {
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this.context);
            // A null adapter, which happens on a device without NFC, counts the same as NFC being
            // switched off. Both give 6, and only after that is the secure element checked.
            return (nfcAdapter == null || !nfcAdapter.isEnabled()) ? 6 : checkSecureElement();
        }

        private int checkAccountAndNfc() {
            // The account check runs first, so a missing account reports 8 even when NFC is also
            // off.
            int status = checkAccountLogin();
            return status == 0 ? checkNfcEnabled() : status;
        }

        private int checkCallingApp() {
            // Passing false means the local signature list is never consulted. Callers through
            // this path always need the server check to pass.
            return verifyCallingApp(false);
        }

        /**
         * This relies on Binder.getCallingUid, so it must run before clearCallingIdentity; after
         * clearing, the uid would be this app's own. It returns 1 when there is no package, the
         * package is not found or there is no signature. It returns 0 for a listed hash (only when
         * verifySafely is true) or when the server accepts, 2 when the server rejects, 4 on an RPC
         * failure or IOException, and 8 on a RequestException.
         */
        private int verifyCallingApp(boolean verifySafely) {
            int callingUid = Binder.getCallingUid();
            PackageManager packageManager = this.context.getPackageManager();

            String[] packageNames = packageManager.getPackagesForUid(callingUid);
            if (packageNames == null || packageNames.length == 0) {
                return 1;
            }

            try {
                // When several packages share the calling uid, only the first one returned by the
                // package manager is checked.
                String packageName = packageNames[0];
                Logger.debug("SeSdkService checkCallingApp packageName:" + packageName);
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName,
                        PackageManager.GET_SIGNATURES);

                if (packageInfo != null) {
                    Signature[] signatures = packageInfo.signatures;
                    if (signatures != null && signatures.length > 0) {
                        // Only the first signature is used, and it is converted to a hex string.
                        // That same string is both hashed for the local list and sent to the
                        // server.
                        String signature = Coder.bytesToHexString(signatures[0].toByteArray());
                        // trusted callers skip the server-side verification
                        if (verifySafely && getTrustedSignatureHashes().contains(Coder.encodeMD5(signature))) {
                            return 0;
                        }

                        VerifySpInfoRequest verifySpInfoRequest = new VerifySpInfoRequest(
                                packageName, "SE_SDK_SERVICE", signature);
                        RpcResult rpcResult = RequestManager.getInstance(this.context)
                                .execute(verifySpInfoRequest);

                        // A transport failure or an empty payload gives 4. A delivered response
                        // gives 0 or 2 depending on its own success flag.
                        if (rpcResult.isSuccess() && rpcResult.getData() != null) {
                            return ((BaseResponse) rpcResult.getData()).isSuccess()
                                    ? 0 : 2;
                        } else {
                            return 4;
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Unlike the other two exceptions, this one falls through to the final return 1.
                Logger.exception("checkCallingApp error occurred", e);
            } catch (RequestException e) {
                Logger.exception("checkCallingApp error occurred", e);
                return 8;
            } catch (IOException e) {
                Logger.exception("checkCallingApp error occurred", e);
                return 4;
            }

            // This point is also reached when the package info is null or carries no signatures.
            return 1;
        }

        private boolean isVersionSupported() {
            // The comparison is strictly greater than, so a version code of exactly 1145 counts as
            // unsupported, and getAvailableModes then reports 10.
            return DeviceUtils.getAppVersionCode(this.context) > 1145;
        }

        private int mapErrorCode(int errorCode) {
            // SparseIntArray.get with a default means any code not in the table comes back as 1.
            return getResultCodes().get(errorCode, 1);
        }

        @Override
        public int createSSD(String organization, String ssdAid, String ssdSignDataBase64,
                             String syncSignDataBase64, String timeStamp) throws RemoteException {
            // The gate runs before the identity is cleared because checkCallingApp needs the
            // caller's uid. Its nonzero code is returned unchanged.
            int status = checkServiceAvailable();
            if (status != 0) {
                return status;
            }

            // The result starts at 1 so that any caught exception below is reported as 1.
            int result = 1;
            long identity = 0;
            try {
                // Clearing the identity makes the session helper run with this app's identity. The
                // finally block restores it so the Binder thread does not keep this app's identity
                // for later calls.
                identity = Binder.clearCallingIdentity();
                JSONObject params = new JSONObject();
                params.put("organization", organization);
                params.put("ssdAID", ssdAid);
                params.put("ssdSignData", ssdSignDataBase64);
                params.put("syncSignData", syncSignDataBase64);
                params.put("timestamp", timeStamp);

                Logger.verbose("createSSD params:" + params);
                // The request is sent as a JSON string under the install business type, and the
                // returned code goes through the mapping table.
                ServiceResult serviceResult = sessionHelper.process(this.context,
                        TsmRpcModels.BusinessType.PBOC_BANK_DIGITAL_PURSE_INSTALL.toString(),
                        params.toString());
                result = mapErrorCode(serviceResult.code);
            } catch (JSONException | AccountException | ApiException e) {
                Logger.debug("createSSD failed :" + e);
            } catch (InterruptedException e) {
                Logger.debug("createSSD failed :" + e);
                // Restoring the interrupt flag keeps the interruption visible to the Binder thread
                // after this method returns 1.
                Thread.currentThread().interrupt();
            } finally {
                Binder.restoreCallingIdentity(identity);
            }

            return result;
        }

        @Override
        public int deleteSSD(String organization, String ssdAid, String ssdSignDataBase64,
                             String syncSignDataBase64, String timeStamp) throws RemoteException {
            // This follows the same flow as createSSD, but under the delete business type.
            int status = checkServiceAvailable();
            if (status != 0) {
                return status;
            }

            int result = 1;
            long identity = 0;
            try {
                identity = Binder.clearCallingIdentity();
                JSONObject params = new JSONObject();
                params.put("organization", organization);
                params.put("ssdAID", ssdAid);
                params.put("ssdSignData", ssdSignDataBase64);
                params.put("syncSignData", syncSignDataBase64);
                params.put("timestamp", timeStamp);

                Logger.verbose("deleteSSD params:" + params);
                ServiceResult serviceResult = sessionHelper.process(this.context,
                        TsmRpcModels.BusinessType.PBOC_BANK_DIGITAL_PURSE_DELETE.toString(),
                        params.toString());
                result = mapErrorCode(serviceResult.code);
            } catch (JSONException | AccountException | ApiException e) {
                Logger.debug("deleteSSD failed :" + e);
            } catch (InterruptedException e) {
                Logger.debug("deleteSSD failed :" + e);
                Thread.currentThread().interrupt();
            } finally {
                Binder.restoreCallingIdentity(identity);
            }

            return result;
        }

        @Override
        public int checkSeDevice() {
            // This does no caller verification and no identity clearing. It returns 0 when logged
            // in and 3 otherwise.
            return AppEnvironment.checkLoggedIn(this.context) ?
                    0 : 3;
        }

        @Override
        public String getCplc() {
            // Passing true lets callers whose signature hash is in the local list skip the server
            // request. Every failure, whether verification, login or I/O, returns null.
            if (verifyCallingApp(true) != 0) {
                return null;
            }

            long identity = 0;
            try {
                identity = Binder.clearCallingIdentity();
                if (!AppEnvironment.checkLoggedIn(this.context)) {
                    return null;
                }

                // A CardInfo is built only to reach its terminal, and the CPLC is read from that
                // terminal.
                return new CardInfo("DUMMY").getTerminal().getCPLC();
            } catch (IOException e) {
                Logger.debug("getCplc failed :" + e.getMessage());
                return null;
            } catch (InterruptedException e) {
                Logger.debug("getCplc failed :" + e.getMessage());
                Thread.currentThread().interrupt();
                return null;
            } finally {
                Binder.restoreCallingIdentity(identity);
            }
        }

        @Override
        public String getSeid() {
            // Unlike getCplc, this uses checkServiceAvailable, so it needs network and login and
            // always goes through the server check. It drops the status code and returns null
            // instead.
            int status = checkServiceAvailable();
            if (status != 0) {
                return null;
            }

            long identity = 0;
            try {
                identity = Binder.clearCallingIdentity();
                if (!AppEnvironment.checkLoggedIn(this.context)) {
                    return null;
                }

                return new CardInfo("DUMMY").getTerminal().getSeid();
            } catch (IOException e) {
                Logger.debug("getSeid failed :" + e.getMessage());
                return null;
            } catch (InterruptedException e) {
                Logger.debug("getSeid failed :" + e.getMessage());
                Thread.currentThread().interrupt();
                return null;
            } finally {
                Binder.restoreCallingIdentity(identity);
            }
        }

        @Override
        public String getVersion() {
            // No checks run here. A successful result looks like {"payVersion":"<version
            // name>","sesdkVersion":"1.0"}. If a put fails, the partly filled object is still
            // returned, for example "{}" when the first put throws.
            JSONObject versions = new JSONObject();
            try {
                versions.put("payVersion", DeviceUtils.getAppVersionName(this.context));
                versions.put("sesdkVersion", "1.0");
            } catch (JSONException e) {
                Logger.error("getVersion occurs exception: " + e);
            }
            return versions.toString();
        }

        @Override
        public int addHardwareWallet(String contextId, String aid, String walletInstNo,
                                     String org, String sign, String timeStamp,
                                     String walletIdWithMask) throws RemoteException {
            Logger.trace("addHardwareWallet");

            int status = checkServiceAvailable();
            if (status != 0) {
                return status;
            }

            ServiceResult serviceResult;
            long identity = 0;
            try {
                identity = Binder.clearCallingIdentity();
                // The casts below require the factory to return a DCEPCardInfo for "DCEPCARD".
                CardInfo digitalCurrencyCardInfo = CardInfoFactory.makeCardInfo("DCEPCARD", null);
                digitalCurrencyCardInfo.mAid = aid;
                ((DCEPCardInfo) digitalCurrencyCardInfo).setContextId(contextId);
                ((DCEPCardInfo) digitalCurrencyCardInfo).setWalletInstNo(walletInstNo);
                ((DCEPCardInfo) digitalCurrencyCardInfo).setOrg(org);
                ((DCEPCardInfo) digitalCurrencyCardInfo).setSign(sign);
                ((DCEPCardInfo) digitalCurrencyCardInfo).setTimeStamp(timeStamp);
                ((DCEPCardInfo) digitalCurrencyCardInfo).setWalletIdWithMask(walletIdWithMask);

                // There is no catch here, so exceptions thrown by issue propagate to the caller,
                // while the finally block still restores the identity.
                serviceResult = CardInfoManager.getInstance(this.context).issue(digitalCurrencyCardInfo, null);
                int errorCode = serviceResult.code;

                // This must be checked before mapErrorCode, because the table would turn 10086
                // into 1.
                if (errorCode == 10086) {
                    return 0;
                } else {
                    return mapErrorCode(errorCode);
                }
            } finally {
                Binder.restoreCallingIdentity(identity);
            }
        }

        @Override
        public int removeHardwareWallet(String contextId, String aid, String walletInstNo,
                                        String org, String sign, String timeStamp,
                                        String walletIdWithMask) throws RemoteException {
            Logger.trace("removeHardwareWallet");
            int status = checkServiceAvailable();
            if (status != 0) {
                return status;
            }

            ServiceResult serviceResult;
            long identity = 0;
            try {
                identity = Binder.clearCallingIdentity();
                // Reusing the stored card for this context lets deleteCard act on the existing
                // record. Either way, every field is overwritten with the caller's values.
                CardInfo cardInfo = CardInfoManager.getInstance(this.context).
                        getDigitalCurrencyCardInfo(contextId);

                if (cardInfo == null) {
                    cardInfo = CardInfoFactory.makeCardInfo("DCEPCARD", null);
                }
                cardInfo.mAid = aid;
                ((DCEPCardInfo) cardInfo).setContextId(contextId);
                ((DCEPCardInfo) cardInfo).setWalletInstNo(walletInstNo);
                ((DCEPCardInfo) cardInfo).setOrg(org);
                ((DCEPCardInfo) cardInfo).setSign(sign);
                ((DCEPCardInfo) cardInfo).setTimeStamp(timeStamp);
                ((DCEPCardInfo) cardInfo).setWalletIdWithMask(walletIdWithMask);

                serviceResult = CardInfoManager.getInstance(this.context).deleteCard(cardInfo, null);
                int errorCode = serviceResult.code;

                // As in addHardwareWallet, 10087 is intercepted before the table would turn it
                // into 1.
                if (errorCode == 10087) {
                    return 0;
                } else {
                    return mapErrorCode(errorCode);
                }
            } finally {
                Binder.restoreCallingIdentity(identity);
            }
        }

        @Override
        public int queryHardwareWallet(String contextId) throws RemoteException {
            Logger.trace("queryHardwareWallet");

            // This uses only the account, NFC and secure-element gate. It has no network check and
            // does not verify the calling app.
            int status = checkAccountAndNfc();
            if (status != 0) {
                return status;
            }

            long identity = 0;
            try {
                identity = Binder.clearCallingIdentity();
                CardInfo cardInfo = CardInfoManager.getInstance(this.context)
                        .getDigitalCurrencyCardInfo(contextId);

                // A locally known wallet answers 0 without any sync.
                if (cardInfo != null) {
                    return 0;
                }

                DCEPCardInfo dcepCardInfo = new DCEPCardInfo();
                dcepCardInfo.setContextId(contextId);

                // Only the contextId is set on this card. It drives a sync of the stored cards,
                // and a failed sync returns its mapped code.
                ServiceResult serviceResult = CardInfoManager.getInstance(this.context).updateCards(dcepCardInfo);
                if (!serviceResult.isSuccess()) {
                    return mapErrorCode(serviceResult.code);
                }
                // Synced: the wallet is there only if the cards now hold it (10087: no such wallet).
                return CardInfoManager.getInstance(this.context).getDigitalCurrencyCardInfo(contextId) != null
                        ? 0 : mapErrorCode(10087);
            } finally {
                Binder.restoreCallingIdentity(identity);
            }
        }

        @Override
        public int doesSupportHardwareWallet() {
            Logger.trace("doesSupportHardwareWallet");
            // Network is checked before the account and NFC gate, so being offline always reports
            // 4 first.
            if (!NetworkUtils.isNetworkAvailable(this.context)) {
                return 4;
            }

            int status = checkAccountAndNfc();
            if (status != 0) {
                return status;
            }

            // Once stored, the preference answers every later call without an RPC. Only a
            // delivered response writes it, so failures giving 4 are retried on the next call.
            if (PreferenceUtils.contains(this.context, PreferenceUtils.KEY_HARDWARE_WALLET_SUPPORTED)) {
                return PreferenceUtils.getBoolean(this.context, PreferenceUtils.KEY_HARDWARE_WALLET_SUPPORTED, false) ? 0 : 1;
            }

            long identity = 0;
            try {
                identity = Binder.clearCallingIdentity();
                // The server's success flag on this request is what decides support, and it is
                // stored under KEY_HARDWARE_WALLET_SUPPORTED.
                CheckDeviceServiceRequest request = new CheckDeviceServiceRequest("DIGITAL_PURSE", null);
                RpcResult result = RequestManager.getInstance(this.context).execute(request);
                if (result.isSuccess() && result.getData() != null) {
                    BaseResponse response = (BaseResponse) result.getData();
                    boolean isSupported = response.isSuccess();
                    PreferenceUtils.putBoolean(this.context, PreferenceUtils.KEY_HARDWARE_WALLET_SUPPORTED, isSupported);
                    return isSupported ? 0 : 1;
                } else {
                    return 4;
                }
            } catch (IOException e) {
                Logger.error("doesSupportHardwareWallet occurs exception: " + e);
                return 4;
            } finally {
                Binder.restoreCallingIdentity(identity);
            }
        }

        @Override
        public int showProblemsGuide() {
            // This blocks the Binder thread on the latch with no timeout until the opened activity
            // reports through the callback. onResult yields 0, while onError leaves the result at
            // 1. No gate or caller check runs first.
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            Intent intent = new Intent(this.context, DCEPProblemsGuideActivity.class);
            // setPackage restricts intent resolution to the named package.
            intent.setPackage("com.miui.tsmclient");
            // FLAG_ACTIVITY_NEW_TASK is required because the context is a Service and not an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            // The result starts at 1, so an error callback or an interrupt reports 1.
            final ServiceResult serviceResult = new ServiceResult(1);
            // The stub is wrapped in a parcelable extra so the activity can call back through
            // Binder on another thread. That call is what releases await below.
            intent.putExtra("key_response", new MiTsmResponseParcelable(new TsmCallback.TsmCallbackStub() {
                @Override
                public void onProgress(int progress) throws RemoteException {
                }

                @Override
                public void onResult(Bundle data) throws RemoteException {
                    if (countDownLatch != null) {
                        // The code is set before countDown. Because countDown happens-before the
                        // return from await, the waiting thread is guaranteed to see 0.
                        serviceResult.code = 0;
                        countDownLatch.countDown();
                    }
                }

                @Override
                public void onError(int code, String reason) throws RemoteException {
                    if (countDownLatch != null) {
                        countDownLatch.countDown();
                    }
                }

                @Override
                public String getId() throws RemoteException {
                    return null;
                }
            }));
            this.context.startActivity(intent);
            try {
                countDownLatch.await();
            } catch (InterruptedException e) {
                // After an interrupt the method returns whatever code is current, which is 1
                // unless onResult already ran.
                Thread.currentThread().interrupt();
            }

            return serviceResult.code;
        }

        @Override
        public String getAvailableModes() throws RemoteException {
            Logger.debug("getAvailableModes call");

            // The checks run in order: version, then network, then account and NFC, then the RPC.
            // Only the version failure uses the single-argument toJson.
            if (!isVersionSupported()) {
                return DCEPAvailableModesInfo.toJson(10);
            }

            if (!NetworkUtils.isNetworkAvailable(this.context)) {
                return DCEPAvailableModesInfo.toJson(4, 0);
            }

            int status = checkAccountAndNfc();
            if (status != 0) {
                return DCEPAvailableModesInfo.toJson(status, 0);
            }

            long identity = 0;
            // These defaults mean an IOException or a failed request reports result 4 with
            // supportType 0.
            int result = 4;
            int supportType = 0;
            try {
                identity = Binder.clearCallingIdentity();
                BaseRequest<DCEPModeResponse> request = new CheckDCEPDeviceServiceRequest(this.context, "DIGITAL_WALLET", "ISSUE", "WORTH_MODE,ACCOUNT_MODE", null);
                RpcResult rpcResult = RequestManager.getInstance(this.context).execute(request);

                if (request.isSuccess()) {
                    result = 0;
                    DCEPModeResponse.DCEPMode dcepModes = ((DCEPModeResponse) rpcResult.getData()).getDcepMode();

                    // Both modes give 2 and account mode alone gives 1. Value mode alone, or
                    // neither mode, gives 0; for example, value true and account false gives 0.
                    if (dcepModes.isValueMode() && dcepModes.isAccountMode()) {
                        supportType = 2;
                    } else if (dcepModes.isAccountMode()) {
                        supportType = 1;
                    } else {
                        supportType = 0;
                    }
                }
            } catch (IOException e) {
                Logger.exception("getAvailableModes exception: ", e);
            } finally {
                Binder.restoreCallingIdentity(identity);
            }

            Logger.debug("getAvailableModes resultCode:" + result +
                    " supportType:" + supportType);
            return DCEPAvailableModesInfo.toJson(result, supportType);
        }

        @Override
        public String getSupportedModes(String appTypeId, String aid, String cid, String deviceId, String userId, String extra) throws RemoteException {
            // Every argument is ignored, and the answer is always toJson(9).
            return DCEPAvailableModesInfo.toJson(9);
        }

        @Override
        public int notifyBalanceChange(String walletId, String opType, long changedAmount) throws RemoteException {
            Logger.trace("notifyBalanceChange");
            Logger.verbose("walletId: " + walletId + " opType: " + opType + " amount: " + changedAmount);

            // Both gates run before the identity is cleared, because verifyCallingApp reads the
            // caller's uid. Passing true lets a listed signature skip the server.
            int status = checkAccountAndNfc();
            if (status != 0) {
                return status;
            }

            status = verifyCallingApp(true);
            if (status != 0) {
                return status;
            }

            DCEPCardInfo cardInfo;
            long identity = 0;
            try {
                identity = Binder.clearCallingIdentity();
                // An empty or null walletId falls back to looking up the card by the fixed AID.
                // Otherwise the lookup is by context id.
                if (TextUtils.isEmpty(walletId)) {
                    cardInfo = (DCEPCardInfo) CardInfoManager.getInstance(this.context).getCardInfo("A000000044434550");
                } else {
                    cardInfo = (DCEPCardInfo) CardInfoManager.getInstance(this.context).getDigitalCurrencyCardInfo(walletId);
                }
                // When no stored card exists, a new one is created with walletId as its context
                // id, which may be empty.
                if (cardInfo == null) {
                    cardInfo = (DCEPCardInfo) CardInfoFactory.makeCardInfo("DCEPCARD", null);
                    cardInfo.setContextId(walletId);
                }

                // The amount is recorded only in local storage through put, with no server call.
                // The method then always returns 0 unless an exception propagates.
                cardInfo.setAmount(DCEPCardInfo.TradeType.getTradeType(opType), changedAmount);
                CardInfoManager.getInstance(this.context).put(cardInfo);
                return 0;
            } finally {
                Binder.restoreCallingIdentity(identity);
            }
        }
    }
}
