/*
 * Routes card service requests for one application context to the processor that handles each
 * card. Most methods log the call and look up a processor for the card's type in
 * CardProcessorRegistry, or under the fixed "BANKCARD" key. They call it with the stored context
 * and return its ServiceResult, sometimes after copying fields from the returned RPC response onto
 * the caller's card object. Code 0 means success, and every method that needs a particular card
 * subclass returns code 1 when the argument is not that subclass. getCardList is the one blocking
 * path: it may launch a cache-building screen and wait on a latch until that screen reports back,
 * then read the list again.
 */
package com.miui.tsmclient.model;

import com.miui.dalmedor.model.BaseRechargeModel;
import com.miui.dalmedor.model.CardOperations;
import com.miui.dalmedor.model.CardProcessorRegistry;
import com.miui.dalmedor.model.ModelBase;
import com.miui.dalmedor.model.PayableCardProcessor;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;

import app.bankcard.BankCardService;
import app.bankcard.QrBankCardService;
import gartaza.GartazaHelper;
import errors.NfcFeatureException;
import app.tsm.operation.BusinessTypeHandler;
import app.tsm.operation.CardInfoMapper;

import com.miui.tsmclient.R;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.InAppTransData;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.entity.QrBankCardInfo;
import com.miui.dalmedor.entity.ServiceResponseParcelable;
import com.miui.tsmclient.seitsm.TsmRpcModels;
import com.miui.dalmedor.service.ServiceCallback;
import com.miui.tsmclient.ui.cache.CacheLoaderActivity;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.dalmedor.util.BroadcastUtils;
import com.miui.dalmedor.util.ImageUrls;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NfcConfigManager;
import com.miui.dalmedor.util.PreferenceUtils;

import java.util.List;
import java.util.concurrent.CountDownLatch;

public class DalmeDorServiceManager {

    /**
     * Application context taken in the constructor; every processor call and every startActivity
     * in this class uses it.
     */
    private final Context context;

    // Opens the cache loader screen when the card list cache has to be built.
    private class CacheLauncherImpl implements CardInfoManager.CacheLauncher {
        /**
         * Set only by startBuildingCache; getCardList reads it through isPending to decide whether
         * it must wait.
         */
        private boolean started;
        /**
         * Wraps the getCardList callback so the cache screen can report back to the thread waiting
         * on the latch.
         */
        private final ServiceResponseParcelable response;

        private CacheLauncherImpl(ServiceCallback callback) {
            response = new ServiceResponseParcelable(callback);
        }

        /**
         * True until CardInfoManager has asked for the cache to be built; false means the screen
         * was started and a callback is expected.
         */
        boolean isPending() {
            return !started;
        }

        @Override
        public void startBuildingCache() {
            // Set first, so when getAll returns, getCardList sees that the screen was launched and
            // waits for it.
            started = true;
            final Intent intent =
                    new Intent(DalmeDorServiceManager.this.context, CacheLoaderActivity.class);
            // SINGLE_TOP with CLEAR_TOP reuses an existing cache screen instead of stacking a
            // second one.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // NEW_TASK is required because the context is the application context, not an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("loading_cache_on_activity", true);
            // The screen calls onResult or onError on this response, which counts down the latch
            // in getCardList.
            intent.putExtra("key_response", response);
            DalmeDorServiceManager.this.context.startActivity(intent);
        }
    }

    public DalmeDorServiceManager(Context context) {
        // Keeping only the application context stops a long-lived manager from holding on to an
        // activity.
        this.context = context.getApplicationContext();
    }

    public ServiceResult returnCard(PayableCardInfo info, Bundle extras) {
        Logger.info("DalmeDorServiceManager returnCard called");
        // A fresh recharge model is built on each call, and its result is passed back unchanged.
        final BaseRechargeModel rechargeModel =
                ModelBase.createInstance(context, BaseRechargeModel.class);
        return rechargeModel.returnCard(info, extras);
    }

    public ServiceResult setRfConfig(String url) throws NfcFeatureException {
        Logger.info("DalmeDorServiceManager setRfConfig called");
        int statusCode;
        try {
            // A true or false from applyConfigUrl becomes code 0 or -1. Any exception is logged
            // and reported as status 17 instead of propagating.
            statusCode = NfcConfigManager.applyConfigUrl(context, url) ? 0 : -1;
        } catch (Exception e) {
            Logger.error("setRfConfig failed", e);
            statusCode = 17;
        }
        return new ServiceResult(statusCode);
    }

