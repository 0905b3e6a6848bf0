package com.miui.dalmedor.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.miui.dalmedor.model.CardOperations;
import com.miui.dalmedor.model.CardProcessorRegistry;
import com.miui.dalmedor.model.CardQueryService;
import com.miui.dalmedor.model.ModelBase;
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.tsmclient.model.ServiceResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import app.tsm.operation.CardOperation;
import card.api.ApiException;
import card.api.CardService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The registry of the cards on this device. It keeps every known card (transit, bank, door, eID,
 * DCEP cards and car keys) in a cache that survives restarts, answers queries by type, id and
 * state, and tells listeners when a card is stored or removed.
 *
 * Operations that change a card on the secure element are carried out by the card type's processor
 * (CardOperations from CardProcessorRegistry); the cache follows their result. The cache counts as
 * sane once a list of cards has been put since it was last cleared; until then getAll may ask a CacheLauncher
 * to build it.
 */
public class CardInfoManager {
    /** Result code when a card type has no processor for an operation. */
    public static final int ERROR_NO_PROCESSOR = 1;

    private static final String PREF_NAME = "card_info_manager";
    private static final String PREF_KEY_CARDS = "cards";
    private static final String PREF_KEY_SANITY = "sanity";

    private static volatile CardInfoManager sInstance;

    /** Starts building the card cache (e.g. opens the loading screen) when it is not built yet. */
    public interface CacheLauncher {
        void startBuildingCache();
    }

    public interface OnCardChangedListener {
        void onCardRemoved(CardInfo cardInfo);

        void onCardUpdated(CardInfo cardInfo);
    }

    private final Context mContext;
    private final List<OnCardChangedListener> mListeners = new CopyOnWriteArrayList<>();
    private List<CardInfo> mCards;
    private boolean mSanity;

    private CardInfoManager(Context context) {
        mContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
    }

