/*
 * Fetches the swipe tip for switching card area, sending the terminal's cplc, and maps the reply
 * into TipInfo: an auto-enable flag, light and dark image URLs and text in three languages.
 * TipInfo can also be written to and read from JSON with Gson on its own, and getLocalizedContent
 * picks the text matching the device's first locale.
 */
package tsm.request;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.util.Logger;

import response.BaseResponse;
import request.GsonRequest;
import network.ResultCallback;

import java.io.IOException;
import java.util.Locale;

public class SwitchCardAreaRequest extends GsonRequest<SwitchCardAreaRequest.TipResponse> {

    public SwitchCardAreaRequest(ResultCallback<TipResponse> callback) {
        super("GET", "api/%s/swipe/query/tip", TipResponse.class, callback);
    }

    @Override
    public void addExtraParams() throws IOException {
        super.addExtraParams();
        // An IOException is logged and rethrown so the request fails, while an interrupt only
        // restores the flag and lets the request proceed without cplc.
        try {
            CardInfo tempCard = new CardInfo("DUMMY");
            addParam("cplc", tempCard.getTerminal().getCPLC());
        } catch (IOException e) {
            Logger.logError("SwitchCardAreaRequest getExtraParams failed", e);
            throw e;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Logger.logError("SwitchCardAreaRequest getExtraParams failed", e);
        }
    }

    public static class TipResponse extends BaseResponse {
        @SerializedName("data")
        private TipInfo data;

        public TipInfo getData() {
            return data;
        }

        @Override
        public boolean isSuccess() {
            // A reply without data counts as failure even when the base status succeeds.
            return super.isSuccess() && data != null;
        }
    }

    public static class TipInfo {
        @SerializedName("autoEnable")
        private boolean autoEnable;

        @SerializedName("lightImgUrl")
        private String lightImgUrl;

        @SerializedName("darkImgUrl")
        private String darkImgUrl;

        @SerializedName("contentChs")
        private String chsContent;

        @SerializedName("contentCht")
        private String chtContent;

        @SerializedName("contentEn")
        private String enContent;

        /**
         * Pairs with toJson2 for a standalone Gson round trip using the SerializedName keys, so a
         * stored TipInfo keeps the same field names as the server reply.
         */
        public static TipInfo fromJson2(String json) {
            return new Gson().fromJson(json, TipInfo.class);
        }

        public boolean isAutoEnable() {
            return autoEnable;
        }

        public String getLightImgUrl() {
            return lightImgUrl;
        }

        public String getDarkImgUrl() {
            return darkImgUrl;
        }

        public String getLocalizedContent(Context context){
            // Matching uses Locale.equals, so only exact zh_CN or zh_TW select the Chinese texts;
            // e.g. zh_HK or zh_Hans_CN fall through to enContent.
            Locale defaultLocale = context.getResources().getConfiguration().getLocales().get(0);
            if(Locale.SIMPLIFIED_CHINESE.equals(defaultLocale)){
                return chsContent;
            } else if (Locale.TRADITIONAL_CHINESE.equals(defaultLocale)){
                return chtContent;
            } else {
                return enContent;
            }
        }

        public String toJson2() {
            return new Gson().toJson(this);
        }
    }
}
