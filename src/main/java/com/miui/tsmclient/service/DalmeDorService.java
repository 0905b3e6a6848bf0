/*
 * Bound service whose binder stub runs card and secure-element operations for remote callers. Each
 * binder method except sendCommand follows the same three steps. First it opens a task for the
 * caller's ServiceCallback through beginTask. Next it reads its arguments from the passed Map
 * under keys such as "key_card" and "key_data", and runs one synchronous operation on a card
 * processor, CardInfoManager or a model. Last, deliverResult turns the result code into onResult
 * or onError and ends the task. The one exception is setAutoSync. It can hand the callback to
 * CacheLoaderActivity and skip its own reply, leaving that activity to answer.
 */
package com.miui.tsmclient.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.miui.tsmclient.R;
import com.miui.tsmclient.common.service.CancellableService;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.ConfirmBizStatusInfo;
import com.miui.dalmedor.entity.InAppTransData;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.entity.ServiceResponseParcelable;
import com.miui.dalmedor.model.PayableCardProcessor;
import com.miui.dalmedor.model.ModelBase;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.model.BaseRechargeModel;
import com.miui.dalmedor.model.CardProcessorRegistry;
import com.miui.tsmclient.model.ConfirmBizStatusModel;
import com.miui.tsmclient.seitsm.TsmRpcModels;
import com.miui.tsmclient.ui.cache.CacheLoaderActivity;
import com.miui.dalmedor.util.ImageUrls;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.IntentSendUtils;
import com.miui.dalmedor.util.NfcConfigManager;
import com.miui.dalmedor.util.NfcEeStatusChecker;
import com.miui.dalmedor.service.IDalmeDorService;
import com.miui.dalmedor.service.ServiceCallback;

import app.bankcard.BankCardService;
import app.tsm.operation.BusinessTypeHandler;
import app.tsm.operation.CardInfoMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The binder is built lazily and kept in serviceStub, so every bind returns the same stub
 * instance.
 */
@Deprecated
public class DalmeDorService extends CancellableService {
    /**
     * Null until the first onBind; afterwards reused for every later bind.
     */
    private IDalmeDorService serviceStub;

    /**
     * Passed to CardInfoManager.getAll when setAutoSync is asked for it. If the manager calls
     * startBuildingCache, the pending reply moves to CacheLoaderActivity, and setAutoSync sees
     * cacheStarted and does not answer itself.
     */
    private class ResponseCacheLauncher implements CardInfoManager.CacheLauncher {
        /**
         * Stays false unless startBuildingCache has run; setAutoSync reads it through isNotStarted
         * after getAll returns.
         */
        private boolean cacheStarted;
        private ServiceResponseParcelable response;

        boolean isNotStarted() {
            return !this.cacheStarted;
        }

        /**
         * Wraps the callback in a ServiceResponseParcelable so it can ride in an Intent extra to
         * the activity that will answer it.
         */
        private ResponseCacheLauncher(ServiceCallback serviceCallback) {
            this.response = new ServiceResponseParcelable(serviceCallback);
        }

        @Override // com.miui.tsmclient.entity.CardInfoManager.CacheLauncher
        public void startBuildingCache() {
            // Set before the activity is started, so the flag is already true by the time
            // setAutoSync checks it.
            this.cacheStarted = true;
            Intent intent = new Intent(DalmeDorService.this.getApplicationContext(), CacheLoaderActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses a CacheLoaderActivity already on top instead of
            // stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // NEW_TASK is required because the activity is started from a Service context rather
            // than from an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("loading_cache_on_activity", true);
            intent.putExtra("key_response", this.response);
            DalmeDorService.this.startActivity(intent);
        }
    }

    /**
     * Static entry used by every callback-taking stub method to open a task; deliverResult closes
     * it with endTask using the same callback's id.
     */
    static void startServiceTask(DalmeDorService dalmeDorService, ServiceCallback serviceCallback) throws RemoteException {
        dalmeDorService.beginTask(serviceCallback);
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (this.serviceStub == null) {
            this.serviceStub = new ServiceStub(this);
        }
        return this.serviceStub.asBinder();
    }

