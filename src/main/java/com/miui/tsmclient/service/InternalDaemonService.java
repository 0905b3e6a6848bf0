/*
 * Implements an Android bound service whose binder activates and deactivates secure-element
 * payment cards and switches NFC card emulation on and off. On first bind, onBind builds one
 * BinderStub that keeps only a weak reference to the application context, and every remote method
 * returns early if that context is gone. The remote methods route through shared helpers, which
 * activate or deactivate cards through IntentUtils, change NFC listen masks through
 * NfcOperatorFactory, and keep the currently activated card in the ActivateRecord singleton.
 * Keep-activated cards instead get a per-aid boolean preference. Outcomes go out as
 * ContactLessPayEvent posts on EventBus and as tracking events; the static cccIntercept flag is
 * the only state kept on the service class itself.
 */
package com.miui.tsmclient.service;

import app.card.select.SelectCardConfigManager;
import app.card.select.SelectCardPreferenceUtil;
import app.card.select.SwitchCardEventHelper;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tracking.OneTrackHelper;
import tracking.TrackingDispatcher;

import com.miui.tsmclient.aipick.SmartSelectCardCommunicateUtil;
import com.miui.dalmedor.entity.CardConfigManager;
import com.miui.dalmedor.entity.CardGroupType;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoFactory;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.MifareCardInfo;
import com.miui.dalmedor.entity.NfcConfigsResponse;
import com.miui.dalmedor.entity.eventbus.ContactLessPayEvent;
import com.miui.dalmedor.model.CardProcessorRegistry;
import com.miui.dalmedor.service.InternalDaemonService2;
import com.miui.tsmclient.seitsm.TsmRpcModels;
import com.miui.dalmedor.terminal.DCEPTerminal;
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.dalmedor.util.IntentUtils;
import com.miui.dalmedor.util.LogUtil;
import com.miui.dalmedor.util.SettingsHelper;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.CustomRfManager;
import com.miui.dalmedor.uwb.TsmUwbManager;
import com.dalmedor.smartcard.terminal.APDUConstants;
import com.dalmedor.smartcard.terminal.IScTerminal;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.share.SimpleCardSwipeHelper;

import app.nfc2.NfcOperatorFactory;

public class InternalDaemonService extends Service
{
    private static final String TAG;
    
    static 
    {
        TAG = "InternalDaemonService";
    }

    /**
     * When true, doActivateCard refuses every Mifare card before it touches any hardware. The flag
     * is volatile so that a write made on another thread is seen by the binder threads reading it.
     */
    public static volatile boolean cccIntercept;
    /**
     * Created on the first onBind and then reused, so every later bind gets the same stub and the
     * same context reference.
     */
    private InternalDaemonService2 binder;
    
    static String getTag() {
      return TAG;
    }
    
    @Override
    @Nullable
    public IBinder onBind(Intent param1Intent) {
      // Only the first bind allocates the stub; any later bind returns the existing binder.
      if (this.binder == null)
        this.binder = new BinderStub(this); 
      return this.binder.asBinder();
    }
    
    
    /**
     * Implements the remote interface. The stub holds the context weakly, so a cleared reference
     * turns each call into a logged no-op that returns false or nothing.
     */
    private static class BinderStub extends InternalDaemonService2.Stub {
      private final WeakReference<Context> contextRef;
      
      public BinderStub(Context param2Context) {
        // Stores the application context rather than the context that was passed in, so the
        // reference never points at the service instance itself.
        this.contextRef = new WeakReference<>(param2Context.getApplicationContext());
      }
      
      /**
       * Activates one card and returns whether it is now active. The long value is the activation
       * time stored in ActivateRecord, and the boolean selects the RF-guarded activation path.
       * Keep-activated cards reuse a stored success and return before ActivateRecord is written.
       * Any other card that succeeds is recorded and then has emulation enabled; a failure posts
       * ENABLE_PAY with code -1.
       */
      private boolean doActivateCard(CardInfo param2CardInfo, long param2Long, boolean param2Boolean) {
        boolean bool1, res1;
        LogUtil.infoWithTag(TAG, "start activate card, card is keepActivated:" + param2CardInfo.isKeepActivated());
        Context context = this.contextRef.get();
        if (context == null) {
          LogUtil.warn(String.format("activateCard(%s, %s, %s) canceled cuz context is null", new Object[] { param2CardInfo, Long.valueOf(param2Long), Boolean.valueOf(param2Boolean) }));
          return false;
        } 
        // The intercept check runs before any activation, so a blocked Mifare card leaves both the
        // RF state and the stored records unchanged.
        if (InternalDaemonService.cccIntercept && param2CardInfo.isMiFareCard()) {
          LogUtil.debug("intercept to activate card due to ccc for mifare");
          return false;
        } 
        if (param2CardInfo.isKeepActivated()) {
          // keep-activated cards remember their activation result per aid
          String str2 = PreferenceUtils.KEEP_ACTIVATED_PREFIX + param2CardInfo.mAid;
          boolean bool = PreferenceUtils.getBoolean(context, str2, false);
          bool1 = bool;
          // A stored false is retried here, and its new result overwrites the flag. A stored true
          // skips hardware activation entirely.
          if (!bool) {
            bool1 = guardActivateCard(context, param2CardInfo, param2Boolean);
            PreferenceUtils.putBoolean(context, str2, bool1);
          } 
          res1 = bool1;
          // A keep-activated success returns here, so ActivateRecord keeps pointing at the
          // previously recorded card. A keep-activated failure falls through to the failure
          // branches below.
          if (bool1) {
            enableCardEmulation(param2CardInfo);
            return true;
          } 
        } else {
          res1 = guardActivateCard(context, param2CardInfo, param2Boolean);
        } 
        // The record is saved before emulation is enabled, so any listener reacting to the
        // ENABLE_PAY event already finds this card recorded.
        if (res1) {
          ActivateRecord.getInstance(context).save(param2CardInfo.mAid, param2CardInfo.getCardType(), param2Long);
          enableCardEmulation(param2CardInfo);
        } else if (!TextUtils.isEmpty(param2CardInfo.mAid)) {
          EventBus.getDefault().post(new ContactLessPayEvent(ContactLessPayEvent.PayOperType.ENABLE_PAY, param2CardInfo.mAid, -1));
        } else {
          LogUtil.debugWithTag(InternalDaemonService.getTag(), "activate card failed, aid is null.");
          EventBus.getDefault().post(new ContactLessPayEvent(ContactLessPayEvent.PayOperType.ENABLE_PAY, param2CardInfo.mAid, -1));
        } 
        return res1;
      }
      
