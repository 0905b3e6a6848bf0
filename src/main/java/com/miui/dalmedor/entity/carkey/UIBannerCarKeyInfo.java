/*
 * Wraps a list of banner items as an IUICarKeyInfo entry that reports itself as a banner, with
 * order -1, type 1, no name or art and every status flag false. Its data leaves only through
 * getExtra, which serializes the list to JSON with Gson under the key extra_data.
 */
package com.miui.dalmedor.entity.carkey;

import android.os.Bundle;

import com.google.gson.Gson;

import java.util.List;

import tsm.request.BannerRequest;

public class UIBannerCarKeyInfo implements IUICarKeyInfo {
    private List<BannerRequest.BannerItem> mBanners;

    /**
     * Keeps the caller's list reference, so later changes to that list appear in getExtra.
     */
    public UIBannerCarKeyInfo(List<BannerRequest.BannerItem> banners) {
        mBanners = banners;
    }

    @Override
    public boolean isBanner() {
        return true;
    }

    @Override
    public int getOrder() {
        return -1;
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public String getArt() {
        return null;
    }

    @Override
    public boolean isTraditional() {
        return false;
    }

    @Override
    public boolean isCCC() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public boolean isError() {
        return false;
    }

    @Override
    public Bundle getExtra() {
        Bundle bundle = new Bundle();
        // A null list becomes the JSON text null.
        bundle.putString("extra_data", new Gson().toJson(mBanners));
        return bundle;
    }
}