    private class ServiceStub extends IDalmeDorService.Stub {
        private Context context;

        public ServiceStub(Context context2) {
            this.context = context2;
        }

        /**
         * Code 0 means success: the callback gets onResult with the bundle. Any other code goes to
         * onError with the code and message, and the bundle is dropped. Either way the task is
         * then ended.
         */
        private void deliverResult(int i, String str, Bundle bundle, ServiceCallback serviceCallback) throws RemoteException {
            if (i == 0) {
                serviceCallback.onResult(bundle);
            } else {
                serviceCallback.onError(i, str);
            }
            DalmeDorService.this.endTask(serviceCallback.getId());
        }

        @Override // com.miui.tsmclient.service.IDalmeDorService
        public void queryKeyStatus(ServiceCallback serviceCallback, Map map) throws RemoteException {
            DalmeDorService.startServiceTask(DalmeDorService.this, serviceCallback);
            CardInfo cardInfo = (CardInfo) map.get("key_card");
            ServiceResult startInAppTrans = ((BankCardService) CardProcessorRegistry.getProcessor(cardInfo.mCardType)).startInAppTrans(this.context, cardInfo, (InAppTransData) map.get("key_data"));
            Bundle bundle = new Bundle();
            if (startInAppTrans.isSuccess()) {
                bundle.putParcelable("key_data", (InAppTransData) startInAppTrans.data[0]);
            }
            deliverResult(startInAppTrans.code, startInAppTrans.message, bundle, serviceCallback);
        }

        @Override // com.miui.tsmclient.service.IDalmeDorService
        public void resumeKey(ServiceCallback serviceCallback, Map map) throws RemoteException {
            DalmeDorService.startServiceTask(DalmeDorService.this, serviceCallback);
            // Runs CardInfoManager.recharge on the given card; only the code and message go back,
            // with an empty bundle.
            ServiceResult recharge = CardInfoManager.getInstance(this.context).recharge((CardInfo) map.get("key_card"));
            deliverResult(recharge.code, recharge.message, new Bundle(), serviceCallback);
        }

        @Override // com.miui.tsmclient.service.IDalmeDorService
        public void resumeDevice(ServiceCallback serviceCallback, Map map) throws RemoteException {
            DalmeDorService.startServiceTask(DalmeDorService.this, serviceCallback);
            BankCardInfo bankCardInfo = (BankCardInfo) map.get("key_card");
            // Sends a card request built from the card's own mVCReferenceId plus the "key_code"
            // string from the map.
            ServiceResult sendCardRequestWithParams = ((BankCardService) CardProcessorRegistry.getProcessor(bankCardInfo.mCardType)).sendCardRequestWithParams(this.context, bankCardInfo, bankCardInfo.mVCReferenceId, (String) map.get("key_code"));
            deliverResult(sendCardRequestWithParams.code, sendCardRequestWithParams.message, new Bundle(), serviceCallback);
        }