      /**
       * Activates each keep-activated card that has no stored flag at all and stores the result.
       * Unlike doActivateCard, a flag stored as false counts as present and is not retried here.
       */
      private void activateAllKeepActivated(Context param2Context) {
        LogUtil.infoWithTag(InternalDaemonService.getTag(), "activate all keep activated card");
        List<CardInfo> list = CardInfoManager.getInstance(param2Context).getKeepActivatedCards();
        if (CollectionUtils.isEmpty(list))
          return; 
        Iterator<CardInfo> iterator = list.iterator();
        while (iterator.hasNext()) {
          CardInfo cardInfo = iterator.next();
          String str = PreferenceUtils.KEEP_ACTIVATED_PREFIX + cardInfo.mAid;
          if (!PreferenceUtils.contains(param2Context, str))
            PreferenceUtils.putBoolean(param2Context, str, IntentUtils.activateCard(param2Context, cardInfo)); 
        } 
      }
      
      /**
       * Treats each card in the caller's list whose aid is not among the current Mifare and eID
       * cards as gone. For such a card it clears ActivateRecord if the record matches and drops
       * any keep-activated flag. Example: with a list {A, B} and current cards {A}, only B's
       * record and flag are cleared. A null list does nothing.
       */
      private void clearNotExistedRecords(Context param2Context, List<CardInfo> param2List) {
        if (param2List == null)
          return; 
        List<CardInfo> list1 = CardInfoManager.getInstance(param2Context).getMifareCards(null);
        list1.addAll(CardInfoManager.getInstance(param2Context).getEidCards(null));
        List<CardInfo> list2 = new ArrayList();
        // As soon as a current card with the same aid is found, the labelled continue moves on to
        // the next listed card, so only unmatched cards reach list2.
        label42: for (CardInfo cardInfo : param2List) {
          for (CardInfo mifareCardInfo : list1) {
            if (TextUtils.equals(cardInfo.mAid, mifareCardInfo.mAid))
              continue label42; 
          } 
          list2.add(cardInfo);
        } 
        for (CardInfo cardInfo : list2) {
          if (ActivateRecord.getInstance(param2Context).matchesAid(cardInfo.mAid))
            ActivateRecord.getInstance(param2Context).clear(); 
          if (cardInfo.isKeepActivated()) {
            String str = PreferenceUtils.KEEP_ACTIVATED_PREFIX + cardInfo.mAid;
            PreferenceUtils.remove(param2Context, str);
          } 
        } 
      }
      
      /**
       * Clears the emulation bit by writing 0 under mask 16. Tracking event 2 is reported with "0"
       * before the call, "1" on success and "-1" on IOException. The exception is only logged, so
       * callers carry on regardless.
       */
      private void disableCardEmulation() {
        TrackingDispatcher.getInstance().reportEventWithTag(2, "0");
        try {
          NfcOperatorFactory.getOperation().setListenTechMask(16, 0);
          TrackingDispatcher.getInstance().reportEventWithTag(2, "1");
        } catch (IOException iOException) {
          LogUtil.error("failed to disable card emulation", iOException);
          TrackingDispatcher.getInstance().reportEventWithTag(2, "-1");
        } 
      }
      
      /**
       * Turns emulation off, then deactivates every listed card plus the card held in
       * ActivateRecord. A keep-activated flag is removed only when its card's deactivation
       * succeeds, but the record is cleared whatever the results. A null list becomes empty, so
       * then only the recorded card is handled.
       */
      private void deactivateAllActivated(Context param2Context, List<CardInfo> param2List) {
        LogUtil.infoWithTag(InternalDaemonService.getTag(), "deactivate all activated card");
        disableCardEmulation();
        if (param2List == null)
          param2List = new ArrayList<>(); 
        String str2 = ActivateRecord.getAid3(ActivateRecord.getInstance(param2Context));
        String str1 = ActivateRecord.getCardType3(ActivateRecord.getInstance(param2Context));
        if (!TextUtils.isEmpty(str2) && !TextUtils.isEmpty(str1)) {
          // The recorded card is rebuilt from its stored type and aid alone, because
          // ActivateRecord holds no full CardInfo.
          CardInfo cardInfo = CardInfoFactory.makeCardInfo(str1, null);
          cardInfo.mAid = str2;
          param2List.add(cardInfo);
        } 
        Iterator<CardInfo> iterator = param2List.iterator();
        while (iterator.hasNext()) {
          CardInfo cardInfo = iterator.next();
          if (IntentUtils.deactivateCard(param2Context, cardInfo) && cardInfo.isKeepActivated()) {
            String str = PreferenceUtils.KEEP_ACTIVATED_PREFIX + cardInfo.mAid;
            PreferenceUtils.remove(param2Context, str);
          } 
        } 
        ActivateRecord.getInstance(param2Context).clear();
      }
      
