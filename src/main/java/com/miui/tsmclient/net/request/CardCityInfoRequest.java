/*
 * Builds a request for card reference city data with no listener attached, parsed through the
 * nested response type into a list of CardCityInfo.
 */
package com.miui.tsmclient.net.request;

import com.google.gson.annotations.SerializedName;
import com.miui.tsmclient.common.data.CommonResponseInfo;
import com.miui.tsmclient.common.net.request.SecureRequest;
import com.miui.tsmclient.entity.CardCityInfo;

import java.util.List;

public class CardCityInfoRequest extends SecureRequest<CardCityInfoRequest.CardCityInfoResponseInfo> {

    public CardCityInfoRequest() {
        // The path keeps a %s placeholder that this constructor does not fill, and no parameters
        // are added.
        super(0, "api/%s/spcard/getCardRef", CardCityInfoResponseInfo.class,null);
    }

    public static final class CardCityInfoResponseInfo extends CommonResponseInfo {
        @SerializedName(value = "data")
        private List<CardCityInfo> mCardCityInfoList;

        /**
         * Null when the reply lacks a "data" field, since no empty-list fallback is applied here.
         */
        public List<CardCityInfo> getCardCityInfoList() {
            return mCardCityInfoList;
        }
    }

}