        @Override // com.miui.tsmclient.service.IDalmeDorService
        public void getCardInfo(ServiceCallback serviceCallback, Map map) throws RemoteException {
            DalmeDorService.startServiceTask(DalmeDorService.this, serviceCallback);
            BankCardInfo bankCardInfo = (BankCardInfo) map.get("key_card");
            Bundle bundle = (Bundle) map.get("key_data");
            BankCardService bankCardService = (BankCardService) CardProcessorRegistry.getProcessor(bankCardInfo.mCardType);
            ServiceResult queryCardState = bankCardService.queryCardState(this.context, bankCardInfo, bundle);
            Bundle bundle2 = new Bundle();
            if (queryCardState.isSuccess()) {
                TsmRpcModels.VirtualCardInfoResponse virtualCardInfoResponse = (TsmRpcModels.VirtualCardInfoResponse) queryCardState.data[0];
                // Updates the caller's BankCardInfo object in place before it is put in the reply
                // bundle.
                CardInfoMapper.mapVirtualCardInfo(bankCardInfo, virtualCardInfoResponse);
                bundle2.putParcelable("key_card", bankCardInfo);
                if (!TextUtils.isEmpty(bankCardInfo.mCardArt)) {
                    // Glide's asFile().submit() downloads the image into Glide's file cache
                    // without a display target. The size comes from the trade-alert image
                    // dimensions.
                    Glide.with(DalmeDorService.this.getApplicationContext()).asFile().load(ImageUrls.buildImageUrl(bankCardInfo.mCardArt, ImageUrls.ImageSpec.create(DalmeDorService.this.getResources().getDimensionPixelSize(R.dimen.trade_alert_card_image_width), DalmeDorService.this.getResources().getDimensionPixelSize(R.dimen.trade_alert_card_image_height), 2))).submit();
                    // Also tells the com.miui.nextpay package, by an intent limited to that
                    // package, to cache the same card-art URL.
                    Intent intent = new Intent("com.miui.tsmclient.action.CACHE_CARD_ART");
                    intent.setPackage("com.miui.nextpay");
                    intent.putExtra("card_art_url", bankCardInfo.mCardArt);
                    IntentSendUtils.send(DalmeDorService.this, intent);
                }
                try {
                    // Blocks the binder thread for 10 seconds before the follow-up query; the
                    // reply is not sent until it finishes.
                    Thread.sleep(10000);
                    queryCardState = bankCardService.queryCardInfo(this.context, bankCardInfo, bundle);
                } catch (InterruptedException unused) {
                    // If the wait is interrupted, result code 11 replaces the successful state
                    // result, so the caller gets onError.
                    queryCardState = new ServiceResult(11);
                }
            }
            deliverResult(queryCardState.code, queryCardState.message, bundle2, serviceCallback);
        }

        @Override // com.miui.tsmclient.service.IDalmeDorService
        public void suspendKey(ServiceCallback serviceCallback, Map map) throws RemoteException {
            DalmeDorService.startServiceTask(DalmeDorService.this, serviceCallback);
            // Runs CardInfoManager.processCard on the given card and returns only its code and
            // message.
            ServiceResult processCard = CardInfoManager.getInstance(this.context).processCard((CardInfo) map.get("key_card"));
            deliverResult(processCard.code, processCard.message, new Bundle(), serviceCallback);
        }

        @Override // com.miui.tsmclient.service.IDalmeDorService
        public void registerCallback(ServiceCallback serviceCallback) throws RemoteException {
            DalmeDorService.startServiceTask(DalmeDorService.this, serviceCallback);
            Bundle bundle = null;
            String str = null;
            int i;
            try {
                bundle = new Bundle();
                bundle.putString("key_data", new CardInfo("DUMMY").getTerminal().getCPLC());
                i = 0;
            } catch (IOException e) {
                str = e.getMessage();
                Logger.logError("getCPLC failed", e);
                i = 1;
            } catch (InterruptedException e2) {
                str = e2.getMessage();
                Logger.logError("getCPLC interrupted", e2);
                i = 3;
            }
            deliverResult(i, str, bundle, serviceCallback);
        }

        @Override // com.miui.tsmclient.service.IDalmeDorService
        public void addKey(ServiceCallback serviceCallback, Map map) throws RemoteException {
            DalmeDorService.startServiceTask(DalmeDorService.this, serviceCallback);
            // Checks whether the secure element needs an upgrade for the Integer business type
            // under "key_business_type". On success, the reply carries the need-upgrade flag and
            // the front-end config JSON.
            ServiceResult checkUpgrade = new BusinessTypeHandler().checkUpgrade(this.context, (Integer) map.get("key_business_type"));
            Bundle bundle = new Bundle();
            if (checkUpgrade.isSuccess()) {
                TsmRpcModels.CheckSeUpgradeResponse checkSeUpgradeResponse = (TsmRpcModels.CheckSeUpgradeResponse) checkUpgrade.data[0];
                bundle.putBoolean("key_upgrade_flag", checkSeUpgradeResponse.getNeedUpgrade());
                bundle.putString("key_upgrade_config_json", checkSeUpgradeResponse.getFrontConfig());
            }
            deliverResult(checkUpgrade.code, checkUpgrade.message, bundle, serviceCallback);
        }