      /**
       * Deactivates the card with the given aid through the guarded path, using a "DUMMY"-typed
       * CardInfo that carries only the aid. Emulation is disabled even when the aid is empty, and
       * an empty aid returns true without any card call. On success the matching record and the
       * keep-activated flag for that aid are removed.
       */
      private boolean deactivateCardByAid(Context param2Context, String param2String) {
        LogUtil.infoWithTag(InternalDaemonService.getTag(), "start deactivate card");
        disableCardEmulation();
        boolean bool = TextUtils.isEmpty(param2String);
        boolean bool1 = true;
        if (!bool) {
          CardInfo cardInfo = CardInfoFactory.makeCardInfo("DUMMY", null);
          cardInfo.mAid = param2String;
          bool1 = guardDeactivateCard(param2Context, cardInfo, true);
          LogUtil.debug(" deactivateCard  aid : " + param2String + " result : " + bool1);
          if (bool1) {
            deleteRecordIfMatch(param2Context, param2String);
            String str = PreferenceUtils.KEEP_ACTIVATED_PREFIX + cardInfo.mAid;
            if (PreferenceUtils.contains(param2Context, str))
              PreferenceUtils.remove(param2Context, str); 
          } 
        } 
        return bool1;
      }
      
      /**
       * Deactivates the card held in ActivateRecord; the boolean goes in as the guard flag and
       * comes back as the result. With no complete record there is nothing to deactivate, and the
       * call counts as success. On success DISABLE_PAY is posted with code 0 and the record is
       * cleared. On failure, code -1 is posted only if a recorded aid exists.
       */
      private boolean deactivateActivatedCard(Context param2Context, boolean param2Boolean) {
        LogUtil.infoWithTag(InternalDaemonService.getTag(), "start deactivate card");
        disableCardEmulation();
        String str2 = ActivateRecord.getAid3(ActivateRecord.getInstance(param2Context));
        String str1 = ActivateRecord.getCardType3(ActivateRecord.getInstance(param2Context));
        if (!TextUtils.isEmpty(str2) && !TextUtils.isEmpty(str1)) {
          CardInfo cardInfo = CardInfoFactory.makeCardInfo(str1, null);
          cardInfo.mAid = str2;
          param2Boolean = guardDeactivateCard(param2Context, cardInfo, param2Boolean);
        } else {
          param2Boolean = true;
        } 
        if (param2Boolean) {
          // The event reads the aid before the clear on the next line; posting after the clear
          // would send the cleared value instead.
          EventBus.getDefault().post(new ContactLessPayEvent(ContactLessPayEvent.PayOperType.DISABLE_PAY, ActivateRecord.getAid3(ActivateRecord.getInstance(param2Context)), 0));
          ActivateRecord.getInstance(param2Context).clear();
        } else if (!TextUtils.isEmpty(ActivateRecord.getAid3(ActivateRecord.getInstance(param2Context)))) {
          EventBus.getDefault().post(new ContactLessPayEvent(ContactLessPayEvent.PayOperType.DISABLE_PAY, ActivateRecord.getAid3(ActivateRecord.getInstance(param2Context)), -1));
        } else {
          LogUtil.debugWithTag(InternalDaemonService.getTag(), "deactivate card failed, aid is null.");
        } 
        return param2Boolean;
      }
      
      /**
       * Clears ActivateRecord only when it refers to this aid. A null context or an empty aid
       * leaves it alone.
       */
      private void deleteRecordIfMatch(Context param2Context, String param2String) {
        if (param2Context == null)
          return; 
        if (TextUtils.isEmpty(param2String))
          return; 
        if (ActivateRecord.getInstance(param2Context).matchesAid(param2String))
          ActivateRecord.getInstance(param2Context).clear(); 
      }
      
