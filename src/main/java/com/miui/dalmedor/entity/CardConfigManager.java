package com.miui.dalmedor.entity;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.miui.dalmedor.util.AppEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The configuration of each supported transit card type: its head AID, name and icon, whether its
 * operations run synchronously, and how to read its secure-element transaction events (HCI). The
 * table is the copy last stored on the phone (preference "card_config", key "trans_card_configs":
 * a JSON list of CardConfig), completed by the transit cards the card registry holds.
 */
public class CardConfigManager {
    private static final String PREF_NAME = "card_config";
    private static final String PREF_KEY_CONFIGS = "trans_card_configs";

    private static final CardConfigManager INSTANCE = new CardConfigManager();

    private Map<String, CardConfig> mConfigs;

    /** Where the fields of a transaction event sit in its data, as byte offsets. */
    public static class HCIRule {
        @SerializedName("aid")
        private String mAid;
        @SerializedName("dataLength")
        private int mDataLength;
        @SerializedName("tradeAmountOffset")
        private int mTradeAmountOffset;
        @SerializedName("balanceOffset")
        private int mBalanceOffset;
        @SerializedName("terminalNo")
        private int mTerminalNo;

        public String getAid() {
            return mAid;
        }

        public int getDataLength() {
            return mDataLength;
        }

        public int getTradeAmountOffset() {
            return mTradeAmountOffset;
        }

        public int getBalanceOffset() {
            return mBalanceOffset;
        }

        public int getTerminalNo() {
            return mTerminalNo;
        }
    }

    public static class CardConfig {
        /** How the card's operations run: in one call, or queued and finished later. */
        public enum OperationType {
            SYNC,
            ASYNC
        }

        @SerializedName("cardType")
        private String mCardType;
        @SerializedName("cardAid")
        private String mCardAid;
        @SerializedName("cardName")
        private String mCardName;
        @SerializedName("cardIconUrl")
        private String mCardIconUrl;
        @SerializedName("operationType")
        private OperationType mOperationType;
        @SerializedName("supportRechargeOnInvalidDate")
        private boolean mSupportRechargeOnInvalidDate;
        @SerializedName("hciRules")
        private List<HCIRule> mHciRules;
        @SerializedName("cityUHciAids")
        private List<String> mCityUHciAids;

        public String getCardType() {
            return mCardType;
        }

        public String getCardAid() {
            return mCardAid;
        }

        public String getCardName() {
            return mCardName;
        }

        public String getCardIconUrl() {
            return mCardIconUrl;
        }

        public OperationType getOperationType() {
            return mOperationType == null ? OperationType.SYNC : mOperationType;
        }

        public boolean isSupportRechargeOnInvalidDate() {
            return mSupportRechargeOnInvalidDate;
        }

        /** The event rule for this AID (hex, case ignored), or null. */
        public HCIRule getHCIRule(String aid) {
            if (mHciRules == null || aid == null) {
                return null;
            }
            for (HCIRule rule : mHciRules) {
                if (rule != null && aid.equalsIgnoreCase(rule.getAid())) {
                    return rule;
                }
            }
            return null;
        }

        /** Whether events from this AID (hex) follow the CityU event format. */
        public boolean isSupportCityUHci(String aid) {
            if (mCityUHciAids == null || aid == null) {
                return false;
            }
            for (String cityUAid : mCityUHciAids) {
                if (aid.equalsIgnoreCase(cityUAid)) {
                    return true;
                }
            }
            return false;
        }

        // The configuration a card of the registry gives: its type, AID, name and logo.
        static CardConfig of(CardInfo card) {
            CardConfig config = new CardConfig();
            config.mCardType = card.mCardType;
            config.mCardAid = card.mAid;
            config.mCardName = card.mCardName;
            config.mCardIconUrl = card.mCardUIInfo == null ? null : card.mCardUIInfo.mCardLogoUrl;
            return config;
        }

        boolean matchesAid(String aid) {
            return aid != null && (aid.equalsIgnoreCase(mCardAid) || getHCIRule(aid) != null);
        }
    }

    private CardConfigManager() {
    }

    public static CardConfigManager getInstance() {
        return INSTANCE;
    }

    /** The supported transit card types and their configuration; see getSupportedTransCardMap(boolean). */
    public synchronized Map<String, CardConfig> getSupportedTransCardMap() {
        if (mConfigs == null) {
            mConfigs = load();
        }
        return Collections.unmodifiableMap(mConfigs);
    }

    /**
     * The supported transit card types: the stored configurations, completed by the transit cards
     * the card registry knows (type, AID, name, icon). With refresh the table is built again.
     */
    public synchronized Map<String, CardConfig> getSupportedTransCardMap(boolean refresh) {
        if (refresh) {
            mConfigs = null;
        }
        return getSupportedTransCardMap();
    }

    /** The types of the table built again, so that the cards the registry holds now are in it. */
    public List<String> getSupportedTransCardTypes() {
        return new ArrayList<>(getSupportedTransCardMap(true).keySet());
    }

    /** The card type of the card with this AID (hex), or null. */
    public String getCardType(String aid) {
        CardConfig config = getCardConfig(aid);
        return config == null ? null : config.getCardType();
    }

    private static Map<String, CardConfig> load() {
        Map<String, CardConfig> configs = new LinkedHashMap<>();
        Context context = AppEnvironment.getContext();
        if (context == null) {
            return configs;
        }
        String stored = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(PREF_KEY_CONFIGS, null);
        if (!TextUtils.isEmpty(stored)) {
            try {
                List<CardConfig> list = new Gson().fromJson(stored, new TypeToken<List<CardConfig>>() {
                }.getType());
                if (list != null) {
                    for (CardConfig config : list) {
                        if (config != null && config.getCardType() != null) {
                            configs.put(config.getCardType(), config);
                        }
                    }
                }
            } catch (JsonParseException e) {
                configs.clear();
            }
        }
        for (CardInfo card : CardInfoManager.getInstance(context).getTransCards(null)) {
            if (card.mCardType != null && !configs.containsKey(card.mCardType)) {
                configs.put(card.mCardType, CardConfig.of(card));
            }
        }
        return configs;
    }

    public CardConfig getCardConfigByType(String cardType) {
        return cardType == null ? null : getSupportedTransCardMap().get(cardType);
    }

    /** The configuration of the card with this AID (hex), or null. */
    public CardConfig getCardConfig(String aid) {
        for (CardConfig config : getSupportedTransCardMap().values()) {
            if (config.matchesAid(aid)) {
                return config;
            }
        }
        return null;
    }

    public CardConfig.OperationType getOperationType(String cardType) {
        CardConfig config = getCardConfigByType(cardType);
        return config == null ? CardConfig.OperationType.SYNC : config.getOperationType();
    }
}