        @Override // com.miui.tsmclient.service.IDalmeDorService
        public void syncKeys(ServiceCallback serviceCallback, Map map) throws RemoteException {
            DalmeDorService.startServiceTask(DalmeDorService.this, serviceCallback);
            // Creates a PayableCardProcessor through ModelBase.createInstance and processes the
            // PayableCardInfo under "key_card".
            ServiceResult process = ModelBase.createInstance(this.context, PayableCardProcessor.class).process((PayableCardInfo) map.get("key_card"));
            deliverResult(process.code, process.message, new Bundle(), serviceCallback);
        }

        @Override // com.miui.tsmclient.service.IDalmeDorService
        public void unregisterCallback(ServiceCallback serviceCallback) throws RemoteException {
            DalmeDorService.startServiceTask(DalmeDorService.this, serviceCallback);
            Bundle bundle = null;
            String str = null;
            int i;
            try {
                bundle = new Bundle();
                bundle.putString("key_data", new CardInfo("DUMMY").getTerminal().getSeid());
                i = 0;
            } catch (IOException e) {
                str = e.getMessage();
                Logger.logError("getSeid failed", e);
                i = 1;
            } catch (InterruptedException e2) {
                str = e2.getMessage();
                Logger.logError("getSeid interrupted", e2);
                i = 3;
            }
            deliverResult(i, str, bundle, serviceCallback);
        }

        @Override // com.miui.tsmclient.service.IDalmeDorService
        public void unbindDaemon(ServiceCallback serviceCallback) throws RemoteException {
            DalmeDorService.startServiceTask(DalmeDorService.this, serviceCallback);
            // Runs BaseRechargeModel.unbind; nothing besides the code and message goes back.
            ServiceResult unbind = new BaseRechargeModel(this.context).unbind(this.context);
            deliverResult(unbind.code, unbind.message, new Bundle(), serviceCallback);
        }

        @Override // com.miui.tsmclient.service.IDalmeDorService
        public void bindDaemon(ServiceCallback serviceCallback) throws RemoteException {
            DalmeDorService.startServiceTask(DalmeDorService.this, serviceCallback);
            NfcEeStatusChecker nfcEeStatusChecker = new NfcEeStatusChecker(this.context);
            Bundle bundle = null;
            String str = null;
            int i;
            try {
                bundle = new Bundle();
                bundle.putInt("key_nfc_ee_status", nfcEeStatusChecker.getStatus());
                i = 0;
            } catch (InterruptedException e) {
                str = e.getMessage();
                Logger.logError("checkNfcEEStatus interrupted", e);
                i = 3;
            }
            deliverResult(i, str, bundle, serviceCallback);
        }

        @Override // com.miui.tsmclient.service.IDalmeDorService
        public void setAutoSync(ServiceCallback serviceCallback, boolean z) throws RemoteException {
            DalmeDorService.startServiceTask(DalmeDorService.this, serviceCallback);
            ResponseCacheLauncher responseCacheLauncher = null;
            if (z) {
                responseCacheLauncher = new ResponseCacheLauncher(serviceCallback);
            }
            List all = CardInfoManager.getInstance(this.context).getAll(responseCacheLauncher);
            if (responseCacheLauncher == null || responseCacheLauncher.isNotStarted()) {
                Bundle bundle = new Bundle();
                // The list is copied into an ArrayList because Bundle.putParcelableArrayList only
                // accepts ArrayList.
                bundle.putParcelableArrayList("key_card_list", new ArrayList<>(all));
                deliverResult(0, null, bundle, serviceCallback);
            }
        }

        @Override // com.miui.tsmclient.service.IDalmeDorService
        public void sendCommand(String str) throws RemoteException {
            DalmeDorService.this.handleCommand(str);
        }

