/*
 * Builds the list of cards offered for quick payment and filters each card as it is added. The
 * constructor parses a JSON array of per-card-type keyguard settings and stores the lock-screen
 * state. add uses these, the card's swipe flag and a bank card's mVCStatus to accept or reject
 * each item, and keeps counts of transit and bank cards that remove undoes. updateCardItem swaps
 * in fresh card info matched by mAid without changing membership or counts.
 */
package com.miui.tsmclient.ui.quick;

import android.text.TextUtils;

import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StackItemList extends ArrayList<StackItem> {
    private int mTransCardCount = 0;
    private int mBankCardCount = 0;
    /**
     * Maps a card type to whether that type needs a secure, unlocked keyguard; types not listed
     * here are never restricted.
     */
    Map<String, Boolean> mSwipeCardConfigs = new HashMap<>();

    private boolean mIsKeyGuardSecure;
    private boolean mIsKeyGuardLocked;

    public StackItemList(String cardConfigs, boolean isKeyGuardLocked,  boolean isKeyGuardSecure) {
        super();
        mIsKeyGuardSecure = isKeyGuardSecure;
        mIsKeyGuardLocked = isKeyGuardLocked;
        // The keyguard flags are stored before this early return, so add still sees them when no
        // config is given.
        if (TextUtils.isEmpty(cardConfigs)) {
            return;
        }
        try {
            JSONArray array = new JSONArray(cardConfigs);
            for (int i = 0; i < array.length(); i++) {
                JSONObject config = array.getJSONObject(i);
                String cardType = config.getString("cardType");
                boolean needKeyguardProtect = config.getBoolean("needKeyguardProtect");
                mSwipeCardConfigs.put(cardType, needKeyguardProtect);
            }
        } catch (JSONException e) {
            LogUtils.e("failed to parse config json", e);
        }
    }

    @Override
    public boolean add(StackItem object) {
        if (object == null) {
            return false;
        }

        Boolean needKeyguardProtect = mSwipeCardConfigs.get(object.getCardInfo().getCardType());
        // A protected type passes only when the keyguard is unlocked and secure; for example,
        // locked=true, or locked=false with secure=false, rejects it.
        if (needKeyguardProtect != null
                && needKeyguardProtect.booleanValue()
                && (mIsKeyGuardLocked || !mIsKeyGuardSecure)) {
            return false;
        }

        if (!object.getCardInfo().isCanSwipe()) {
            return false;
        }

        if (object.getCardInfo().isBankCard()) {
            BankCardInfo bankCardInfo = (BankCardInfo) object.getCardInfo();
            LogUtils.i("add bankCard to MI Pay list: "
                    + bankCardInfo.mCardName
                    + ", " + bankCardInfo.mVCStatus);
            // Only a bank card whose mVCStatus is 0 is kept, and the count rises only after this
            // check.
            if (bankCardInfo.mVCStatus != 0) {
                return false;
            }
            mBankCardCount++;
        } else {
            CardInfo transCardInfo = object.getCardInfo();
            if (transCardInfo.isTransCard()) {
                mTransCardCount++;
            }
            LogUtils.i("add card to Pay list: "
                    + transCardInfo.mCardName
                    + ", " + transCardInfo.mStatus);
        }
        return super.add(object);
    }

    @Override
    public StackItem remove(int index) {
        StackItem removeItem = super.remove(index);
        // Counts are left unchanged when the removed item or its card info is null.
        if (removeItem == null || removeItem.getCardInfo() == null) {
            return null;
        }
        if (removeItem.getCardInfo().isTransCard()) {
            mTransCardCount--;
        } else if (removeItem.getCardInfo().isBankCard()) {
            mBankCardCount--;
        }
        return removeItem;
    }

    public void updateCardItem(List<CardInfo> cardInfos) {
        if (cardInfos == null) {
            return;
        }

        for (CardInfo cardInfo : cardInfos) {
            // Only the first item with a matching mAid is updated, and filters and counts are not
            // re-applied.
            for (int i = 0; i < size(); i++) {
                StackItem item = get(i);
                if (item.getCardInfo() != null
                        && TextUtils.equals(cardInfo.mAid, item.getCardInfo().mAid)) {
                    item.updateCardInfo(cardInfo);
                    break;
                }
            }
        }
    }

    public boolean hasTransCard() {
        return mTransCardCount > 0;
    }

    public void addAll(List<CardInfo> cardInfos) {
        if (cardInfos == null) {
            return;
        }

        for (CardInfo info : cardInfos) {
            // Each card goes through the filtering add, so rejected cards are silently dropped.
            add(new StackItem(info));
        }
    }
}
