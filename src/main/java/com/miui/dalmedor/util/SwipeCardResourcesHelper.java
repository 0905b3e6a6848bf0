/*
 * Maps the user's cards to resource-lookup keys, asks a background worker to query resources for
 * them, and serves the stored results. updateFromCardList collects each card's CardInfo, and
 * CardResourceKey turns each one into a typed JSON payload and a digest key. The deduplicated
 * payloads are grouped by type into one JSON object for QuerySwipeCardResourcesWorker.
 * saveResources stores a key-to-list map as Gson JSON in preferences, and getDataFromCache2 looks
 * up a card's key in that map, falling back to three built-in guide entries only for the no-card
 * case.
 */
package com.miui.dalmedor.util;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.CarKeyCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.DCEPCardInfo;
import com.miui.dalmedor.entity.MifareCardInfo;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.entity.SwipeCardPageResourcesInfo;
import com.miui.tsmclient.ui.quick.CardItem;
import com.miui.tsmclient.ui.quick.SwipeCardList;
import com.miui.dalmedor.worker.QuerySwipeCardResourcesWorker;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SwipeCardResourcesHelper {

    private static final String TAG = "SwipeCardResourcesHelper";
    /**
     * volatile, so the double-checked getInstance never hands another thread a partly built
     * object.
     */
    private static volatile SwipeCardResourcesHelper instance;
    private SwipeCardResourcesHelper() {
    }

    private void uploadCardResources(List<CardInfo> cardInfoList) {
        Context context = AppEnvironment.getContext();
        // A null list aborts, but an empty list continues and queries the NO_CARD entry.
        if (context == null || cardInfoList == null) {
            LogUtil.warn(TAG, String.format("fetchDataFromServer aborted, context = %s, cardInfoList = %s", context, cardInfoList));
            return;
        }

        JSONObject jsonObject = new JSONObject();
        if (CollectionUtils.isListEmpty(cardInfoList)) {
            // With no cards the request still carries one NO_CARD entry, so resources for the
            // empty state are fetched.
            CardResourceKey vo = CardResourceKey.create(null);
            if (vo != null) {
                addToJsonObject(vo, jsonObject);
            }
        } else {
            Set<CardResourceKey> s = new HashSet<>();
            for (CardInfo cardInfo : cardInfoList) {
                CardResourceKey vo = CardResourceKey.create(cardInfo);
                // Dedup is by digest key only (see equals), so two door cards, whose payloads are
                // both empty, send one entry. Unsupported card types give null and are dropped.
                if (vo == null || s.contains(vo)) {
                    continue;
                }
                s.add(vo);
                addToJsonObject(vo, jsonObject);
            }
        }

        // The JSON groups payloads by type, e.g.
        // {"BUS_CARD":[{"busCardName":...,"key":...}],"MI_PAY":[...]}.
        QuerySwipeCardResourcesWorker.enqueueCardResourcesQuery(AppEnvironment.getContext(), jsonObject.toString());
    }

    public static SwipeCardResourcesHelper getInstance() {
        if (instance == null) {
            synchronized (SwipeCardResourcesHelper.class) {
                if (instance == null) {
                    instance = new SwipeCardResourcesHelper();
                }
            }

        }
        return instance;
    }

    /**
     * Fallback list for the no-card page, in the order transit, door, bank. Each language field
     * gets the same localized string from the current context, and each action is an intent URI
     * string.
     */
    private List<SwipeCardPageResourcesInfo> buildDefaultResources(Context context) {
        List<SwipeCardPageResourcesInfo> defaultResources = new ArrayList<>();
        SwipeCardPageResourcesInfo defaultTransitCardGuideBean = new SwipeCardPageResourcesInfo();
        defaultTransitCardGuideBean.setDrawableImg(R.drawable.icon_switch_card_guide_transit);
        defaultTransitCardGuideBean.setTitleChs(context.getString(R.string.trans_card_title));
        defaultTransitCardGuideBean.setTitleCht(context.getString(R.string.trans_card_title));
        defaultTransitCardGuideBean.setTitleEn(context.getString(R.string.trans_card_title));
        defaultTransitCardGuideBean.setSubtitleChs(context.getString(R.string.swiping_no_card_transit_card));
        defaultTransitCardGuideBean.setSubtitleCht(context.getString(R.string.swiping_no_card_transit_card));
        defaultTransitCardGuideBean.setSubtitleEn(context.getString(R.string.swiping_no_card_transit_card));
        defaultTransitCardGuideBean.setButtonChs(context.getString(R.string.addition));
        defaultTransitCardGuideBean.setButtonCht(context.getString(R.string.addition));
        defaultTransitCardGuideBean.setButtonEn(context.getString(R.string.addition));
        defaultTransitCardGuideBean.setAppPackageName("com.miui.dalmedor");
        defaultTransitCardGuideBean.setActionUrl("intent:#Intent;action=com.miui.dalmedor.action.INTRODUCTION;package=com.miui.dalmedor;S.extra_source_channel=dalmedor;end");

        SwipeCardPageResourcesInfo defaultDoorCardGuideBean = new SwipeCardPageResourcesInfo();
        defaultDoorCardGuideBean.setDrawableImg(R.drawable.icon_switch_card_guide_mifare);
        defaultDoorCardGuideBean.setTitleCht(context.getString(R.string.door_card_title));
        defaultDoorCardGuideBean.setTitleChs(context.getString(R.string.door_card_title));
        defaultDoorCardGuideBean.setTitleEn(context.getString(R.string.door_card_title));
        defaultDoorCardGuideBean.setSubtitleCht(context.getString(R.string.swiping_no_card_door_card));
        defaultDoorCardGuideBean.setSubtitleChs(context.getString(R.string.swiping_no_card_door_card));
        defaultDoorCardGuideBean.setSubtitleEn(context.getString(R.string.swiping_no_card_door_card));
        defaultDoorCardGuideBean.setButtonChs(context.getString(R.string.addition));
        defaultDoorCardGuideBean.setButtonCht(context.getString(R.string.addition));
        defaultDoorCardGuideBean.setButtonEn(context.getString(R.string.addition));
        defaultDoorCardGuideBean.setAppPackageName("com.miui.dalmedor");
        defaultDoorCardGuideBean.setActionUrl("intent://dalmedor.miui.com?action=issue&type=MIFARE_ENTRANCE&source_channel=dalmedor#Intent;scheme=https;package=com.miui.dalmedor;end");

        SwipeCardPageResourcesInfo defaultBankCardGuideBean = new SwipeCardPageResourcesInfo();
        defaultBankCardGuideBean.setDrawableImg(R.drawable.icon_switch_card_guide_mipay);
        defaultBankCardGuideBean.setTitleCht(context.getString(R.string.bank_card_title));
        defaultBankCardGuideBean.setTitleChs(context.getString(R.string.bank_card_title));
        defaultBankCardGuideBean.setTitleEn(context.getString(R.string.bank_card_title));
        defaultBankCardGuideBean.setSubtitleCht(context.getString(R.string.swiping_no_card_mi_pay));
        defaultBankCardGuideBean.setSubtitleChs(context.getString(R.string.swiping_no_card_mi_pay));
        defaultBankCardGuideBean.setSubtitleEn(context.getString(R.string.swiping_no_card_mi_pay));
        defaultBankCardGuideBean.setButtonChs(context.getString(R.string.addition));
        defaultBankCardGuideBean.setButtonCht(context.getString(R.string.addition));
        defaultBankCardGuideBean.setButtonEn(context.getString(R.string.addition));
        defaultBankCardGuideBean.setAppPackageName("com.miui.dalmedor");
        defaultBankCardGuideBean.setActionUrl("intent://dalmedor.miui.com?type=BANKCARD&action=mipay_list&source_channel=settings#Intent;scheme=https;package=com.miui.dalmedor;end");

        defaultResources.add(defaultTransitCardGuideBean);
        defaultResources.add(defaultDoorCardGuideBean);
        defaultResources.add(defaultBankCardGuideBean);
        return defaultResources;
    }

    private void addToJsonObject(CardResourceKey vo, JSONObject jsonObject) {
        try {
            String type2 = vo.getType2();
            // optJSONArray returns null when the type has no array yet, so the first payload of a
            // type creates and registers one; later payloads append to it.
            JSONArray jsonArray = jsonObject.optJSONArray(type2);
            if (jsonArray == null) {
                jsonArray = new JSONArray();
                jsonObject.put(type2, jsonArray);
            }
            jsonArray.put(vo.getData());
        } catch (Exception e) {
            LogUtil.error(TAG, e);
        }
    }

    public void updateFromCardList(SwipeCardList cardList) {
        ArrayList<CardInfo> cardInfoList = new ArrayList<>();
        // Items without a CardInfo are skipped; if none remain, the upload falls back to the
        // NO_CARD query.
        Iterator<CardItem> it = cardList.iterator();
        while (it.hasNext()) {
            CardInfo cardInfo = it.next().getCardInfo();
            if (cardInfo != null) {
                cardInfoList.add(cardInfo);
            }
        }

        uploadCardResources(cardInfoList);
    }

    /**
     * Returns null when there is no context, the card type is unsupported, the key is empty, or
     * the cached map has no entry for a real card.
     */
    public List<SwipeCardPageResourcesInfo> getDataFromCache2(CardInfo cardInfo) {
        Context context = AppEnvironment.getContext();
        if (context == null) {
            LogUtil.warn(TAG, "getDataFromCache aborted cuz context is null");
            return null;
        }

        CardResourceKey vo = CardResourceKey.create(cardInfo);
        if (vo == null) {
            LogUtil.warn(TAG, "getDataFromCache aborted cuz vo is null");
            return null;
        }

        String key = vo.getKey();

        if (TextUtils.isEmpty(key)) {
            LogUtil.warn(TAG, "getDataFromCache aborted cuz key is null");
            return null;
        }

        String resourceData = PreferenceUtils.getString(context, "swipe_card_resource_map", null);
        LogUtil.info(TAG, String.format("getDataFromCache(key: %s): %s", key, resourceData));
        // When nothing has been saved yet, the no-card case gets the built-in guides and a real
        // card gets null.
        if (resourceData == null) {
            return cardInfo == null ? buildDefaultResources(context) : null;
        }

        Gson gson = new Gson();
        Type type = new TypeToken<HashMap<String, ArrayList<SwipeCardPageResourcesInfo>>>() {
        }.getType();
        // Parses the whole stored map on every call and takes the list under this card's digest
        // key; a card hits only if the map was saved under the same digest string.
        List<SwipeCardPageResourcesInfo> result = ((HashMap<String, List<SwipeCardPageResourcesInfo>>) gson.fromJson(resourceData, type)).get(key);
        // For a real card, an empty or missing list is returned as is; only the no-card case
        // substitutes the defaults.
        return cardInfo == null ? (CollectionUtils.isListEmpty(result) ? buildDefaultResources(context) : result) : result;
    }

    /**
     * 保存服务端下发的卡证信息列表
     */
    public void saveResources(Map<String, List<SwipeCardPageResourcesInfo>> resources) {
        Context context = AppEnvironment.getContext();
        if (context == null) {
            return;
        }

        // A null or empty map removes the cached entry, so later lookups behave as if nothing had
        // ever been saved.
        if (resources == null || resources.isEmpty()) {
            //判读到resources列表为空的时候，需要清理卡片列表
            PreferenceUtils.remove(context, "swipe_card_resource_map");
            LogUtil.info(TAG, "resources data from server is null, clear local cache");
        } else {
            // The whole map is rewritten each time; keys absent from the new map are dropped.
            String data = new Gson().toJson(resources);
            PreferenceUtils.putString(context, "swipe_card_resource_map", data);
            LogUtil.info(TAG, String.format("saveData data: %s", data));
        }
    }

    /**
     * A card's identity for resource lookup: the resource type, the type-specific JSON payload
     * sent to the worker, and a digest of payload plus type used as the cache key.
     */
    public static class CardResourceKey {
        private final JSONObject data;
        private final String type;
        private final String key;

        private CardResourceKey(JSONObject data, String type, String key) {
            this.data = data;
            this.type = type;
            this.key = key;
        }

        public static CardResourceKey create(CardInfo cardInfo) {
            try {
                JSONObject userData = new JSONObject();
                String type;
                // Branches are checked in order, so a class that matches several instanceof tests
                // takes the first match. Only bus, bank and campus cards add payload fields; the
                // other types share one key per type.
                if (cardInfo == null) {
                    type = "NO_CARD";
                } else if (cardInfo instanceof PayableCardInfo) {
                    type = "BUS_CARD";
                    userData.put("busCardName", cardInfo.mCardType);
                } else if (cardInfo instanceof BankCardInfo) {
                    BankCardInfo bankCardInfo = (BankCardInfo) cardInfo;
                    type = "MI_PAY";
                    userData.put("bankIssuerId", bankCardInfo.mIssuerId);
                    userData.put("bankCardType", bankCardInfo.getBankCardType());
                } else if (cardInfo instanceof MifareCardInfo) {
                    MifareCardInfo mifareCardInfo = (MifareCardInfo) cardInfo;
                    // Mifare type 8 is keyed per product id under CAMPUS_CARD; all other Mifare
                    // cards fall under DOOR_CARD with no fields.
                    if (mifareCardInfo.mMifareCardType == 8) {
                        type = "CAMPUS_CARD";
                        userData.put("campusCardId", mifareCardInfo.getProductId());
                    } else {
                        type = "DOOR_CARD";
                    }
                } else if (cardInfo instanceof CarKeyCardInfo) {
                    type = "CAR_KEY";
                } else if (cardInfo instanceof DCEPCardInfo) {
                    type = "PBOC_DIGITAL_PURSE";
                } else {
                    return null;
                }

                // The digest is taken before "key" is added, so it covers only the type-specific
                // fields and the type name.
                String key = IntentUtils.digest(userData.toString() + type);
                userData.put("key", key);

                return new CardResourceKey(userData, type, key);
            } catch (Exception e) {
                LogUtil.error(TAG, e);
            }
            return null;
        }

        public String getKey() {
            return key;
        }

        public String getType2() {
            return type;
        }

        public JSONObject getData() {
            return data;
        }

        /**
         * Equality and hash use only the key, which is what lets the HashSet in
         * uploadCardResources drop repeated cards.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            CardResourceKey that = (CardResourceKey) o;
            return Objects.equals(key, that.key);
        }

        @Override
        public int hashCode() {
            return Objects.hash(key);
        }
    }
}