    public static CardInfoManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (CardInfoManager.class) {
                if (sInstance == null) {
                    sInstance = new CardInfoManager(context);
                }
            }
        }
        return sInstance;
    }

    public void registerOnCardChangedListener(OnCardChangedListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    // ---- cache ----

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    // Loads the stored cards on first use. Entries that do not parse are skipped.
    private List<CardInfo> cards() {
        if (mCards == null) {
            mCards = new ArrayList<>();
            SharedPreferences prefs = prefs();
            mSanity = prefs.getBoolean(PREF_KEY_SANITY, false);
            String stored = prefs.getString(PREF_KEY_CARDS, null);
            if (!TextUtils.isEmpty(stored)) {
                try {
                    JSONArray array = new JSONArray(stored);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject json = array.optJSONObject(i);
                        if (json != null) {
                            mCards.add(CardInfoFactory.makeCardInfo(json.optString(CardInfo.KEY_CARD_TYPE, null), json));
                        }
                    }
                } catch (JSONException e) {
                    mCards.clear();
                }
            }
        }
        return mCards;
    }

    private void save() {
        JSONArray array = new JSONArray();
        for (CardInfo card : cards()) {
            array.put(card.serialize());
        }
        prefs().edit().putString(PREF_KEY_CARDS, array.toString()).putBoolean(PREF_KEY_SANITY, mSanity).apply();
        // The numbers of bank and transit cards on the element, which the NFC event service reads.
        PreferenceUtils.putInt(mContext, "key_bank_card_in_ese", getBankCardsCount());
        PreferenceUtils.putInt(mContext, "key_trans_card_in_ese", getIssuedTransCardsCount());
    }

    private int indexOf(CardInfo card) {
        List<CardInfo> cards = cards();
        for (int i = 0; i < cards.size(); i++) {
            CardInfo cached = cards.get(i);
            if (TextUtils.equals(cached.mCardType, card.mCardType)
                    && TextUtils.equals(cached.getCardId(), card.getCardId())) {
                return i;
            }
        }
        return -1;
    }

    private void putInternal(CardInfo card) {
        int index = indexOf(card);
        if (index >= 0) {
            cards().set(index, card);
        } else {
            cards().add(card);
        }
    }

    private void notifyUpdated(List<? extends CardInfo> cards) {
        for (CardInfo card : cards) {
            for (OnCardChangedListener listener : mListeners) {
                listener.onCardUpdated(card);
            }
        }
    }

    private void notifyRemoved(List<? extends CardInfo> cards) {
        for (CardInfo card : cards) {
            for (OnCardChangedListener listener : mListeners) {
                listener.onCardRemoved(card);
            }
        }
    }

    /** Stores the card, replacing the cached card of the same type and id. */
    public void put(CardInfo card) {
        if (card == null) {
            return;
        }
        synchronized (this) {
            putInternal(card);
            save();
        }
        notifyUpdated(Collections.singletonList(card));
    }

    public void put(List<? extends CardInfo> cardList) {
        if (cardList == null) {
            return;
        }
        synchronized (this) {
            for (CardInfo card : cardList) {
                if (card != null) {
                    putInternal(card);
                }
            }
            mSanity = true;
            save();
        }
        notifyUpdated(cardList);
    }

    public void remove(CardInfo card) {
        if (card == null) {
            return;
        }
        CardInfo removed = null;
        synchronized (this) {
            int index = indexOf(card);
            if (index >= 0) {
                removed = cards().remove(index);
                save();
            }
        }
        if (removed != null) {
            notifyRemoved(Collections.singletonList(removed));
        }
    }

    /** Removes every card of this card type. */
    public void remove(String cardType) {
        List<CardInfo> removed = new ArrayList<>();
        synchronized (this) {
            Iterator<CardInfo> it = cards().iterator();
            while (it.hasNext()) {
                CardInfo card = it.next();
                if (TextUtils.equals(card.mCardType, cardType)) {
                    it.remove();
                    removed.add(card);
                }
            }
            if (!removed.isEmpty()) {
                save();
            }
        }
        notifyRemoved(removed);
    }

    /** Drops the whole cache; it is not sane until it is filled again. */
    public void clear() {
        List<CardInfo> removed;
        synchronized (this) {
            removed = new ArrayList<>(cards());
            cards().clear();
            mSanity = false;
            prefs().edit().remove(PREF_KEY_CARDS).putBoolean(PREF_KEY_SANITY, false).commit();
        }
        notifyRemoved(removed);
    }

    /** Drops the cache when the account goes away; the store is written in the background. */
    public void applyClear() {
        List<CardInfo> removed;
        synchronized (this) {
            removed = new ArrayList<>(cards());
            cards().clear();
            mSanity = false;
            prefs().edit().remove(PREF_KEY_CARDS).putBoolean(PREF_KEY_SANITY, false).apply();
        }
        notifyRemoved(removed);
    }

    /** Whether the cache has been built since it was last cleared; the key names the asker. */
    public synchronized boolean isSanity(Object key) {
        cards();
        return mSanity;
    }

    public synchronized boolean hasCard() {
        return !cards().isEmpty();
    }

    // ---- queries ----

    /** All cached cards; when the cache is not built yet, the launcher is asked to build it. */
    public List<CardInfo> getAll(CacheLauncher launcher) {
        List<CardInfo> all;
        boolean sane;
        synchronized (this) {
            all = new ArrayList<>(cards());
            sane = mSanity;
        }
        if (!sane && launcher != null) {
            launcher.startBuildingCache();
        }
        return all;
    }

    /** The card with this card id or AID, or null. */
    public synchronized CardInfo getCardInfo(String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        for (CardInfo card : cards()) {
            if (card.isCardId(id)) {
                return card;
            }
        }
        for (CardInfo card : cards()) {
            if (card.isAid(id)) {
                return card;
            }
        }
        return null;
    }

    private synchronized List<CardInfo> getCardsOfGroup(CardGroupType type) {
        List<CardInfo> list = new ArrayList<>();
        for (CardInfo card : cards()) {
            if (card.mCardGroupId == type.getId()) {
                list.add(card);
            }
        }
        return list;
    }

    private static boolean isOnDevice(CardInfo card) {
        return !card.isTransCard() || card.mHasIssue;
    }

    public List<CardInfo> getTransCards(CacheLauncher launcher) {
        return getCardsOfGroup(CardGroupType.TRANSCARD);
    }

    /** The transit card of this card type, or null. */
    public synchronized CardInfo getTransCard(String cardType) {
        for (CardInfo card : getTransCards(null)) {
            if (TextUtils.equals(card.mCardType, cardType)) {
                return card;
            }
        }
        return null;
    }

    public List<CardInfo> getIssuedTransCards(CacheLauncher launcher) {
        List<CardInfo> list = new ArrayList<>();
        for (CardInfo card : getTransCards(launcher)) {
            if (card.mHasIssue) {
                list.add(card);
            }
        }
        return list;
    }

    public int getIssuedTransCardsCount() {
        return getIssuedTransCards(null).size();
    }

    public List<CardInfo> getBankCards(CacheLauncher launcher) {
        List<CardInfo> list = new ArrayList<>();
        for (CardInfo card : getCardsOfGroup(CardGroupType.BANKCARD)) {
            if (card.isBankCard()) {
                list.add(card);
            }
        }
        return list;
    }

    public int getBankCardsCount() {
        return getBankCards(null).size();
    }

    public List<CardInfo> getQrBankCards(CacheLauncher launcher) {
        List<CardInfo> list = new ArrayList<>();
        for (CardInfo card : getCardsOfGroup(CardGroupType.BANKCARD)) {
            if (card.isQrBankCard()) {
                list.add(card);
            }
        }
        return list;
    }

    public int getQRBankCardsCount() {
        return getQrBankCards(null).size();
    }

    public List<CardInfo> getMifareCards(CacheLauncher launcher) {
        return getCardsOfGroup(CardGroupType.MIFARECARD);
    }

    public int getMifareCardsCount() {
        return getMifareCards(null).size();
    }

    public List<CardInfo> getEidCards(CacheLauncher launcher) {
        return getCardsOfGroup(CardGroupType.EIDCARD);
    }

    public List<CardInfo> getCCCCards(CacheLauncher launcher) {
        return getCardsOfGroup(CardGroupType.CCC);
    }

    public List<CardInfo> getICCOACarKeyCards(CacheLauncher launcher) {
        return getCardsOfGroup(CardGroupType.ICCOACARKEY);
    }

    public List<CardInfo> getProprietaryCarKeyCards(CacheLauncher launcher) {
        return getCardsOfGroup(CardGroupType.PROPRIETARYCARKEY);
    }

    public List<CardInfo> getBLECarKeyCards(CacheLauncher launcher) {
        return getCardsOfGroup(CardGroupType.BLECARKEY);
    }

    /** The DCEP wallet with this wallet id (context id), or null. */
    public synchronized CardInfo getDigitalCurrencyCardInfo(String walletId) {
        for (CardInfo card : getCardsOfGroup(CardGroupType.DCEP)) {
            if (card instanceof DCEPCardInfo && ((DCEPCardInfo) card).isSameContextId(walletId)) {
                return card;
            }
        }
        return null;
    }

    /** The cards that are on this phone's secure element: every card but transit cards not issued. */
    public synchronized List<CardInfo> getLocalCards() {
        List<CardInfo> list = new ArrayList<>();
        for (CardInfo card : cards()) {
            if (isOnDevice(card)) {
                list.add(card);
            }
        }
        return list;
    }

    public int getIssuedCardCount() {
        return getLocalCards().size();
    }

    /** The issued cards of each given group; every given group has a list, possibly empty. */
    public Map<CardGroupType, List<CardInfo>> getIssuedCardsByType(CardGroupType... types) {
        Map<CardGroupType, List<CardInfo>> map = new EnumMap<>(CardGroupType.class);
        for (CardGroupType type : types) {
            List<CardInfo> list = new ArrayList<>();
            for (CardInfo card : getCardsOfGroup(type)) {
                if (isOnDevice(card)) {
                    list.add(card);
                }
            }
            map.put(type, list);
        }
        return map;
    }

    /** Cards that stay activated on the secure element instead of being selected per payment. */
    public List<CardInfo> getKeepActivatedCards() {
        List<CardInfo> list = new ArrayList<>();
        for (CardInfo card : getLocalCards()) {
            if (card.isKeepActivated()) {
                list.add(card);
            }
        }
        return list;
    }

    // ---- operations on the secure element ----

    private static CardOperations processorOf(CardInfo card) {
        return card == null ? null : CardProcessorRegistry.getProcessor(card.mCardType);
    }

    private static ServiceResult noProcessor() {
        return new ServiceResult(ERROR_NO_PROCESSOR);
    }

    // Stores what a successful operation returned: a list replaces the cached cards of the card's
    // type, a card replaces that card, anything else stores the card that was operated on.
    private void storeResult(CardInfo card, ServiceResult result) {
        if (result == null || !result.isSuccess()) {
            return;
        }
        Object data = result.data != null && result.data.length > 0 ? result.data[0] : null;
        if (data instanceof List) {
            List<CardInfo> fresh = new ArrayList<>();
            for (Object item : (List<?>) data) {
                if (item instanceof CardInfo) {
                    fresh.add((CardInfo) item);
                }
            }
            if (card.getCardId() == null) {
                replaceCardsOfType(card.mCardType, fresh);
                return;
            }
            // The answer for one card asked for by its id: the other cards of its type stay.
            if (!fresh.contains(card)) {
                remove(card);
            }
            for (CardInfo c : fresh) {
                put(c);
            }
        } else if (data instanceof CardInfo) {
            put((CardInfo) data);
        } else {
            put(card);
        }
    }

    private void replaceCardsOfType(String cardType, List<CardInfo> fresh) {
        replaceCards(cached -> TextUtils.equals(cached.mCardType, cardType), fresh);
    }

    /** Puts the fresh cards and removes the cached ones of their kind that are not among them. */
    private void replaceCards(Predicate<CardInfo> ofKind, List<CardInfo> fresh) {
        List<CardInfo> removed = new ArrayList<>();
        synchronized (this) {
            Iterator<CardInfo> it = cards().iterator();
            while (it.hasNext()) {
                CardInfo cached = it.next();
                if (ofKind.test(cached) && !fresh.contains(cached)) {
                    it.remove();
                    removed.add(cached);
                }
            }
            for (CardInfo card : fresh) {
                putInternal(card);
            }
            save();
        }
        notifyRemoved(removed);
        notifyUpdated(fresh);
    }

    /** Reads the cards of this card's type again from the secure element and the server. */
    @SuppressWarnings("unchecked")
    public ServiceResult updateCards(CardInfo card, Bundle extras) {
        CardOperations processor = processorOf(card);
        if (processor == null) {
            return noProcessor();
        }
        ServiceResult result = processor.sync(mContext, card, extras);
        // Unless the sync answers a list of cards, a card without an id (a group, or a card asked
        // for by other fields) is not stored: the element may not hold it.
        if (card.getCardId() != null || (result != null && result.data != null && result.data.length > 0
                && result.data[0] instanceof List)) {
            storeResult(card, result);
        }
        return result;
    }

    public ServiceResult updateCards(CardInfo card) {
        return updateCards(card, null);
    }

    /** Reads the cards of one group again, e.g. all CCC car keys. */
    public ServiceResult updateCards(CardGroupType type) {
        if (type == CardGroupType.TRANSCARD) {
            return updateTransCards();
        }
        return updateCards(CardInfoFactory.makeCardInfo(cardTypeOf(type), null), null);
    }

    /**
     * Transit cards are the products the server offers, each of its own card type; each is read
     * again from the phone by its processor. They replace the cached transit cards.
     */
    @SuppressWarnings("unchecked")
    private ServiceResult updateTransCards() {
        CardQueryService query = ModelBase.createInstance(mContext, CardQueryService.class);
        List<CardInfo> fresh;
        try {
            fresh = query.queryCards(null);
        } catch (ApiException e) {
            return new ServiceResult(e.mErrorCode, e.mErrorMsg);
        } finally {
            query.release();
        }
        for (CardInfo card : fresh) {
            CardOperations processor = processorOf(card);
            if (processor != null) {
                processor.sync(mContext, card, null);
            }
        }
        replaceCards(CardInfo::isTransCard, fresh);
        return new ServiceResult(0, fresh);
    }

    private static String cardTypeOf(CardGroupType type) {
        switch (type) {
            case BANKCARD:
                return "BANKCARD";
            case MIFARECARD:
                return "MIFARE_ENTRANCE";
            case EIDCARD:
                return "EID";
            case CCC:
                return "EVREZA";
            case ICCOACARKEY:
                return "ICCOADIGITALKEY";
            case PROPRIETARYCARKEY:
                return "TRADITIONALCARKEYCARD";
            case BLECARKEY:
                return "BLECAR";
            case DCEP:
                return "DCEPCARD";
            default:
                return "DUMMY";
        }
    }

    /** Writes changed card data (e.g. a new name or key) to the card, then stores the card. */
    @SuppressWarnings("unchecked")
    public ServiceResult update(CardInfo card, Bundle extras) {
        CardOperations processor = processorOf(card);
        if (processor == null) {
            return noProcessor();
        }
        ServiceResult result = processor.update(mContext, card, extras);
        storeResult(card, result);
        return result;
    }

    /** Issues the card onto this phone (installs and personalizes its applet), then stores it. */
    @SuppressWarnings("unchecked")
    public ServiceResult issue(CardInfo card, Bundle extras) {
        CardOperations processor = processorOf(card);
        if (processor == null) {
            return noProcessor();
        }
        ServiceResult result = processor.install(mContext, card, extras);
        if (result != null && result.isSuccess()) {
            card.mHasIssue = true;
        }
        storeResult(card, result);
        return result;
    }

    /** Moves a card from the cloud onto this phone (a TRANSFER_IN session); the extras carry the transfer token. */
    public ServiceResult transferIn(CardInfo card, Bundle extras) {
        return issue(card, withBusinessType(extras, CardOperation.OperationType.TRANSFER_IN));
    }

    /** The extras with the session's operation, unless they name one already. */
    private static Bundle withBusinessType(Bundle extras, CardOperation.OperationType type) {
        Bundle out = extras == null ? new Bundle() : new Bundle(extras);
        if (!out.containsKey("extras_key_business_type")) {
            out.putSerializable("extras_key_business_type", type);
        }
        return out;
    }

    /** Removes the card from the secure element, then from the cache. */
    @SuppressWarnings("unchecked")
    public ServiceResult deleteCard(CardInfo card, Bundle extras) {
        CardOperations processor = processorOf(card);
        if (processor == null) {
            return noProcessor();
        }
        ServiceResult result = processor.delete(mContext, card, extras);
        if (result != null && result.isSuccess()) {
            remove(card);
        }
        return result;
    }

    /**
     * Moves the card off this phone to the cloud (a TRANSFER_OUT session, which keeps the card for
     * a later move in); the extras carry token and order id.
     */
    public ServiceResult transferOut(CardInfo card, Bundle extras) {
        return deleteCard(card, withBusinessType(extras, CardOperation.OperationType.TRANSFER_OUT));
    }

    /**
     * Returns the card for a refund; the extras carry the refund order, or the account the refund
     * goes to (typed in, or an authorized channel), which the server is given first.
     */
    public ServiceResult returnCard(CardInfo card, Bundle extras) {
        if (extras != null && (extras.containsKey(ReturnCardPayAccountExtra.KEY_PAY_ACCOUNT)
                || extras.containsKey(ReturnCardPayAccountExtra.KEY_AUTH_RESULT))) {
            ServiceResult saved = new CardService().getRefundDetail(mContext, card, extras);
            if (!saved.isSuccess()) {
                return saved;
            }
        }
        return deleteCard(card, extras);
    }

    /** Deletes every bank card; stops at the first failure and returns it. */
    public ServiceResult deleteBankCards() {
        ServiceResult result = new ServiceResult(0);
        for (CardInfo card : getBankCards(null)) {
            result = deleteCard(card, null);
            if (result == null || !result.isSuccess()) {
                return result;
            }
        }
        return result;
    }

    /** Writes a paid recharge to the card, reads the card again and stores the new balance. */
    @SuppressWarnings("unchecked")
    public ServiceResult recharge(CardInfo card) {
        CardOperations processor = processorOf(card);
        if (processor == null) {
            return noProcessor();
        }
        ServiceResult result = processor.update(mContext, card, null);
        if (result != null && result.isSuccess()) {
            processor.sync(mContext, card, null);
        }
        storeResult(card, result);
        return result;
    }

    /**
     * Carries on the card's unfinished business (orders the server has not completed): a paid
     * recharge is written as recharge does; otherwise the card is refreshed.
     */
    @SuppressWarnings("unchecked")
    public ServiceResult processCard(CardInfo card) {
        if (card.hasRechargeOrder()) {
            return recharge(card);
        }
        CardOperations processor = processorOf(card);
        if (processor == null) {
            return noProcessor();
        }
        ServiceResult result = processor.refresh(mContext, card, null);
        storeResult(card, result);
        return result;
    }
}
