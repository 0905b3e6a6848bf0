package tsm.request;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.ServiceAvailableInfo;
import response.BaseResponse;
import network.ResultCallback;
import request.GsonRequest;

import java.io.IOException;

public class ReturnCardMoreActionRequest extends GsonRequest<ReturnCardMoreActionRequest.ReturnCardMoreActionResponse> {

    /**
     * Holds the return options for one card; the boolean fields are false when their keys are
     * missing from the reply, because Gson leaves primitive fields at their default values.
     */
    public static class ReturnCardInfo {
        @SerializedName("cardNo")
        private String cardNo;
        @SerializedName("supportReturn")
        private boolean supportReturn;
        @SerializedName("returnServiceAvailable")
        private boolean returnServiceAvailable;
        @SerializedName("collectAccountNotice")
        private String collectAccountNotice;
        @SerializedName("nonreturnableHint")
        private String nonreturnableHint;
        @SerializedName("returnNotice")
        private String returnNotice;
        @SerializedName("outAppInfo")
        private OutAppInfo outAppInfo;
        @SerializedName("returnMode")
        private String returnMode;

        public String getCollectAccountNotice() {
            return collectAccountNotice;
        }

        public String getNonreturnableHint() {
            return nonreturnableHint;
        }

        public String getReturnNotice() {
            return returnNotice;
        }

        public OutAppInfo getOutAppInfo() {
            return outAppInfo;
        }

        /**
         * TextUtils.equals accepts null, so a missing returnMode gives false instead of throwing;
         * any value other than "RETURN_IN_WALLET" also gives false.
         */
        public boolean isReturnInWallet() {
            return TextUtils.equals(returnMode, "RETURN_IN_WALLET");
        }

        public boolean isReturnServiceAvailable() {
            return returnServiceAvailable;
        }

        public boolean isSupportReturn() {
            return supportReturn;
        }
    }

    /**
     * Plain holder for the other app's name, icon, guide link and redirect, each kept as the raw
     * string from the reply.
     */
    public static class OutAppInfo {
        @SerializedName("appName")
        private String appName;
        @SerializedName("appIcon")
        private String appIcon;
        @SerializedName("appGuideLink")
        private String appGuideLink;
        @SerializedName("appRedirect")
        private String appRedirect;

        public String getAppGuideLink() {
            return appGuideLink;
        }

        public String getAppIcon() {
            return appIcon;
        }

        public String getAppName() {
            return appName;
        }

        public String getAppRedirect() {
            return appRedirect;
        }
    }

    public static class ReturnCardMoreActionResponse extends BaseResponse {
        @SerializedName("data")
        private ReturnCardInfo data;

        public ReturnCardInfo getData() {
            return data;
        }

        @Override
        public boolean isSuccess() {
            // Success needs both the base check and a non-null data object, so getData() is
            // non-null whenever this returns true.
            return super.isSuccess() && data != null;
        }
    }

    public ReturnCardMoreActionRequest(String cardName, ResultCallback<ReturnCardMoreActionResponse> cb) {
        super("POST", "api/%s/returnCard/getCardMoreActionProperties", ReturnCardMoreActionResponse.class, cb);
        addParam("cardName", cardName);
        // The OS value is the enum constant's toString result, which is the name ANDROID unless
        // that enum overrides toString.
        addParam("OS", ServiceAvailableInfo.OS.ANDROID.toString());
    }

    @Override
    public void addExtraParams() throws IOException {
        super.addExtraParams();
        // An interruption restores the thread's interrupt flag and is rethrown as an IOException;
        // an IOException from the CPLC read passes through unchanged.
        try {
            CardInfo cardInfo = new CardInfo("DUMMY");
            addParam("cplc", cardInfo.getTerminal().getCPLC());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("ReturnCardMoreActionRequest getExtraParams failed", e);
        }
    }
}