    public ServiceResult transferOut(PayableCardInfo card) {
        Logger.info("DalmeDorServiceManager transferOut called");
        final PayableCardProcessor processor =
                ModelBase.createInstance(context, PayableCardProcessor.class);
        return processor.transferOut(card);
    }

    public ServiceResult unRestrictESE() {
        Logger.info("DalmeDorServiceManager unRestrictESE called");
        // Each call creates a new EseModel, and the context goes both to its constructor and to
        // unRestrict.
        EseModel model = new EseModel(context);
        return model.unRestrict(context);
    }

    public ServiceResult updateCards(@NonNull CardInfo card) {
        Logger.info("DalmeDorServiceManager updateCards called");
        // updateCards, processCard and rechargeCard all delegate to the CardInfoManager instance
        // returned for this context.
        CardInfoManager cardInfoManager = CardInfoManager.getInstance(context);
        return cardInfoManager.updateCards(card);
    }

    public ServiceResult processCard(@NonNull CardInfo card) {
        Logger.info("DalmeDorServiceManager processCard called");
        CardInfoManager cardInfoManager = CardInfoManager.getInstance(context);
        return cardInfoManager.processCard(card);
    }

    public ServiceResult rechargeCard(@NonNull CardInfo card) {
        Logger.info("DalmeDorServiceManager rechargeCard called");
        CardInfoManager cardInfoManager = CardInfoManager.getInstance(context);
        return cardInfoManager.recharge(card);
    }

    public ServiceResult payApplet(@NonNull CardInfo card, Bundle extras) {
        // Expects the registry to map this card type to a BankCardService; any other processor
        // makes the cast throw ClassCastException.
        final BankCardService processor =
                (BankCardService) CardProcessorRegistry.get(card.mCardType);
        return processor.queryCardInfo(context, card, extras);
    }

    public ServiceResult preparePayApplet(@NonNull CardInfo card, Bundle extras) {
        Logger.info("DalmeDorServiceManager preparePayApplet called");
        final BankCardService processor =
                (BankCardService) CardProcessorRegistry.get(card.mCardType);
        return processor.queryCardDetails(context, card, extras);
    }

    public ServiceResult upgradeApplet(int seType) {
        Logger.info("DalmeDorServiceManager upgradeApplet called");
        // Each call gets a new handler, so upgradeApplet and checkSeUpgrade share no state.
        BusinessTypeHandler handler = new BusinessTypeHandler();
        return handler.upgrade(context, seType);
    }

    public ServiceResult checkSeUpgrade(int seType) {
        Logger.info("DalmeDorServiceManager checkSeUpgrade called");
        BusinessTypeHandler handler = new BusinessTypeHandler();
        ServiceResult result = handler.checkUpgrade(context, seType);
        // Its callers read the answer as the service's Bundle: the upgrade flag and the page's config.
        if (result.isSuccess() && result.data != null && result.data.length > 0
                && result.data[0] instanceof TsmRpcModels.CheckSeUpgradeResponse) {
            TsmRpcModels.CheckSeUpgradeResponse answer = (TsmRpcModels.CheckSeUpgradeResponse) result.data[0];
            Bundle bundle = new Bundle();
            bundle.putBoolean("key_upgrade_flag", answer.getNeedUpgrade());
            bundle.putString("key_upgrade_config_json", answer.getFrontConfig());
            // Replaces the RPC object in place, so the same ServiceResult now carries a Bundle
            // holding both keys; any other result is returned as the handler built it.
            result.data[0] = bundle;
        }
        return result;
    }

    public ServiceResult isServiceAvailable(CardInfo card) {
        Logger.info("DalmeDorServiceManager isServiceAvailable called");
        CardOperations processor =
                CardProcessorRegistry.get(card.mCardType);
        // Availability is checked by calling personalize with null extras on the processor for the
        // card type, and its result is returned as is.
        return processor.personalize(context, card, null);
    }

    public ServiceResult queryApplyToken(Bundle bundle) {
        Logger.info("DalmeDorServiceManager queryApplyToken called");
        BankCardService processor =
                (BankCardService) CardProcessorRegistry.get("BANKCARD");
        return processor.applyToken(context, bundle);
    }

