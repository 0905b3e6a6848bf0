package com.miui.dalmedor.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import response.BaseResponse;

/**
 * The card faces a door-card product offers to choose from.
 */
public class DoorCardArtsListInfo extends BaseResponse {
    @SerializedName("data")
    private List<ArtInfo> mArtInfoList;

    public static class ArtInfo {
        @SerializedName("imageUrl")
        private String mImageUrl;

        public String getImageUrl() {
            return mImageUrl;
        }
    }

    public List<ArtInfo> getArtInfoList() {
        return mArtInfoList;
    }

    public boolean isEmpty() {
        return mArtInfoList == null || mArtInfoList.isEmpty();
    }
}
