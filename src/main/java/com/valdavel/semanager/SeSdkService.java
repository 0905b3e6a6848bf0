/*
 * Runs a bound Android service that exposes secure-element wallet operations to other apps through
 * a Binder stub and returns integer result codes. Most operations that change state first check
 * the network and verify the calling app. The caller is identified by the SHA-1 hash of its
 * package's first signing certificate, which is sent to a remote check. Work is then delegated to
 * CardInfoManager or DcepCardHelper under this service's own Binder identity, which is cleared
 * before the call and restored in a finally block. Result codes from the TSM side are converted
 * through the static resultCodes table before they are returned.
 */
package com.valdavel.semanager;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoFactory;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.DCEPCardInfo;
import com.miui.tsmclient.model.dcep.DcepCardHelper;
import com.miui.tsmclient.net.client.RequestClient;
import com.miui.tsmclient.net.client.RequestResult;
import com.miui.tsmclient.net.client.exception.auth.DeviceAuthException;
import response.BaseResponse;
import com.miui.tsmclient.seitsm.TsmRpcModels;
import tsmapi.AccountException;
import com.miui.tsmclient.service.ServiceException;
import com.miui.tsmclient.service.request.QueryServiceSupportRequest;
import com.miui.tsmclient.service.request.VerifyCallingAppRequest;
import com.miui.dalmedor.util.LogUtils;
import com.miui.dalmedor.util.NetworkUtils;
import com.miui.dalmedor.util.PrefUtils;
import com.miui.tsmclient.util.SeUtils;
import com.dalmedor.smartcard.Coder;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class SeSdkService extends Service {
    // Maps TSM result codes to the result codes returned to SDK callers
    private static final SparseIntArray resultCodes = new SparseIntArray();

    static {
        // Several TSM codes map to the same SDK code: 10083, 10011, 3605 and 201 all become 1, and
        // any code not listed here also becomes 1 through the default in mapResultCode.
        resultCodes.put(0, 0);
        resultCodes.put(10007, 3);
        resultCodes.put(10082, 2);
        resultCodes.put(10083, 1);
        resultCodes.put(10011, 1);
        resultCodes.put(3605, 1);
        resultCodes.put(201, 1);
        resultCodes.put(14, 8);
    }


    /**
     * Created on the first bind and reused for every later bind to this service instance, so all
     * clients share one SeBinder and its DcepCardHelper.
     */
    private SeSdkAidl binder;

    @Override
    public IBinder onBind(Intent intent) {
        if (binder == null) {
            binder = new SeBinder(this);
        }
        return binder.asBinder();
    }

    /**
     * Implements the AIDL stub. Each public method runs on a Binder thread of the calling
     * process's request, so Binder.getCallingUid is meaningful only before clearCallingIdentity is
     * called.
     */
    private static class SeBinder extends SeSdkAidl.ISeSdk {
        private Context context;
        /**
         * Used only by createSSD and deleteSSD to run TSM business commands.
         */
        private DcepCardHelper cardHelper;

        public SeBinder(Context context) {
            this.context = context;
            cardHelper = new DcepCardHelper();
        }

        /**
         * Network availability is checked before the caller check, because checkCallingApp itself
         * makes a network request; a result of 4 therefore means no network before any caller
         * lookup is done.
         */
        private int checkPrecondition() {
            if (!NetworkUtils.isNetworkAvailable(context)) {
                return 4;
            }
            return checkCallingApp();
        }

        /**
         * Returns 0 only when the server accepts the caller. Other results: 1 for no packages, no
         * signatures or a lookup/hash failure; 2 when the server rejects the caller; 4 for a
         * failed request or an IOException; 8 for a DeviceAuthException.
         */
        private int checkCallingApp() {
            // Must be read before any clearCallingIdentity call; checkPrecondition is always
            // called before the identity is cleared.
            int calingUid = Binder.getCallingUid();
            PackageManager packageManager = context.getPackageManager();
            String[] packagNames = packageManager.getPackagesForUid(calingUid);
            if (packagNames == null || packagNames.length == 0) {
                return 1;
            }

            try {
                // A UID shared by several packages is checked only by the first package name
                // returned.
                String callingPkgName = packagNames[0];
                LogUtils.debug("SeSdkService checkCallingApp packageName:" + callingPkgName);
                PackageInfo packageInfo = packageManager.getPackageInfo(callingPkgName, PackageManager.GET_SIGNATURES);

                if (packageInfo == null || packageInfo.signatures == null || packageInfo.signatures.length <= 0) {
                    return 1;
                }

                // Only the first signature is hashed, and the lowercase/uppercase form depends on
                // Coder.bytesToHexString, which must match what the server expects.
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
                messageDigest.update(packageInfo.signatures[0].toByteArray());
                String sha1 = Coder.bytesToHexString(messageDigest.digest());
                VerifyCallingAppRequest cmd = new VerifyCallingAppRequest(callingPkgName, "SE_SDK_SERVICE", sha1);
                RequestResult response = RequestClient.getInstance(context).execute(cmd);
                // A transport failure or an empty body is reported as 4, the same code used for no
                // network.
                if (!response.isSuccessful() || response.getData() == null) {
                    return 4;
                }

                if (((BaseResponse) (response.getData())).isSuccess()) {
                    return 0;
                }

                return 2;
            } catch (NoSuchAlgorithmException | PackageManager.NameNotFoundException ex) {
                LogUtils.error("checkCallingApp error occurred", ex);
            } catch (DeviceAuthException ex) {
                LogUtils.error("checkCallingApp error occurred", ex);
                return 8;
            } catch (IOException ex) {
                LogUtils.error("checkCallingApp error occurred", ex);
                return 4;
            }

            return 1;
        }

        /**
         * Looks up the TSM code in resultCodes; for example 10082 returns 2, 14 returns 8, and an
         * unlisted code such as 500 returns the default 1.
         */
        private int mapResultCode(int resultCode) {
            return resultCodes.get(resultCode, 1);
        }

        @Override
        public int doesSupportHardwareWallet() {
            LogUtils.info("doesSupportHardwareWallet");
            // A stored answer, true or false, is returned without a network request, so a cached 1
            // persists until the preference is removed.
            if (PrefUtils.contains(context, PrefUtils.KEY_SUPPORT_DIGITAL_PURSE)) {
                if (PrefUtils.getBoolean(context, PrefUtils.KEY_SUPPORT_DIGITAL_PURSE, false)) {
                    return 0;
                } else {
                    return 1;
                }
            } else {
                // No network check or caller check is made when the answer is already cached.
                if (!NetworkUtils.isNetworkAvailable(context)) {
                    return 4;
                }

                long ident = 0;
                try {
                    // The request is sent under this service's identity rather than the caller's.
                    ident = Binder.clearCallingIdentity();
                    QueryServiceSupportRequest modifyHCEStatus = new QueryServiceSupportRequest(
                            "DIGITAL_PURSE", null);
                    RequestResult response = RequestClient.getInstance(context).execute(modifyHCEStatus);
                    if (response.isSuccessful() && response.getData() != null) {
                        if (((BaseResponse) (response.getData())).isSuccess()) {
                            PrefUtils.putBoolean(context, PrefUtils.KEY_SUPPORT_DIGITAL_PURSE, true);
                            return 0;
                        }
                        // A successful response that reports no support is cached as false.
                        PrefUtils.putBoolean(context, PrefUtils.KEY_SUPPORT_DIGITAL_PURSE, false);
                        return 1;
                    } else {
                        // Transport failures are not cached, so the next call retries the request.
                        return 4;
                    }
                } catch (IOException e) {
                    LogUtils.error("doesSupportHardwareWallet occurs exception: " + e);
                    return 4;
                } finally {
                    // Restored on every path, including the early returns inside the try block.
                    Binder.restoreCallingIdentity(ident);
                }
            }
        }

        @Override
        public int queryHardwareWallet(String walletInstNo) throws RemoteException {
            LogUtils.info("queryHardwareWallet");
            long identity = 0;

            try {
                identity = Binder.clearCallingIdentity();
                // Makes no network or caller check; 0 means a card record exists for the given
                // institution number, and 1 means none does.
                return CardInfoManager.getInstance(context).getDigitalCurrencyCardInfo(walletInstNo) == null ? 1 : 0;
            } finally {
                Binder.restoreCallingIdentity(identity);
            }
        }

        @Override
        public int addHardwareWallet(String walletId, String mAid, String walletInstNo, String org, String sign, String timeStamp) throws RemoteException {
            LogUtils.info("addHardwareWallet");
            // Rejects the call before the Binder identity is cleared, so the caller check still
            // sees the real calling UID.
            int ret = checkPrecondition();
            if (ret != 0) {
                return ret;
            }

            long ident = 0L;
            try {
                ident = Binder.clearCallingIdentity();
                // A fresh card object is built from the caller's arguments instead of looking up
                // an existing record.
                DCEPCardInfo cardInfo = (DCEPCardInfo) (CardInfoFactory.makeCardInfo(
                        "DCEPCARD", null));
                cardInfo.mAid = mAid;
                cardInfo.setWalletId(walletId);
                cardInfo.setWalletInstNo(walletInstNo);
                cardInfo.setOrg(org);
                cardInfo.setSign(sign);
                cardInfo.setTimeStamp(timeStamp);
                // Only the resultCode of the issue result is used, translated through
                // mapResultCode.
                return mapResultCode(CardInfoManager.getInstance(context).issue(cardInfo, null).resultCode);
            } finally {
                Binder.restoreCallingIdentity(ident);
            }
        }

        @Override
        public int notifyBalanceChange(String walletId, String centralType, long tranAmt) throws
                RemoteException {
            LogUtils.info("notifyBalanceChange");
            LogUtils.verbose("walletId: " + walletId + " opType: " + centralType + " amount: " + tranAmt);
            // Checks only the caller, with no network check, because this method updates local
            // card data only.
            int ret = checkCallingApp();
            if (ret != 0) {
                return ret;
            }

            long ident = 0L;
            try {
                ident = Binder.clearCallingIdentity();
                // With an empty walletId, the card is looked up by the fixed AID; otherwise it is
                // looked up by wallet id.
                DCEPCardInfo cardInfo = TextUtils.isEmpty(walletId) ? (DCEPCardInfo) CardInfoManager.getInstance(context).getCardInfo(
                        "A000000044434550") : (DCEPCardInfo) CardInfoManager.getInstance(context).getDigitalCurrencyCardInfo(walletId);
                // When no record exists, a new card is created so that the balance change is still
                // stored; with an empty walletId this new card gets that empty id.
                if (cardInfo == null) {
                    cardInfo = (DCEPCardInfo) (CardInfoFactory.makeCardInfo(
                            "DCEPCARD", null)
                    );
                    cardInfo.setWalletId(walletId);
                }
                // The trade type is resolved from the centralType string and applied with the
                // amount before the card is stored.
                cardInfo.setAmount(DCEPCardInfo.TradeType.getTradeType(centralType), tranAmt);
                CardInfoManager.getInstance(context).put(cardInfo);
            } finally {
                Binder.restoreCallingIdentity(ident);
            }
            // Returns 0 once the caller passes the check; errors thrown by put or setAmount
            // propagate to the caller instead of producing a result code.
            return 0;
        }

        @Override
        public int removeHardwareWallet(String walletId, String mAid, String walletInstNo, String org, String sign, String timeStamp) throws RemoteException {
            LogUtils.info("removeHardwareWallet");
            int ret = checkPrecondition();
            if (ret != 0) {
                return ret;
            }

            long ident = 0L;
            try {
                ident = Binder.clearCallingIdentity();
                DCEPCardInfo cardInfo = (DCEPCardInfo)
                        CardInfoManager.getInstance(context).getDigitalCurrencyCardInfo(walletId);
                // A missing record does not stop the delete; a new card is filled from the
                // arguments and passed to deleteCard.
                if (cardInfo == null) {
                    cardInfo = (DCEPCardInfo) (CardInfoFactory.makeCardInfo(
                            "DCEPCARD", null));
                }
                // Caller-supplied fields overwrite those of any stored record before the delete
                // request.
                cardInfo.mAid = mAid;
                cardInfo.setWalletId(walletId);
                cardInfo.setWalletInstNo(walletInstNo);
                cardInfo.setOrg(org);
                cardInfo.setSign(sign);
                cardInfo.setTimeStamp(timeStamp);
                return mapResultCode(CardInfoManager.getInstance(context).deleteCard(cardInfo, null).resultCode);
            } finally {
                Binder.restoreCallingIdentity(ident);
            }
        }

        @Override
        public int checkSeAvailable() {
            // Makes no network or caller check and does not clear the calling identity.
            if (SeUtils.isSeAvailable(context)) {
                return 0;
            } else {
                return 3;
            }
        }

        @Override
        public String getSeid() {
            // Any non-zero precondition result becomes null, so callers cannot tell a network
            // failure from a rejected caller.
            if (checkPrecondition() != 0) {
                return null;
            }

            long ident = 0;
            try {
                ident = Binder.clearCallingIdentity();
                if (!SeUtils.isSeAvailable(context)) {
                    return null;
                }

                // A throwaway CardInfo is created only to reach the terminal that reads the SE
                // identifier.
                return new CardInfo("DUMMY")
                        .getTerminal()
                        .getSeid();
            } catch (IOException e) {
                LogUtils.debug("getSeid failed :" + e.getMessage());
                return null;
            } catch (InterruptedException e) {
                LogUtils.debug("getSeid failed :" + e.getMessage());
                // Restores the thread's interrupt flag, which catching InterruptedException
                // clears.
                Thread.currentThread().interrupt();
                return null;
            } finally {
                Binder.restoreCallingIdentity(ident);
            }
        }

        @Override
        public String getCplc() {
            if (checkPrecondition() != 0) {
                return null;
            }

            long ident = 0;
            try {
                ident = Binder.clearCallingIdentity();
                if (!SeUtils.isSeAvailable(context)) {
                    return null;
                }

                // Reads CPLC through the same throwaway-CardInfo path that getSeid uses.
                return new CardInfo("DUMMY")
                        .getTerminal()
                        .getCPLC();
            } catch (IOException e) {
                LogUtils.debug("getCplc failed :" + e.getMessage());
                return null;
            } catch (InterruptedException e) {
                LogUtils.debug("getCplc failed :" + e.getMessage());
                Thread.currentThread().interrupt();
                return null;
            } finally {
                Binder.restoreCallingIdentity(ident);
            }
        }

        @Override
        public int createSSD(String organization, String ssdAid, String ssdSignData, String syncSignData, String timestamp) throws RemoteException {
            int ret = checkPrecondition();
            if (ret != 0) {
                return ret;
            }

            long ident = 0L;
            try {
                ident = Binder.clearCallingIdentity();
                // Request parameters are sent as a JSON string; the keys, including the
                // capitalised "ssdAID", are part of what the command receives.
                JSONObject params = new JSONObject();
                params.put("organization", organization);
                params.put("ssdAID", ssdAid);
                params.put("ssdSignData", ssdSignData);
                params.put("syncSignData", syncSignData);
                params.put("timestamp", timestamp);
                // The full parameter set, including signature data, is written to the verbose log.
                LogUtils.verbose("createSSD params:" + params);

                // The install business type selects the command, and its resultCode goes through
                // mapResultCode.
                return mapResultCode(cardHelper.executeCommand(context, TsmRpcModels.BusinessType.PBOC_BANK_DIGITAL_PURSE_INSTALL.toString(), params.toString()).resultCode);
            } catch (JSONException | AccountException | ServiceException e) {
                LogUtils.debug("createSSD failed :" + e);
            } catch (InterruptedException e) {
                LogUtils.debug("createSSD failed :" + e);
                Thread.currentThread().interrupt();
            } finally {
                Binder.restoreCallingIdentity(ident);
            }

            return 1;
        }

        @Override
        public int deleteSSD(String organization, String ssdAid, String ssdSignData, String syncSignData, String timestamp) throws RemoteException {
            int ret = checkPrecondition();
            if (ret != 0) {
                return ret;
            }

            long ident = 0L;
            try {
                ident = Binder.clearCallingIdentity();
                JSONObject params = new JSONObject();
                params.put("organization", organization);
                params.put("ssdAID", ssdAid);
                params.put("ssdSignData", ssdSignData);
                params.put("syncSignData", syncSignData);
                params.put("timestamp", timestamp);
                LogUtils.verbose("deleteSSD params:" + params);

                // Same flow as createSSD except for the delete business type.
                return mapResultCode(cardHelper.executeCommand(context, TsmRpcModels.BusinessType.PBOC_BANK_DIGITAL_PURSE_DELETE.toString(), params.toString()).resultCode);
            } catch (JSONException | AccountException | ServiceException e) {
                LogUtils.debug("deleteSSD failed :" + e);
            } catch (InterruptedException e) {
                LogUtils.debug("deleteSSD failed :" + e);
                Thread.currentThread().interrupt();
            } finally {
                Binder.restoreCallingIdentity(ident);
            }

            // Reached only when an exception was caught; the interrupt flag has already been reset
            // where needed.
            return 1;
        }
    }

    
}