        @Override // com.miui.tsmclient.service.IDalmeDorService
        public void removeKey(ServiceCallback serviceCallback, Map map) throws RemoteException {
            DalmeDorService.startServiceTask(DalmeDorService.this, serviceCallback);
            ConfirmBizStatusInfo confirmBizStatusInfo = (ConfirmBizStatusInfo) map.get("key_data");
            if (confirmBizStatusInfo != null) {
                confirmBizStatusInfo.setResult("FAILED");
                confirmBizStatusInfo.setCardCategory("UNKNOWN");
            }
            ServiceResult confirmBizStatus = ConfirmBizStatusModel.create(this.context).confirmBizStatus(confirmBizStatusInfo);
            deliverResult(confirmBizStatus.code, confirmBizStatus.message, new Bundle(), serviceCallback);
        }

        @Override // com.miui.tsmclient.service.IDalmeDorService
        @Deprecated
        public void resetSession(ServiceCallback serviceCallback) throws RemoteException {
            DalmeDorService.startServiceTask(DalmeDorService.this, serviceCallback);
            deliverResult(0, "", new Bundle(), serviceCallback);
        }

        @Override // com.miui.tsmclient.service.IDalmeDorService
        public void suspendDevice(ServiceCallback serviceCallback, Map map) throws RemoteException {
            DalmeDorService.startServiceTask(DalmeDorService.this, serviceCallback);
            BankCardInfo bankCardInfo = (BankCardInfo) map.get("key_card");
            ServiceResult sendCardRequest = ((BankCardService) CardProcessorRegistry.getProcessor(bankCardInfo.mCardType)).sendCardRequest(this.context, bankCardInfo, bankCardInfo.mVCReferenceId);
            deliverResult(sendCardRequest.code, sendCardRequest.message, new Bundle(), serviceCallback);
        }

        @Override // com.miui.tsmclient.service.IDalmeDorService
        public void updateKeyState(ServiceCallback serviceCallback, Map map) throws RemoteException {
            DalmeDorService.startServiceTask(DalmeDorService.this, serviceCallback);
            int i;
            try {
                i = NfcConfigManager.applyConfigUrl(this.context, (String) map.get("key_data")) ? 0 : -1;
            } catch (Exception e) {
                Logger.logError("setRfConfig failed", e);
                i = 17;
            }
            deliverResult(i, null, new Bundle(), serviceCallback);
        }

        @Override // com.miui.tsmclient.service.IDalmeDorService
        public void putVehicleData(ServiceCallback serviceCallback, Map map) throws RemoteException {
            DalmeDorService.startServiceTask(DalmeDorService.this, serviceCallback);
            BankCardInfo bankCardInfo = (BankCardInfo) map.get("key_card");
            ServiceResult fetchCardData = ((BankCardService) CardProcessorRegistry.getProcessor(bankCardInfo.mCardType)).fetchCardData(this.context, bankCardInfo, (Bundle) map.get("key_data"));
            Bundle bundle = new Bundle();
            if (fetchCardData.isSuccess()) {
                TsmRpcModels.QueryPanResponse queryPanResponse = (TsmRpcModels.QueryPanResponse) fetchCardData.data[0];
                // getNumber stores the enum's numeric value rather than the enum itself.
                bankCardInfo.mBankCardType = queryPanResponse.getCardType().getNumber();
                TsmRpcModels.CardIssuerInfo cardIssuerInfo = queryPanResponse.getCardIssuerInfo();
                bankCardInfo.mIssuerChannel = cardIssuerInfo.getCardIssueChannel().getNumber();
                bankCardInfo.mIssuerId = cardIssuerInfo.getIssuerId();
                bankCardInfo.mBankName = cardIssuerInfo.getBankName();
                bankCardInfo.mBankLogoUrl = cardIssuerInfo.getLogoUrl();
                bankCardInfo.mBankLogoWithNameUrl = cardIssuerInfo.getLogoWithBankNameUrl();
                bankCardInfo.mBankContactNum = cardIssuerInfo.getContactNumber();
                bankCardInfo.mUserTerms = queryPanResponse.getUserTerms();
                bundle.putParcelable("key_card", bankCardInfo);
            }
            deliverResult(fetchCardData.code, fetchCardData.message, bundle, serviceCallback);
        }

