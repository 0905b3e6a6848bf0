/*
 * Builds the ordered card stack for a card-switching UI and can travel between components as a
 * Parcelable. The public constructor reads stored card ids from preferences: the portrait and
 * landscape RF defaults, the preferred transit card and the last-used cards. It then feeds each
 * card through addCard, which notes RF default matches and keeps only non-transit or issued
 * transit cards, and afterwards resolves the stored ids to entries of that kept list.
 * buildStackItemListByEventSource chooses one of several builders by page mode and event source;
 * each appends CardItems to the caller's SwipeCardList in a fixed priority order, and a chosen
 * card may then be moved to the front. hasSetRfDefaultCard belongs after all cards are added,
 * because it treats an RF default with no matching card as gone.
 */
package com.miui.dalmedor.entity;

import app.card.select.SwitchCardEventHelper;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.miui.dalmedor.service.DaemonService;
import com.miui.tsmclient.ui.quick.CardItem;
import com.miui.tsmclient.ui.quick.SwipeCardList;
import com.miui.dalmedor.ui.quick.SwitchCardPageMode;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SwipingCardList implements Parcelable {
    /**
     * Cards kept for the stack, in the order addCard received them; a transit card enters only
     * when mHasIssue is set, and a card with an empty aid never enters.
     */
    private List<CardInfo> mCardList;

    // current key RF card
    private CardInfo mRfDefaultCard;
    /**
     * Stored id of the portrait RF default; hasSetRfDefaultCard may overwrite it with "none" when
     * no added card matched it.
     */
    private String mRfDefaultCardAid;

    // current key RF card in landscape mode
    private CardInfo mRfLandscapeDefaultCard;
    private String mRfLandscapeDefaultCardAid;
    /**
     * Value of the key_landscape_swiping_card_switch preference, false when no context is given;
     * it is carried through the parcel.
     */
    private boolean mRfLandscapeSwipingCardAvailable;

    // prefer transit card
    private String mPreferTransCardAid;
    /**
     * Entry of mCardList matching mPreferTransCardAid, or null when that id is empty or no kept
     * card matches it.
     */
    private CardInfo mPreferTransCard;

    // the latest swiping card
    private String mLastUsedCardAid;
    private CardInfo mLastUsedCard;

    /**
     * These ids and cards resolve like mLastUsedCard but feed only buildStackItemByCardGroupId;
     * they are not written to the parcel, so an unparceled copy has them null.
     */
    private String mLastUsedMifareCardAid;
    private CardInfo mLastUsedMifareCard;
    private String mLastUsedMiPayCardAid;
    private CardInfo mLastUsedMiPayCard;

    /**
     * Starts true and only addCard clears it; hasSetRfDefaultCard returns it.
     */
    private boolean mHasSetRfDefaultCard = true;
    /**
     * Fixed at construction; when non-empty it outranks both the time-based card and the stored RF
     * default in the portrait RF/NFC branch.
     */
    private final String mInboundTransCardAid;

    /**
     * Not parceled, so it is null on a copy built from a Parcel, and also when the public
     * constructor receives null.
     */
    private Context mContext;

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side alone shifts
     * every later value.
     */
    protected SwipingCardList(Parcel in) {
        mRfDefaultCardAid = in.readString();
        mRfDefaultCard = in.readParcelable(CardInfo.class.getClassLoader());
        mRfLandscapeSwipingCardAvailable = in.readByte() != 0;
        mRfLandscapeDefaultCardAid = in.readString();
        mRfLandscapeDefaultCard = in.readParcelable(CardInfo.class.getClassLoader());
        mPreferTransCardAid = in.readString();
        mPreferTransCard = in.readParcelable(CardInfo.class.getClassLoader());
        mLastUsedCardAid = in.readString();
        mLastUsedCard = in.readParcelable(CardInfo.class.getClassLoader());
        mCardList = in.createTypedArrayList(CardInfo.CREATOR);
        mHasSetRfDefaultCard = in.readByte() != 0;
        mInboundTransCardAid = in.readString();
    }

    public SwipingCardList(Context context, List<CardInfo> cardList) {
        if (context != null) {
            mContext = context;
            // Both default-card ids must be loaded before addCardList runs, because addCard
            // compares every card against them.
            mRfDefaultCardAid = PreferenceUtils.getDefaultCard(mContext, false).getAid();
            mRfLandscapeDefaultCardAid = PreferenceUtils.getDefaultCard(mContext, true).getAid();

            String preferTransCardAid = PreferenceUtils.getString(mContext,
                    "key_last_transit_card", null);
            // An empty or missing last-transit-card preference falls back to the default transit
            // card id.
            mPreferTransCardAid = TextUtils.isEmpty(preferTransCardAid)
                    ? PreferenceUtils.getDefaultTransCardAid(mContext)
                    : preferTransCardAid;

            mLastUsedCardAid = PreferenceUtils.getString(mContext,
                    "key_last_card", null);
            mLastUsedMifareCardAid = PreferenceUtils.getString(mContext,
                    "key_last_mifare_card", null);
            mLastUsedMiPayCardAid = PreferenceUtils.getString(mContext,
                    "key_last_mipay_card", null);

            mRfLandscapeSwipingCardAvailable = PreferenceUtils.getBoolean(mContext,
                    "key_landscape_swiping_card_switch", false);
        }

        mInboundTransCardAid = SwitchCardEventHelper.getInstance().getLastEnterTransCardAid();
        mCardList = new ArrayList<>();
        addCardList(cardList);

        // These lookups run only after the list is filled; an id whose card addCard dropped (empty
        // aid, or an unissued transit card) resolves to null.
        mPreferTransCard = getCardInfo(mPreferTransCardAid);
        mLastUsedCard = getCardInfo(mLastUsedCardAid);
        mLastUsedMifareCard = getCardInfo(mLastUsedMifareCardAid);
        mLastUsedMiPayCard = getCardInfo(mLastUsedMiPayCardAid);
    }

    private void addCardList(List<? extends CardInfo> cardList) {
        if (cardList == null) {
            return;
        }

        for (CardInfo card : cardList) {
            addCard(card);
        }
    }

    public void addCard(CardInfo card) {
        // A card with no aid is ignored entirely: it can't become an RF default and doesn't enter
        // the list.
        if(TextUtils.isEmpty(card.mAid)) {
            return;
        }

        // RF default matching happens before the list filter, so an unissued transit card can
        // still become mRfDefaultCard without being stacked.
        if (isRfSameWithCard(card, mRfDefaultCardAid)) {
            mRfDefaultCard = card;
            // When the stored portrait default has no group type, the matched card goes to
            // DaemonService.updateCardInfo with the same false flag used to read that default.
            if (PreferenceUtils.getDefaultCard(mContext, false).getCardGroupType() == null) {
                DaemonService.updateCardInfo(mContext, card, false);
            }
        }
        if (isRfSameWithCard(card, mRfLandscapeDefaultCardAid)) {
            mRfLandscapeDefaultCard = card;
        }

        // Only a truly empty stored id counts here, not "none"; e.g. with no stored default,
        // adding a MIFARE card or the preferred transit card turns the flag false, and nothing
        // sets it back.
        if (mHasSetRfDefaultCard && TextUtils.isEmpty(mRfDefaultCardAid)
                && (card.isMiFareCard() || TextUtils.equals(mPreferTransCardAid, card.mAid))) {
            mHasSetRfDefaultCard = false;
        }

        // Unissued transit cards are left out here and so never appear in any stack built later.
        if (!card.isTransCard() || card.mHasIssue) {
            mCardList.add(card);
        }
    }

    public boolean isEmpty() {
        return mCardList.isEmpty();
    }

    public void buildStackItemListByEventSource(SwipeCardList swipeCardList, SwitchCardPageMode switchCardPageMode, SelectCardResult selectCardResult) {
        // Null when no kept card matches the preferred transit id.
        CardItem preferTransCardItem = mPreferTransCard != null ? new CardItem(mPreferTransCard) : null;
        String rfCustomTimeCardAid = RfCardsCustomTimeManager.getInstance(mContext).getCardByTime();
        String log = String.format("buildStackItemListByEventSource mPreferTransCardAid = %s, mRfDefaultCardAid = %s," +
                        " rfCustomTimeCardAid = %s, mInboundTransCardAid = %s, mRfLandscapeDefaultCardAid = %s," +
                        " mLastUsedCardAid = %s, enterLocation = %s",
                mPreferTransCardAid,
                mRfDefaultCardAid,
                rfCustomTimeCardAid,
                mInboundTransCardAid,
                mRfLandscapeDefaultCardAid,
                mLastUsedCardAid,
                PreferenceUtils.getString(mContext, "PREF_KEY_ENTER_LOCATION", null));
        Logger.log(log);

        // Branches are tried in this order and only the first match builds the stack: specified RF
        // card, specified card, transit mode, portrait RF/NFC, landscape RF/NFC, card group, then
        // the default order.
        if (switchCardPageMode.isSpecifiedRfCardMode()) {
            buildStackItemListByRfDefaultCard(swipeCardList, preferTransCardItem, switchCardPageMode.getCardAid());
        } else if (switchCardPageMode.isSpecifiedCardMode()) {
            buildStackItemByCardId(swipeCardList, switchCardPageMode.getCardAid());
        } else if (switchCardPageMode.isTransCardMode()) {
            // Preferred transit card first, then every other issued transit card in list order.
            swipeCardList.add(preferTransCardItem);
            for (CardInfo card : mCardList) {
                if ((mPreferTransCard == null || !mPreferTransCard.isCardId(card.mAid))
                        && card.isTransCard() && card.mHasIssue) {
                    swipeCardList.add(new CardItem(card));
                }
            }
        } else if ((switchCardPageMode.isRfEventSource() || switchCardPageMode.isNfcEventSource())
                && (!rfDefaultCardAidIsEmpty(mRfDefaultCardAid)
                || !TextUtils.isEmpty(rfCustomTimeCardAid)
                || !TextUtils.isEmpty(mInboundTransCardAid))
                && !isHorizontalSwipingCard()) {
            // Priority is the inbound transit card, then the time-based card, then the stored
            // default; e.g. inbound empty, time card "B", default "C" gives "B". The branch is
            // entered even with a "none" default when either of the other two ids is set.
            String aid = mRfDefaultCardAid;
            if (!TextUtils.isEmpty(mInboundTransCardAid)) {
                aid = mInboundTransCardAid;
            } else if (!TextUtils.isEmpty(rfCustomTimeCardAid)) {
                aid = rfCustomTimeCardAid;
            }
            buildStackItemListByRfDefaultCard(swipeCardList, preferTransCardItem, aid);
        } else if ((switchCardPageMode.isRfEventSource() || switchCardPageMode.isNfcEventSource())
                && !rfDefaultCardAidIsEmpty(mRfLandscapeDefaultCardAid)
                && isHorizontalSwipingCard()) {
            buildStackItemListByRfDefaultCard(swipeCardList, preferTransCardItem, mRfLandscapeDefaultCardAid);
        } else if (switchCardPageMode.isCardGroupMode()) {
            buildStackItemByCardGroupId(swipeCardList, switchCardPageMode.getCardGroupId());
        } else {
            buildStackItemByDefault(swipeCardList, preferTransCardItem);
        }

        // move the card picked by the select result to the head of the list
        if (!CollectionUtils.isListEmpty(swipeCardList) && selectCardResult != null) {
            // The select result picks a card from the built stack; a null pick leaves the order
            // untouched.
            CardInfo moveCard = selectCardResult.getResult(swipeCardList);
            moveTheCardToFirst(swipeCardList, moveCard);
            Logger.log("SwitchCardUI updateCardStack move the card " + (moveCard != null ? moveCard.getAid() : null) + " to the head of cardList");
        }
    }

    private boolean rfDefaultCardAidIsEmpty(String rfDefaultCardAid) {
        // "none" is the marker hasSetRfDefaultCard writes, so it counts as unset just like an
        // empty id.
        return TextUtils.isEmpty(rfDefaultCardAid) || TextUtils.equals(rfDefaultCardAid, "none");
    }

    private void moveTheCardToFirst(SwipeCardList swipeCardList, CardInfo cardInfo) {
        if (cardInfo == null) {
            return;
        }
        CardItem moveCardItem = null;
        // Iterator.remove lets the scan drop an item without a ConcurrentModificationException;
        // only the first equal item moves, and a card not in the list leaves it unchanged.
        Iterator<CardItem> iterator = swipeCardList.iterator();
        while (iterator.hasNext()) {
            CardItem cardItem = iterator.next();
            if (cardInfo.equals(cardItem.getCardInfo())) {
                moveCardItem = cardItem;
                iterator.remove();
                break;
            }
        }
        if (moveCardItem != null) {
            swipeCardList.add(0, moveCardItem);
        }
    }

    /**
     * add card
     * RF common scene
     */
    private void buildStackItemListByRfDefaultCard(SwipeCardList swipeCardList,
                                                   CardItem preferTransCardItem, String defaultCardAid) {
        // add selected card
        if (mPreferTransCard != null && mPreferTransCard.isCardId(defaultCardAid)) {
            // The card matching the requested aid goes first: the preferred transit card if it
            // matches, else the last-used card, else the first matching list card; if none
            // matches, the stack starts with what the next steps add.
            swipeCardList.add(preferTransCardItem);
        } else if (mLastUsedCard != null && mLastUsedCard.isCardId(defaultCardAid)) {
            swipeCardList.add(new CardItem(mLastUsedCard));
        } else {
            for(CardInfo card : mCardList) {
                if(card.isCardId(defaultCardAid)) {
                    swipeCardList.add(new CardItem(card));
                    break;
                }
            }
        }

        // add latest used card
        if (mLastUsedCard != null && !mLastUsedCard.isCardId(defaultCardAid)) {
            swipeCardList.add(new CardItem(mLastUsedCard));
        }

        // add prefer transit card
        if (mPreferTransCard != null && !mPreferTransCard.isCardId(defaultCardAid)) {
            // Skipped when the last-used card is itself the preferred transit card, since the
            // previous step already added it.
            if (mLastUsedCard == null || !mLastUsedCard.isCardId(mPreferTransCardAid)) {
                swipeCardList.add(preferTransCardItem);
            }
        }

        // add other cards
        for (CardInfo card : mCardList) {
            // Cards already placed as last-used or preferred transit are skipped, and the next
            // check skips the requested card; e.g. requested X, last used Y, preferred Z gives X,
            // Y, Z, then the rest in list order.
            if (mLastUsedCard != null && mLastUsedCard.cardIdEquals(card.getCardId())
                    || mPreferTransCard != null && mPreferTransCard.isCardId(card.mAid)) {
                continue;
            }
            if (!card.isCardId(defaultCardAid)) {
                swipeCardList.add(new CardItem(card));
            }
        }
    }

    /**
     * add card
     * scenes: show the cards of one card group
     */
    public void buildStackItemByCardGroupId(SwipeCardList swipeCardList, int cardGroupId) {
        CardInfo selectedCard = null;
        // The leading card is the first of mLastUsedCard, mLastUsedMifareCard, mLastUsedMiPayCard
        // and mPreferTransCard that belongs to cardGroupId; if none does, there is no leading
        // card.
        if (mLastUsedCard != null && mLastUsedCard.mCardGroupId == cardGroupId) {
            selectedCard = mLastUsedCard;
        } else if (mLastUsedMifareCard != null && mLastUsedMifareCard.mCardGroupId == cardGroupId) {
            selectedCard = mLastUsedMifareCard;
        } else if (mLastUsedMiPayCard != null && mLastUsedMiPayCard.mCardGroupId == cardGroupId) {
            selectedCard = mLastUsedMiPayCard;
        } else if (mPreferTransCard != null && mPreferTransCard.mCardGroupId == cardGroupId) {
            selectedCard = mPreferTransCard;
        }

        if (selectedCard != null) {
            swipeCardList.add(new CardItem(selectedCard));
        }

        if (mCardList == null) {
            return;
        }

        // Then every other list card of the group follows in list order, with the leading card
        // skipped by aid.
        for (CardInfo card : mCardList) {
            if (selectedCard != null && selectedCard.isCardId(card.mAid)) {
                continue;
            }

            if (card.mCardGroupId == cardGroupId) {
                swipeCardList.add(new CardItem(card));
            }
        }
    }

    /**
     * add card
     * scenes: show only the card with the given id
     */
    private void buildStackItemByCardId(SwipeCardList swipeCardList, String cardId) {
        // An empty id adds nothing; otherwise only the first matching card is added, so this stack
        // holds at most one item.
        if (TextUtils.isEmpty(cardId)) {
            return;
        }

        for (CardInfo card : mCardList) {
            if (card.isCardId(cardId)) {
                swipeCardList.add(new CardItem(card));
                return;
            }
        }
    }

    /**
     * add card
     * scenes: default order
     */
    private void buildStackItemByDefault(SwipeCardList swipeCardList, CardItem preferTransCardItem) {
        if (mLastUsedCard != null) {
            swipeCardList.add(new CardItem(mLastUsedCard));
        }

        // The preferred transit card follows unless it is the last-used card itself.
        if (preferTransCardItem != null &&
                (mLastUsedCard == null || !mLastUsedCard.isCardId(mPreferTransCardAid))) {
            swipeCardList.add(preferTransCardItem);
        }

        // The remaining cards keep list order, minus the two already placed.
        for (CardInfo card : mCardList) {
            if (mLastUsedCard == null || !mLastUsedCard.cardIdEquals(card.getCardId())) {
                if (mPreferTransCard == null || !mPreferTransCard.isCardId(card.mAid)) {
                    swipeCardList.add(new CardItem(card));
                }
            }
        }
    }

    private boolean isHorizontalSwipingCard() {
        // Constant false, so buildStackItemListByEventSource never takes its landscape RF branch,
        // and the portrait branch does not depend on orientation.
        return false;
    }

    private boolean isRfSameWithCard(CardInfo card, String aid) {
        return card.isCardId(aid);
    }

    /**
     * Resets the RF default card aids to "none" when their cards are missing
     */
    public boolean hasSetRfDefaultCard() {
        // Only a real stored id is reset; an empty id or one already "none" is left alone, so
        // repeated calls don't reach DaemonService again. Call this after every card is added, or
        // a default added later would already have been discarded.
        if (mRfDefaultCard == null && !TextUtils.isEmpty(mRfDefaultCardAid)
                && !TextUtils.equals(mRfDefaultCardAid, "none")) {
            mRfDefaultCardAid = "none";
            DaemonService.updateCardInfo(mContext, null, false);
        }
        // Same check for the landscape default, passing true to DaemonService.updateCardInfo.
        if (mRfLandscapeDefaultCard == null && !TextUtils.isEmpty(mRfLandscapeDefaultCardAid)
                && !TextUtils.equals(mRfLandscapeDefaultCardAid, "none")) {
            mRfLandscapeDefaultCardAid = "none";
            DaemonService.updateCardInfo(mContext, null, true);
        }
        // False once addCard saw a MIFARE or preferred transit card while no portrait default was
        // stored; true otherwise.
        return mHasSetRfDefaultCard;
    }

    private CardInfo getCardInfo(String aid) {
        // Returns the first kept card matching aid, or null for an empty aid or no match; cards
        // filtered out by addCard can't be found.
        if (TextUtils.isEmpty(aid)) {
            return null;
        }

        for(CardInfo card : mCardList) {
            if(card.cardIdEquals(aid)) {
                return card;
            }
        }
        return null;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so this is 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the contract with the Parcel constructor and must match it field for
        // field.
        dest.writeString(mRfDefaultCardAid);
        dest.writeParcelable(mRfDefaultCard, flags);
        dest.writeByte((byte) (mRfLandscapeSwipingCardAvailable ? 1 : 0));
        dest.writeString(mRfLandscapeDefaultCardAid);
        dest.writeParcelable(mRfLandscapeDefaultCard, flags);
        dest.writeString(mPreferTransCardAid);
        dest.writeParcelable(mPreferTransCard, flags);
        dest.writeString(mLastUsedCardAid);
        dest.writeParcelable(mLastUsedCard, flags);
        dest.writeTypedList(mCardList);
        dest.writeByte((byte) (mHasSetRfDefaultCard ? 1 : 0));
        dest.writeString(mInboundTransCardAid);
    }

    /**
     * Rebuilds instances through the Parcel constructor.
     */
    public static final Creator<SwipingCardList> CREATOR = new Creator<SwipingCardList>() {
        @Override
        public SwipingCardList createFromParcel(Parcel in) {
            return new SwipingCardList(in);
        }

        @Override
        public SwipingCardList[] newArray(int size) {
            return new SwipingCardList[size];
        }
    };
}