      /**
       * Runs once, guarded by the is_recover_keep_activate_done preference. It takes the NFC
       * config from a file or else from the server, and returns without setting the done flag when
       * neither gives one, so a later call tries again. The CCC and proprietary car-key cards
       * marked keep-activated in that config are saved, activated, and have their results stored.
       */
      private void recoverKeepActivatedState(Context param2Context) {
        if (PreferenceUtils.getBoolean(param2Context, "is_recover_keep_activate_done", false))
          return; 
        NfcConfigsResponse.NfcConfigs nfcConfigs2 = NfcConfigsResponse.NfcConfigs.createConfigFromFile(param2Context);
        NfcConfigsResponse.NfcConfigs nfcConfigs1 = nfcConfigs2;
        if (nfcConfigs2 == null)
          nfcConfigs1 = NfcConfigsResponse.NfcConfigs.fetchNfcConfigFromServer(param2Context); 
        if (nfcConfigs1 == null)
          return; 
        ArrayList<CardInfo> arrayList = new ArrayList();
        List<CardInfo> list = CardInfoManager.getInstance(param2Context).getCCCCards(null);
        if (!CollectionUtils.isEmpty(list))
          arrayList.addAll(list); 
        list = CardInfoManager.getInstance(param2Context).getProprietaryCarKeyCards(null);
        if (!CollectionUtils.isEmpty(list))
          arrayList.addAll(list); 
        for (CardInfo cardInfo : arrayList) {
          // Every card gets its keep-activated value from the config, but only cards marked true
          // are written back through put and activated.
          cardInfo.setKeepActivated(nfcConfigs1.isKeepActivated(cardInfo.mAid));
          if (cardInfo.isKeepActivated()) {
            CardInfoManager.getInstance(param2Context).put(cardInfo);
            String str = PreferenceUtils.KEEP_ACTIVATED_PREFIX + cardInfo.mAid;
            PreferenceUtils.putBoolean(param2Context, str, IntentUtils.activateCard(param2Context, cardInfo));
          } 
        } 
        PreferenceUtils.putBoolean(param2Context, "is_recover_keep_activate_done", true);
      }
      
      /**
       * Picks the aid to fall back to, in this order. First the stored last card, if it is a
       * Mifare or transit card. Then the stored last Mifare aid, then the stored last transit aid.
       * Then the intent's "aid" extra when the operation extra equals LAST_CARD_USED and that card
       * is Mifare or transit. Last, findLastMifareCardId.
       */
      private String getLastCardAid(Context param2Context, Intent param2Intent) {
        String str2 = PreferenceUtils.getString(param2Context, "key_last_card", null);
        CardInfo cardInfo = CardInfoManager.getInstance(param2Context).getCardInfo(str2);
        LogUtil.debugWithTag(InternalDaemonService.getTag(), "getLastCardAid lastUseCardAid:" + str2 + ", laseUseCard:" + cardInfo);
        if (cardInfo != null && (cardInfo.isMiFareCard() || cardInfo.isTransCard()))
          return str2; 
        String str1 = PreferenceUtils.getString(param2Context, "key_last_mifare_card", null);
        LogUtil.debugWithTag(InternalDaemonService.getTag(), "getLastCardAid lastMifareCardAid:" + str1);
        if (!TextUtils.isEmpty(str1))
          return str1; 
        str1 = PreferenceUtils.getString(param2Context, "key_last_transit_card", null);
        LogUtil.debugWithTag(InternalDaemonService.getTag(), "getLastCardAid lastTransitCardAid:" + str1);
        if (!TextUtils.isEmpty(str1))
          return str1; 
        // The extra key includes the colon and the trailing space, so a sender must use exactly
        // this string.
        String str = param2Intent.getStringExtra("operation: ");
        if (TextUtils.equals(str, "LAST_CARD_USED")) {
          str1 = param2Intent.getStringExtra("aid");
          cardInfo = CardInfoManager.getInstance(param2Context).getCardInfo(str1);
          if (cardInfo != null && (cardInfo.isMiFareCard() || cardInfo.isTransCard())) {
            LogUtil.debugWithTag(InternalDaemonService.getTag(), "getLastCardAid lastCardAidUsed:" + str1);
            return str1;
          } 
        } 
        return findLastMifareCardId(param2Context);
      }
      
      /**
       * With guarding on, the listen mask is set to 0 for the duration of the activation. In
       * finally it is restored to the card's tech type, even if activateCard throws, and only
       * after that is smart selection told about a success. Without guarding, the same activation,
       * custom RF config and notification happen with no mask change. Custom RF config is applied
       * only when activation succeeds.
       */
      private boolean guardActivateCard(Context param2Context, CardInfo param2CardInfo, boolean param2Boolean) {
        LogUtil.debugWithTag(InternalDaemonService.getTag(), "guardActivateCard called, is guard: " + param2Boolean);
        if (param2Boolean) {
          boolean bool = false;
          try {
            guardRfOperation(0);
            param2Boolean = IntentUtils.activateCard(param2Context, param2CardInfo);
            bool = param2Boolean;
            if (param2Boolean)
              CustomRfManager.getInstance(param2Context).setCustomRfConfig(param2CardInfo); 
          } finally {
            // Restoring in finally keeps the listen mask from staying at 0 when activation throws.
            guardRfOperation(param2CardInfo.getTechType());
            if (bool)
              SmartSelectCardCommunicateUtil.sendCardOperation("activate", param2CardInfo); 
          } 
          return bool;
        } 
        boolean res = IntentUtils.activateCard(param2Context, param2CardInfo);
        if (res) {
          CustomRfManager.getInstance(param2Context).setCustomRfConfig(param2CardInfo);
          SmartSelectCardCommunicateUtil.sendCardOperation("activate", param2CardInfo);
        } 
        return res;
      }
      
