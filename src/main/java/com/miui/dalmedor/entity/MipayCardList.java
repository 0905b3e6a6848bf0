/*
 * Keeps a list of bank cards and tracks which one is selected for in-app payment, as both a list
 * position and the card object, and carries them across processes as a Parcelable. setMiPayCards
 * first picks the card whose aid matches the last in-app card saved in preferences, or else the
 * first card. If the card-type attribute does not support that choice, it picks the first card
 * that it does support. updatePayCard and addPayCard change the selection later, and getPayCardStr
 * formats the selected card for display.
 */
package com.miui.dalmedor.entity;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.mimevo.CardSupportUtils;
import com.miui.dalmedor.R;
import com.miui.dalmedor.util.DateUtils;
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.dalmedor.util.ResourceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MipayCardList implements Parcelable {
    public static final Creator<MipayCardList> CREATOR = new Creator<MipayCardList>() {
        public MipayCardList createFromParcel(Parcel source) {
            return new MipayCardList(source);
        }

        public MipayCardList[] newArray(int size) {
            return new MipayCardList[size];
        }
    };
    private List<BankCardInfo> mCardList;
    /**
     * Every method that changes the selection sets this to the list element at mPayCardPos; after
     * setMiPayCards finds no supported card, this is null and mPayCardPos is -1.
     */
    private BankCardInfo mPayCard;
    private int mPayCardPos;
    private Map<String, MiPayPromotionList> mPromotionListMap;
    /**
     * Neither this field nor the next is written to the parcel, so an instance rebuilt from a
     * Parcel has both null.
     */
    private String mLastPayCardAid;
    private String mPaySupCardTypeAttr;

    public MipayCardList(Context context) {
        this(context, "00");
    }

    public MipayCardList(Context context, String paySupCardTypeAttr) {
        mPromotionListMap = new HashMap();
        // Read once here; setMiPayCards matches card aids against it, and a missing preference
        // gives the literal string "null".
        this.mLastPayCardAid = PreferenceUtils.getString(context, "key_last_inapp_card", "null");
        if (TextUtils.isEmpty(paySupCardTypeAttr)) {
            this.mPaySupCardTypeAttr = "00";
        } else {
            this.mPaySupCardTypeAttr = paySupCardTypeAttr;
        }
    }

    private MipayCardList(Parcel source) {
        mPromotionListMap = new HashMap();
        readFromParcel(source);
    }

    public Map<String, MiPayPromotionList> getPromotionListMap() {
        return this.mPromotionListMap;
    }

    public void setPromotionListMap(Map<String, MiPayPromotionList> promotionListMap) {
        this.mPromotionListMap = promotionListMap;
    }

    public List<BankCardInfo> getCardList() {
        return this.mCardList;
    }

    public BankCardInfo getInAppPayCard() {
        return this.mPayCard;
    }

    public int getPayCardPos() {
        return this.mPayCardPos;
    }

    public String getPayCardStr(Context context) {
        if (this.mPayCard == null) {
            return null;
        }
        // A card type of 1 is shown as debit and any other value as credit.
        return context.getString(R.string.inapp_bank_card_format, new Object[]{this.mPayCard.mBankName, ResourceUtils.getStringByName(context, this.mPayCard.mBankCardType == 1 ? "bank_card_type_debit" : "bank_card_type_credit"), DateUtils.formatDigits(this.mPayCard.mPanLastDigits, 4)});
    }

    public void updatePayCard(int pos) {
        // A negative position, a position past the end or a null list leaves the current selection
        // unchanged.
        if (pos > -1) {
            if (this.mCardList != null && pos < this.mCardList.size()) {
                this.mPayCardPos = pos;
                this.mPayCard = this.mCardList.get(this.mPayCardPos);
            }
        }
    }

    public void addPayCard(BankCardInfo card) {
        if (this.mCardList == null) {
            this.mCardList = new ArrayList();
        }
        this.mCardList.add(card);
        // The added card becomes the selection without any card-type support check.
        this.mPayCardPos = this.mCardList.size() - 1;
        this.mPayCard = card;
    }

    public void setMiPayCards(List<BankCardInfo> cards) {
        // A null or empty list is ignored, so the previous list and selection are kept.
        if (cards != null && !cards.isEmpty()) {
            this.mCardList = cards;
            this.mPayCardPos = 0;
            this.mPayCard = this.mCardList.get(0);
            int i;
            BankCardInfo card;
            for (i = 0; i < this.mCardList.size(); i++) {
                card = this.mCardList.get(i);
                // For aids A, B, C with B saved as the last card, the selection becomes position
                // 1; with no match it stays at position 0.
                if (TextUtils.equals(card.mAid, this.mLastPayCardAid)) {
                    this.mPayCardPos = i;
                    this.mPayCard = card;
                    break;
                }
            }
            // Fall back to the first card that supports the required card type
            if (!CardSupportUtils.isSupported(this.mPayCard, this.mPaySupCardTypeAttr)) {
                // If the loop below finds no supported card, it ends without returning and leaves
                // the selection at -1 and null.
                this.mPayCardPos = -1;
                this.mPayCard = null;
                for (i = 0; i < this.mCardList.size(); i++) {
                    card = this.mCardList.get(i);
                    if (CardSupportUtils.isSupported(card, this.mPaySupCardTypeAttr)) {
                        this.mPayCardPos = i;
                        this.mPayCard = card;
                        return;
                    }
                }
            }
        }
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // The map, list and position are written in this order, and readFromParcel reads them back
        // in the same order.
        dest.writeMap(this.mPromotionListMap);
        dest.writeTypedList(this.mCardList);
        dest.writeInt(this.mPayCardPos);
    }

    public void readFromParcel(Parcel source) {
        // This reads into the map the constructor has already created, so that allocation must
        // happen before this call.
        source.readMap(this.mPromotionListMap, getClass().getClassLoader());
        if (this.mCardList == null) {
            // readTypedList fills an existing list, so one is created when there is none.
            this.mCardList = new ArrayList();
        }
        source.readTypedList(this.mCardList, BankCardInfo.CREATOR);
        this.mPayCardPos = source.readInt();
        // A saved position of -1 or one outside the list leaves mPayCard unset.
        if (this.mCardList != null && this.mPayCardPos > -1 && this.mPayCardPos < this.mCardList.size()) {
            this.mPayCard = this.mCardList.get(this.mPayCardPos);
        }
    }
}
