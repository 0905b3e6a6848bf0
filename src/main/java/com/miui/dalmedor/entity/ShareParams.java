/*
 * Holds share request fields parsed from JSON with Gson, where image and thumbnail bytes arrive as
 * Base64 text and are decoded on each read; toString writes the object back to JSON under the same
 * keys.
 */
package com.miui.dalmedor.entity;

import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class ShareParams {
    @SerializedName("description")
    private String mDescription;
    @SerializedName("imageData")
    private String mImageData;
    @SerializedName("imagePath")
    private String mImagePath;
    @SerializedName("mediaType")
    private int mMediaType;
    @SerializedName("text")
    private String mShareText;
    @SerializedName("shareType")
    private int mShareType;
    @SerializedName("thumbData")
    private String mThumbData;
    @SerializedName("title")
    private String mTitle;
    @SerializedName("webpageUrl")
    private String mWebpageUrl;

    /**
     * Null or empty input returns null without calling Gson, so callers must null-check; malformed
     * JSON still throws from Gson.
     */
    public static ShareParams fromJson(String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        return new Gson().fromJson(str, ShareParams.class);
    }

    public String getDescription() {
        return this.mDescription;
    }

    public byte[] getImageData() {
        // Decodes with default Base64 flags on every call, giving a fresh array each time; a null
        // or empty field yields a zero-length array rather than null.
        return TextUtils.isEmpty(this.mImageData) ? new byte[0] : Base64.decode(this.mImageData, 0);
    }

    public String getImagePath() {
        return this.mImagePath;
    }

    public int getMediaType() {
        return this.mMediaType;
    }

    public String getShareText() {
        return this.mShareText;
    }

    public int getShareType() {
        return this.mShareType;
    }

    public byte[] getThumbData() {
        return TextUtils.isEmpty(this.mThumbData) ? new byte[0] : Base64.decode(this.mThumbData, 0);
    }

    public String getTitle() {
        return this.mTitle;
    }

    public String getWebpageUrl() {
        return this.mWebpageUrl;
    }

    /**
     * Expects text that is already Base64-encoded, since getImageData decodes it.
     */
    public void setImageData(String str) {
        this.mImageData = str;
    }

    public void setImagePath(String str) {
        this.mImagePath = str;
    }

    public void setMediaType(int i) {
        this.mMediaType = i;
    }

    public void setShareType(int i) {
        this.mShareType = i;
    }

    @Override
    public String toString() {
        // Gson skips null fields by default, so unset strings are left out while the int fields
        // are always written, as 0 when unset.
        return new Gson().toJson(this);
    }
}