      /**
       * Mirrors guardActivateCard for deactivation. The finally restores the mask to the fixed
       * value 7 rather than a card's tech type, and smart selection is notified only on success.
       */
      private boolean guardDeactivateCard(Context param2Context, CardInfo param2CardInfo, boolean param2Boolean) {
        LogUtil.debugWithTag(InternalDaemonService.getTag(), "guardDeactivateCard called");
        if (param2Boolean) {
          boolean bool;
          try {
            guardRfOperation(0);
            bool = IntentUtils.deactivateCard(param2Context, param2CardInfo);
          } finally {
            guardRfOperation(7);
          } 
          if (bool)
            SmartSelectCardCommunicateUtil.sendCardOperation("deactivate", param2CardInfo); 
          return bool;
        } 
        boolean bool2 = IntentUtils.deactivateCard(param2Context, param2CardInfo);
        if (bool2)
          SmartSelectCardCommunicateUtil.sendCardOperation("deactivate", param2CardInfo); 
        return bool2;
      }
      
      /**
       * Sets the listen tech mask under mask 1, where the emulation helpers use 16. An IOException
       * is logged and swallowed, so a failed guard never stops activation or deactivation.
       */
      private void guardRfOperation(int param2Int) {
        LogUtil.debug(InternalDaemonService.getTag() + " guard operation on rf after P, techMask:" + param2Int);
        try {
          NfcOperatorFactory.getOperation().setListenTechMask(1, param2Int);
        } catch (IOException iOException) {
          LogUtil.error("failed to guard operation ", iOException);
        } 
      }
      
      /**
       * Returns true when at least one transit card has been issued, or when any Mifare card is a
       * MifareCardInfo that is not M1; with neither, including when there are no cards, it returns
       * false.
       */
      private boolean hasTransOrNonM1Cards(Context param2Context) {
        CardInfoManager cardInfoManager = CardInfoManager.getInstance(param2Context);
        if (cardInfoManager.getIssuedTransCardsCount() > 0)
          return true; 
        List<CardInfo> cardInfoList = cardInfoManager.getMifareCards(null);
        for (CardInfo cardInfo : cardInfoList) {
          if (cardInfo instanceof MifareCardInfo && !((MifareCardInfo)cardInfo).isM1Card())
            return true; 
        } 
        return false;
      }
      
      /**
       * A null card fails the instanceof test, so it returns false rather than throwing.
       */
      private boolean isM1CardInfo(CardInfo param2CardInfo) {
        if (param2CardInfo instanceof MifareCardInfo && ((MifareCardInfo)param2CardInfo).isM1Card())
          return true; 
        return false;
      }
      
      /**
       * Sets the emulation bit by writing 16 under mask 16. Success posts ENABLE_PAY with code 0
       * and reports tracking "1"; IOException posts code -2 and reports "-1". The tag list is
       * cleared and reused so each report carries a status and the aid.
       */
      private void enableCardEmulation(CardInfo param2CardInfo) {
        ArrayList<String> arrayList = new ArrayList();
        arrayList.add("0");
        arrayList.add(param2CardInfo.mAid);
        TrackingDispatcher.getInstance().reportEventWithTags(1, arrayList);
        try {
          NfcOperatorFactory.getOperation().setListenTechMask(16, 16);
          EventBus.getDefault().post(new ContactLessPayEvent(ContactLessPayEvent.PayOperType.ENABLE_PAY, param2CardInfo.getAid(), 0));
          arrayList.clear();
          arrayList.add("1");
          arrayList.add(param2CardInfo.mAid);
          TrackingDispatcher.getInstance().reportEventWithTags(1, arrayList);
        } catch (IOException iOException) {
          LogUtil.error("failed to enable card emulation", iOException);
          EventBus.getDefault().post(new ContactLessPayEvent(ContactLessPayEvent.PayOperType.ENABLE_PAY, param2CardInfo.mAid, -2));
          arrayList.clear();
          arrayList.add("-1");
          arrayList.add(param2CardInfo.mAid);
          TrackingDispatcher.getInstance().reportEventWithTags(1, arrayList);
        } 
      }
      
      private void resetRfCard(Context param2Context, Intent param2Intent) {
        // The class loader must be set before the parcelable extra is read, or the CardInfo cannot
        // be unmarshalled from the extras.
        param2Intent.setExtrasClassLoader(CardInfo.class.getClassLoader());
        CardInfo cardInfo = (CardInfo)param2Intent.getParcelableExtra("extra_reset_rf_card");
        // Without the extra, nothing is reset; with it, the card's custom RF config is saved with
        // the value -1.
        if (cardInfo != null)
          CustomRfManager.getInstance(param2Context).saveCustomRfConfig(cardInfo, -1); 
      }
      
      /**
       * Returns the card id, not the aid, of the first Mifare card, or of the first issued transit
       * card when there are no Mifare cards, and null when both lists are empty.
       */
      private String findLastMifareCardId(Context param2Context) {
        List<CardInfo> cardInfoList = CardInfoManager.getInstance(param2Context).getMifareCards(null);
        if (CollectionUtils.isEmpty(cardInfoList))
          cardInfoList = CardInfoManager.getInstance(param2Context).getIssuedTransCards(null); 
        if (!CollectionUtils.isEmpty(cardInfoList))
          return cardInfoList.get(0).getCardId(); 
        return null;
      }
      