        @Override // com.miui.tsmclient.service.IDalmeDorService
        public void getKeyState(ServiceCallback serviceCallback, Map map) throws RemoteException {
            DalmeDorService.startServiceTask(DalmeDorService.this, serviceCallback);
            ServiceResult startTransaction = ((BankCardService) CardProcessorRegistry.getProcessor(new BankCardInfo().mCardType)).startTransaction(this.context, ((Integer) map.get("key_result_code")).intValue(), (InAppTransData) map.get("key_data"));
            deliverResult(startTransaction.code, startTransaction.message, new Bundle(), serviceCallback);
        }

        @Override // com.miui.tsmclient.service.IDalmeDorService
        public void requestKeyAuth(ServiceCallback serviceCallback, Map map) throws RemoteException {
            DalmeDorService.startServiceTask(DalmeDorService.this, serviceCallback);
            // Runs BusinessTypeHandler.authorize for the business type under "key_business_type".
            ServiceResult authorize = new BusinessTypeHandler().authorize(this.context, (Integer) map.get("key_business_type"));
            deliverResult(authorize.code, authorize.message, new Bundle(), serviceCallback);
        }

        @Override // com.miui.tsmclient.service.IDalmeDorService
        public void cancelAuth(ServiceCallback serviceCallback, Map map) throws RemoteException {
            DalmeDorService.startServiceTask(DalmeDorService.this, serviceCallback);
            CardInfo cardInfo = (CardInfo) map.get("key_card");
            // Uses the processor's cancel, which needs no BankCardService cast, and passes null as
            // its third argument.
            ServiceResult cancel = CardProcessorRegistry.getProcessor(cardInfo.mCardType).cancel(this.context, cardInfo, null);
            deliverResult(cancel.code, cancel.message, new Bundle(), serviceCallback);
        }

        @Override // com.miui.tsmclient.service.IDalmeDorService
        public void terminateKey(ServiceCallback serviceCallback, Map map) throws RemoteException {
            // Logs the callback id and the current thread before the task is opened.
            Logger.logVerbose("DalmeDorService updateCards serviceTask:" + serviceCallback.getId() + "thread:" + Thread.currentThread());
            DalmeDorService.startServiceTask(DalmeDorService.this, serviceCallback);
            int i = -1;
            ServiceResult updateCards = CardInfoManager.getInstance(this.context).updateCards((CardInfo) map.get("key_card"));
            Bundle bundle = new Bundle();
            // A too-frequent result counts as success. For example, if updateCards is throttled,
            // the caller still gets code 0 and the current card list from getAll(null), which is
            // passed no launcher. Any other outcome becomes code -1 with the original message.
            if (updateCards.isSuccess() || updateCards.isTooFrequent()) {
                i = 0;
                bundle.putParcelableArrayList("key_card_list", new ArrayList<>(CardInfoManager.getInstance(this.context).getAll(null)));
            }
            deliverResult(i, updateCards.message, bundle, serviceCallback);
        }

        @Override // com.miui.tsmclient.service.IDalmeDorService
        public void updateCardInfo(ServiceCallback serviceCallback, Map map) throws RemoteException {
            DalmeDorService.startServiceTask(DalmeDorService.this, serviceCallback);
            CardInfo cardInfo = (CardInfo) map.get("key_card");
            // Queries the card details, but the returned data is not forwarded; the reply holds
            // only the code and message.
            ServiceResult queryCardDetails = ((BankCardService) CardProcessorRegistry.getProcessor(cardInfo.mCardType)).queryCardDetails(this.context, cardInfo, (Bundle) map.get("key_data"));
            deliverResult(queryCardDetails.code, queryCardDetails.message, new Bundle(), serviceCallback);
        }
    }
}
