/*
 * Gson model of a server response that may describe a prompt dialog: the data object holds a
 * dialog whose style carries localized titles, content and two buttons. getAccessControlUIInfo is
 * the entry point. The style and button getters pick a text variant by the device's default locale
 * each time they are called.
 */
package com.miui.dalmedor.entity.evreza;

import com.google.gson.annotations.SerializedName;

import response.BaseResponse;

import java.util.Locale;

public class AccessControlResponseInfo extends BaseResponse {
    /**
     * The tipUIType value that isDialog treats as a dialog.
     */
    private static final int TIP_UI_TYPE_DIALOG = 2;
    @SerializedName("data")
    private AccessControlDialogInfo mAccessControlDialogInfo;

    public static class AccessControlDialogInfo {

        @SerializedName("dialog")
        private AccessControlUIInfo mDialog;

        public AccessControlUIInfo getDialog() {
            return this.mDialog;
        }
    }

    public static class AccessControlUIInfo {
        @SerializedName("style")
        private AccessControlUIStyle mStyle;
        @SerializedName("tipUIType")
        private int mTipUIType;

        public int getTipUIType() {
            return this.mTipUIType;
        }

        /**
         * Only TIP_UI_TYPE_DIALOG is a dialog. A missing field parses as 0, which is not a dialog.
         */
        public boolean isDialog() {
            return this.mTipUIType == TIP_UI_TYPE_DIALOG;
        }

        public AccessControlUIStyle getStyle() {
            return this.mStyle;
        }
    }

    public static class AccessControlUIStyle {
        @SerializedName("twContent")
        private String mTwContent;
        @SerializedName("content")
        private String mContent;
        @SerializedName("negativeButton")
        private AccessControlButtonInfo mNegativeButton;
        @SerializedName("twTitle")
        private String mTwTitle;
        @SerializedName("title")
        private String mTitle;
        @SerializedName("positiveButton")
        private AccessControlButtonInfo mPositiveButton;
        @SerializedName("cnContent")
        private String mCnContent;
        @SerializedName("cnTitle")
        private String mCnTitle;

        /**
         * A variant is chosen only on an exact locale match: Locale.CHINA (zh_CN) gives cnTitle,
         * Locale.TRADITIONAL_CHINESE (zh_TW) gives twTitle, and any other locale, such as zh_HK or
         * a locale with an added script, falls back to title. If the chosen variant is missing
         * from the JSON, the result is null, not the fallback.
         */
        public String getTitle() {
            Locale locale = Locale.getDefault();
            if (locale.equals(Locale.CHINA)) {
                return this.mCnTitle;
            }
            if (locale.equals(Locale.TRADITIONAL_CHINESE)) {
                return this.mTwTitle;
            }
            return this.mTitle;
        }

        /**
         * Follows the same exact-locale rule as getTitle, choosing among cnContent, twContent and
         * content.
         */
        public String getContent() {
            Locale locale = Locale.getDefault();
            if (locale.equals(Locale.CHINA)) {
                return this.mCnContent;
            }
            if (locale.equals(Locale.TRADITIONAL_CHINESE)) {
                return this.mTwContent;
            }
            return this.mContent;
        }

        public AccessControlButtonInfo getPositiveButton() {
            return this.mPositiveButton;
        }

        public AccessControlButtonInfo getNegativeButton() {
            return this.mNegativeButton;
        }
    }

    public static class AccessControlButtonInfo {
        /**
         * Possible linkType values; a linkType missing from the JSON parses as 0, which matches
         * neither.
         */
        public static final int DEEP_LINK = 2;
        public static final int URI_SCHEME = 1;

        @SerializedName("twTitle")
        private String mTwTitle;
        @SerializedName("link")
        private String mLink;
        @SerializedName("title")
        private String mTitle;
        @SerializedName("linkType")
        private int mLinkType;
        @SerializedName("cnTitle")
        private String mCnTitle;

        /**
         * Follows the same exact-locale choice as the style's getTitle, among cnTitle, twTitle and
         * title.
         */
        public String getTitle() {
            Locale locale = Locale.getDefault();
            if (locale.equals(Locale.CHINA)) {
                return this.mCnTitle;
            }
            if (locale.equals(Locale.TRADITIONAL_CHINESE)) {
                return this.mTwTitle;
            }
            return this.mTitle;
        }

        public String getLink() {
            return this.mLink;
        }

        public int getLinkType() {
            return this.mLinkType;
        }
    }

    /**
     * Returns null when the response has no data object, and also when the data object has no
     * dialog.
     */
    public AccessControlUIInfo getAccessControlUIInfo() {
        AccessControlDialogInfo accessControlDialogInfo = this.mAccessControlDialogInfo;
        if (accessControlDialogInfo != null) {
            return accessControlDialogInfo.getDialog();
        }
        return null;
    }
}