    public ServiceResult queryBatchApplyToken(Bundle bundle) {
        Logger.info("DalmeDorServiceManager queryBatchApplyToken called");
        BankCardService processor =
                (BankCardService) CardProcessorRegistry.get("BANKCARD");
        return processor.batchApplyToken(context, bundle);
    }

    public ServiceResult queryBindBankCardListV2() {
        Logger.info("DalmeDorServiceManager queryBindBankCardListV2 called");
        BankCardService processor =
                (BankCardService) CardProcessorRegistry.get("BANKCARD");
        return processor.queryBankCardFirstPage(context);
    }

    public ServiceResult queryQuickBankCardList(String cardType) {
        Logger.info("DalmeDorServiceManager queryQuickBankCardList called");
        // Unlike the fixed-key queries, the processor here comes from the caller's cardType, and
        // it must be a BankCardService.
        BankCardService processor = (BankCardService) CardProcessorRegistry.get(cardType);
        return processor.queryBankCardInfoList(context);
    }

    public ServiceResult notifyInappPayResult(int resultCode, InAppTransData transInfo) {
        Logger.info("DalmeDorServiceManager notifyInappPayResult called");
        BankCardService processor =
                (BankCardService) CardProcessorRegistry.get(new BankCardInfo().mCardType);
        return processor.startTransaction(context, resultCode, transInfo);
    }

    public ServiceResult queryBankListOfOneKey() {
        Logger.info("DalmeDorServiceManager queryBankListOfOneKey called");
        BankCardService processor =
                (BankCardService) CardProcessorRegistry.get("BANKCARD");
        return processor.queryBankList(context);
    }

    public ServiceResult addCardForNonfcRequest(CardInfo card, Bundle bundle) {
        Logger.info("DalmeDorServiceManager addCardForNonfcRequest called");
        // Only QR bank cards are accepted. Any other card, null included, gets code 1 with no
        // data.
        if (!(card instanceof QrBankCardInfo)) {
            return new ServiceResult(1);
        }
        QrBankCardInfo qrCard = (QrBankCardInfo) card;
        final QrBankCardService processor =
                (QrBankCardService) CardProcessorRegistry.get(card.mCardType);
        // verifyCardOtp is given only the issuer id and the caller's bundle. On success its first
        // data element is read as an AddCardForQrResponse.
        ServiceResult serviceResult = processor.verifyCardOtp(context, qrCard.mIssuerId, bundle);
        Bundle params = new Bundle();
        if (serviceResult.isSuccess()) {
            TsmRpcModels.AddCardForQrResponse response =
                    (TsmRpcModels.AddCardForQrResponse) serviceResult.data[0];
            TsmRpcModels.QrCardInfo qrCardInfo = response.getCardInfo();
            // The card passed in is updated in place with the reference id, last digits, numeric
            // card type and issuer info, then returned as the only data element.
            qrCard.mVCReferenceId = qrCardInfo.getCardReferenceId();
            qrCard.mPanLastDigits = qrCardInfo.getLastDigits();
            qrCard.mBankCardType = qrCardInfo.getCardType().getNumber();
            qrCard.setQrBankCardInfo(response.getCardInfo().getIssuerInfo());
            params.putParcelable("key_card", qrCard);
            return new ServiceResult(serviceResult.code, qrCard);
        }
        // On failure the code and message are kept, but the data is replaced by an empty array.
        return new ServiceResult(serviceResult.code, serviceResult.message, new Object[0]);
    }

