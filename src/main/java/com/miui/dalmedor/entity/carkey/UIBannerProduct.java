/*
 * Wraps a banner list as a single clickable product row of type BANNER. Its id is the text "4",
 * and it has no title, description or logo.
 */
package com.miui.dalmedor.entity.carkey;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.Gson;

import java.util.List;

import tsm.request.BannerRequest;

public class UIBannerProduct implements IUICarKeyProduct {

    private List<BannerRequest.BannerItem> mBanners;

    public UIBannerProduct(List<BannerRequest.BannerItem> banners) {
        mBanners = banners;
    }

    @Override
    public int getType() {
        return BANNER;
    }

    @Override
    public String getId() {
        return String.valueOf(BANNER);
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public String getLogo(Context context) {
        return null;
    }

    @Override
    public Bundle getExtra() {
        Bundle bundle = new Bundle();
        // The whole banner list is serialized to JSON with Gson under extra_data on each call, so
        // the receiver must parse it back. A null list serializes as "null".
        bundle.putString("extra_data", new Gson().toJson(mBanners));
        return bundle;
    }

    @Override
    public boolean isClickable() {
        return true;
    }


}
