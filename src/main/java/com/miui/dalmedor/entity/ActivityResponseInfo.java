/*
 * Maps a response holding an activity page string and an array of banners, each banner being an
 * image and a link. toString renders either class back to JSON with Gson.
 */
package com.miui.dalmedor.entity;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ActivityResponseInfo {
    @SerializedName("activityPage")
    private String mActivityPage;

    @SerializedName("bannerList")
    private BannerInfo[] mBannerList;

    public String getActivityPage() {
        return mActivityPage;
    }

    /**
     * Wraps the array in a fixed-size list view. When the response had no bannerList it returns a
     * new empty list, so callers never get null.
     */
    public List<BannerInfo> getBannerList() {
        return mBannerList != null ? Arrays.asList(mBannerList) : new ArrayList<>();
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    public static class BannerInfo {
        @SerializedName("image")
        private String mBannerImg;

        @SerializedName("link")
        private String mBannerLink;

        public String getBannerImg() {
            return mBannerImg;
        }

        public String getBannerLink() {
            return mBannerLink;
        }

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }
}