    public ServiceResult queryPan(CardInfo card, Bundle extra) {
        Logger.info("DalmeDorServiceManager queryPan called");
        if (!(card instanceof BankCardInfo)) {
            return new ServiceResult(1);
        }
        BankCardInfo bankCard = (BankCardInfo) card;
        final CardOperations processor =
                CardProcessorRegistry.get(card.mCardType);
        final ServiceResult serviceResult;
        // The processor's class chooses the call: fetchCardData for BankCardService, syncCardInfo
        // for QrBankCardService.
        if (processor instanceof BankCardService) {
            serviceResult = ((BankCardService) processor).fetchCardData(context, card, extra);
        } else if (processor instanceof QrBankCardService) {
            QrBankCardService bankCardService = (QrBankCardService) processor;
            serviceResult = bankCardService.syncCardInfo(context, card, extra);
        } else {
            serviceResult = null;
        }
        if (serviceResult.isSuccess()) {
            TsmRpcModels.QueryPanResponse response =
                    (TsmRpcModels.QueryPanResponse) serviceResult.data[0];
            // The card type written back depends on the login state, not on which processor
            // answered: logged in gives "BANKCARD", otherwise "QRBANKCARD".
            if (AppEnvironment.isLoggedIn()) {
                bankCard.mCardType = "BANKCARD";
            } else {
                bankCard.mCardType = "QRBANKCARD";
            }
            // Numeric enum values and issuer fields from the response are copied onto the caller's
            // card, which becomes the only data element of the result.
            bankCard.mBankCardType = response.getCardType().getNumber();
            TsmRpcModels.CardIssuerInfo issuerInfo = response.getCardIssuerInfo();
            bankCard.mIssuerChannel = issuerInfo.getCardIssueChannel().getNumber();
            bankCard.mIssuerId = issuerInfo.getIssuerId();
            bankCard.mBankName = issuerInfo.getBankName();
            bankCard.mBankLogoUrl = issuerInfo.getLogoUrl();
            bankCard.mBankLogoWithNameUrl = issuerInfo.getLogoWithBankNameUrl();
            bankCard.mBankContactNum = issuerInfo.getContactNumber();
            bankCard.setBankCardTypeWebUrl(issuerInfo.getWebUrl());
            bankCard.mUserTerms = response.getUserTerms();
            bankCard.setSupportedTokenV2(response.getTokenV2Supported());
            bankCard.setGuideType(response.getGuideType());
            return new ServiceResult(serviceResult.code, bankCard);
        }
        return serviceResult;
    }

    public ServiceResult queryPanForQr(CardInfo card, Bundle extra) {
        Logger.info("DalmeDorServiceManager queryPanForQr called");
        if (!(card instanceof QrBankCardInfo)) {
            return new ServiceResult(1);
        }
        QrBankCardInfo qrCard = (QrBankCardInfo) card;
        final QrBankCardService processor =
                (QrBankCardService) CardProcessorRegistry.get(card.mCardType);
        // queryCardStatus receives only the extras; the card supplies nothing but its type for the
        // registry lookup.
        ServiceResult serviceResult = processor.queryCardStatus(context, extra);
        Bundle params = new Bundle();
        if (serviceResult.isSuccess()) {
            TsmRpcModels.QueryPanForQrResponse response =
                    (TsmRpcModels.QueryPanForQrResponse) serviceResult.data[0];
            // On success the card type number, user terms and issuer info are taken from the
            // QueryPanForQrResponse, and the updated card is returned.
            qrCard.mBankCardType = response.getCardType().getNumber();
            qrCard.mUserTerms = response.getUserTerms();
            qrCard.setQrBankCardInfo(response.getCardIssuerInfo());
            params.putParcelable("key_card", qrCard);
            return new ServiceResult(serviceResult.code, qrCard);
        }
        return serviceResult;
    }

