/*
 * Builds a GET request for the banners of one page, named by the page key. It also adds the
 * installed version codes of two packages and fields that depend on the card's class. The response
 * is a list of BannerItem objects, each holding titles, colors, an image, an optional button and a
 * link. openLink opens that link in a hybrid page through NextPayNavigator.
 */
package tsm.request;

import android.content.Context;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.google.gson.annotations.SerializedName;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.util.DeviceUtils;
import com.miui.dalmedor.util.NextPayNavigator;

import java.util.List;

import network.ResultCallback;
import request.GsonRequest;
import response.BaseResponse;

public class BannerRequest extends GsonRequest<BannerRequest.BannerResponse> {
    public BannerRequest(Context context, String str, CardInfo cardInfo, ResultCallback<BannerResponse> resultCallback) {
        super("GET", "api/%s/banner/query/byPosition", BannerResponse.class, resultCallback);
        // Version codes are sent as text via String.valueOf, whatever getVersionCode returns for
        // the package.
        addParam("nextPayVersionCode", String.valueOf(DeviceUtils.getVersionCode(context, "com.miui.nextpay")));
        addParam("unionPayVersionCode", String.valueOf(DeviceUtils.getVersionCode(context, "com.unionpay.tsmservice.mi")));
        addParam("bannerPageKey", str);
        // Payable cards send their type as busCardName, while bank cards send issuer id and card
        // type. Any other CardInfo, or null, adds no card fields, since instanceof is false for
        // null.
        if (cardInfo instanceof PayableCardInfo) {
            addParam("busCardName", cardInfo.mCardType);
        } else if (cardInfo instanceof BankCardInfo) {
            BankCardInfo bankCardInfo = (BankCardInfo) cardInfo;
            addParam("bankIssuerId", bankCardInfo.mIssuerId);
            addParam("bankCardType", bankCardInfo.getBankCardType());
        }
    }

    public static class BannerResponse extends BaseResponse {
        @SerializedName("data")
        private List<BannerItem> data;

        public List<BannerItem> getData() {
            return this.data;
        }
    }

    /**
     * One banner as sent by the server, filled by Gson from the SerializedName keys and exposed
     * only through getters.
     */
    public static class BannerItem {
        @SerializedName("bannerId")
        private String bannerId;
        @SerializedName("bgColor")
        private BannerColor bgColor;
        @SerializedName("buttonBgColor")
        private String buttonBgColor;
        @SerializedName("buttonFontColor")
        private String buttonFontColor;
        @SerializedName("buttonName")
        private String buttonName;
        @SerializedName("imageUrl")
        private String imageUrl;
        @SerializedName("linkUrl")
        private String linkUrl;
        @SerializedName("mainTitleProps")
        private List<BannerTitleProp> mainTitleProps;
        /**
         * Stays false when the key is absent, since Gson leaves a missing primitive at its
         * default.
         */
        @SerializedName("needButton")
        private boolean needButton;
        @SerializedName("subTitle")
        private String subTitle;
        @SerializedName("subTitleColor")
        private String subTitleColor;

        public String getImageUrl() {
            return this.imageUrl;
        }

        public List<BannerTitleProp> getMainTitleProps() {
            return this.mainTitleProps;
        }

        public String getSubTitle() {
            return this.subTitle;
        }

        public String getSubTitleColor() {
            return this.subTitleColor;
        }

        public BannerColor getBgColor() {
            return this.bgColor;
        }

        public String getLinkUrl() {
            return this.linkUrl;
        }

        public boolean isNeedButton() {
            return this.needButton;
        }

        public String getButtonName() {
            return this.buttonName;
        }

        public String getButtonFontColor() {
            return this.buttonFontColor;
        }

        public String getButtonBgColor() {
            return this.buttonBgColor;
        }

        public String getBannerId() {
            return this.bannerId;
        }

        /**
         * Does nothing when linkUrl is null or empty; otherwise the link and str are passed to
         * openHybrid with the given fragment.
         */
        public void openLink(Fragment fragment, String str) {
            if (!TextUtils.isEmpty(getLinkUrl())) {
                NextPayNavigator.openHybrid(fragment, getLinkUrl(), str);
            }
        }
    }

    /**
     * Two color strings keyed "left" and "right", used for the banner background.
     */
    public static class BannerColor {
        @SerializedName("left")
        private String left;
        @SerializedName("right")
        private String right;

        public String getLeft() {
            return this.left;
        }

        public String getRight() {
            return this.right;
        }
    }

    /**
     * One piece of the main title: its text and the color to draw it in.
     */
    public static class BannerTitleProp {
        @SerializedName("color")
        private String color;
        @SerializedName("text")
        private String text;

        public String getColor() {
            return this.color;
        }

        public String getText() {
            return this.text;
        }
    }
}