      private void updateDcepCard(Context param2Context) {
        String str2 = ActivateRecord.getAid3(ActivateRecord.getInstance(param2Context));
        String str1 = ActivateRecord.getCardType3(ActivateRecord.getInstance(param2Context));
        // Only a recorded card of type "DCEPCARD" is synced, and its processor is given an empty
        // Bundle. The card is stored again only when the sync reports success.
        if (str1 != null && TextUtils.equals("DCEPCARD", str1)) {
          CardInfo cardInfo = CardInfoManager.getInstance(param2Context).getCardInfo(str2);
          if (CardProcessorRegistry.getProcessor(cardInfo.mCardType).sync(param2Context, cardInfo, new Bundle()).isSuccess())
            CardInfoManager.getInstance(param2Context).put(cardInfo); 
        } 
      }
      
      @Override
      public boolean isUwbPaymentOn() throws RemoteException {
        LogUtil.debug("InternalDaemonService isSupportUwb called");
        Context context = this.contextRef.get();
        if (context == null) {
          LogUtil.debug("isSupportUwb canceled cuz context is null");
          return false;
        } 
        boolean bool = TsmUwbManager.isUwbReady(context);
        LogUtil.debug("InternalDaemonService isSupportUwb:" + bool);
        return bool;
      }
      
      @Override
      public void deactivateSeActivatedCards(Intent param2Intent) throws RemoteException {
        LogUtil.debug("InternalDaemonService deactivateSeActivatedCards called");
        Context context = this.contextRef.get();
        if (context == null) {
          LogUtil.warn(String.format("deactivateSeActivatedCards(%s) canceled cuz context is null", new Object[] { param2Intent }));
          return;
        } 
        param2Intent.setExtrasClassLoader(CardInfo.class.getClassLoader());
        deactivateAllActivated(context, param2Intent.getParcelableArrayListExtra("card_list"));
      }
      
      @Override
      public void initSeCards(Intent param2Intent) throws RemoteException {
        LogUtil.debug("InternalDaemonService initSeCards called");
        Context context = this.contextRef.get();
        if (context == null) {
          LogUtil.warn(String.format("initSeCards(%s) canceled cuz context is null", new Object[] { param2Intent }));
          return;
        } 
        resetRfCard(context, param2Intent);
        String str2 = SwitchCardEventHelper.getInstance().getLastEnterTransCardAid();
        String str3 = PreferenceUtils.getString(context, "current_custom_time_rf_card", "");
        String str1 = ActivateRecord.getAid3(ActivateRecord.getInstance(context));
        // default card to activate: inbound transit card, then timed rf card, then rf card, then activate record
        String str5;
        if (TextUtils.isEmpty(str2)) {
          str5 = str3;
        } else {
          str5 = str2;
        } 
        String str4 = PreferenceUtils.getRfCard(context, false).getAid();
        CardInfo cardInfo = null;
        // Example: the inbound and timed aids are empty, the rf aid is "none", and the recorded
        // card is secure. str5 becomes "none", and the check below then falls back to
        // getLastCardAid. If the recorded card existed and was not secure, its aid would be used
        // instead.
        if (TextUtils.isEmpty(str5)) {
          if (TextUtils.isEmpty(str4) || str4.contains("none")) {
            cardInfo = CardInfoManager.getInstance(context).getCardInfo(ActivateRecord.getAid3(ActivateRecord.getInstance(context)));
            if (cardInfo != null && !cardInfo.isSecure()) {
              str5 = str1;
            } else {
              str5 = str4;
            } 
          } else {
            str5 = str4;
          } 
        } 
        if (TextUtils.isEmpty(str5) || str5.contains("none"))
          str5 = getLastCardAid(context, param2Intent); 
        // Runs before the default card is fetched, so a synced DCEP card is read in its updated
        // form.
        updateDcepCard(context);
        CardInfo defaultCardInfo = CardInfoManager.getInstance(context).getCardInfo(str5);
        SelectCardConfigManager selectCardConfigManager = SelectCardConfigManager.getInstance();
        boolean bool1 = PreferenceUtils.getBoolean(context, "ELECTRONIC_FENCE", false);
        boolean bool2 = SelectCardPreferenceUtil.isSmartPickCardEnabled(context);
        LogUtil.info(String.format("initSeCards defaultActivateAid = %s, isSmartSelectCardOn = %s, isGeoFenceAvailableOnCloud = %s, inboundCardAid = %s, timeRfAid = %s, rfCardAid = %s, activateRecordAid = %s", new Object[] { str5, Boolean.valueOf(bool2), Boolean.valueOf(bool1), str2, str3, str4, str1 }));
        // Skips activation when all of these hold. Swiping is unavailable, the default card is M1
        // and smart pick is on. Either the geofence flag is off or the default differs from the rf
        // card. The reader strategy is available, and another transit or non-M1 card exists or a
        // car key conflicts with M1.
        if (!SimpleCardSwipeHelper.isSwipeAvailable(context) && isM1CardInfo(defaultCardInfo) && bool2 && (!bool1 || !TextUtils.equals(str4, str5)) && selectCardConfigManager.isReaderStrategyAvailable() && (hasTransOrNonM1Cards(context) || selectCardConfigManager.isCarKeyInConflictWithM1(context))) {
          // Reuses the card looked up during aid selection when there was one, so the record is
          // read again only if needed.
          if (cardInfo == null)
            cardInfo = CardInfoManager.getInstance(context).getCardInfo(ActivateRecord.getAid3(ActivateRecord.getInstance(context))); 
          // This reads as (non-null and secure) or M1; isM1CardInfo handles null on its own.
          // Returning here also skips keep-activated recovery and the final disableCardEmulation.
          if (cardInfo != null && cardInfo.isSecure() || isM1CardInfo(cardInfo))
            deactivateActivatedCard(context, true); 
          return;
        } 
        // When the default card is already recorded, it is not reactivated; the RF mask is
        // restored to its tech type unless the "afterTransaction" extra is true.
        if (ActivateRecord.getInstance(context).matchesAid(str5)) {
          boolean bool = param2Intent.getBooleanExtra("afterTransaction", false);
          LogUtil.infoWithTag(InternalDaemonService.getTag(), "init se cards finished, the aid had been activated. afterTransaction: " + bool);
          if (defaultCardInfo != null && !bool)
            guardRfOperation(defaultCardInfo.getTechType()); 
        } else if (deactivateActivatedCard(context, true) && !TextUtils.isEmpty(str5) && !str5.contains("none") && defaultCardInfo != null) {
          doActivateCard(defaultCardInfo, param2Intent.getLongExtra("extra_time", 0L), true);
        } 
        recoverKeepActivatedState(context);
        // Runs after any activation above, so the emulation that doActivateCard just enabled ends
        // up disabled when init finishes.
        disableCardEmulation();
      }
      