    public ServiceResult enrollUPBankCard(@NonNull CardInfo card, Bundle extras) {
        Logger.info("DalmeDorServiceManager enrollUPBankCard called");
        if (!(card instanceof BankCardInfo)) {
            return new ServiceResult(1);
        }
        BankCardInfo bankCard = (BankCardInfo) card;
        final CardOperations processor =
                CardProcessorRegistry.get(bankCard.mCardType);

        // Runs before the processor call is chosen, so both enrollment paths receive the verify
        // key in the caller's extras bundle.
        GartazaHelper.putVerifyKeyInBundle(extras);

        final ServiceResult serviceResult;
        // Login state is not consulted here; the processor's type alone picks queryCardState or
        // enrollCard.
        if (processor instanceof BankCardService) {
            serviceResult = ((BankCardService) processor).queryCardState(context, bankCard, extras);
        } else if (processor instanceof QrBankCardService) {
            serviceResult = ((QrBankCardService) processor).enrollCard(context, bankCard, extras);
        } else {
            serviceResult = null;
        }

        // A null result comes back when the registry entry is neither service type, and it is
        // returned as is.
        if (serviceResult != null && serviceResult.isSuccess()) {
            TsmRpcModels.VirtualCardInfoResponse vcard =
                    (TsmRpcModels.VirtualCardInfoResponse) serviceResult.data[0];
            CardInfoMapper.mapVirtualCardInfo(bankCard, vcard);
            // The mapped card replaces the RPC response as the first data element, so callers
            // receive the card rather than the response.
            serviceResult.data[0] = bankCard;
            // Card art handling runs only when the mapping produced a non-empty art URL.
            if (!TextUtils.isEmpty(bankCard.mCardArt)) {
                Resources res = context.getResources();
                // The requested image size comes from the trade alert card dimensions, in pixels.
                ImageUrls.ImageSpec spec = ImageUrls.ImageSpec.create(
                        res.getDimensionPixelSize(R.dimen.trade_alert_card_image_width),
                        res.getDimensionPixelSize(R.dimen.trade_alert_card_image_height),
                        2
                );
                // submit() starts a background download into Glide's cache with no target, so this
                // call does not wait for the image.
                Glide.with(context).asFile().load(ImageUrls.buildImageUrl(bankCard.mCardArt, spec)).submit();
                final Intent intent = new Intent("com.miui.tsmclient.action.CACHE_CARD_ART");
                // setPackage limits the broadcast to the app's own package, which receives the raw
                // art URL.
                intent.setPackage("com.miui.tsmclient");
                intent.putExtra("card_art_url", bankCard.mCardArt);
                BroadcastUtils.send(context, intent);
            }
        }
        return serviceResult;
    }

    public ServiceResult requestVerificationCodeForQr(CardInfo card, Bundle bundle) {
        Logger.info("DalmeDorServiceManager requestVerificationCodeForQr called");
        if (!(card instanceof QrBankCardInfo)) {
            return new ServiceResult(1);
        }

        QrBankCardService processor = (QrBankCardService) CardProcessorRegistry.get(
                ((QrBankCardInfo) card).mCardType);
        ServiceResult serviceResult = processor.queryAppletInfo(context, bundle);
        // On success the result is reduced to a bare code and the processor's data is dropped; a
        // failure is passed through whole.
        if (serviceResult.isSuccess()) {
            return new ServiceResult(serviceResult.code);
        }
        return serviceResult;
    }

    public ServiceResult requestVerificationCode(@NonNull CardInfo card, Bundle bundle) {
        Logger.info("DalmeDorServiceManager requestVerificationCode called");
        if (!(card instanceof BankCardInfo)) {
            return new ServiceResult(1);
        }
        BankCardInfo bankCard = (BankCardInfo) card;

        // Login state picks both the service and the call; each cast assumes the registry entry
        // for this card type matches that state.
        if (AppEnvironment.isLoggedIn()) {
            BankCardService processor = (BankCardService) CardProcessorRegistry.get(
                    bankCard.mCardType);
            return processor.sendCardRequestWithBundle(context, card, bankCard.mVCReferenceId,
                    bundle);
        } else {
            QrBankCardService processor = (QrBankCardService) CardProcessorRegistry.get(
                    bankCard.mCardType);
            return processor.applyTokenForCard(context, card, bankCard.mVCReferenceId,
                    bundle);
        }
    }

    public ServiceResult verifyVerificationCode(@NonNull CardInfo card, String cert) {
        Logger.info("DalmeDorServiceManager verifyVerificationCode called");
        if (!(card instanceof BankCardInfo)) {
            return new ServiceResult(1);
        }
        BankCardInfo bankCard = (BankCardInfo) card;
        BankCardService processor =
                (BankCardService) CardProcessorRegistry.get(bankCard.mCardType);
        // The certificate string is sent along with the card's reference id, and no login check is
        // made here.
        return processor.sendCardRequestWithParams(context, bankCard,
                                                   bankCard.mVCReferenceId, cert);
    }

    public ServiceResult queryCardDetail(@NonNull CardInfo card) {
        if (!(card instanceof BankCardInfo)) {
            return new ServiceResult(1);
        }
        BankCardInfo bankCard = (BankCardInfo) card;
        // Only bank cards get this far, and the registry entry for their type must be a
        // BankCardService.
        final BankCardService bankCardService = (BankCardService)
                CardProcessorRegistry.get(bankCard.mCardType);
        return bankCardService.queryCardStatus(context, card);
    }

