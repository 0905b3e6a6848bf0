package com.miui.dalmedor.entity;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import response.BaseResponse;

/**
 * Configuration by config key, where each key holds items for several card types (or "ALL").
 */
public class GroupConfigInfo extends BaseResponse {
    @SerializedName("data")
    private Map<String, List<ConfigInfo.ConfigItem>> mGroupConfigMap;

    /** The items by config key; null when the response had none. */
    public Map<String, List<ConfigInfo.ConfigItem>> getGroupConfigMap() {
        return mGroupConfigMap;
    }

    /** The contents under this config key for this card type; any card type when it is null. */
    public List<String> getContentList(String cardName, String configKey) {
        List<String> contents = new ArrayList<>();
        if (mGroupConfigMap == null) {
            return contents;
        }
        List<ConfigInfo.ConfigItem> items = mGroupConfigMap.get(configKey);
        if (items == null) {
            return contents;
        }
        for (ConfigInfo.ConfigItem item : items) {
            if (item != null && (cardName == null || TextUtils.equals(cardName, item.mCardName))) {
                contents.add(item.mContent);
            }
        }
        return contents;
    }

    /** Each content under the key for the card type read as a T; contents that do not parse are skipped. */
    public <T> List<T> getInfoList(String cardName, String configKey, Class<T> clazz) {
        return getInfoList(cardName, configKey, (Type) clazz);
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> getInfoList(String cardName, String configKey, Type type) {
        return (List<T>) parseAll(getContentList(cardName, configKey), type, new Gson());
    }

    /** Each content under the key, for any card type, read with the given Gson. */
    public <T> List<T> getInfoList(String configKey, Class<T> clazz, Gson gson) {
        return getInfoList(configKey, (Type) clazz, gson);
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> getInfoList(String configKey, Type type, Gson gson) {
        return (List<T>) parseAll(getContentList(null, configKey), type, gson);
    }

    private static List<Object> parseAll(List<String> contents, Type type, Gson gson) {
        List<Object> list = new ArrayList<>();
        for (String content : contents) {
            if (TextUtils.isEmpty(content)) {
                continue;
            }
            try {
                Object value = gson.fromJson(content, type);
                if (value != null) {
                    list.add(value);
                }
            } catch (JsonParseException e) {
                // skipped: not of this type
            }
        }
        return list;
    }
}
