/*
 * Supplies a business id for a community door card identified by product id and community code.
 * getBusinessId prefers the id on a matching installed v3 community door card. Otherwise it falls
 * back to a random UUID kept in preferences under a key built from both codes, creating it on
 * first use, so repeated calls return the same id until removeBusinessId deletes it.
 * filterDummyCommunityCard separately strips dummy Mifare cards from a list in place.
 */
package com.miui.tsmclient.util;

import android.content.Context;
import android.text.TextUtils;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.MifareCardInfo;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import com.miui.dalmedor.util.PrefUtils;

public class CommunityCardUtil {

    private CommunityCardUtil() {
    }

    public static String getBusinessId(Context context, String productId, String communityCode) {
        String businessId = getBusinessIdFromCard(context, productId, communityCode);
        // Falls back when no card matches or the matching card has an empty id.
        if (businessId == null || TextUtils.isEmpty(businessId)) {
            // The key joins both codes with "&", for example
            // "key_dummy_community_business_id_P1&C9". removeBusinessId must build exactly the
            // same key.
            final String dummyId = "key_dummy_community_business_id_" + productId + "&" + communityCode;
            businessId = PrefUtils.getString(context, dummyId, null);
            if (TextUtils.isEmpty(businessId)) {
                businessId = UUID.randomUUID().toString();
                PrefUtils.putString(context, dummyId, businessId);
            }
        }
        return businessId;

    }

    public static void removeBusinessId(Context context, String productId, String communityCode) {
        final String dummyId = "key_dummy_community_business_id_" + productId + "&" + communityCode;
        PrefUtils.remove(context, dummyId);
    }

    private static String getBusinessIdFromCard(Context context, String productId, String communityCode) {
        // The first matching card wins. Every entry is cast to MifareCardInfo, and productId and
        // communityCode must be non-null for the equals calls.
        List<CardInfo> cards = CardInfoManager.getInstance(context).getMifareCards(null);
        for (CardInfo card : cards) {
            MifareCardInfo mifareCardInfo = (MifareCardInfo) card;
            if (mifareCardInfo.isCommunityDoorCardV3()
                    && productId.equals(mifareCardInfo.getProductId())
                    && communityCode.equals(mifareCardInfo.getCommunityCode())) {
                return mifareCardInfo.getBusinessId();
            }
        }
        return null;
    }

    public static void filterDummyCommunityCard(List<CardInfo> cards) {
        // Removal goes through the iterator so the list can shrink while it is walked. The list
        // must support remove.
        Iterator<CardInfo> iterator = cards.iterator();
        while (iterator.hasNext()) {
            CardInfo cardInfo = iterator.next();
            if (cardInfo.isMiFareCard()) {
                MifareCardInfo mifareCardInfo = (MifareCardInfo) cardInfo;
                if (mifareCardInfo.isDummy()) {
                    iterator.remove();
                }
            }
        }
    }
}