      @Override
      public void clearNotExistedCardsRecord(Intent param2Intent) throws RemoteException {
        LogUtil.debug("InternalDaemonService clearNotExistedCardsRecord called");
        Context context = this.contextRef.get();
        if (context == null) {
          LogUtil.warn(String.format("activateKeepActivatedCards(%s) canceled cuz context is null", new Object[] { param2Intent }));
          return;
        } 
        param2Intent.setExtrasClassLoader(CardInfo.class.getClassLoader());
        clearNotExistedRecords(context, param2Intent.getParcelableArrayListExtra("card_list"));
      }
      
      @Override
      public void activateKeepActivatedCards(Intent param2Intent) throws RemoteException {
        LogUtil.debug("InternalDaemonService activateKeepActivatedCards called");
        Context context = this.contextRef.get();
        if (context == null) {
          LogUtil.warn(String.format("activateKeepActivatedCards(%s) canceled cuz context is null", new Object[] { param2Intent }));
          return;
        } 
        activateAllKeepActivated(context);
      }
      
      @Override
      public void timerDeactivateCard(Intent param2Intent) throws RemoteException {
        LogUtil.debug("InternalDaemonService executeTimeDeactivateCard called");
        Context context = this.contextRef.get();
        if (context == null) {
          LogUtil.warn(String.format("executeTimerDeactivateCard(%s) canceled cuz context is null", new Object[] { param2Intent }));
          return;
        } 
        if ("BANKCARD".equals(ActivateRecord.getCardType3(ActivateRecord.getInstance(context)))) {
          deactivateActivatedCard(context, true);
        } else {
          disableCardEmulation();
          EventBus.getDefault().post(new ContactLessPayEvent(ContactLessPayEvent.PayOperType.DISABLE_PAY_TIMER, ActivateRecord.getAid3(ActivateRecord.getInstance(context)), 0));
        } 
      }
      
      @Override
      public void deleteActivateRecord(String param2String) throws RemoteException {
        Context context = this.contextRef.get();
        if (context == null) {
          LogUtil.warn(String.format("deleteActivateRecord(%s) canceled cuz context is null", new Object[] { param2String }));
          return;
        } 
        deleteRecordIfMatch(context, param2String);
      }
      