    public ServiceResult prepareVerifyIdentity(CardInfo card) {
        Logger.info("DalmeDorServiceManager prepareVerifyIdentity called");
        if (!(card instanceof QrBankCardInfo)) {
            return new ServiceResult(1);
        }
        QrBankCardService qrBankCardService =
                (QrBankCardService) CardProcessorRegistry.get(card.mCardType);
        // On success the first element is read as an IdentityResponse. Its name, ID number and
        // numeric card type become the data, with an empty message.
        ServiceResult result = qrBankCardService.queryQrCardList(context);
        if (result.isSuccess()) {
            TsmRpcModels.IdentityResponse response = (TsmRpcModels.IdentityResponse) result.data[0];
            return new ServiceResult(
                    result.code,
                    "",
                    response.getName(),
                    response.getIdCardNo(),
                    response.getCardType().getNumber());
        }
        return result;
    }

    public ServiceResult bindIdentityInfo(CardInfo card, Bundle params) {
        Logger.info("DalmeDorServiceManager bindIdentityInfo called");
        if (!(card instanceof QrBankCardInfo)) {
            return new ServiceResult(1);
        }
        QrBankCardService bankCardService =
                (QrBankCardService) CardProcessorRegistry.get(card.mCardType);
        ServiceResult result = bankCardService.checkAppletStatus(context, params);
        if (result.isSuccess()) {
            return new ServiceResult(result.code);
        }
        return result;
    }

    public String getToken(CardInfo card, InAppTransData transData) {
        Logger.info("DalmeDorServiceManager getToken called");
        CardOperations processor = CardProcessorRegistry.get(
                card.mCardType);
        // A QR processor builds a token from the transaction data. Any other processor is cast to
        // BankCardService and the card's reference id is returned, so the card's class must match
        // the processor.
        if (processor instanceof QrBankCardService) {
            return ((QrBankCardService) processor).getTransToken(context,
                                                                 (QrBankCardInfo) card, transData);
        } else {
            return ((BankCardService) processor).getVcReferenceId((BankCardInfo) card);
        }
    }

    public ServiceResult requestInappPay(@NonNull CardInfo info, InAppTransData transData) {
        Logger.info("DalmeDorServiceManager requestInappPay called");
        // The card's AID is saved before dispatch, so it is recorded even when the payment request
        // fails.
        PreferenceUtils.putString(context, "key_last_inapp_card", info.mAid);
        CardOperations processor =
                CardProcessorRegistry.get(info.mCardType);
        if (processor instanceof QrBankCardService) {
            return ((QrBankCardService) processor).transferWithCard(context, info, transData);
        } else {
            return ((BankCardService) processor).startInAppTrans(context, info, transData);
        }

    }

    // please call this in non ui thread
    public List<CardInfo> getCardList(boolean isNeedCache) {
        Logger.debug("DalmeDorServiceManager getCardList called");
        // Counted down once by either onResult or onError from the cache screen; onProgress leaves
        // it untouched.
        final CountDownLatch signal = new java.util.concurrent.CountDownLatch(1);
        ServiceCallback.Stub callback = new ServiceCallback.Stub() {
            @Override
            public String getId() throws RemoteException {
                return null;
            }
            @Override
            public void onResult(Bundle bundle) throws RemoteException {
                signal.countDown();
            }

            @Override
            public void onError(int code, String text) throws RemoteException {
                signal.countDown();
            }
            @Override
            public void onProgress(int percentage) throws RemoteException {
            }
        };

        // When no cache is requested, getAll receives a null launcher and the latch is never
        // awaited.
        CacheLauncherImpl cacheLauncher = null;
        if (isNeedCache) {
            cacheLauncher = new CacheLauncherImpl(callback);
        }
        CardInfoManager cardInfoManager = CardInfoManager.getInstance(context);
        List<CardInfo> unprocessedCards = cardInfoManager.getAll(cacheLauncher);
        // Waits only if getAll actually started the cache screen. The list is then read again with
        // a null launcher, so a second screen cannot be launched.
        if (cacheLauncher != null && !cacheLauncher.isPending()) {
            try {
                // Blocks with no timeout until the screen calls back through the response.
                signal.await();
                unprocessedCards = cardInfoManager.getAll(null);
            } catch (InterruptedException e) {
                // On interrupt, the list from the first getAll call is returned.
                Logger.info("DalmeDorServiceManager getCardList is interrupted");
            }
        }

        return unprocessedCards;
    }

    public void release() {
    }

}
