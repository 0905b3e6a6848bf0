/*
 * Keeps the cards offered for swiping. add filters each CardItem by the keyguard rules parsed from
 * a JSON config, by the card's swipe flag and, for bank cards, by mVCStatus, and it counts the
 * transit and bank cards it accepts. remove lowers those counts again, and hasTransCard reads the
 * transit count.
 */
package com.miui.tsmclient.ui.quick;

import android.text.TextUtils;

import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SwipeCardList extends ArrayList<CardItem> {
    private int mTransCardCount = 0;
    private int mBankCardCount = 0;
    /**
     * Card type mapped to its needKeyguardProtect flag; types not listed skip the keyguard check.
     */
    Map<String, Boolean> mSwipeCardConfigs = new HashMap<>();

    private boolean mIsKeyGuardSecure = false;
    private boolean mIsKeyGuardLocked = false;

    public SwipeCardList(String swipeCardConfig, boolean isKeyguardLocked, boolean isKeyguardSecure) {
        super();
        mIsKeyGuardSecure = isKeyguardSecure;
        mIsKeyGuardLocked = isKeyguardLocked;

        // Expects an array such as [{"cardType":"X","needKeyguardProtect":true}]. Bad JSON or a
        // missing key stops parsing, and entries read before it are kept.
        if (!TextUtils.isEmpty(swipeCardConfig)) {
            try {
                JSONArray jsonArray = new JSONArray(swipeCardConfig);
                for (int j = 0; j < jsonArray.length(); j++) {
                    JSONObject configJson = jsonArray.getJSONObject(j);
                    String cardType = configJson.getString("cardType");
                    boolean needKeyguardProtect = configJson.getBoolean("needKeyguardProtect");
                    mSwipeCardConfigs.put(cardType, needKeyguardProtect);
                }
            } catch (JSONException e) {
                Logger.error("failed to parse config json", e);
            }
        }
    }

    /**
     * Overloads rather than overrides addAll(Collection). Each card goes through add, so rejected
     * cards are skipped silently, and a null list is ignored.
     */
    public void addAll(List<CardInfo> cardInfos) {
        if (cardInfos == null) {
            return;
        }

        for (CardInfo cardInfo : cardInfos) {
            this.add(new CardItem(cardInfo));
        }
    }


    /**
     * Returns the first index whose CardInfo equals the argument, or -1 when none does.
     */
    public int getCardInfoPosition(CardInfo cardInfo) {
        int position = -1;
        for (int i = 0; i < size(); i++) {
            CardItem cardItem = this.get(i);
            if (cardItem != null && cardItem.getCardInfo() != null && cardItem.getCardInfo().equals(cardInfo)) {
                position = i;
                break;
            }
        }
        return position;
    }

    public boolean hasTransCard() {
        return mTransCardCount > 0;
    }

    /**
     * For each incoming card, replaces the CardInfo of the first item with the same mAid, and
     * ignores cards with no match. This bypasses add, so no filter runs and the counts stay the
     * same.
     */
    public void updateCardItem(List<CardInfo> payCardInfos) {
        if (payCardInfos == null) {
            return;
        }
        for (CardInfo info : payCardInfos) {
            for (int i = 0; i < size(); i++) {
                CardItem cardItem = get(i);
                if (cardItem.getCardInfo() != null && TextUtils.equals(info.mAid, cardItem.getCardInfo().mAid)) {
                    cardItem.setCardInfo(info);
                    break;
                }
            }
        }
    }

    @Override
    public boolean add(CardItem object) {
        if (object == null) {
            return false;
        }
        // Example: a type configured true is rejected while the keyguard is locked or not secure;
        // with the keyguard unlocked and secure, the card goes on to the swipe check.
        Boolean needLockNScure = mSwipeCardConfigs.get(object.getCardInfo().getCardType());
        if (null != needLockNScure) {
            if (needLockNScure) {
                if (mIsKeyGuardLocked || !mIsKeyGuardSecure) {
                    return false;
                }
            }
        }

        if (!object.getCardInfo().isCanSwipe()) {
            return false;
        }

        if (object.getCardInfo().isBankCard()) {
            BankCardInfo cardInfo = (BankCardInfo) object.getCardInfo();
            Logger.debug("add bankCard to MI Pay list: " + cardInfo.mCardName + ", " + cardInfo.mVCStatus);
            // Only bank cards whose mVCStatus is 0 are kept and counted.
            if (cardInfo.mVCStatus == 0) {
                mBankCardCount++;
                return super.add(object);
            } else {
                return false;
            }
        } else {
            CardInfo cardInfo = object.getCardInfo();
            if (cardInfo.isTransCard()) {
                mTransCardCount++;
            }
            Logger.debug("add card to Pay list: " + cardInfo);
            return super.add(object);
        }
    }

    @Override
    public CardItem remove(int i)
    {
        // The element is removed either way. The counters drop only when its CardInfo is present,
        // and null is returned when the item or its CardInfo is null.
        CardItem cardItem = super.remove(i);
        if (null != cardItem && null != cardItem.getCardInfo())
        {
            if (cardItem.getCardInfo().isTransCard())
            {
                mTransCardCount--;
            }
            else if (cardItem.getCardInfo().isBankCard())
            {
                mBankCardCount--;
            }
        }
        else
        {
            return null;
        }
        return cardItem;
    }
}