      @Override
      public boolean activateCard(Intent param2Intent) throws RemoteException {
        LogUtil.debug("InternalDaemonService activateCard called");
        Context context = this.contextRef.get();
        if (context == null) {
          LogUtil.warn(String.format("activateCard(%s) canceled cuz context is null", new Object[] { param2Intent }));
          return false;
        } 
        param2Intent.setExtrasClassLoader(CardInfo.class.getClassLoader());
        Bundle bundle;
        // getExtras can return null; an empty Bundle makes the lookups below fall back to their
        // defaults.
        if (param2Intent.getExtras() == null) {
          bundle = new Bundle();
        } else {
          bundle = param2Intent.getExtras();
        } 
        long startTime = System.currentTimeMillis();
        CardInfo cardInfo = (CardInfo)bundle.getParcelable("card_info");
        long l2 = bundle.getLong("extra_time", 0L);
        LogUtil.debug(InternalDaemonService.getTag() + " cardInfoActivated:" + (cardInfo == null ? null : cardInfo.mAid));
        if (cardInfo != null) {
          if (!ActivateRecord.getInstance(context).matchesAid(cardInfo.mAid)) {
            boolean guardRf = bundle.getBoolean("guardRF", false);
            try {
              long l1;
              if (guardRf) {
                guardRfOperation(0);
                l1 = SystemClock.elapsedRealtime();
              } else {
                l1 = 0L;
              } 
              // Any previously recorded card is deactivated without its own guard, since this
              // method may already hold the RF guard.
              if (!TextUtils.isEmpty(ActivateRecord.getAid3(ActivateRecord.getInstance(context))))
                deactivateActivatedCard(context, false); 
              // A return inside try still runs the finally block, so a failed activation also gets
              // its RF mask restored.
              if (!doActivateCard(cardInfo, l2, false))
                return false; 
              if (guardRf) {
                // keep rf off for at least the card type's toggle interval
                long l = SystemClock.elapsedRealtime() - l1;
                String str = cardInfo.mCardType;
                int j = SelectCardConfigManager.getInstance().getToggleCardEmulationInterval(context, str);
                // The interval is compared with elapsedRealtime milliseconds. Example: an interval
                // of 300 with 120 ms spent gives a 180 ms sleep; if 300 ms or more were spent, the
                // difference is zero or negative and there is no sleep.
                long l3 = (j - l);
                LogUtil.debugWithTag(InternalDaemonService.getTag(), String.format("%s card toggle emulation status interval is %s, sleep time is %s", new Object[] { str, Integer.valueOf(j), Long.valueOf(l3) }));
                if (l3 > 0L) {
                  try {
                    Thread.sleep(l3);
                  } catch (InterruptedException interruptedException) {
                    LogUtil.error(InternalDaemonService.getTag(), interruptedException);
                    // Re-setting the interrupt flag lets code further up this thread still see the
                    // interruption.
                    Thread.currentThread().interrupt();
                  } 
                } 
              } 
            } finally {
              if (guardRf)
                guardRfOperation(cardInfo.getTechType()); 
            } 
          } else {
            if (cardInfo.isMiFareCard()) {
              MifareCardInfo mifareCardInfo = (MifareCardInfo)cardInfo;
              LogUtil.debug(InternalDaemonService.getTag() + " mMifareCardType:" + mifareCardInfo.mMifareCardType);
              int j = mifareCardInfo.mMifareCardType;
              // For Mifare types 0 or 1, the mask is restored only while no keep-activated cards
              // exist; other types go straight to enabling emulation.
              if ((j == 0 || j == 1) && CollectionUtils.isEmpty(CardInfoManager.getInstance(context).getKeepActivatedCards()))
                guardRfOperation(cardInfo.getTechType()); 
            } 
            enableCardEmulation(cardInfo);
          } 
          // l2 now holds the end timestamp, so tsm_activeTime is the wall-clock time since
          // startTime.
          l2 = System.currentTimeMillis();
          String str;
          // The tracked type label is the Mifare enum name when valueOf maps the stored type,
          // otherwise the name of the card's group type.
          if (cardInfo.isMiFareCard() && TsmRpcModels.MifareCardType.valueOf(((MifareCardInfo)cardInfo).mMifareCardType) != null) {
            TsmRpcModels.MifareCardType mifareCardType = TsmRpcModels.MifareCardType.valueOf(((MifareCardInfo)cardInfo).mMifareCardType);
            str = mifareCardType.name();
          } else {
            str = CardGroupType.newInstance(cardInfo.mCardGroupId).name();
          } 
          OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
          eventParams.putParam("tsm_cardType", str).putParam("tsm_cardName", cardInfo.mCardName).putParam("tsm_cardAid", cardInfo.mAid).putParam("tsm_activeTime", l2 - startTime);
          OneTrackHelper.track("tsm_cardActive", eventParams);
          return true;
        } 
        EventBus.getDefault().post(new ContactLessPayEvent(ContactLessPayEvent.PayOperType.ENABLE_PAY, ActivateRecord.getAid3(ActivateRecord.getInstance(context)), -1));
        return false;
      }
      
      @Override
      public void deactivateCard(Intent param2Intent) throws RemoteException {
        LogUtil.debug("InternalDaemonService deactivateCard called");
        Context context = this.contextRef.get();
        if (context == null) {
          LogUtil.warn(String.format("deactivateCard(%s) canceled cuz context is null", new Object[] { param2Intent }));
          return;
        } 
        Bundle bundle;
        if (param2Intent.getExtras() == null) {
          bundle = new Bundle();
        } else {
          bundle = param2Intent.getExtras();
        } 
        String str = bundle.getString("aid");
        if (TextUtils.isEmpty(str)) {
          deactivateActivatedCard(context, true);
        } else {
          deactivateCardByAid(context, str);
        } 
      }
      
      @Override
      public void shutdown() throws RemoteException {
        Context context = this.contextRef.get();
        if (context == null) {
          LogUtil.warn("shutdown canceled cuz context is null");
          return;
        } 
        long startTime = System.currentTimeMillis();
        LogUtil.debug("InternalDaemonService shutdown called");
        CardInfo cardInfo2 = CardInfoManager.getInstance(context).getCardInfo(APDUConstants.AID_DCEP_ACCOUNT_MODE_STR);
        LogUtil.debug("InternalDaemonService shutdown cardInfo: " + cardInfo2);
        if (cardInfo2 == null) {
          String str = ActivateRecord.getInstance(context).getAid2();
          CardInfo cardInfo = CardInfoManager.getInstance(context).getCardInfo(str);
          if (cardInfo != null && cardInfo.isBankCard())
            deactivateCardByAid(context, str); 
          return;
        } 
        IScTerminal terminal = cardInfo2.getTerminal();
        LogUtil.debug("InternalDaemonService shutdown terminal: " + terminal);
        if (terminal instanceof DCEPTerminal)
          ((DCEPTerminal)terminal).shutdown(); 
        LogUtil.debug("InternalDaemonService shutdown Stop Time: " + (System.currentTimeMillis() - startTime));
      }
    }
}
