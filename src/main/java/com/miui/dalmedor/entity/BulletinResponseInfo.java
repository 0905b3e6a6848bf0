package com.miui.dalmedor.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import response.BaseResponse;

/**
 * Bulletins (notices) the server wants shown, each with up to two buttons.
 */
public class BulletinResponseInfo extends BaseResponse {
    @SerializedName("data")
    private List<BulletinInfo> mBulletinList;

    public static class BulletinInfo {
        @SerializedName("id")
        private String mId;
        @SerializedName("title")
        private String mTitle;
        @SerializedName("content")
        private String mContent;
        @SerializedName("positiveButton")
        private ButtonInfo mPositiveButton;
        @SerializedName("negativeButton")
        private ButtonInfo mNegativeButton;

        public String getId() {
            return mId;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getContent() {
            return mContent;
        }

        public ButtonInfo getPositiveButton() {
            return mPositiveButton;
        }

        public ButtonInfo getNegativeButton() {
            return mNegativeButton;
        }
    }

    /**
     * A bulletin button. Link type 1 opens a web page, 2 an activity by class name, 3 an intent
     * action; "no more prompt" hides the bulletin from then on.
     */
    public static class ButtonInfo {
        @SerializedName("title")
        private String mTitle;
        @SerializedName("link")
        private String mLink;
        @SerializedName("linkType")
        private int mLinkType;
        @SerializedName("noMorePrompt")
        private boolean mNoMorePrompt;

        public String getTitle() {
            return mTitle;
        }

        public String getLink() {
            return mLink;
        }

        public int getLinkType() {
            return mLinkType;
        }

        public boolean isNoMorePrompt() {
            return mNoMorePrompt;
        }
    }

    /** Null when the response had no bulletins. */
    public List<BulletinInfo> getBulletinList() {
        return mBulletinList;
    }
}
