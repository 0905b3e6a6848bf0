/*
 * Handles placeholder Mifare cards and the business ids of community door cards.
 * getOrCreateDummyBusinessId prefers the id of an existing V3 community door card with the same
 * product id and community code. Otherwise it reuses, or creates and stores, a random UUID in
 * preferences under a key built from both values. clearDummyBusinessId removes that key.
 */
package com.miui.dalmedor.util;

import android.content.Context;
import android.text.TextUtils;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.MifareCardInfo;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class DummyCardUtils {
    /**
     * Removes through the iterator, so the list is changed in place without
     * ConcurrentModificationException; only Mifare cards flagged dummy are dropped.
     */
    public static void removeDummyMifareCards(List<CardInfo> list) {
        Iterator<CardInfo> iter = list.iterator();
        while (iter.hasNext()) {
            CardInfo cardInfo = iter.next();
            if (cardInfo.isMiFareCard()) {
                MifareCardInfo mifareCardInfo = (MifareCardInfo) cardInfo;
                if (mifareCardInfo.isDummy()) {
                    iter.remove();
                }
            }
        }
    }

    public static String getOrCreateDummyBusinessId(Context ctx, String productId, String communityCode) {
        // The first matching card's id wins. If it is null or empty, the stored id is used
        // instead.
        String businessId = findCommunityBusinessId(ctx, productId, communityCode);
        if (businessId != null && !TextUtils.isEmpty(businessId)) {
            return businessId;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("key_dummy_community_business_id");
        sb.append("_");
        sb.append(productId);
        sb.append("&");
        sb.append(communityCode);
        String key = sb.toString();
        // Example: productId "p1" and communityCode "c9" give key
        // key_dummy_community_business_id_p1&c9. That pair returns the same stored UUID until
        // cleared.
        businessId = PreferenceUtils.getString(ctx, key, null);
        if (TextUtils.isEmpty(businessId)) {
            businessId = UUID.randomUUID().toString();
            PreferenceUtils.putString(ctx, key, businessId);
        }
        return businessId;
    }

    private static String findCommunityBusinessId(Context ctx, String productId, String communityCode) {
        List<CardInfo> cardList = CardInfoManager.getInstance(ctx).getMifareCards(null);
        for (CardInfo cardInfo : cardList) {
            if (((MifareCardInfo) cardInfo).isCommunityDoorCardV3()) {
                MifareCardInfo mifareCardInfo = (MifareCardInfo) cardInfo;
                if (productId.equals(mifareCardInfo.getProductId()) && communityCode.equals(mifareCardInfo.getCommunityCode())) {
                    return mifareCardInfo.getBusinessId();
                }
            }
        }
        return null;
    }

    public static void clearDummyBusinessId(Context ctx, String productId, String communityCode) {
        // Builds the same key as getOrCreateDummyBusinessId, so the next call there generates a
        // new UUID.
        StringBuilder sb = new StringBuilder();
        sb.append("key_dummy_community_business_id");
        sb.append("_");
        sb.append(productId);
        sb.append("&");
        sb.append(communityCode);
        PreferenceUtils.remove(ctx, sb.toString());
    }
}
