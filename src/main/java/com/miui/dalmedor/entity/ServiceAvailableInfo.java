package com.miui.dalmedor.entity;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * A question to the server whether an action (e.g. moving the card off the phone) is available for
 * a card, sent as request parameters.
 */
public class ServiceAvailableInfo {
    public enum ActionType {
        ISSUE,
        TRANSFER_IN,
        TRANSFER_OUT,
        RETURN
    }

    public enum OS {
        ANDROID
    }

    private final CardInfo mCardInfo;
    private final ActionType mActionType;

    public ServiceAvailableInfo(CardInfo cardInfo, ActionType actionType) {
        mCardInfo = cardInfo;
        mActionType = actionType;
    }

    public Map<String, String> getParams(Context context) {
        Map<String, String> params = new HashMap<>();
        if (mCardInfo != null) {
            params.put("cardName", mCardInfo.mCardType);
        }
        if (mActionType != null) {
            params.put("actionType", mActionType.name());
        }
        params.put("OS", OS.ANDROID.toString());
        return params;
    }
}
